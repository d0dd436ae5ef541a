/*
 * Exercises the page's calls on the JsMediaPlayer that AppHost takes from the WebView, and once a
 * MusicPlayer on its own. The shadow decoder gets each media's duration from AppHost.addMedia and
 * advances with the main looper's clock, so AppHost.idle decides how far playback has gone and
 * when it completes. Video tests also report the surface through createSurface; audio tests need
 * none. Results are read from the player's getters, the decoder's volumes, the layout, broadcasts,
 * logs and the page calls.
 */
package com.sl.dbfairypark.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.FrameLayout;

import com.sl.dbfairypark.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The page's calls on the mediaPlayer that MainActivity registers, on a 1920x1080 display. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp", shadows = AppHost.PageCalls.class)
public class JsMediaPlayerTest {

    private static final String MEDIA = "http://127.0.0.1/media/park.mp4";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly started activity and
     * player.
     */
    private final AppHost mHost = new AppHost();
    private final JsMediaPlayer mPlayer = mHost.mediaPlayer;

    /** Plays MEDIA of that duration as audio, so that no surface is needed. */
    private void playAudio(int durationMs) {
        AppHost.addMedia(MEDIA, durationMs);
        mPlayer.initMediaPlayer(MEDIA, 0);
        // Runs the queued work without moving the clock.
        AppHost.idle(0);
    }

