/*
 * Receives the timed broadcast scheduled by SilentModePlugin.start and runs its restore.
 */
package com.quanorio.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SilentRestoreReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        SilentModePlugin.restore(ctx);
    }
}
