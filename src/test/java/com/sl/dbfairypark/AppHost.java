package com.sl.dbfairypark;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sl.dbfairypark.media.JsMediaPlayer;
import com.sl.dbfairypark.media.MediaProgressBar;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Launches MainActivity and plays the device's part for it: the decoder's media info, the
 * creation of the video surface and the main looper's clock. Test classes that read the page's
 * calls run with {@code @Config(shadows = AppHost.PageCalls.class)}.
 */
public class AppHost {

    /** Keeps every {@code javascript:} call that the app makes on the WebView. */
    @Implements(WebView.class)
    public static class PageCalls extends ShadowWebView {
        final List<String> mCalls = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (url.startsWith("javascript:")) {
                mCalls.add(url.substring("javascript:".length()));
            }
        }
    }

    public final ActivityController<MainActivity> controller;
    public final FrameLayout mainLayout;
    public final WebView webView;
    public final View loadingView;
    public final JsMediaPlayer mediaPlayer;
    /** The decoder that the app made last. */
    public MediaPlayer decoder;

    public AppHost() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> decoder = player);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        mainLayout = (FrameLayout) content.getChildAt(0);
        webView = child(WebView.class);
        loadingView = child(MediaProgressBar.class);
        mediaPlayer = (JsMediaPlayer) shadowOf(webView).getJavascriptInterface("mediaPlayer");
    }

    private <T extends View> T child(Class<T> type) {
        for (int i = 0; i < mainLayout.getChildCount(); i++) {
            if (type.isInstance(mainLayout.getChildAt(i))) {
                return type.cast(mainLayout.getChildAt(i));
            }
        }
        return null;
    }

    /** The decoder's part: a playable media of that duration at that address. */
    public static void addMedia(String url, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** The SurfaceView that the player put behind the page, or null. */
    public SurfaceView surface() {
        return child(SurfaceView.class);
    }

    /** The device's part: the surface of the SurfaceView comes into being. */
    public void createSurface() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    public ShadowMediaPlayer shadowDecoder() {
        return shadowOf(decoder);
    }

    /** The page's functions that the app called, in order, such as {@code onMediaStart()}. */
    public List<String> pageCalls() {
        return ((PageCalls) Shadow.extract(webView)).mCalls;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
