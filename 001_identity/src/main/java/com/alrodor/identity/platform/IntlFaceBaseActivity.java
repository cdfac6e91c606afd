package com.alrodor.identity.platform;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsControllerCompat;

import com.alrodor.identity.platform.utils.CustomConfigUtil;

/**
 * Base of the SDK's screens: registers them with IDActivityLifeCircle while they live.
 */
public class IntlFaceBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any custom colour is read: CustomConfigUtil needs this context for its
        // resource fallbacks.
        CustomConfigUtil.init(this);
        IDActivityLifeCircle.getInstance().add(this);
    }

    @Override
    protected void onDestroy() {
        // Removed before super, so finishActivity never sees a destroyed screen.
        IDActivityLifeCircle.getInstance().remove(this);
        super.onDestroy();
    }

    /**
     * A translucent status bar, or one in the given colour; dark icons when lightStatusBar.
     */
    public void setStatusBar(boolean translucent, boolean lightStatusBar, int colorRes) {
        Window window = getWindow();
        if (translucent) {
            // Content then draws under the status bar, and colorRes goes unused.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            window.setStatusBarColor(getColor(colorRes));
        }
        // Applies in both cases.
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(lightStatusBar);
    }
}
