/*
 * Caps a multi-choice dialog at 20 checked items, keeping the shared checked array in step with
 * the list rows and undoing any tick past the limit.
 */
package app.widget

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Toast
import com.talvivia.kintai.WidgetConfig

internal class LimitedChoiceListener(
    private val checked: BooleanArray,
    private val config: WidgetConfig
) : DialogInterface.OnMultiChoiceClickListener {

    override fun onClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
        val max = 20

        checked[which] = isChecked

        // 檢查：如果是要 "勾選" (true)，但勾選數已經超過 MAX
        if (isChecked) {
            val currentCount = checked.count { it }

            // With 20 already ticked, a 21st tap makes currentCount 21, so both the array entry
            // and the list row are reverted; unticking is never blocked.
            if (currentCount > max) {
                // 強制改回去：把陣列狀態改回 false
                checked[which] = false

                // 強制 UI 取消勾選
                val listView = (dialog as AlertDialog).listView
                listView.setItemChecked(which, false)

                // 提示使用者
                Toast.makeText(config, "${max}個までです", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
