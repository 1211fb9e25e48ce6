/*
 * Hosts a game page in a WebView supplied by the WebActivity base class, and adds four draggable
 * floating buttons that run JavaScript against the page. onCreate builds the buttons, then polls
 * on the main thread until the fragment tagged WEB_FRAGMENT_TAG exposes its WebView. Once it has
 * the WebView, it configures it, registers a JSBridge as AndroidBridge, attaches a console-logging
 * chrome client and loads the game entry once. Requests to the appassets host under /assets/ are
 * served from the APK assets by interceptLocalAssetRequest. A renderer crash destroys the WebView
 * and recreates the activity. The static webActivity and the myWebView field are shared by the
 * button handlers and injectJavaScript.
 */
package com.android.gg;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.android.boot.Logger;
import com.myads.MySdk;
import com.webgame.wrapper.x.core.WebActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import z0.c_2;

public class FakeWebActivity extends WebActivity {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the same instance, so
     * a later instance's reference is never cleared by an older one.
     */
    public static FakeWebActivity webActivity;
    /**
     * interceptLocalAssetRequest strips the leading /assets/ from this path, so it resolves to the
     * APK asset html-classic.itch.zone/html/12942390/index.html rather than going to the network.
     */
    private static final String LOCAL_GAME_ENTRY_URL =
            "https://appassets.androidplatform.net/assets/html-classic.itch.zone/html/12942390/index.html";
    /**
     * A parsed Chrome major version greater than 0 and below this gets the fallback page; an
     * unknown version (-1) still loads the game.
     */
    private static final int MIN_CHROME_VERSION = 95;
    /**
     * Makes forceLoadLocalGameIfNeeded act once per instance, on both the game and the fallback
     * path; handleRenderProcessGone clears it.
     */
    private boolean hasForcedLocalLoad = false;
    /**
     * Stops a second renderer-gone report from destroying and recreating again before the posted
     * recreate has run.
     */
    private boolean recoveringFromRendererCrash = false;

    /**
     * Null until the polling runnable finds the fragment's WebView, and null again after a
     * renderer crash; injectJavaScript does nothing while it is null.
     */
    public WebView myWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log("onCreate111");
        super.onCreate(savedInstanceState);
        Logger.log("onCreate3");
        // The buttons are looked up by id here, so this call needs the content view that
        // super.onCreate sets up and must stay after it.
        setupDraggableButton();
        webActivity = this;

        // Main-looper handler, so every polling attempt touches the fragment manager and the
        // WebView on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());

