package com.sl.dbfairypark;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start example, not part of the normal test run: launches MainActivity in Robolectric, the
 * host here, and prints the page's address and the names registered for it. Given a media URL in
 * the system property media.url, it plays it as the page would, giving what the device would (the
 * decoder's media info, media.duration ms long, and the video surface), and prints each call that
 * reaches the page until playback completes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp", shadows = AppHost.PageCalls.class)
public class StartExample {

    @Test
    public void start() {
        AppHost host = new AppHost();
        System.out.println("page: " + shadowOf(host.webView).getLastLoadedUrl());
        for (String name : new String[]{"appInfo", "mediaPlayer"}) {
            Object registered = shadowOf(host.webView).getJavascriptInterface(name);
            System.out.println("registered: " + name + " = " + registered.getClass().getName());
        }
        String url = System.getProperty("media.url");
        if (url == null) {
            return;
        }
        int duration = Integer.getInteger("media.duration", 5000);
        AppHost.addMedia(url, duration);
        System.out.println("page: mediaPlayer.initMediaPlayer(\"" + url + "\")");
        host.mediaPlayer.initMediaPlayer(url);
        host.createSurface();
        int shown = 0;
        for (int ms = 100; ms <= duration + 1000 && !host.pageCalls().contains("onMediaCompletion()"); ms += 100) {
            AppHost.idle(100);
            for (; shown < host.pageCalls().size(); shown++) {
                System.out.println("by " + ms + " ms the app calls the page: " + host.pageCalls().get(shown));
            }
        }
    }
}
