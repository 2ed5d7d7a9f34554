/*
 * Shows a given content view in a dialog that back presses and outside touches cannot close. Its
 * transparent window is sized to the screen: a 4:3 box in landscape and a 9:16 box in portrait.
 * The constructor sets the content and flags first and then applies the window size. It then wires
 * the view's close image, when present, to dismiss the dialog.
 */
package com.kc.openset.advertisers.ks;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class KSNativeMixInterstitialDialog extends Dialog {
    public KSNativeMixInterstitialDialog(Context context, View contentView) {
        super(context);
        setContentView(contentView);
        // Together with the next line, only the close image inside the content view can dismiss
        // the dialog from the user's side.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        initWindowLayoutParams(context);

        // The lookup runs on the supplied view, not the dialog. If that view has no such id, no
        // listener is attached and the dialog has no close control of its own.
        ImageView mCloseView = contentView.findViewById(R.id.oset_ks_ad_dislike);
        if (mCloseView != null) {
            mCloseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Reads the metrics of the default display through the WindowManager system service and
     * returns them in a new DisplayMetrics.
     */
    private DisplayMetrics getMetrics(Context context) {
        final DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics;
    }

    /**
     * A missing window leaves the dialog at its default size.
     */
    private void initWindowLayoutParams(Context context){
        if (getWindow() == null) {
            return;
        }
        DisplayMetrics metrics = getMetrics(context);
        int screenWidth = metrics.widthPixels;  // 屏幕宽（像素，如：480px）
        int screenHeight = metrics.heightPixels;
        int width;
        int height;
        // Landscape takes 8.5% of the height off each edge and widens at 4:3, capped at the screen
        // width. For 1920x1080 the margin is 91, the height 898 and the width 1197. Portrait takes
        // 15% off each side and stretches to 9:16. For 1080x1920 the margin is 162, the width 756
        // and the height 1344.
        if (screenWidth > screenHeight){
            int marginHeight = (int)(screenHeight * 0.085f);
            height = screenHeight - marginHeight * 2;
            width = (int)(height * (4f / 3f));
            if (width > screenWidth){
                width = screenWidth;
            }
        } else{
            int marginWidth = (int)(screenWidth * 0.15f);
            width = screenWidth - marginWidth * 2;
            height = (int)(width * (16f / 9f));
        }
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = width;
        layoutParams.height = height;
        getWindow().setAttributes(layoutParams);
    }

}
