package com.quanorio.alarm;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

// Registered with the bridge by MainActivity; the page calls no method of it.
@CapacitorPlugin(name = "DuaSpeech")
public class DuaSpeechPlugin extends Plugin {
}
