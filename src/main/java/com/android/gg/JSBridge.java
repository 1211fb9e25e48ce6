package com.android.gg;

/** The object registered in the game view as "AndroidBridge". */
public class JSBridge {
}
