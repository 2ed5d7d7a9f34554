/*
 * Inflates the start-screen layout with no parent and finds its start and exit buttons by ID; the
 * private constructor leaves inflate() as the only way to build one.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.belreria.mountainsurvival.R

/**
 * activity_start 布局的视图绑定
 */
class ActivityStartBinding private constructor(
    val root: View,
    val btnStart: Button,
    val btnExit: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityStartBinding {
            val root = inflater.inflate(R.layout.activity_start, null, false)
            return ActivityStartBinding(root, root.findViewById(R.id.btn_start), root.findViewById(R.id.btn_exit))
        }
    }
}