    @Test
    public void videoInDesignUnitsPlaysBehindThePageUntilItsEnd() {
        AppHost.addMedia(MEDIA, 5000);
        // Each design value is scaled by 1.5 on this 1920-pixel-wide display: 320 and 180 become
        // 480 and 270, 640 and 360 become 960 and 540.
        mPlayer.initMediaPlayer(MEDIA, 320, 180, 640, 360);

        // Index 0 puts the video under the WebView.
        assertEquals(0, mHost.mainLayout.indexOfChild(mHost.surface()));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mHost.surface().getLayoutParams();
        assertEquals(Arrays.asList(480, 270, 960, 540),
                Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals(View.VISIBLE, mHost.loadingView.getVisibility());

        mHost.createSurface();
        AppHost.idle(0);
        // Once the surface exists playback starts, the loading view goes and the page hears
        // onMediaStart.
        assertEquals(View.GONE, mHost.loadingView.getVisibility());
        assertTrue(mPlayer.isPlayingVideo());
        assertEquals(Arrays.asList("onMediaStart()"), mHost.pageCalls());

        // The 5000 ms of media run out, so the player completes, removes its surface and stops.
        AppHost.idle(5000);
        assertEquals(Arrays.asList("onMediaStart()", "onMediaCompletion()"), mHost.pageCalls());
        assertNull(mHost.surface());
        assertFalse(mPlayer.isPlaying());
    }

    @Test
    public void audioPlaysWithoutASurfaceFromTheGivenPosition() {
        AppHost.addMedia(MEDIA, 5000);
        // 3000 is the start position in ms, which getCurrentPosition reports unchanged since the
        // clock has not moved.
        mPlayer.initMediaPlayer(3000, MEDIA, 0);
        AppHost.idle(0);

        assertNull(mHost.surface());
        assertTrue(mPlayer.isPlaying());
        assertEquals(3000, mPlayer.getCurrentPosition());
        assertFalse(mPlayer.isPlayingVideo());
        assertEquals(View.GONE, mHost.loadingView.getVisibility());
        assertEquals(Arrays.asList("onMediaStart()"), mHost.pageCalls());
    }

    @Test
    public void decoderErrorReachesThePageAndHidesTheLoadingView() {
        AppHost.addMedia(MEDIA, 5000);
        mPlayer.initMediaPlayer(-1, MEDIA);
        mHost.createSurface();
        assertEquals(View.VISIBLE, mHost.loadingView.getVisibility());

        // 1 and -1004 are MediaPlayer's MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO.
        mHost.shadowDecoder().invokeErrorListener(1, -1004);
        AppHost.idle(0);
        assertEquals(View.GONE, mHost.loadingView.getVisibility());
        assertEquals("onMediaError()", mHost.pageCalls().get(0));
    }

    @Test
    public void mediaThatTheDecoderCannotOpenReachesThePageAsAnError() {
        // no media info for this address: the decoder refuses it
        mPlayer.initMediaPlayer(MEDIA);
        mHost.createSurface();
        AppHost.idle(0);
        assertEquals(View.GONE, mHost.loadingView.getVisibility());
        assertEquals(Arrays.asList("onMediaError()"), mHost.pageCalls());
    }

    @Test
    public void controlsPauseResumeSeekAndStop() {
        playAudio(90000);
        AppHost.idle(2000);
        // Duration and play time are in seconds: 90000 ms gives 90, and 2000 ms of playing gives
        // 2.
        assertEquals(90, mPlayer.getMediaDuration());
        assertEquals(2, mPlayer.getCurrentPlayTime());

        mPlayer.pause();
        AppHost.idle(3000);
        assertFalse(mPlayer.isPlaying());
        // The 3 s spent paused do not move the position.
        assertEquals(2000, mPlayer.getCurrentPosition());

        mPlayer.resume();
        // Seeks to 60 s; after one more second of play the time reads 61.
        mPlayer.playByTime(0, 60);
        AppHost.idle(1000);
        assertTrue(mPlayer.isPlaying());
        assertEquals(61, mPlayer.getCurrentPlayTime());

        mPlayer.playFromStart();
        AppHost.idle(0);
        assertEquals(0, mPlayer.getCurrentPlayTime());

        mPlayer.stop();
        assertFalse(mPlayer.isPlaying());
        assertEquals(0, mPlayer.getMediaDuration());
    }

    @Test
    public void fastForwardCompletesAtTheEndAndRewindResumesAtTheStart() {
        playAudio(20000);
        mPlayer.playByTime(0, 10);
        // From 10 s, rewinding reaches the start within the 5 s idled, and playback resumes there
        // with OnMediaFastRewindAutoPlay to the page.
        mPlayer.fastRewind(-2);
        AppHost.idle(5000);
        assertTrue(mPlayer.isPlaying());
        assertEquals(Arrays.asList("onMediaStart()", "OnMediaFastRewindAutoPlay()"), mHost.pageCalls());

        mPlayer.fastForward(2);
        AppHost.idle(1000);
        // While fast-forwarding isPlaying is false; a level of 0 returns to normal play at once.
        assertFalse(mPlayer.isPlaying());
        mPlayer.fastForward(0);
        assertTrue(mPlayer.isPlaying());

        mPlayer.fastForward(3);
        // At level 3 the remaining media is passed within 10 s, ending in onMediaCompletion.
        AppHost.idle(10000);
        assertFalse(mPlayer.isPlaying());
        assertEquals(Arrays.asList("onMediaStart()", "OnMediaFastRewindAutoPlay()", "onMediaCompletion()"),
                mHost.pageCalls());
    }

    @Test
    public void seekOnTheNextTrackIsBoundedByItsOwnDuration() {
        // A MusicPlayer of its own, outside the activity, playing two tracks of 10 s and 60 s.
        MusicPlayer player = new MusicPlayer(RuntimeEnvironment.getApplication());
        AppHost.addMedia(MEDIA, 10000);
        AppHost.addMedia(MEDIA + "?long", 60000);
        player.play(MEDIA);
        AppHost.idle(0);
        player.speedOnLevel(2);
        player.speedResume();

        player.play(MEDIA + "?long");
        AppHost.idle(0);
        // After speedOnLevel and speedResume on the 10 s track, a 50 s drag on the 60 s track must
        // land exactly, beyond the first track's length.
        player.dragTo(50000);
        AppHost.idle(0);
        assertEquals(50000, player.getPosition());
    }

    private List<Float> sides() {
        // Left and right volumes as the decoder last got them.
        return Arrays.asList(mHost.shadowDecoder().getLeftVolume(), mHost.shadowDecoder().getRightVolume());
    }

    @Test
    public void audioChannelsFollowTheBoxTypeAndMuteSilencesBothSides() {
        playAudio(60000);

        // the switch_channel_type setting is 0: the player's own left side, then stereo again
        mPlayer.switchAudioChannel();
        assertEquals(Arrays.asList(1f, 0f), sides());
        assertEquals(JsMediaPlayerInterface.CHANNEL_LEFT, mPlayer.getCurrentAudioChannel());
        mPlayer.switchAudioChannel();
        assertEquals(Arrays.asList(1f, 1f), sides());
        assertEquals(JsMediaPlayerInterface.CHANNEL_STEREO, mPlayer.getCurrentAudioChannel());

        // types 2 and 102 tell the box through a broadcast
        mPlayer.switchAudioChannel(2);
        assertEquals(JsMediaPlayerInterface.CHANNEL_LEFT, mPlayer.getCurrentAudioChannel());
        mPlayer.switchAudioChannel(102);
        assertEquals(JsMediaPlayerInterface.CHANNEL_STEREO, mPlayer.getCurrentAudioChannel());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.ahgd.gxtx.soundchange", sent.get(0).getAction());
        assertEquals(Arrays.asList(0, 2),
                Arrays.asList(sent.get(0).getIntExtra("flag", -1), sent.get(1).getIntExtra("flag", -1)));

        // types 4 and 104 set the box's output mode
        mPlayer.switchAudioChannel(4);
        assertEquals(JsMediaPlayerInterface.CHANNEL_LEFT, mPlayer.getCurrentAudioChannel());
        mPlayer.switchAudioChannel(104);
        assertEquals(JsMediaPlayerInterface.CHANNEL_STEREO, mPlayer.getCurrentAudioChannel());
        // The mode shows in the AudioSetting log: 1 for type 4, 0 for type 104.
        List<ShadowLog.LogItem> modes = ShadowLog.getLogsForTag("AudioSetting");
        assertEquals("output channel mode 1", modes.get(0).msg);
        assertEquals("output channel mode 0", modes.get(1).msg);

        mPlayer.setMuteFlag(1);
        // Mute sets both sides to 0 and unmuting brings back 1 on both.
        assertEquals(Arrays.asList(0f, 0f), sides());
        mPlayer.setMuteFlag(0);
        assertEquals(Arrays.asList(1f, 1f), sides());
    }

    @Test
    public void volumeIsCappedAtTheStreamMaximum() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        mPlayer.setVolume(max - 1);
        assertEquals(max - 1, mPlayer.getVolume());
        // max + 5 reads back as max, while max - 1 is kept as given.
        mPlayer.setVolume(max + 5);
        assertEquals(max, mPlayer.getVolume());
    }

