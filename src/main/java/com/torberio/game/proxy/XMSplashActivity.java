package com.torberio.game.proxy;

import android.app.Activity;

/**
 * The SDK's splash screen; SDKStutasUtil sends nothing from it.
 */
public class XMSplashActivity extends Activity {
}
