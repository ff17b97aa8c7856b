/*
 * A WebView subclass that turns on JavaScript, DOM storage and local file access, and registers
 * one script-visible object through which page scripts call into a swappable IBridge handler. The
 * four asynchronous entry points move to the UI thread through runOnUi and read the handler only
 * when they run there. invokeSync answers on the calling thread, because its string goes straight
 * back to the script. Native code sends script the other way through loadJavaScript, which also
 * hops to the main looper when needed, and scroll changes reach an optional listener after the
 * base class has handled them.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvonix.lib.applet.interfaces.IBridge;

/**
 * The SDK's web view: JavaScript on, local files readable, and the applet's JS calls (the object
 * "FinChatJSCore": invokeHandler, invokeSync, publishHandler, webInvokeHandler, webPublishHandler)
 * handed to its jsHandler on the UI thread. Native-to-JS calls go through loadJavaScript.
 */
public class FinWebView extends WebView {

    /**
     * The interface is registered under this global name in init, before any page can load.
     */
    public static final String JS_INTERFACE_NAME = "FinChatJSCore";

    public interface OnScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * Receives every call from page script and may be replaced at any time, as PageWebView does in
     * its own init; while it is null, asynchronous calls are dropped and invokeSync returns null.
     */
    private IBridge jsHandler;

    /**
     * Optional; only this class's onScrollChanged reads it, so a subclass override must call super
     * to keep it informed.
     */
    private OnScrollListener onScrollListener;

    public FinWebView(Context context) {
        super(context);
        init();
    }

    public FinWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors call this, so settings and the interface are the same whichever
     * constructor built the view.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        addJavascriptInterface(new JsInterface(), JS_INTERFACE_NAME);
    }

    public IBridge getJsHandler() {
        return jsHandler;
    }

    public void setJsHandler(IBridge jsHandler) {
        this.jsHandler = jsHandler;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    public void setScrollBarEnabled(boolean vertical, boolean horizontal) {
        setVerticalScrollBarEnabled(vertical);
        setHorizontalScrollBarEnabled(horizontal);
    }

    /**
     * Runs the script in the page; a "javascript:" prefix is harmless there (a label).
     */
    public void loadJavaScript(final String js) {
        // evaluateJavascript has to run on the UI thread; from another thread the script is posted
        // to the view's queue and its result is ignored either way.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(js, null);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(js, null);
                }
            });
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Base handling comes first, then the listener sees the same new and old offsets.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * Runs inline on the main looper, keeping order with the caller; from any other thread it is
     * queued with post.
     */
    private void runOnUi(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /** What the page's JS calls; JS runs it on a binder thread, so each call moves to the UI thread. */
    private class JsInterface {

        @JavascriptInterface
        public void invokeHandler(final String event, final String params, final String callbackId) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // The handler is read when the runnable runs, not when the script called, so a
                    // handler swapped in between gets the call.
                    if (jsHandler != null) jsHandler.invoke(event, params, callbackId);
                }
            });
        }

        @JavascriptInterface
        public String invokeSync(String event, String params) {
            // No thread hop here, since the script waits for the returned string; the handler runs
            // on the thread the script called from.
            return jsHandler == null ? null : jsHandler.invoke(event, params);
        }

        @JavascriptInterface
        public void publishHandler(final String event, final String params, final String viewIds) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // viewIds is passed through as the script gave it; the handler decides what it
                    // names.
                    if (jsHandler != null) jsHandler.publish(event, params, viewIds);
                }
            });
        }

        @JavascriptInterface
        public void webInvokeHandler(final String event, final String params, final String callbackId) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // Same route as invokeHandler, but to the handler's web-layer entry point.
                    if (jsHandler != null) jsHandler.webInvoke(event, params, callbackId);
                }
            });
        }

        @JavascriptInterface
        public void webPublishHandler(final String event, final String params, final String viewIds) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // Same route as publishHandler, but to the handler's web-layer entry point.
                    if (jsHandler != null) jsHandler.webPublish(event, params, viewIds);
                }
            });
        }
    }
}
