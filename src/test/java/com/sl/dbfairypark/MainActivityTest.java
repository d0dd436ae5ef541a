/*
 * Checks MainActivity through AppHost on a 1920x1080 dp screen: what start-up registers and loads,
 * that leaving stops the player and coming back replays it, and how onGrade's text is quoted for
 * the page.
 */
package com.sl.dbfairypark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;

import com.sl.dbfairypark.bean.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp", shadows = AppHost.PageCalls.class)
public class MainActivityTest {

    private static final String VIDEO = "http://127.0.0.1/media/park.mp4";

    @Test
    public void startShowsTheHomePageWithBothObjectsRegistered() {
        AppHost host = new AppHost();

        assertEquals("http://localhost:8080/index.html", shadowOf(host.webView).getLastLoadedUrl());
        assertTrue(host.webView.getSettings().getJavaScriptEnabled());
        assertEquals(Color.TRANSPARENT, shadowOf(host.webView).getBackgroundColor());
        assertEquals(View.GONE, host.loadingView.getVisibility());
        assertTrue(host.mediaPlayer != null);
        AppInfo appInfo = (AppInfo) shadowOf(host.webView).getJavascriptInterface("appInfo");
        DisplayMetrics display = host.webView.getResources().getDisplayMetrics();
        // The qualifier's 1920 dp come out as 1920 pixels here, which is the width AppInfo must
        // report.
        assertEquals(1920, display.widthPixels);
        assertEquals(display.widthPixels, appInfo.getScreenWidth());
        assertEquals(display.heightPixels, appInfo.getScreenHeight());
        assertEquals("", appInfo.getChannelCode());
    }

    @Test
    public void leavingStopsThePlayerAndComingBackReplaysIt() {
        AppHost host = new AppHost();
        AppHost.addMedia(VIDEO, 60000);
        host.mediaPlayer.initMediaPlayer(VIDEO);
        host.createSurface();
        AppHost.idle(1000);
        assertTrue(host.mediaPlayer.isPlaying());

        // onStop reads isNeedReplay before stopping, then the stop takes the surface away.
        host.controller.pause().stop();
        assertFalse(host.mediaPlayer.isPlaying());
        assertNull(host.surface());

        host.controller.restart().start().resume();
        // onRestart's replay sets up a new surface view, whose surface has to be reported again
        // before playback can start.
        host.createSurface();
        AppHost.idle(1000);
        assertTrue(host.mediaPlayer.isPlaying());

        // a paused player comes back playing too
        host.mediaPlayer.pause();
        host.controller.pause().stop();
        host.controller.restart().start().resume();
        host.createSurface();
        AppHost.idle(1000);
        assertTrue(host.mediaPlayer.isPlaying());
        // Each of the three starts reports onMediaStart once; stopping and pausing call nothing on
        // the page.
        assertEquals(Arrays.asList("onMediaStart()", "onMediaStart()", "onMediaStart()"), host.pageCalls());
    }

    @Test
    public void onGradeHandsThePageItsStringAsAScriptLiteral() {
        AppHost host = new AppHost();
        host.controller.get().onGrade("say \"hi\"\\');alert(1);\n");

        // The quote, backslash and newline come back escaped, while the apostrophe stays as it is,
        // since inside a double-quoted literal it cannot end the string.
        assertEquals(Arrays.asList("onGrade(\"say \\\"hi\\\"\\\\');alert(1);\\n\")"), host.pageCalls());
    }
}
