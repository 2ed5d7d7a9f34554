/*
 * Shows the privacy policy text, turns every occurrence of a link phrase into a tappable span that
 * opens the policy web page, and waits for an explicit choice. Agreeing writes an agreed flag and
 * a timestamp to the private "privacy_policy" preferences, which StartActivity reads on launch,
 * and returns RESULT_OK. Disagreeing returns RESULT_CANCELED. The back key is swallowed, so one of
 * the two buttons must end the screen.
 */
package com.belreria.mountainsurvival

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import databinding.ActivityPrivacyPolicyBinding

class PrivacyPolicyActivity : AppCompatActivity() {
    
    /**
     * Assigned in onCreate before setupPolicyText and setupButtons touch it; accessing it earlier
     * throws.
     */
    private lateinit var binding: ActivityPrivacyPolicyBinding
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("PrivacyPolicyActivity", "创建隐私政策界面")

        binding = ActivityPrivacyPolicyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 隐藏ActionBar
        supportActionBar?.hide()
        
        // 设置隐私政策文本，支持点击链接
        setupPolicyText()
        
        setupButtons()
        Log.d("PrivacyPolicyActivity", "隐私政策界面初始化完成")
    }
    
    /**
     * Scans the policy string for the link phrase from left to right. With text "See policy.
     * policy." and phrase "policy", spans cover 4..10 and 12..18, then the search from 18 finds
     * nothing and the loop ends.
     */
    private fun setupPolicyText() {
        val policyText = getString(R.string.privacy_policy_content)
        val linkText = getString(R.string.privacy_policy_link_text)
        val spannableString = SpannableString(policyText)
        
        // 查找链接文本的每一处位置
        var searchFrom = 0
        while (true) {
            val startIndex = policyText.indexOf(linkText, searchFrom)
            if (startIndex == -1) {
                break
            }
            val endIndex = startIndex + linkText.length
            
            // 设置链接点击事件
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openPolicyWebPage()
                }
            }
            
            // 应用点击事件
            spannableString.setSpan(
                clickableSpan,
                startIndex,
                endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            
            // 设置链接颜色
            spannableString.setSpan(
                ForegroundColorSpan(resources.getColor(android.R.color.holo_blue_dark)),
                startIndex,
                endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            
            // Resuming after the match keeps matches non-overlapping and moves the scan forward on
            // each pass.
            searchFrom = endIndex
        }
        
        binding.tvPolicy.text = spannableString
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        binding.tvPolicy.movementMethod = LinkMovementMethod.getInstance()
    }
    
    private fun openPolicyWebPage() {
        // Catching here keeps the screen alive when no app can handle the VIEW intent; the failure
        // is only logged.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/privacy-policy"))
            startActivity(intent)
            Log.d("PrivacyPolicyActivity", "打开隐私政策网页: https://docs.example/privacy-policy")
        } catch (e: Exception) {
            Log.e("PrivacyPolicyActivity", "无法打开隐私政策网页", e)
        }
    }
    
    private fun setupButtons() {
        binding.btnAgree.setOnClickListener {
            Log.d("PrivacyPolicyActivity", "用户同意隐私政策")
            agree()
        }
        
        binding.btnDisagree.setOnClickListener {
            Log.d("PrivacyPolicyActivity", "用户不同意隐私政策")
            disagree()
        }
    }
    
    private fun agree() {
        val sharedPreferences = getSharedPreferences("privacy_policy", MODE_PRIVATE)
        sharedPreferences.edit()
            .putBoolean("agreed", true)
            .putLong("agree_time", System.currentTimeMillis())
            .apply()
        
        Log.d("PrivacyPolicyActivity", "隐私政策同意状态已保存")
        // The result must be set before finish so that StartActivity's onActivityResult sees
        // RESULT_OK and continues startup.
        setResult(RESULT_OK)
        finish()
    }
    
    private fun disagree() {
        Log.d("PrivacyPolicyActivity", "用户不同意隐私政策")
        setResult(RESULT_CANCELED)
        finish()
    }
    
    /**
     * Leaving out the super call makes the back key do nothing.
     */
    override fun onBackPressed() {
        // 不允许返回键关闭，必须明确选择同意或不同意
        Log.d("PrivacyPolicyActivity", "用户按返回键，但隐私政策必须明确选择")
        // 不调用 super.onBackPressed()
    }

    companion object
}
