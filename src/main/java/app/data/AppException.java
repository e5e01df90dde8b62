/*
 * Unchecked exception that carries only a message.
 */
package app.data;

public final class AppException extends RuntimeException {
    public AppException(String str) {
        super(str);
    }
}
