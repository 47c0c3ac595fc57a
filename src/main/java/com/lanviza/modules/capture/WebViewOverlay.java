/*
 * A plain View whose drawing forwards to the attached WebView's own onDraw, so web content is
 * painted onto whatever canvas this view draws to.
 */
package com.lanviza.modules.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;

public class WebViewOverlay extends View {

    private WebView webView;

    public WebViewOverlay(Context context) {
        super(context);
    }

    void attachWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    protected void onDraw(final Canvas c) {
        // draws the attached web view through its protected onDraw via reflection
        try {
            // Any failure, including running out of memory, is swallowed, so the draw pass
            // continues with nothing painted.
            if (webView != null) {
                Method m = webView.getClass().getDeclaredMethod("onDraw", android.graphics.Canvas.class);
                m.setAccessible(true);
                m.invoke(webView, c);
            }
        } catch (OutOfMemoryError ignored) {
        } catch (Exception ignored) {
        }
    }
}
