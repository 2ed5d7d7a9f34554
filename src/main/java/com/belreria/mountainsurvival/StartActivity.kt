/*
 * Entry screen that gates startup on the stored privacy agreement. Without agreement it launches
 * PrivacyPolicyActivity for a result under request code 1001 and builds no layout;
 * onActivityResult then either initializes the ad SDK and the start screen or finishes. With
 * agreement it initializes the ad SDK, logs the diagnostic string and builds the start screen,
 * whose start button opens MainActivity.
 */
package com.belreria.mountainsurvival

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import databinding.ActivityStartBinding

class StartActivity : AppCompatActivity() {

    private lateinit var binding: ActivityStartBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        Log.d("StartActivity", "创建开始界面")
        
        // 检查隐私政策同意状态
        if (!isPrivacyAgreed()) {
            Log.d("StartActivity", "用户未同意隐私政策，显示隐私政策弹窗")
            showPrivacyPolicy()
            // Returning here leaves binding uninitialized, so nothing may touch it until
            // initStartScreen runs after the result arrives.
            return
        }
        
        Log.d("StartActivity", "用户已同意隐私政策，初始化广告SDK")
        
        // 初始化广告SDK
        initAdSdk()
        
        // 记录诊断信息
        Log.i("StartActivity", DiagnosticInfo.collect(this))
        
        initStartScreen()
    }
    
    /**
     * 检查隐私政策同意状态
     */
    private fun isPrivacyAgreed(): Boolean {
        val sharedPreferences = getSharedPreferences("privacy_policy", MODE_PRIVATE)
        // A missing key defaults to false, so a first launch always shows the policy screen.
        val agreed = sharedPreferences.getBoolean("agreed", false)
        val agreeTime = sharedPreferences.getLong("agree_time", 0)
        Log.d("StartActivity", "隐私政策同意状态: agreed=$agreed, agreeTime=$agreeTime")
        return agreed
    }
    
    /**
     * 初始化广告SDK
     */
    private fun initAdSdk() {
        Log.d("StartActivity", "开始初始化广告SDK")
        try {
            // The cast throws if the application is another class; the catch below logs it instead
            // of crashing.
            val app = application as MountainSurvivalApplication
            app.initAdSdk()
            Log.d("StartActivity", "广告SDK初始化调用完成")
        } catch (e: Exception) {
            Log.e("StartActivity", "广告SDK初始化异常", e)
        }
    }
    
    /**
     * 显示隐私政策弹窗
     */
    private fun showPrivacyPolicy() {
        Log.d("StartActivity", "显示隐私政策弹窗")
        val intent = Intent(this, PrivacyPolicyActivity::class.java)
        startActivityForResult(intent, 1001)
    }
    
    /**
     * 初始化开始界面
     */
    private fun initStartScreen() {
        Log.d("StartActivity", "初始化开始界面")
        
        // Inflated here rather than in onCreate, so both startup paths build the layout only once
        // agreement is known.
        binding = ActivityStartBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 隐藏ActionBar
        supportActionBar?.hide()
        
        setupButtons()
        
        Log.d("StartActivity", "开始界面初始化完成")
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // Results for other request codes are ignored.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                Log.d("StartActivity", "用户同意隐私政策，初始化广告SDK")
                // 用户同意隐私政策，初始化广告SDK
                initAdSdk()
                Log.d("StartActivity", "初始化开始界面")
                // 初始化开始界面
                initStartScreen()
            } else {
                Log.d("StartActivity", "用户不同意隐私政策，退出应用")
                // 用户不同意隐私政策，退出应用
                finish()
            }
        }
    }

    
    private fun setupButtons() {
        binding.btnStart.setOnClickListener {
            Log.d("StartActivity", "用户点击开始游戏")
            startGame()
        }
        
        binding.btnExit.setOnClickListener {
            Log.d("StartActivity", "用户点击退出游戏")
            exitGame()
        }
    }
    
    private fun startGame() {
        Log.d("StartActivity", "启动游戏，跳转到MainActivity")
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing removes this screen from the back stack, so backing out of MainActivity does
        // not return here.
        finish()
    }
    
    private fun exitGame() {
        Log.d("StartActivity", "退出游戏")
        finish()
    }
    
    override fun onBackPressed() {
        Log.d("StartActivity", "用户按返回键，退出应用")
        // 直接退出应用，不显示确认对话框
        finish()
    }

    companion object
}
