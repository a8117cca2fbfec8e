package com.aldatra.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Точка входа: Capacitor-мост со страницей Shum и плагином ShumNative. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ShumNativePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