        // First check after 100 ms; each failed check reposts the same runnable with another 100
        // ms. There is no attempt limit, so polling lasts until the fragment and both fields below
        // are non-null.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                c_2 fragment = (c_2) getSupportFragmentManager().findFragmentByTag(WEB_FRAGMENT_TAG);
                if (fragment != null && fragment.T != null && fragment.T.b != null) {
                    myWebView = (WebView) fragment.T.b;
                    // The settings and WebViewClient are installed before the load below, so the
                    // first request for the entry page already passes through the asset
                    // interceptor.
                    configureGameWebView(myWebView);
                    myWebView.addJavascriptInterface(new JSBridge(), "AndroidBridge");
                    // This replaces any chrome client the fragment set, so only the console logger
                    // below stays active.
                    myWebView.setWebChromeClient(createDiagnosticChromeClient());
                    forceLoadLocalGameIfNeeded(myWebView);
                    Logger.log("WebView is ready.");
                } else {
                    // Retry after a short delay
                    handler.postDelayed(this, 100);
                }
            }
        }, 100);
    }

    @Override
    protected void onDestroy() {
        if (webActivity == this) {
            webActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Turns on JavaScript, DOM storage, database, file and content access, and mixed content, and
     * rewrites the user agent. It then installs a WebViewClient that logs page events, serves
     * appassets URLs from the APK, and handles loss of the renderer.
     */
    private void configureGameWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Only the Version token is rewritten; the Chrome/ token stays intact, so
        // getCurrentChromeVersion can still parse it later.
        settings.setUserAgentString(buildCompatibleUserAgent(settings.getUserAgentString()));
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        // setMixedContentMode exists from API 21, so it is called only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e("gxx", "onPageStarted: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.e("gxx", "onPageFinished: " + url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures are logged; failed sub-resources stay silent.
                if (request != null && request.isForMainFrame()) {
                    Log.e("gxx", "Main frame error: " + error);
                }
            }

            // The API 21+ overload; it and the String overload below both pass through
            // interceptLocalAssetRequest, and a null result falls back to default loading.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (request == null || request.getUrl() == null) {
                    return super.shouldInterceptRequest(view, request);
                }

                WebResourceResponse assetResponse = interceptLocalAssetRequest(request.getUrl());
                if (assetResponse != null) {
                    return assetResponse;
                }

                return super.shouldInterceptRequest(view, request);
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url == null) {
                    return super.shouldInterceptRequest(view, url);
                }

                WebResourceResponse assetResponse = interceptLocalAssetRequest(Uri.parse(url));
                if (assetResponse != null) {
                    return assetResponse;
                }

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Log.e("gxx", "Render process gone. didCrash=" + (detail != null && detail.didCrash()));
                handleRenderProcessGone(view);
                return true;
            }
        });
    }

    /**
     * Replaces every exact "Version/4.0" token. For example, "... Version/4.0 Chrome/120.0 Mobile
     * ..." becomes "... Version/15.2 Chrome/120.0 Mobile ...". A null or empty agent, or one
     * without the token, is returned with no change.
     */
    private String buildCompatibleUserAgent(String originalUa) {
        if (originalUa == null || originalUa.isEmpty()) {
            return originalUa;
        }
        String patched = originalUa.replace("Version/4.0", "Version/15.2");
        Log.e("gxx", "Using UA: " + patched);
        return patched;
    }

    private WebChromeClient createDiagnosticChromeClient() {
        return new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage != null) {
                    Log.e("gxx", "Console[" + consoleMessage.messageLevel() + "] "
                            + consoleMessage.message()
                            + " @" + consoleMessage.sourceId()
                            + ":" + consoleMessage.lineNumber());
                }
                // Returns the superclass result after logging, so the message still gets default
                // handling.
                return super.onConsoleMessage(consoleMessage);
            }
        };
    }

    /**
     * With a version of 90 this loads the fallback page; with 120 or -1 (unparsed) it loads
     * LOCAL_GAME_ENTRY_URL. In each case the flag is set, so later calls return at once.
     */
    private void forceLoadLocalGameIfNeeded(WebView webView) {
        if (hasForcedLocalLoad) {
            return;
        }

        int chromeVersion = getCurrentChromeVersion(webView);
        if (chromeVersion > 0 && chromeVersion < MIN_CHROME_VERSION) {
            Log.e("gxx", "Chrome/WebView too old: " + chromeVersion + ", requires >= " + MIN_CHROME_VERSION);
            loadCompatibilityFallbackPage(webView, chromeVersion);
            hasForcedLocalLoad = true;
            return;
        }

        hasForcedLocalLoad = true;
        Log.e("gxx", "Force load local assets entry: " + LOCAL_GAME_ENTRY_URL);
        webView.loadUrl(LOCAL_GAME_ENTRY_URL);
    }

    /**
     * Reads the digits after the first "Chrome/" up to the first non-digit: "Chrome/120.0.6099"
     * gives 120. It returns -1 when the agent is null, the marker is missing, no digit follows, or
     * parsing throws, for example when a very long digit run overflows int.
     */
    private int getCurrentChromeVersion(WebView webView) {
        try {
            String ua = webView.getSettings().getUserAgentString();
            if (ua == null) {
                return -1;
            }

            int marker = ua.indexOf("Chrome/");
            if (marker < 0) {
                return -1;
            }

            int start = marker + "Chrome/".length();
            int end = start;
            while (end < ua.length() && Character.isDigit(ua.charAt(end))) {
                end++;
            }

            if (end <= start) {
                return -1;
            }

            return Integer.parseInt(ua.substring(start, end));
        } catch (Throwable e) {
            Log.e("gxx", "Parse Chrome version failed", e);
            return -1;
        }
    }

    /**
     * Builds an inline page saying the WebView is too old, showing MIN_CHROME_VERSION and the
     * detected version, and asking the user to update WebView or Chrome and restart. The appassets
     * base URL puts the page on the same origin the game uses, and the history URL is null.
     */
    private void loadCompatibilityFallbackPage(WebView webView, int chromeVersion) {
        String html = "<!doctype html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<title>版本不兼容</title>"
                + "<style>body{font-family:sans-serif;background:#111;color:#fff;padding:24px;line-height:1.6}"
                + ".box{max-width:680px;margin:36px auto;background:#1b1b1b;border-radius:12px;padding:20px}"
                + "h2{margin:0 0 12px} p{margin:8px 0} .tip{color:#9ad1ff}</style></head><body>"
                + "<div class='box'><h2>当前 WebView 版本过低</h2>"
                + "<p>该游戏需要 Chrome/WebView <b>" + MIN_CHROME_VERSION + "+</b> 才能运行。</p>"
                + "<p>当前检测到版本：<b>" + chromeVersion + "</b></p>"
                + "<p class='tip'>请更新 Android System WebView 或 Chrome 后，重启应用再试。</p>"
                + "</div></body></html>";
        webView.loadDataWithBaseURL("https://appassets.androidplatform.net/", html, "text/html", "UTF-8", null);
    }

    /**
     * Guards against re-entry and clears the load flag. The dead WebView is stopped and destroyed,
     * and any Throwable there is logged without stopping recovery. The reference is then dropped
     * so injectJavaScript cannot reach it.
     */
    private void handleRenderProcessGone(WebView webView) {
        if (recoveringFromRendererCrash) {
            return;
        }
        recoveringFromRendererCrash = true;
        hasForcedLocalLoad = false;

        if (webView != null) {
            try {
                webView.stopLoading();
                webView.destroy();
            } catch (Throwable e) {
                Log.e("gxx", "Destroy crashed webview failed", e);
            }
        }
        myWebView = null;

        // recreate is posted rather than called, so it runs after the current client callback
        // returns. The finally block clears the guard even if recreate throws.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                recreate();
            } finally {
                recoveringFromRendererCrash = false;
            }
        });
    }

    /**
     * Matches https on the appassets host, with the scheme and host compared ignoring case, and
     * only paths that start with /assets/. For example, /assets/a/b.wasm opens asset "a/b.wasm".
     * Query strings are ignored because getPath excludes them.
     */
    private WebResourceResponse interceptLocalAssetRequest(Uri uri) {
        if (uri == null) {
            return null;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        if (!"https".equalsIgnoreCase(scheme)
                || !"appassets.androidplatform.net".equalsIgnoreCase(host)
                || path == null
                || !path.startsWith("/assets/")) {
            return null;
        }

        String assetPath = path.substring("/assets/".length());
        // A bare "/assets/" path leaves an empty asset name, which is not served.
        if (assetPath.isEmpty()) {
            return null;
        }

        // The opened stream is handed to WebResourceResponse for the WebView to read. A missing
        // asset returns null, so the request falls back to default network loading.
        try {
            InputStream inputStream = getAssets().open(assetPath);
            String mimeType = guessMimeType(assetPath);
            // The charset is always UTF-8, even for binary types such as wasm.
            return new WebResourceResponse(mimeType, "UTF-8", inputStream);
        } catch (IOException e) {
            Log.e("gxx", "Asset open failed: " + assetPath, e);
            return null;
        }
    }

    /**
     * Fixed types come first: .wasm needs application/wasm for WebAssembly streaming compilation,
     * and .pck is sent as binary. Other names use the JDK extension table, and any unknown
     * extension falls back to application/octet-stream.
     */
    private String guessMimeType(String fileName) {
        if (fileName.endsWith(".wasm")) {
            return "application/wasm";
        }
        if (fileName.endsWith(".pck")) {
            return "application/octet-stream";
        }
        String byName = URLConnection.guessContentTypeFromName(fileName);
        return byName != null ? byName : "application/octet-stream";
    }

    /**
     * Runs on the UI thread through the static webActivity. The script is evaluated only if
     * myWebView is set, otherwise it is dropped without notice, and the result is only logged.
     */
    public void injectJavaScript(String js) {
        Logger.log("injectJavaScript");
        webActivity.runOnUiThread(() -> {
            if (myWebView != null) {
                Logger.log("injectJavaScript-开始注入");
                myWebView.evaluateJavascript(js, result -> {
                    Log.e("gxx", "JS evaluate result: " + result);
                });
            }
        });
    }




    /**
     * Gives each of the four buttons the same drag-or-tap touch handler and a click listener that
     * opens a non-cancelable confirmation dialog. Each touch handler keeps its own drag state in
     * its anonymous-class fields.
     */
    private void setupDraggableButton() {
        Logger.log("setupDraggableButton");
        Button moneyBtn = findViewById(R.id.moneyBtn);
        Button eggBtn = findViewById(R.id.eggBtn);
        Button candyBtn = findViewById(R.id.candyBtn);
        Button bugBtn = findViewById(R.id.bugBtn);


        Logger.log("setupDraggableButton2");

        // On DOWN it stores the offset from the finger to the view's origin. For example, view x
        // 100 with raw x 300 gives dX -200, and a move to raw 350 puts the view at 150. A MOVE
        // counts as a drag once a single step exceeds 10 px on either axis. Returning true
        // consumes the gesture, so the click fires only through performClick below.
        moneyBtn.setOnTouchListener(new View.OnTouchListener() {
            float dX, dY;
            long downTime;
            boolean isDragging = false;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dX = view.getX() - event.getRawX();
                        dY = view.getY() - event.getRawY();
                        downTime = System.currentTimeMillis();
                        isDragging = false;
                        Logger.log("点=" + isDragging);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float newX = event.getRawX() + dX;
                        float newY = event.getRawY() + dY;
                        float offsetX = newX - view.getX();
                        float offsetY = newY - view.getY();

                        if (Math.abs(offsetX) > 10 || Math.abs(offsetY) > 10) {
                            isDragging = true;
                        }

                        view.setX(newX);
                        view.setY(newY);
                        return true;

                    case MotionEvent.ACTION_UP:
                        Logger.log("拿起=" + isDragging);
                        // A tap means no drag step and release within 200 ms of DOWN. Slower
                        // presses and drags do nothing on release.
                        if (!isDragging && System.currentTimeMillis() - downTime < 200) {
                            Logger.log("出发点击Money");
                            view.performClick();  // 不拖拽，视为点击
                        }
                        return true;


                }
                // Other actions, such as CANCEL, are not consumed and leave the view where it was
                // last moved.
                return false;
            }
        });

        // Inside this lambda, "this" is the activity, so the dialog uses it as context. The
        // listener already runs on the UI thread, so runOnUiThread executes the builder
        // immediately.
        moneyBtn.setOnClickListener(x -> {
                    Logger.log("进入点击事件Money");
                    webActivity.runOnUiThread(() -> new AlertDialog.Builder(this)
                            .setTitle("奖励")
                            .setMessage("是否观看广告获得10个金币？")
                            .setPositiveButton("确定", (dialog, which) -> {
                                Logger.log("添加金币AD");
                                // The script string goes to MySdk.showReward. When run, it calls
                                // Module.dynCall_vii only if Module and that function exist, and
                                // otherwise logs a warning.
                                MySdk.showReward("javascript:(function() {console.log('Calling Module.dynCall_vii...');if (typeof Module !== 'undefined' && Module.dynCall_vii) {   Module.dynCall_vii(8759, 10, 0);} else {   console.warn('Module.dynCall_vii not available yet');}})()");
                            })
                            .setNegativeButton("取消", null)
                            .setCancelable(false)
                            .show());
                }
        );

        // Same drag-or-tap handling as moneyBtn, without the log line before performClick.
        eggBtn.setOnTouchListener(new View.OnTouchListener() {
            float dX, dY;
            long downTime;
            boolean isDragging = false;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dX = view.getX() - event.getRawX();
                        dY = view.getY() - event.getRawY();
                        downTime = System.currentTimeMillis();
                        isDragging = false;
                        Logger.log("点=" + isDragging);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float newX = event.getRawX() + dX;
                        float newY = event.getRawY() + dY;
                        float offsetX = newX - view.getX();
                        float offsetY = newY - view.getY();

                        if (Math.abs(offsetX) > 10 || Math.abs(offsetY) > 10) {
                            isDragging = true;
                        }

                        view.setX(newX);
                        view.setY(newY);
                        return true;

                    case MotionEvent.ACTION_UP:
                        Logger.log("拿起=" + isDragging);
                        if (!isDragging && System.currentTimeMillis() - downTime < 200) {
                            view.performClick();  // 不拖拽，视为点击
                        }
                        return true;


                }
                return false;
            }
        });

        // Same dialog flow as moneyBtn; only the message and the arguments in the dynCall_vii
        // script differ.
        eggBtn.setOnClickListener(x -> {webActivity.runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle("奖励")
                .setMessage("是否观看广告获得15个糖果？")
                .setPositiveButton("确定", (dialog, which) -> {
                    Logger.log("添加糖果AD");
                    MySdk.showReward("javascript:(function() {console.log('Calling Module.dynCall_vii...');if (typeof Module !== 'undefined' && Module.dynCall_vii) {   Module.dynCall_vii(8761, 15, 0);} else {   console.warn('Module.dynCall_vii not available yet');}})()");
                })
                .setNegativeButton("取消", null)
                .setCancelable(false)
                .show());
        });

        // Same drag-or-tap handling as moneyBtn.
        candyBtn.setOnTouchListener(new View.OnTouchListener() {
            float dX, dY;
            long downTime;
            boolean isDragging = false;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dX = view.getX() - event.getRawX();
                        dY = view.getY() - event.getRawY();
                        downTime = System.currentTimeMillis();
                        isDragging = false;
                        Logger.log("点=" + isDragging);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float newX = event.getRawX() + dX;
                        float newY = event.getRawY() + dY;
                        float offsetX = newX - view.getX();
                        float offsetY = newY - view.getY();

                        if (Math.abs(offsetX) > 10 || Math.abs(offsetY) > 10) {
                            isDragging = true;
                        }

                        view.setX(newX);
                        view.setY(newY);
                        return true;

                    case MotionEvent.ACTION_UP:
                        Logger.log("拿起=" + isDragging);
                        if (!isDragging && System.currentTimeMillis() - downTime < 200) {
                            view.performClick();  // 不拖拽，视为点击
                        }
                        return true;


                }
                return false;
            }
        });

        // Unlike the other buttons, the confirmed script goes straight to injectJavaScript, not to
        // MySdk.showReward. It calls Module.SendMessage with the two strings and 0 if that
        // function exists.
        candyBtn.setOnClickListener(x -> {webActivity.runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle("存档")
                .setMessage("是否保存当前进度并返回主菜单？")
                .setPositiveButton("确定", (dialog, which) -> {
                    Logger.log("存档");
                    injectJavaScript("javascript:(function() {console.log('Calling Module.dynCall_vii...');if (typeof Module !== 'undefined' && Module.SendMessage) {   Module.SendMessage(\"PauseMenuManager\",\"OnButtonMainMenuClicked\",0);} else {   console.warn('Module.SendMessage not available yet');}})()");
                })
                .setNegativeButton("取消", null)
                .setCancelable(false)
                .show());
        });

        // Same drag-or-tap handling as moneyBtn.
        bugBtn.setOnTouchListener(new View.OnTouchListener() {
            float dX, dY;
            long downTime;
            boolean isDragging = false;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dX = view.getX() - event.getRawX();
                        dY = view.getY() - event.getRawY();
                        downTime = System.currentTimeMillis();
                        isDragging = false;
                        Logger.log("点=" + isDragging);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float newX = event.getRawX() + dX;
                        float newY = event.getRawY() + dY;
                        float offsetX = newX - view.getX();
                        float offsetY = newY - view.getY();

                        if (Math.abs(offsetX) > 10 || Math.abs(offsetY) > 10) {
                            isDragging = true;
                        }

                        view.setX(newX);
                        view.setY(newY);
                        return true;

                    case MotionEvent.ACTION_UP:
                        Logger.log("拿起=" + isDragging);
                        if (!isDragging && System.currentTimeMillis() - downTime < 200) {
                            view.performClick();  // 不拖拽，视为点击
                        }
                        return true;


                }
                return false;
            }
        });

        // This dialog uses the static webActivity as its context instead of the lambda's "this".
        bugBtn.setOnClickListener(x -> webActivity.runOnUiThread(() -> new AlertDialog.Builder(webActivity)
                .setTitle("获取虫子")
                .setMessage("是否观看广告获得稀有或者超稀有的虫子？")
                .setPositiveButton("观看广告", (dialog, which) -> {
                    // randomBugScript is an instance field set during construction, so it is
                    // already set when this runs even though it is declared further down.
                    Logger.log("随机获取虫子=" + randomBugScript);
                    MySdk.showReward(randomBugScript);
                })
                .setNegativeButton("取消", null)
                .setCancelable(false)
                .show()));
    }



    /**
     * Loops calling a table function through dynCall_ii and reads a 32-bit value at byte offset
     * 0x18 of the returned pointer. ">> 2" turns the byte address into a HEAP32 index: pointer
     * 1000 gives (1000 + 24) >> 2 = 256. It accepts a value of 1 at once, and a value of 2 when
     * Math.random() is below 0.3. It then passes the object to another table function and calls
     * two entries fetched from Module["asm"]["Gh"] by index.
     */
    final String randomBugScript = "(function () {\n" +
            "    const GetRandomBugDataObject = 0x21AB;\n" +
            "    const GenerateBugData = 0x21A8;\n" +
            "    const HandleBugData = 0x21B7;\n" +
            "    const Refresh = 0x2154;\n" +
            "\n" +
            "    let BugDataObject = 0;\n" +
            "    let BugData = 0;\n" +
            "    let rarity = 0;\n" +
            "    let tryCount = 0;\n" +
            "\n" +
            "    while (true) {\n" +
            "        BugDataObject = window.Module.dynCall_ii(GetRandomBugDataObject, null);\n" +
            "        rarity = window.Module.HEAP32[(BugDataObject + 0x18) >> 2];\n" +
            "        tryCount++;\n" +
            "        console.log(`[Try ${tryCount}] Rarity:`, rarity);\n" +
            "\n" +
            "        // 如果是 rarity == 1，直接接受\n" +
            "        if (rarity === 1) break;\n" +
            "\n" +
            "        // 如果是 rarity == 2，用 20% 概率接受（可调节）\n" +
            "        if (rarity === 2 && Math.random() < 0.3) break;\n" +
            "\n" +
            "        // 否则丢弃并重试\n" +
            "    }\n" +
            "\n" +
            "    BugData = window.Module.dynCall_iiii(GenerateBugData, BugDataObject, 1);\n" +
            "    console.log(\"BugData\", BugData);\n" +
            "\n" +
            "    window.Module[\"asm\"][\"Gh\"].get(HandleBugData)(BugData);\n" +
            "    window.Module[\"asm\"][\"Gh\"].get(Refresh)();\n" +
            "})();\n";


}
