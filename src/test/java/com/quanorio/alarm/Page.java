/*
 * Each call clears answer, invokes the named method with a PluginCall whose callback id is page,
 * and lets the bridge's reply land in sendResponseMessage. answer is read right after invoke, so
 * only a method that answers during the invoke counts as resolved or rejected.
 */
package com.quanorio.alarm;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.robolectric.Robolectric;

/**
 * Plays the web page's part: calls plugin methods through MainActivity's bridge, as the page's
 * JavaScript does, and keeps what each call resolved or rejected.
 */
class Page extends MessageHandler {
    final MainActivity activity;
    /** The last call's answer: "resolved DATA" or "rejected ERROR". */
    String answer;

    Page(MainActivity activity) {
        super(activity.getBridge(), activity.getBridge().getWebView(), null);
        this.activity = activity;
    }

    /** Launches MainActivity as Android does and opens a page on its bridge. */
    static Page start() {
        return new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
        // A resolve without data is written as {} so call can always parse it.
        answer = error != null ? "rejected " + error : "resolved " + (success == null ? "{}" : success);
    }

    /** Returns the data the call resolved with, or null when it rejected. */
    JSObject call(String plugin, String method, String json) throws Exception {
        answer = null;
        Bridge bridge = activity.getBridge();
        bridge.getPlugin(plugin).invoke(method, new PluginCall(this, plugin, "page", method, new JSObject(json)));
        // substring(9) drops the nine characters of the "resolved " prefix.
        return answer != null && answer.startsWith("resolved ") ? new JSObject(answer.substring(9)) : null;
    }
}
