/*
 * Makes every subclass activity full screen right after the framework's own creation step. The
 * window's FLAG_FULLSCREEN is combined with system UI flags that also hide the navigation bar.
 */
package com.pelvitec.vpnui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

/**
 * Base for screens drawn over the whole display, such as the splash: the status and navigation
 * bars are hidden.
 */
public abstract class BaseFullScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The system clears HIDE_NAVIGATION on the first touch, so the navigation bar comes back
        // once the user interacts.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
