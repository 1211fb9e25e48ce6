/*
 * Stand-in for the com.myads ad SDK, which is not rebuilt here. It shows no ad and grants the
 * reward at once: the reward script runs in the game view.
 */
package com.myads;

import com.android.gg.FakeWebActivity;

public class MySdk {

    public static void showReward(String script) {
        FakeWebActivity.webActivity.injectJavaScript(script);
    }
}
