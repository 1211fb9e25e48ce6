package com.android.gg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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

    /** Launches and lets the polls find the game view. */
    private static WebView gameView() {
        FakeWebActivity activity = launch();
        idle(100);
        return activity.myWebView;
    }

    private static void touch(Button button, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A quick tap, as a finger makes it, on one of the floating buttons; returns the dialog it opens. */
    private static AlertDialog tap(int buttonId) {
        Button button = FakeWebActivity.webActivity.findViewById(buttonId);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void answer(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(0);
    }

    private static String lastScript() {
        return shadowOf(FakeWebActivity.webActivity.myWebView).getLastEvaluatedJavascript();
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

    @Test
    public void rewardButtonsRunTheirScriptAfterTheAdAndCandySavesWithoutOne() {
        gameView();

        AlertDialog money = tap(R.id.moneyBtn);
        assertEquals("奖励", shadowOf(money).getTitle());
        answer(money, DialogInterface.BUTTON_POSITIVE);
        assertTrue(lastScript().contains("Module.dynCall_vii(8759, 10, 0)"));

        AlertDialog egg = tap(R.id.eggBtn);
        assertEquals("奖励", shadowOf(egg).getTitle());
        answer(egg, DialogInterface.BUTTON_POSITIVE);
        assertTrue(lastScript().contains("Module.dynCall_vii(8761, 15, 0)"));

        AlertDialog candy = tap(R.id.candyBtn);
        assertEquals("存档", shadowOf(candy).getTitle());
        answer(candy, DialogInterface.BUTTON_POSITIVE);
        assertTrue(lastScript().contains("\"PauseMenuManager\",\"OnButtonMainMenuClicked\""));

        AlertDialog bug = tap(R.id.bugBtn);
        assertEquals("获取虫子", shadowOf(bug).getTitle());
        answer(bug, DialogInterface.BUTTON_POSITIVE);
        assertEquals(FakeWebActivity.webActivity.randomBugScript, lastScript());
    }

    @Test
    public void cancelRunsNothing() {
        gameView();
        answer(tap(R.id.moneyBtn), DialogInterface.BUTTON_NEGATIVE);
        assertNull(lastScript());
    }

    @Test
    public void draggingMovesAButtonWithoutClickingIt() {
        gameView();
        Button button = FakeWebActivity.webActivity.findViewById(R.id.bugBtn);
        float x = button.getX();
        float y = button.getY();

        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 60, 110);
        touch(button, MotionEvent.ACTION_UP, 60, 110);

        assertEquals(x + 50, button.getX(), 0.01);
        assertEquals(y + 100, button.getY(), 0.01);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
