/*
 * Gates the game behind a one-time consent screen whose answer is kept in shared preferences, then
 * serves the app's assets from a local HTTP server and shows them in a full-screen WebView.
 * onCreate picks the path: if the stored flag is true it calls initGame at once; otherwise
 * showPrivacyDialog builds the consent screen in code. Agreeing saves the flag and then calls
 * initGame, while declining closes the activity and ends the process. mServer and mWebView are
 * assigned only inside initGame, which is why onDestroy checks each for null.
 */
package com.belreria.mountainsurvival;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 雪山求生 - Android 套壳应用
 * WebView + 本地 HTTP 服务器（127.0.0.1:PORT）
 * 第一次启动显示隐私政策弹窗，用户同意后进入游戏
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    /**
     * The same port is used to start the server and to build the page URL, so changing it here
     * keeps both in step.
     */
    private static final int PORT = 8080;

    private static final String PREFS_NAME = "ms_privacy_prefs";
    /**
     * Read in onCreate and written only by the agree button; no shown code ever resets it, so the
     * dialog appears until the user agrees once.
     */
    private static final String KEY_AGREED = "privacy_agreed";

    /**
     * Stays null if the user never agrees, because only initGame creates it.
     */
    private LocalHttpServer mServer;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏 + 隐藏状态栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature just above must run before any content view is set; content is set
        // later, inside initGame or the dialog, so the order holds on both paths.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // 隐藏底部虚拟按键（导航栏）
        applyImmersiveMode(getWindow().getDecorView());

        // 检查是否已同意隐私政策
        if (getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(KEY_AGREED, false)) {
            initGame();
        } else {
            // A missing key reads as false, so first launch lands here.
            showPrivacyDialog();
        }
    }

    /** 设置沉浸式模式，隐藏导航栏，全屏显示 */
    private void applyImmersiveMode(View decorView) {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again. The flags
        // apply only to the decor view passed in, so the dialog's window needs its own call.
        decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    /** 初始化游戏（启动 HTTP 服务器 + WebView） */
    private void initGame() {
        // 启动本地 HTTP 服务器
        mServer = new LocalHttpServer(getAssets(), PORT);
        // The server is started before the WebView is created and pointed at it.
        mServer.start();
        Log.i(TAG, "Local server started at http://127.0.0.1:" + PORT);

        // 创建 WebView
        mWebView = new WebView(this);
        setContentView(mWebView);

        WebSettings s = mWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);           // localStorage / sessionStorage
        s.setDatabaseEnabled(true);             // WebDatabase
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Lets the game's audio or video start without a tap first.
        s.setMediaPlaybackRequiresUserGesture(false);

        // Returning false keeps every navigation inside this WebView instead of handing the link
        // to another app.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // 所有请求都走 WebView，不跳转浏览器
                return false;
            }
        });

        // 加载本地服务器上的游戏页面，带上系统语言参数
        mWebView.loadUrl("http://127.0.0.1:" + PORT + "/index.html?sys_lang=zh");
    }

    // ── 隐私政策弹窗 ──────────────────────────────────────────────────────

    private void showPrivacyDialog() {
        // 全屏无边框 Dialog
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Back press and outside taps cannot close the dialog, so only the two buttons leave it.
        dialog.setCancelable(false);
        // 保持和主界面一样的全屏 + 沉浸式
        Window dlgWindow = dialog.getWindow();
        // getWindow can return null, so the flags and immersive mode are only applied when a
        // window exists.
        if (dlgWindow != null) {
            dlgWindow.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            applyImmersiveMode(dlgWindow.getDecorView());
        }

        // 根 FrameLayout（全屏背景）
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(Color.parseColor("#0c0d14")); // 游戏背景色

        // 内容面板（满屏，带内边距）
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        int pad = dpToPx(24);
        // A 24dp margin on every side; at a density of 2.0 that is 48px.
        panelLp.setMargins(pad, pad, pad, pad);
        panel.setLayoutParams(panelLp);

        // 标题
        TextView title = new TextView(this);
        title.setText("雪山求生隐私政策");
        title.setTextSize(22);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, dpToPx(16), 0, dpToPx(16));
        panel.addView(title);

        // 可滚动正文区域（占满剩余空间）
        ScrollView scroll = new ScrollView(this);
        // Height 0 with weight 1 makes the scroll area take whatever height the title and button
        // row leave, so the buttons stay on screen however long the text is.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        scroll.setLayoutParams(scrollLp);

        TextView tv = new TextView(this);
        tv.setTextColor(Color.parseColor("#d0d0d0"));
        tv.setTextSize(14);
        tv.setLineSpacing(0, 1.4f);

        // 构建富文本（含可点击的「雪山求生隐私政策」）
        String body =
            "温馨提示\n\n" +
            "欢迎您使用【雪山求生】！我们非常重视保护您的个人信息和隐私。" +
            "您可以通过《雪山求生隐私政策》了解我们收集、使用、存储用户个人信息的情况，以及您所享有的相关权利。" +
            "请您仔细阅读并充分理解相关内容：\n\n" +
            "为向您提供游戏服务，我们将依据《雪山求生隐私政策》收集、使用、存储必要的信息。\n\n" +
            "我们会使用一些基础的设备权限来保障应用正常运行，这些权限不需要您的额外授权。\n\n" +
            "您可以访问、更正、删除您的个人信息，还可以撤回授权同意、投诉举报以及调整其他隐私设置。\n\n" +
            "我们已采取符合业界标准的安全防护措施保护您的个人信息。\n\n" +
            "如您是未成年人，请您和您的监护人仔细阅读本隐私政策，" +
            "并在征得您的监护人授权同意的前提下使用我们的服务或向我们提供个人信息。\n\n" +
            "请您阅读完整版《雪山求生隐私政策》了解详细信息。如您同意《雪山求生隐私政策》，" +
            "请您点击同意开始使用我们的产品和服务，我们将尽全力保护您的个人信息安全。\n\n" +
            "更新日期：2026 年 7 月 11 日\n生效日期：2026 年 7 月 11 日";

        // 把《雪山求生隐私政策》设为可点击的超链接
        SpannableString ss = buildSpannablePrivacy(body);
        tv.setText(ss);
        // Without LinkMovementMethod the ClickableSpan would never receive taps; the transparent
        // highlight on the next line hides the tap flash.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setHighlightColor(Color.TRANSPARENT);

        scroll.addView(tv);
        panel.addView(scroll);

        // 按钮行：不同意 | 同意
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setPadding(0, dpToPx(16), 0, dpToPx(8));

        Button btnDisagree = new Button(this);
        btnDisagree.setText("不同意");
        btnDisagree.setTextColor(Color.WHITE);
        btnDisagree.setBackgroundColor(Color.parseColor("#3f4045"));
        LinearLayout.LayoutParams disagreeLp = new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        // Both buttons have weight 1, so each gets half of the row width left after this 12dp gap.
        disagreeLp.setMargins(0, 0, dpToPx(12), 0);
        btnDisagree.setLayoutParams(disagreeLp);
        btnDisagree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                finish();
                // The process ends right away; initGame never ran on this path, so there is no
                // server or WebView to stop.
                System.exit(0);
            }
        });

        Button btnAgree = new Button(this);
        btnAgree.setText("同意");
        btnAgree.setTextColor(Color.WHITE);
        btnAgree.setBackgroundColor(Color.parseColor("#ff9f43"));
        btnAgree.setLayoutParams(new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        btnAgree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // apply writes the flag in the background, and it is recorded before initGame runs
                // so the next launch skips the dialog.
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit().putBoolean(KEY_AGREED, true).apply();
                initGame();
            }
        });

        btnRow.addView(btnDisagree);
        btnRow.addView(btnAgree);
        panel.addView(btnRow);
        overlay.addView(panel);
        dialog.setContentView(overlay);
        dialog.show();
    }

    /** 将文本里"《雪山求生隐私政策》"设为可点击超链接 */
    private SpannableString buildSpannablePrivacy(final String text) {
        final String target = "《雪山求生隐私政策》";
        SpannableString ss = new SpannableString(text);
        // Every occurrence gets its own span. In the shown body the 10-character target appears
        // four times, so a match at index k is styled over [k, k+10).
        int idx = text.indexOf(target);
        while (idx >= 0) {
            final int s = idx, e = idx + target.length();
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Opens the external policy page in whatever app handles ACTION_VIEW for the
                    // URI.
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://docs.example/privacy-policy"));
                    startActivity(viewIntent);
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    // super applies the default link look first, and the lines below then override
                    // its color, underline and weight.
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#ff9f43"));
                    ds.setUnderlineText(true);
                    ds.setFakeBoldText(true);
                }
            }, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes at the end of the last match, so matches never overlap and the
            // loop ends when indexOf returns -1.
            idx = text.indexOf(target, e);
        }
        return ss;
    }

    /** dp → px */
    private int dpToPx(int dp) {
        // The cast truncates, for example 24dp at density 2.625 gives 63.0 and so 63px, while 1dp
        // at 1.5 gives 1px.
        return (int)(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each is non-null only if initGame ran, so a user who left from the dialog has nothing to
        // release here.
        if (mServer != null) mServer.stop();
        if (mWebView != null) mWebView.destroy();
    }
}