    @Test
    public void relocatedRemoteUrlPlaysTheLocalFileOfTheSameName() throws Exception {
        // The file's name differs from the address's park.mp4 only in case, and is still expected
        // to be found.
        File local = mFolder.newFile("PARK.mp4");
        String dir = mFolder.getRoot().getPath();
        AppHost.addMedia(local.getPath(), 5000);

        mPlayer.relocatePlayUrl(dir);
        // The remote address now plays from the local file, as the decoder's data source shows.
        mPlayer.initMediaPlayer(MEDIA, 0);
        AppHost.idle(0);
        assertEquals(DataSource.toDataSource(local.getPath()), mHost.shadowDecoder().getDataSource());
        assertTrue(mPlayer.isPlaying());
        // The directory works with or without a trailing slash.
        assertEquals(local.getPath(), JsMediaPlayerInterface.getRelocatedPlayUrl(MEDIA, dir + "/"));
        // a name that is not there keeps the remote address
        assertEquals(MEDIA + "x", JsMediaPlayerInterface.getRelocatedPlayUrl(MEDIA + "x", dir));
    }

    @Test
    public void nullUrlMakesNoPlayerAndNoPageCall() {
        mPlayer.initMediaPlayer(null, 0);
        mPlayer.initMediaPlayer((String) null);
        mHost.createSurface();
        AppHost.idle(1000);

        // No decoder was made at all, so the create listener never set it.
        assertNull(mHost.decoder);
        assertEquals(Collections.emptyList(), mHost.pageCalls());
    }
}
