/*
 * Runs the launcher activity under Robolectric and checks how it adopts the fragment's WebView,
 * configures it, serves bundled assets and loads the game entry page. Helpers launch the activity,
 * advance the paused main looper's clock so the activity's delayed polls run, and feed finger
 * touches to the floating buttons. Most tests reach the activity through the static
 * FakeWebActivity.webActivity reference, so each expects exactly one live activity at a time. A
 * button tap opens a confirm dialog, and accepting it should end with a script evaluated in the
 * game view, read back from the shadow's last evaluated JavaScript.
 */
package com.android.gg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import z0.c_2;

@RunWith(RobolectricTestRunner.class)
public class FakeWebActivityTest {

    /**
     * Virtual host and path that the game view serves from bundled assets; interception tests
     * expect nothing outside it to be served.
     */
    private static final String ASSETS = "https://appassets.androidplatform.net/assets/";
    private static final String ENTRY = ASSETS + "html-classic.itch.zone/html/12942390/index.html";
    /**
     * A Chrome 120 user agent; the start test sets it before the first poll so the version check
     * passes.
     */
    private static final String MODERN_UA = "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Version/4.0 Chrome/120.0.0.0 Mobile Safari/537.36";

    /** Starts the launcher activity as the manifest names it; its web fragment is up, not yet polled. */
    private static FakeWebActivity launch() {
        return start().get();
    }

