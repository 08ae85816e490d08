package com.quanorio.alarm;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge is created with them.
        registerPlugin(FajrAlarmPlugin.class);
        registerPlugin(SilentModePlugin.class);
        registerPlugin(DuaSpeechPlugin.class);
        super.onCreate(savedInstanceState);

        // Show over the lock screen and turn the screen on when the Fajr alert
        // opens the app while the phone is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Covers a cold start from the alert; onNewIntent covers an activity that is already
        // running.
        openRing(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openRing(intent);
    }

    // Opened from the Fajr alert: load the alarms page in ring mode.
    private void openRing(Intent intent) {
        if (intent == null || !"fajr".equals(intent.getStringExtra("ring"))) return;
        // Without a bridge there is no WebView to load into.
        if (bridge == null) return;
        // Posted so the load runs on the WebView's thread after its pending work.
        bridge.getWebView().post(() ->
            bridge.getWebView().loadUrl("https://app.example/alarms?ring=fajr"));
    }
}
