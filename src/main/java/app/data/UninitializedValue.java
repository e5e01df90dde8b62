/*
 * Marks a lazy value that has not been created yet; compared by identity.
 */
package app.data;

public final class UninitializedValue {
    public static final UninitializedValue INSTANCE = new UninitializedValue();

    private UninitializedValue() {
    }
}
