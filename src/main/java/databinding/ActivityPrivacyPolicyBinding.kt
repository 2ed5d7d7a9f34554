/*
 * Inflates the privacy-policy layout with no parent and finds its policy text view and its agree
 * and disagree buttons by ID, returning all four views in one holder; the constructor is private,
 * so inflate() is the only way to get one.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.belreria.mountainsurvival.R

/**
 * activity_privacy_policy 布局的视图绑定
 */
class ActivityPrivacyPolicyBinding private constructor(
    val root: View,
    val tvPolicy: TextView,
    val btnAgree: Button,
    val btnDisagree: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityPrivacyPolicyBinding {
            val root = inflater.inflate(R.layout.activity_privacy_policy, null, false)
            return ActivityPrivacyPolicyBinding(
                root,
                root.findViewById(R.id.tv_policy),
                root.findViewById(R.id.btn_agree),
                root.findViewById(R.id.btn_disagree)
            )
        }
    }
}
