package com.android.gg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import z0.c_2;

@RunWith(RobolectricTestRunner.class)
public class FakeWebActivityTest {

    private static final String ASSETS = "https://appassets.androidplatform.net/assets/";
    private static final String ENTRY = ASSETS + "html-classic.itch.zone/html/12942390/index.html";
    private static final String MODERN_UA = "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Version/4.0 Chrome/120.0.0.0 Mobile Safari/537.36";

    /** Starts the launcher activity as the manifest names it; its web fragment is up, not yet polled. */
    private static FakeWebActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.android.gg");
        assertEquals(FakeWebActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(FakeWebActivity.class, launcher).setup().get();
    }

    private static WebView fragmentWebView(FakeWebActivity activity) {
        c_2 fragment = (c_2) activity.getSupportFragmentManager()
                .findFragmentByTag(FakeWebActivity.WEB_FRAGMENT_TAG);
        return (WebView) fragment.T.b;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startConfiguresTheGameViewAndLoadsTheGame() {
        FakeWebActivity activity = launch();
        WebView view = fragmentWebView(activity);
        view.getSettings().setUserAgentString(MODERN_UA);
        assertNull(activity.myWebView);

        idle(100);

        assertSame(view, activity.myWebView);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        assertTrue(view.getSettings().getUserAgentString().contains("Version/15.2 Chrome/120"));
        assertTrue(shadowOf(view).getJavascriptInterface("AndroidBridge") instanceof JSBridge);
        assertNotNull(shadowOf(view).getWebChromeClient());
        assertEquals(ENTRY, shadowOf(view).getLastLoadedUrl());
        for (int id : new int[] {R.id.moneyBtn, R.id.eggBtn, R.id.candyBtn, R.id.bugBtn}) {
            Button button = activity.findViewById(id);
            assertTrue(button.isShown());
            assertFalse(button.getText().toString().isEmpty());
        }
    }
}