    private static ActivityController<FakeWebActivity> start() {
        // Resolves the launch intent from the manifest, so the tests fail if a different activity
        // becomes the launcher.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.android.gg");
        assertEquals(FakeWebActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so on return the fragment's
        // WebView exists but no looper time has passed for delayed polls.
        return Robolectric.buildActivity(FakeWebActivity.class, launcher).setup();
    }

    private static WebView fragmentWebView(FakeWebActivity activity) {
        c_2 fragment = (c_2) activity.getSupportFragmentManager()
                .findFragmentByTag(FakeWebActivity.WEB_FRAGMENT_TAG);
        // T.b holds the WebView that c_2 built in onCreateView, which makes this cast valid once
        // the view exists.
        return (WebView) fragment.T.b;
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task due by then; idle(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Launches and lets the polls find the game view. */
    private static WebView gameView() {
        FakeWebActivity activity = launch();
        // The tests treat 100 ms as long enough for the polls to set myWebView.
        idle(100);
        return activity.myWebView;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    private static void touch(Button button, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the final 0 is the meta state, and x and y are
        // relative to the button.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A quick tap, as a finger makes it, on one of the floating buttons; returns the dialog it opens. */
    private static AlertDialog tap(int buttonId) {
        Button button = FakeWebActivity.webActivity.findViewById(buttonId);
        // DOWN and UP at the same point with no time between count as a tap, not a drag.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        // Null if the tap opened no dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void answer(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs what the click posted to the main looper, so the script has been evaluated before
        // lastScript reads it.
        idle(0);
    }

    /** Taps a button, checks its dialog's title, accepts it and returns the script the game view got. */
    private static String confirm(int buttonId, String title) {
        AlertDialog dialog = tap(buttonId);
        assertEquals(title, shadowOf(dialog).getTitle());
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        return lastScript();
    }

    private static String lastScript() {
        // Reads from whichever activity is current, so after a recreation it sees the new game
        // view; null until a script has run there.
        return shadowOf(FakeWebActivity.webActivity.myWebView).getLastEvaluatedJavascript();
    }

    @Test
    public void startConfiguresTheGameViewAndLoadsTheGame() {
        FakeWebActivity activity = launch();
        WebView view = fragmentWebView(activity);
        // Set before any poll runs, so the version check sees Chrome 120.
        view.getSettings().setUserAgentString(MODERN_UA);
        // No looper time has passed, so the game view is not attached yet.
        assertNull(activity.myWebView);

        idle(100);

        // The poll adopts the fragment's own WebView instead of creating another.
        assertSame(view, activity.myWebView);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        // The user agent should keep its Chrome version and report Version/15.2 in place of
        // Version/4.0.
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
    public void localAssetsAreServedWithTheirMimeTypeAndOthersFallBack() throws IOException {
        WebView view = gameView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        String dir = ASSETS + "html-classic.itch.zone/html/12942390/";

        // The entry page is served from assets as text/html with its real content.
        WebResourceResponse page = client.shouldInterceptRequest(view, request(ENTRY, true));
        assertEquals("text/html", page.getMimeType());
        assertTrue(read(page.getData()).contains("<html>"));
        // Each asset's MIME type follows its extension: .wasm gives application/wasm and .pck the
        // generic binary type.
        assertEquals("application/wasm",
                client.shouldInterceptRequest(view, request(dir + "game.wasm", false)).getMimeType());
        assertEquals("application/octet-stream",
                client.shouldInterceptRequest(view, request(dir + "game.pck", false)).getMimeType());

        // The same /assets/ path on another host is not intercepted.
        assertNull(client.shouldInterceptRequest(view, request("https://example.com/assets/index.html", true)));
        // An asset path whose file is absent yields null, leaving the request to WebView.
        assertNull(client.shouldInterceptRequest(view, request(ASSETS + "missing.js", false)));
    }

    @Test
    public void oldWebViewGetsTheFallbackPageInsteadOfTheGame() {
        FakeWebActivity activity = launch();
        WebView view = fragmentWebView(activity);
        // Chrome 80 is below the 95+ that the fallback page asks for.
        view.getSettings().setUserAgentString(MODERN_UA.replace("Chrome/120", "Chrome/80"));
        idle(100);

        // No URL load happens; the fallback page goes through loadDataWithBaseURL and shows the
        // detected version in bold.
        assertNull(shadowOf(view).getLastLoadedUrl());
        String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<b>80</b>"));
        assertTrue(page.contains("95+"));
    }

    @Test
    public void goneRendererIsDestroyedAndTheRecreatedActivityLoadsTheGameAgain() {
        ActivityController<FakeWebActivity> controller = start();
        idle(100);
        WebView crashed = controller.get().myWebView;

        // The detail argument is null, so the handler must not read it; returning true tells
        // WebView the crash was handled, and the view must already be destroyed.
        assertTrue(shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, null));
        assertTrue(shadowOf(crashed).wasDestroyCalled());
        // Gives the recreated activity time to run its polls and load the game again.
        idle(200);

        WebView reloaded = FakeWebActivity.webActivity.myWebView;
        assertNotNull(reloaded);
        assertNotSame(crashed, reloaded);
        assertEquals(ENTRY, shadowOf(reloaded).getLastLoadedUrl());

        // After recreation the static reference must point at the controller's activity.
        assertSame(FakeWebActivity.webActivity, controller.get());
        controller.pause().stop().destroy();
        // Destroying the activity must clear the static reference.
        assertNull(FakeWebActivity.webActivity);
    }

    @Test
    public void pageEventsMainFrameErrorsAndConsoleMessagesAreLogged() {
        WebView view = gameView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, ENTRY, null);
        client.onPageFinished(view, ENTRY);
        // Only the main-frame error should be logged; the sub-resource error on the next line
        // should stay silent.
        client.onReceivedError(view, request(ENTRY, true), error());
        client.onReceivedError(view, request(ENTRY, false), error());
        shadowOf(view).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "game.js", 7, ConsoleMessage.MessageLevel.LOG));

        String log = ShadowLog.getLogsForTag("gxx").stream().map(item -> item.msg)
                .collect(Collectors.joining("\n"));
        assertTrue(log.contains("WebView is ready."));
        assertTrue(log.contains("onPageStarted: " + ENTRY));
        assertTrue(log.contains("onPageFinished: " + ENTRY));
        // Splitting with limit -1 keeps trailing empty parts, so pieces minus one counts
        // occurrences: a single match gives two pieces and 2 - 1 = 1.
        assertEquals(1, log.split("Main frame error: ", -1).length - 1);
        assertTrue(log.contains("Console[LOG] hello @game.js:7"));
    }

    @Test
    public void injectJavaScriptRunsInTheGameViewOnlyOnceThereIsOne() {
        FakeWebActivity activity = launch();
        // No game view exists yet, so the script is dropped rather than queued: after the polls it
        // still has not run.
        activity.injectJavaScript("early()");
        idle(100);
        assertNull(lastScript());

        activity.injectJavaScript("late()");
        // With a game view present the script is evaluated at once, with no looper idle in
        // between.
        assertEquals("late()", lastScript());
    }

    @Test
    public void rewardButtonsRunTheirScriptAfterTheAdAndCandySavesWithoutOne() {
        gameView();

        // Money and egg expect scripts calling Module.dynCall_vii with fixed arguments, candy
        // sends a main-menu click message, and the bug button must send exactly the activity's
        // randomBugScript.
        assertTrue(confirm(R.id.moneyBtn, "奖励").contains("Module.dynCall_vii(8759, 10, 0)"));
        assertTrue(confirm(R.id.eggBtn, "奖励").contains("Module.dynCall_vii(8761, 15, 0)"));
        assertTrue(confirm(R.id.candyBtn, "存档").contains("\"PauseMenuManager\",\"OnButtonMainMenuClicked\""));
        assertEquals(FakeWebActivity.webActivity.randomBugScript, confirm(R.id.bugBtn, "获取虫子"));
    }

    @Test
    public void cancelRunsNothing() {
        gameView();
        // Declining the dialog must evaluate no script at all.
        answer(tap(R.id.moneyBtn), DialogInterface.BUTTON_NEGATIVE);
        assertNull(lastScript());
    }

    @Test
    public void draggingMovesAButtonWithoutClickingIt() {
        gameView();
        Button button = FakeWebActivity.webActivity.findViewById(R.id.bugBtn);
        float x = button.getX();
        float y = button.getY();

        // The drag moves 50 px right and 100 px down from the DOWN point; the button should follow
        // by the same amounts and open no dialog on UP.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 60, 110);
        touch(button, MotionEvent.ACTION_UP, 60, 110);

        assertEquals(x + 50, button.getX(), 0.01);
        assertEquals(y + 100, button.getY(), 0.01);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal GET request with no headers, redirect or gesture; only the URL and main-frame
        // flag vary between tests.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error() {
        // A generic failure, enough to drive the error-logging path.
        return new WebResourceError() {
            public CharSequence getDescription() { return "failed"; }
            public int getErrorCode() { return WebViewClient.ERROR_UNKNOWN; }
        };
    }
}
