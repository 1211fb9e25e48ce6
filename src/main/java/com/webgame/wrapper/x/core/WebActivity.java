/*
 * Hosts the game's web fragment in the activity_web layout, adding it to web_container only when
 * the fragment manager has none under its tag yet.
 */
package com.webgame.wrapper.x.core;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.android.gg.R;

import z0.c_2;

public class WebActivity extends FragmentActivity {

    /**
     * Key for finding the fragment again; onCreate relies on it to avoid adding a second copy.
     */
    public static final String WEB_FRAGMENT_TAG = "web_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // After recreate() the fragment manager has already restored the web fragment.
        if (getSupportFragmentManager().findFragmentByTag(WEB_FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.web_container, new c_2(), WEB_FRAGMENT_TAG)
                    .commit();
        }
    }
}
