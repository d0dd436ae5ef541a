/*
 * Bridges a web page's JavaScript to a native MusicPlayer, with an optional SurfaceView placed
 * inside the host FrameLayout for video. Each initMediaPlayer overload funnels into
 * createPlayerAndPlay, which on the UI thread tears down any previous player and surface. For
 * video it then builds a surface whose surfaceCreated callback creates the player; for audio it
 * creates the player at once. Playback begins only when the player reports onPrepared, which calls
 * startPlay to start, apply a pending seek, hide the loading view and notify the media callback.
 * The player, surface, resource type, URL, layout box and tracked audio channel are fields shared
 * by the JavaScript methods, the surface callback and the player listener.
 */
package com.sl.dbfairypark.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JsMediaPlayer extends JsMediaPlayerInterface{

    private static final String TAG = "info";
    private static final int RESOURCE_TYPE_AUDIO = 0;
    private static final int RESOURCE_TYPE_VIDEO = 1;
    private static final int KEY_PARAMETER_AML_PLAYER_SWITCH_SOUND_TRACK = 2003;
    /**
     * Current player, null whenever nothing is loaded; the JavaScript control and query methods
     * check it first.
     */
    private MusicPlayer mPlayer;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Channel the code believes is active: switchAudioChannel toggles it, getCurrentAudioChannel
     * and the delayed re-apply handler read it, and stopPlayer resets it to stereo.
     */
    private String mCurrentChannel = CHANNEL_STEREO;
    /**
     * Selects the route the argument-less switchAudioChannel uses and what startPlay does to the
     * channel at start.
     */
    private int mSwitchChannelType;

    private String mResourceUrl;
    private String mLocalResDir;
    /**
     * Any requested type other than RESOURCE_TYPE_AUDIO is stored as video; see
     * createPlayerAndPlay.
     */
    private int mResourceType = RESOURCE_TYPE_VIDEO;
    /**
     * Pending seek target handed to dragTo in startPlay; -1 means none, and startPlay sets it back
     * to -1 after one use.
     */
    private long mPosition = -1;
    private FrameLayout mMainLayout;
    private View mLoadingLayout;
    /**
     * Layout box in the 1280x720 coordinate space, kept so replay can rebuild the same surface;
     * only the video path updates it.
     */
    private int mLeft;
    private int mTop;
    private int mWidth;
    private int mHeight;


    private String mChannelCode;

    /**
     * Full constructor; switchChannelType chooses the audio channel route.
     */
    public JsMediaPlayer(Activity act, String channelCode, int switchChannelType, IMediaCallback mediaCallback, FrameLayout mainLayout, View loadingView) {
        super(act, mediaCallback);
        this.mChannelCode = channelCode;
        this.mSwitchChannelType = switchChannelType;
        this.mMainLayout = mainLayout;
        this.mLoadingLayout = loadingView;
    }
    /**
     * mSwitchChannelType keeps its default 0 here, so the argument-less switchAudioChannel toggles
     * through MusicPlayer.setChannel.
     */
    public JsMediaPlayer(Activity act, String channelCode, IMediaCallback mediaCallback, FrameLayout mainLayout, View loadingView) {
        super(act, mediaCallback);
        this.mAct = act;
        this.mChannelCode = channelCode;
        this.mMainLayout = mainLayout;
        this.mLoadingLayout = loadingView;
    }

    @JavascriptInterface
    @Override
    public void initMediaPlayer(int position, String mediaUrl) {
        // Plays video full screen: the -1 width and height become the whole screen in
        // createSurfaceView.
        this.initMediaPlayer(position, mediaUrl, RESOURCE_TYPE_VIDEO);
    }

    @JavascriptInterface
    @Override
    public void initMediaPlayer(int position, String mediaUrl, int mediaType) {
        // Stored before the player exists because the seek can only be applied once onPrepared
        // runs startPlay.
        this.mPosition = position;
        createPlayerAndPlay(mediaUrl, mediaType, 0, 0, -1, -1);
    }

    @JavascriptInterface
    @Override
    public void initMediaPlayer(int position, String pavilionUrl, int left, int top,
                                int width, int height) {
        this.mPosition = position;
        createPlayerAndPlay(pavilionUrl, RESOURCE_TYPE_VIDEO, left, top, width, height);
    }

    @Override
    public void initMixMediaPlayer(int position, String audioRes, String videoRes) {
    }

    @JavascriptInterface
    @Override
    public void initMixMediaPlayer(String audioRes, String videoRes) {
    }

    @Override
    public void initMixMediaPlayer(int position, String audioRes, String videoRes, int left, int top, int width, int height) {
    }

    @JavascriptInterface
    @Override
    public void initMixMediaPlayer(String audioRes, String videoRes, final int left, final int top, final int width, final int height) {
    }

    @JavascriptInterface
    @Override
    public void initMediaPlayer(String pavilionUrl) {
        // Position -1 means playback starts without a seek.
        this.initMediaPlayer(-1, pavilionUrl);
    }

    @JavascriptInterface
    @Override
    public void initMediaPlayer(String pavilionUrl, int mediaType) {
        this.initMediaPlayer(-1, pavilionUrl, mediaType);
    }

    @JavascriptInterface
    @Override
    public void initMediaPlayer(String pavilionUrl, final int left, final int top,
                                final int width, final int height) {
        this.initMediaPlayer(-1, pavilionUrl, left, top, width, height);
    }

    /**
     * Records type and URL on the calling thread and defers all view and player work to the UI
     * thread. Example: mediaType 5 is treated as video, and with no local directory set the URL is
     * kept as given.
     */
    private void createPlayerAndPlay(String resourceUrl, int resourceType, final int left, final int top,
                                     final int width, final int height) {
        if (mAct == null) {
            return;
        }
        mResourceType = (resourceType == RESOURCE_TYPE_AUDIO) ? RESOURCE_TYPE_AUDIO
                : RESOURCE_TYPE_VIDEO;
        mResourceUrl = correctPlayUrl(resourceUrl);
        mAct.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The previous player and surface are dropped first, so a new request never leaves
                // two players or two surfaces attached.
                stopPlayer();
                releasePlayer();
                removeSurfaceView();

                if (mResourceType == RESOURCE_TYPE_VIDEO) {
                    mLeft = left;
                    mTop = top;
                    mWidth = width;
                    mHeight = height;
                    showLoadingLayout(true);
                    // For video the player is not created here; surfaceCreated creates it once the
                    // new surface has a holder, because createMediaPlayer hands that holder to the
                    // player.
                    if (!createSurfaceView(mLeft, mTop, mWidth, mHeight)) {
                        jsOnError();
                    }
                } else {
                    // Audio needs no surface, so mSurfaceHolder is null after removeSurfaceView
                    // and the player is created straight away.
                    createMediaPlayer(mResourceUrl);
                }

            }
        });
    }

    /**
     * Returns false only when there is no activity or host layout; otherwise the view is added and
     * its surface arrives later through mCallback.
     */
    private boolean createSurfaceView(int left, int top, int width, int height) {
        if (mAct == null || mMainLayout == null) {
            return false;
        }
        // A 1280x672 screen is treated as 720 high; the change is written to the shared field, so
        // it stays in effect for later calls.
        if (mScreenHeight == 672 && mScreenWidth == 1280) {
            mScreenHeight = 720;
        }
        // Scales coordinates from a 1280x720 space with integer math, e.g. left 640 and top 360 on
        // a 1920x1080 screen become 960 and 540; a width or height of -1 takes the full screen
        // size.
        left = left * mScreenWidth / 1280;
        top = top * mScreenHeight / 720;
        width = (width == -1 ? mScreenWidth : width * mScreenWidth / 1280);
        height = (height == -1 ? mScreenHeight : height * mScreenHeight / 720);

        mSurfaceView = new SurfaceView(mAct);
        // Index 0 puts the surface first among the layout's children, so later children such as
        // the loading view draw over it.
        mMainLayout.addView(mSurfaceView, 0);
        FrameLayout.LayoutParams surfaceParams = (FrameLayout.LayoutParams) mSurfaceView
                .getLayoutParams();
        // addView normally gives the view layout params generated by the FrameLayout; the null
        // branch builds new ones so the size is always set.
        if (surfaceParams == null) {
            surfaceParams = new FrameLayout.LayoutParams(width, height);
        } else {
            surfaceParams.width = width;
            surfaceParams.height = height;
        }
        surfaceParams.leftMargin = left;
        surfaceParams.topMargin = top;
        mSurfaceView.setLayoutParams(surfaceParams);

        // mCallback is registered before the surface exists, so surfaceCreated will fire and
        // trigger player creation.
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(mCallback);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
        return true;
    }

    private void removeSurfaceView() {
        if (mMainLayout != null && mSurfaceView != null) {
            mSurfaceView.setVisibility(View.GONE);

            mMainLayout.removeView(mSurfaceView);
            // Both references are cleared so a later createMediaPlayer cannot use the removed
            // view's holder.
            mSurfaceView = null;
            mSurfaceHolder = null;
        }
    }

    /**
     * Each of the three caught exceptions is reported through the listener's onError, which hides
     * the loading view and calls jsOnError; a null URL returns silently without any error report.
     */
    private void createMediaPlayer(String pavilion) {
        if (pavilion == null) {
            return;
        }
        try {
            Log.i("space", "create video player" + pavilion);
            mPlayer = new MusicPlayer(mAct);
            // For one channel code the holder is not attached here; onPrepared attaches it through
            // setSurfaceHolderImp instead.
            if(!"anhui_sarft".equalsIgnoreCase(mChannelCode)) {
                mPlayer.setPlaySurfaceHolder(mSurfaceHolder);
            }
            mPlayer.setStatusListener(mPlayerStatusChangedListener);
            // Passing false leaves starting to startPlay, which onPrepared calls.
            mPlayer.setIsPlayImmediatelyOnPrepare(false);
            mPlayer.play(pavilion);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mPlayerStatusChangedListener.onError(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (SecurityException e) {
            e.printStackTrace();
            mPlayerStatusChangedListener.onError(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mPlayerStatusChangedListener.onError(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Runs from onPrepared. Type 101 re-applies the tracked sound track after a 2000 ms delay
     * through mInitChannelHandler; type 104 resets the output mode to 0 right away.
     */
    private void startPlay() {
        if (mPlayer == null) {
            return;
        }
        Log.i(TAG, "start play");
        if (mSwitchChannelType == 101) {
            mInitChannelHandler.sendEmptyMessageDelayed(0, 2000);
        } else if (mSwitchChannelType == 104) {
            switchTVOSChannel(0);
        }
        mPlayer.start();
        // Seeks after start, e.g. initMediaPlayer(30000, url) gives dragTo(30000), the same unit
        // playByTime produces by multiplying seconds by 1000.
        if (mPosition != -1) {
            mPlayer.dragTo(mPosition);
            mPosition = -1;
        }
        showLoadingLayout(false);
        mMediaCallback.onMediaStart();
    }

    /**
     * Ties the video surface's lifetime to the player: the first surfaceCreated for a new surface
     * creates the player, and later ones only refresh the holder.
     */
    private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "surfaceView is created");
            mSurfaceHolder = holder;
            // The null check stops a recreated surface from creating a second player for the same
            // resource.
            if (mPlayer == null) {
                createMediaPlayer(mResourceUrl);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Cleared so createMediaPlayer, if it runs later, does not pass a destroyed holder.
            mSurfaceHolder = null;
        }
    };

    /**
     * Receives MusicPlayer events; prepare, buffering, error and completion drive the loading view
     * and the JavaScript notifications.
     */
    private MusicPlayer.IOnPlayerStatusChangedListener mPlayerStatusChangedListener = new MusicPlayer.IOnPlayerStatusChangedListener() {

        @Override
        public void onVideoSizeChanged(int playerID, int width, int height) {
        }

        @Override
        public void onSeekComplete(int playerID) {
        }

        @Override
        public void onPrepared(int playerID) {
            Log.i(TAG, " play on prepared ");
            // Matches the skip in createMediaPlayer for the same channel code.
            if("anhui_sarft".equalsIgnoreCase(mChannelCode)) {
                if(mPlayer != null) {
                    mPlayer.setSurfaceHolderImp(mSurfaceHolder);
                }
            }
            startPlay();
        }

        @Override
        public void onPlaying(int playerID) {
        }
        @Override
        public void onFastRewindAutoPlay() {
            jsOnFastRewindAutoPlay();
        }

        @Override
        public void onInfo(int playerID, int statusID, int extra) {
            // Buffering toggles the loading view only for video; audio playback never shows it.
            if (statusID == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                if (mResourceType == RESOURCE_TYPE_VIDEO) {
                    showLoadingLayout(true);
                }
            } else if (statusID == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                if (mResourceType == RESOURCE_TYPE_VIDEO) {
                    showLoadingLayout(false);
                }
            }
        }

        @Override
        public void onError(int playerID, int errorID, int extra) {
            showLoadingLayout(false);
            jsOnError();
        }

        @Override
        public void onCompletion(int playerID, int position, int duration) {
            // Completion releases the player and surface through stop(), so the page must call an
            // initMediaPlayer overload again to play more.
            stop();
            jsOnCompletion();
        }

        @Override
        public void onBufferingUpdate(int playerID, int percent) {
        }
    };

    /**
     * Re-sends the sound track that matches mCurrentChannel. Outside this handler, only
     * CHANNEL_STEREO and CHANNEL_LEFT are ever assigned to it.
     */
    private Handler mInitChannelHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Maps the tracked channel to the sound-track string sent through switchN9201Channel;
            // the message contents are not read.
            if (mCurrentChannel == CHANNEL_STEREO) {
                switchN9201Channel("stereo");
            } else if (mCurrentChannel == CHANNEL_LEFT) {
                switchN9201Channel("lmono");
            } else if (mCurrentChannel == CHANNEL_RIGHT) {
                switchN9201Channel("rmono");
            }
        }
    };

    /**
     * Tears down on the UI thread; unlike stopPlayer it releases a paused player too, and it does
     * not reset mCurrentChannel.
     */
    @JavascriptInterface
    public void stop() {
        if (mAct == null) {
            return;
        }
        mAct.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                }
                removeSurfaceView();
            }
        });

    }

    /**
     * Posted to the UI thread, like pause and resume, so it is ordered with player creation and
     * teardown, which also run there.
     */
    @JavascriptInterface
    public void pause() {
        if (mAct == null) {
            return;
        }
        mAct.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.pause();
                }
            }
        });

    }

    @JavascriptInterface
    public void resume() {
        if (mAct == null) {
            return;
        }
        mAct.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.continues();
                }
            }
        });
    }

    /**
     * Seeks to 0 on the existing player; after completion there is no player, so this does
     * nothing.
     */
    @JavascriptInterface
    public void playFromStart() {
        if (mPlayer != null) {
            mPlayer.dragTo(0);
        }
    }

    /**
     * type is not read; second 90 becomes dragTo(90000). The product is int arithmetic and wraps
     * for values above 2,147,483 seconds.
     */
    @JavascriptInterface
    public void playByTime(int type, int second) {
        int seekTime = second * 1000;
        if (mPlayer != null) {
            mPlayer.dragTo(seekTime);
        }
    }

    /**
     * While rewinding (negative level), any call just returns to normal speed, e.g. fastForward(4)
     * at level -2 resumes instead of jumping to 4; otherwise 0 resumes, a positive value sets that
     * level and a negative value is ignored.
     */
    @JavascriptInterface
    public void fastForward(int speed) {

        if (mPlayer != null) {
            if (mPlayer.isSpeedOrRewind() && mPlayer.getSpeedLevel() < 0) {
                mPlayer.speedResume();
            } else {
                if (speed == 0) {
                    mPlayer.speedResume();
                } else if (speed > 0) {
                    mPlayer.speedOnLevel(speed);
                }
            }
        }

    }

    /**
     * Mirror of fastForward: while fast forwarding, any call resumes normal speed; otherwise 0
     * resumes, a negative value sets that level and a positive value is ignored.
     */
    @JavascriptInterface
    public void fastRewind(int speed) {
        if (mPlayer != null) {
            if (mPlayer.isSpeedOrRewind() && mPlayer.getSpeedLevel() > 0) {
                mPlayer.speedResume();
            } else {
                if (speed == 0) {
                    mPlayer.speedResume();
                } else if (speed < 0) {
                    mPlayer.speedOnLevel(speed);
                }
            }
        }
    }

    @JavascriptInterface
    public void switchAudioChannel() {
        // Uses the route chosen at construction.
        switchAudioChannel(mSwitchChannelType);
    }

    /**
     * Each route toggles between stereo and left mono; other types do nothing, and a null player
     * stops every route, the broadcast one included.
     */
    @JavascriptInterface
    public void switchAudioChannel(int channelType) {
        if (mPlayer == null) {
            return;
        }
        switch (channelType) {
            // This route reads the channel from the player instead of mCurrentChannel, so a player
            // muted by setMuteFlag flips to stereo here.
            case 0:
                if (mPlayer.getChannel() == MusicPlayer.CHANEL_STEREO) {
                    mPlayer.setChannel(MusicPlayer.CHANEL_LEFT);
                    mCurrentChannel = CHANNEL_LEFT;
                } else {
                    mPlayer.setChannel(MusicPlayer.CHANEL_STEREO);
                    mCurrentChannel = CHANNEL_STEREO;
                }
                break;
            // Toggles the output mode by reflection: 1 for left mono, 0 for stereo.
            case 4:
            case 104:
                if (mCurrentChannel == CHANNEL_STEREO) {
                    mCurrentChannel = CHANNEL_LEFT;
                    switchTVOSChannel(1);
                } else {
                    mCurrentChannel = CHANNEL_STEREO;
                    switchTVOSChannel(0);
                }
                break;

            // Sends the sound-track strings lmono or stereo through the hidden setParameter.
            case 1:
            case 101:
                if (mCurrentChannel == CHANNEL_STEREO) {
                    mCurrentChannel = CHANNEL_LEFT;
                    switchN9201Channel("lmono");
                } else {
                    mCurrentChannel = CHANNEL_STEREO;
                    switchN9201Channel("stereo");
                }
                break;
            // This branch only broadcasts the flag and updates mCurrentChannel. It does not call
            // setChannel on the player, so it toggles on mCurrentChannel like the branches above.
            case 2:
            // Flag 0 is sent when leaving stereo and flag 2 when returning to it.
            case 102:
                Intent intent = new Intent();
                intent.setAction("com.ahgd.gxtx.soundchange");
                if (mCurrentChannel == CHANNEL_STEREO) {
                    intent.putExtra("flag", 0);
                    mAct.sendBroadcast(intent);
                    mCurrentChannel = CHANNEL_LEFT;
                } else {
                    intent.putExtra("flag", 2);
                    mAct.sendBroadcast(intent);
                    mCurrentChannel = CHANNEL_STEREO;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Calls a static setOutputChannelMode on a class loaded by name, so the receiver passed to
     * invoke is null; if the class or method is absent the exception is printed and nothing
     * changes.
     */
    private void switchTVOSChannel(int channel) {
        try {
            Class<?> cls = Class.forName("org.ngb.util.setting.AudioSetting");
            Method method = cls.getMethod("setOutputChannelMode", int.class);
            method.invoke(null, channel);

        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    // Uses the vendor's hidden MediaPlayer.setParameter to switch the sound track.
    private boolean switchN9201Channel(String channel) {
        // Needs the underlying MediaPlayer, so it does nothing before MusicPlayer has one.
        if (mPlayer != null) {
            MediaPlayer mediaPlayer = mPlayer.getCurPlayer();
            if (mediaPlayer != null) {
                try {
                    Method setParameter = MediaPlayer.class.getDeclaredMethod("setParameter", int.class, String.class);
                    if (setParameter != null) {
                        setParameter.invoke(mediaPlayer, KEY_PARAMETER_AML_PLAYER_SWITCH_SOUND_TRACK, channel);
                        // Returns true only when invoke returned normally; the callers in this
                        // class ignore the result.
                        return true;
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Returns the tracked value rather than one read from the player, so it can differ from the
     * output after setMuteFlag.
     */
    @JavascriptInterface
    public String getCurrentAudioChannel() {
        return mCurrentChannel;
    }

    /**
     * 1 mutes and 0 sets stereo; other flags are ignored, and mCurrentChannel is left unchanged.
     */
    @JavascriptInterface
    public void setMuteFlag(int flag) {
        if (mPlayer != null) {
            if (flag == 1) {
                mPlayer.setChannel(MusicPlayer.CHANEL_MUTE);
            } else if (flag == 0) {
                mPlayer.setChannel(MusicPlayer.CHANEL_STEREO);
            }
        }
    }

    /**
     * Whole seconds from the player position, truncated: 125500 gives 125; 0 when there is no
     * player.
     */
    @JavascriptInterface
    public int getCurrentPlayTime() {
        int time = 0;
        if (mPlayer != null) {
            time = mPlayer.getPosition() / 1000;
        }
        return time;
    }

    /**
     * Raw value from getPosition, the same value getCurrentPlayTime divides by 1000.
     */
    @JavascriptInterface
    public int getCurrentPosition() {
        int pos = 0;
        if (mPlayer != null) {
            pos = mPlayer.getPosition();
        }
        return pos;
    }

    @JavascriptInterface
    public int getMediaDuration() {
        int time = 0;
        if (mPlayer != null) {
            time = mPlayer.getDuration() / 1000;
        }
        return time;
    }

    /**
     * Only a playing player is stopped, and only then is the tracked channel reset to stereo;
     * releasePlayer releases the player either way.
     */
    private void stopPlayer() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
            mCurrentChannel = CHANNEL_STEREO;
        }
    }

    /**
     * Runs on the calling thread rather than being posted to the UI thread as stop is.
     */
    public void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @JavascriptInterface
    public boolean isPlaying() {
        boolean isPlaying = false;
        if (mPlayer != null) {
            isPlaying = mPlayer.isPlaying();
        }
        return isPlaying;
    }

    @Override
    public boolean isNeedReplay() {
        if (mPlayer != null) {
            // A paused player also counts as needing a replay, not just a playing one.
            return mPlayer.isPlaying() || mPlayer.getStatus() == MusicPlayer.STATUS_PAUSED;
        }
        return false;
    }

    /**
     * Rebuilds playback from the stored type, URL and box, and the URL goes through correctPlayUrl
     * again. A seek is applied only if mPosition is still pending from a request that never
     * started.
     */
    @Override
    public void replay() {
        if (mResourceUrl != null) {
            createPlayerAndPlay(this.mResourceUrl, this.mResourceType, this.mLeft, this.mTop, this.mWidth, this.mHeight);
        }
    }

    private void showLoadingLayout(boolean show) {
        if (mLoadingLayout != null) {
            if (show) {
                mLoadingLayout.setVisibility(View.VISIBLE);
            } else {
                mLoadingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Relocates the URL only when relocatePlayUrl has set a non-empty directory; otherwise the URL
     * passes through unchanged.
     */
    private String correctPlayUrl(String originalUrl) {
        if (!TextUtils.isEmpty(mLocalResDir)) {
            return getRelocatedPlayUrl(originalUrl, mLocalResDir);
        }
        return originalUrl;
    }

    /**
     * Affects only later play requests, because URLs are corrected when createPlayerAndPlay runs.
     */
    @JavascriptInterface
    public void relocatePlayUrl(String localResDir) {
        this.mLocalResDir = localResDir;
        Log.i(TAG, " set local resource dir is >>> " + localResDir);
    }

    /**
     * True only for a video resource whose player reports playing; paused video gives false.
     */
    @Override
    public boolean isPlayingVideo() {
        return mResourceType == RESOURCE_TYPE_VIDEO && isPlaying();
    }


    @Override
    public void start(String src) {
    }

    @Override
    public void stopRecord() {
    }
}
