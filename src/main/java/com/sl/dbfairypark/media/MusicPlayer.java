/*
 * Wraps one Android MediaPlayer as a small state machine that plays a URL with an optional video
 * surface, a start offset, per-channel volume and timed fast-forward or rewind. The player's
 * callbacks land on this object, which updates mStatus and re-posts them as messages through
 * mStatusHandler. The registered IOnPlayerStatusChangedListener is then called on that handler's
 * thread, tagged with mPlayerId. Each play call stops and resets the player, sets the data source
 * and prepares asynchronously; onPrepared then starts or seeks. Fast-forward and rewind are driven
 * by mSteepHandler ticking once a second while mSpeedOrRewind is set, and pause, continues, start
 * and stop all clear that flag to end the loop.
 */
package com.sl.dbfairypark.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Implements seven MediaPlayer listener interfaces itself, and the constructor registers this
 * object for all seven, so every player callback arrives here.
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {
    /**
     * Values for mStatus, which this class tracks itself rather than querying MediaPlayer; UNKNOW
     * is the initial value and the one every reset returns to.
     */
    public static final int STATUS_PREPARED = 1;
    public static final int STATUS_PLAYING = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_STOP = 4;
    public static final int STATUS_COMPLETED = 5;
    public static final int STATUS_ERROR = 6;
    public static final int STATUS_UNKNOW = 255;

    /**
     * Channel modes for setChannel, each mapped to a left/right volume pair: LEFT is (1,0), RIGHT
     * (0,1), MUTE (0,0), and STEREO or any other value (1,1).
     */
    public final static int CHANEL_LEFT = 1;
    public final static int CHANEL_RIGHT = 2;
    public final static int CHANEL_STEREO = 3;
    public final static int CHANEL_MUTE = 4;

    /**
     * Message codes for mStatusHandler, one per listener callback.
     */
    private static final int MSG_PREPARED = 1;
    private static final int MSG_ERROR = 2;
    private static final int MSG_PLAYING = 3;
    private static final int MSG_INFO = 4;
    private static final int MSG_COMPLETION = 5;
    private static final int MSG_SEEK_COMPLETE = 6;
    private static final int MSG_BUFFERING_UPDATE = 7;
    private static final int MSG_VIDEO_SIZE_CHANGED = 8;
    private static final int MSG_FAST_REWIND_AUTO_PLAY = 9;

    private Context mContext;
    private IOnPlayerStatusChangedListener mStatusListener;
    private MediaPlayer mPlayer;
    private String mUrl;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Echoed as the first argument of listener callbacks so one listener can tell several players
     * apart; it defaults to 0.
     */
    private int mPlayerId;
    /**
     * Target position in milliseconds for the fast-forward/rewind loop, advanced on each tick
     * independently of the player's real position.
     */
    private long mSpeedPosition;
    /**
     * Cached track duration in milliseconds, used to clamp seeks; zero means it has not yet been
     * fetched.
     */
    private long mSpeedDuration;
    /**
     * Milliseconds moved per tick for each unit of mSteepLevel; with ticks 1000 ms apart, level 3
     * moves 6000 ms of media per second.
     */
    private final static int DEFAULT_STEEP_SIZE = 2000;
    /**
     * Signed step multiplier: positive values fast-forward, negative values rewind, and zero
     * resumes normal playback on the next tick.
     */
    private int mSteepLevel;
    /**
     * True while the tick loop in mSteepHandler is active; a tick that fires while it is false
     * does nothing, which is how the user-facing controls end the loop.
     */
    private boolean mSpeedOrRewind;
    private int mChannelType = CHANEL_STEREO;

    /**
     * 播放器当前的状态
     */
    private int mStatus = STATUS_UNKNOW;

    /**
     * 是否在准备时立即播放媒体对象
     */
    private boolean mIsPlayImmediately = true;

    /**
     * 开始播放的起始位置
     */
    private int mStartPosition = 0;

    /**
     * 控制视频倍速播放的处理器
     */
    private Handler mSteepHandler = new Handler() {
        // One tick of fast-forward or rewind. startSpeed posts the first tick, and each ordinary
        // tick posts the next one 1000 ms later with message code 0, the code that stopSpeed
        // removes.
        @Override
        public void handleMessage(Message msg) {
            if (mSpeedOrRewind) {
                // The first tick pauses a playing track so the seeks are shown without playback
                // running on; later ticks find the track already paused, which also keeps dragTo
                // willing to seek.
                if (mPlayer != null && mStatus == STATUS_PLAYING) {
                    mPlayer.pause();
                    mStatus = STATUS_PAUSED;
                }
                // 快进或快退情况
                // 根据倍速级别调整快进或快退的位置
                mSpeedPosition += mSteepLevel * DEFAULT_STEEP_SIZE;

                // Example: position 56000, duration 60000, level 2 gives 60000, which reaches the
                // end, so the loop stops at 59500 and completion is reported as (59500, 60000)
                // from these cached values.
                if (mSteepLevel > 0 && mSpeedPosition >= mSpeedDuration) {// 快进情况
                    // 如果视频快进到最后则停止视频倍速播放标识
                    mSpeedOrRewind = false;
                    mSpeedPosition = mSpeedDuration - 500;
                    // STOP makes onCompletion ignore a later end-of-stream callback from the
                    // player, so completion is not reported a second time.
                    mStatus = STATUS_STOP;
                    handlerSendOnCompletion((int) mSpeedPosition, (int) mSpeedDuration);
                } else if (mSteepLevel < 0 && mSpeedPosition <= 0) {// 快退情况
                    // 如果视频快退到开始位置则停止视频快退功能
                    mSpeedOrRewind = false;
                    // Rewind settles at 500 ms rather than 0, seeks there while still paused,
                    // resumes playback and tells the listener that play resumed by itself.
                    mSpeedPosition = 500;
                    dragTo(mSpeedPosition);
                    continues();
                    handlerSendOnFastRewindAutoPlay();
                } else if (mSteepLevel == 0) {// 倍速级别为0时恢复播放
                    continues();
                } else {// 其他情况
                    // 正常快进或是快退
                    // 根据控制的值设置当前视频的播放位置
                    dragTo(mSpeedPosition);
                    // 通过不断发送空消息让控制的Handler自我循环
                    sendEmptyMessageDelayed(0, 1000);
                }
            }
        }
    };

    /**
     * 播放器状态处理Handler
     */
    private Handler mStatusHandler = new Handler() {
        // Turns each MSG_ code back into the matching listener call on the handler's thread, with
        // arg1 and arg2 carrying the integer payloads; with no listener set, every message is
        // dropped.
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case MSG_ERROR:
                        if (mStatusListener != null) {
                            mStatusListener.onError(mPlayerId, msg.arg1, msg.arg2);
                        }
                        break;
                    case MSG_PREPARED:
                        if (mStatusListener != null) {
                            mStatusListener.onPrepared(mPlayerId);
                        }
                        break;
                    case MSG_PLAYING:
                        if (mStatusListener != null) {
                            mStatusListener.onPlaying(mPlayerId);
                        }
                        break;
                    case MSG_INFO:
                        if (mStatusListener != null) {
                            mStatusListener.onInfo(mPlayerId, msg.arg1, msg.arg2);
                        }
                        break;
                    case MSG_COMPLETION:
                        if (mStatusListener != null) {
                            mStatusListener.onCompletion(mPlayerId, msg.arg1, msg.arg2);
                        }
                        break;
                    case MSG_SEEK_COMPLETE:
                        if (mStatusListener != null) {
                            mStatusListener.onSeekComplete(mPlayerId);
                        }
                        break;
                    case MSG_BUFFERING_UPDATE:
                        if (mStatusListener != null) {
                            mStatusListener.onBufferingUpdate(mPlayerId, msg.arg1);
                        }
                        break;
                    case MSG_VIDEO_SIZE_CHANGED:
                        if (mStatusListener != null) {
                            mStatusListener.onVideoSizeChanged(mPlayerId, msg.arg1, msg.arg2);
                        }
                        break;
                    case MSG_FAST_REWIND_AUTO_PLAY:
                        if (mStatusListener != null) {
                            mStatusListener.onFastRewindAutoPlay();
                        }
                        break;
                }
            }
        }
    };

    /**
     * 构造方法
     */
    public MusicPlayer(Context ctx) {
        // The MediaPlayer is created once here and reused across tracks; play resets it between
        // tracks instead of building a new one.
        mContext = ctx;
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnSeekCompleteListener(this);
    }

    /**
     * 设置播放音量
     *
     * @param leftVolume  左声道音量
     * @param rightVolume 右声道音量
     */
    public void setVolume(float leftVolume, float rightVolume) {
        // Volumes go straight to MediaPlayer and mChannelType is not updated, so getChannel can
        // disagree with a volume set directly here.
        if (mPlayer != null)
            mPlayer.setVolume(leftVolume, rightVolume);
    }

    /**
     * 设置播放声道
     *
     * @param chanel 声道类型
     */
    public void setChannel(int chanel) {
        // With no player, the stored channel type is left unchanged.
        if (mPlayer == null)
            return;
        // Example: setChannel(9) stores 9, so getChannel returns 9, while both volumes are set to
        // 1 as for stereo.
        if (chanel == CHANEL_LEFT) {
            mChannelType = chanel;
            setVolume(1.0f, 0.0f);
        } else if (chanel == CHANEL_RIGHT) {
            mChannelType = chanel;
            setVolume(0.0f, 1.0f);
        } else if (chanel == CHANEL_MUTE) {
            mChannelType = chanel;
            setVolume(0.0f, 0.0f);
        } else {
            mChannelType = chanel;
            setVolume(1.0f, 1.0f);
        }
    }

    /**
     * 获取播放声道
     *
     * @return 声道类型
     */
    public int getChannel() {
        return mChannelType;
    }


    /**
     * 获取当前播放的播放器对象
     *
     * @return 播放器对象
     */
    public MediaPlayer getCurPlayer() {
        return mPlayer;
    }

    /**
     * 设置播放器Id
     *
     * @param playerId 播放器编号
     */
    public void setPlayerId(int playerId) {
        mPlayerId = playerId;
    }

    /**
     * 获取播放器Id
     */
    public int getPlayerId() {
        return mPlayerId;
    }

    /**
     * 设置视频路径
     *
     * @param url 视频路径
     */
    public void setPlayUrl(String url) {
        mUrl = url;
    }

    /**
     * 获取当前播放视频的路径
     *
     * @return 当前播放视频的路径
     */
    public String getPlayUrl() {
        return mUrl;
    }

    /**
     * 获取当前播放的状态
     *
     * @return 当前播放的状态
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * 添加播放状态监听办法
     *
     * @param statusListener 状态监听
     */
    public void setStatusListener(IOnPlayerStatusChangedListener statusListener) {
        mStatusListener = statusListener;
    }

    /**
     * 获取播放状态监听办法
     *
     * @return 状态监听
     */
    public IOnPlayerStatusChangedListener getStatusListener() {
        return mStatusListener;
    }

    /**
     * 设置媒体播放对应在Surface的句柄
     * 此方法应该放在播放准备之前
     *
     * @param surfaceHolder 视频窗口句柄
     */
    public void setPlaySurfaceHolder(SurfaceHolder surfaceHolder) {
        // Only stores the holder; play applies it to the player, so setSurfaceHolderImp is needed
        // to change the display of a track already playing.
        mSurfaceHolder = surfaceHolder;
    }

    /**
     * 获取媒体播放对应在Surface的句柄
     *
     * @return 视频窗口句柄
     */
    public SurfaceHolder getPlaySurfaceHolder() {
        return mSurfaceHolder;
    }

    /**
     * 设置视频窗口句柄及播放即时更新属性
     *
     * @param surfaceHolder 视频窗口句柄
     */
    public void setSurfaceHolderImp(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
        // 在播放时设置播放窗口句柄
        if (mPlayer != null) {
            // Applies the holder at once, so the video output can be moved to a new surface
            // mid-playback.
            mPlayer.setDisplay(surfaceHolder);
            mPlayer.setScreenOnWhilePlaying(true);
        }
    }

    /**
     * 设置开始播放的位置
     *
     * @param pos 开始位置
     */
    public void setStartPosition(int pos) {
        // Read by onPrepared; play(url) resets it to 0, while play(url, startPos) sets it after
        // its own reset.
        mStartPosition = pos;
    }

    /**
     * 获取开始播放的位置
     *
     * @return 开始位置
     */
    public int getStartPosition() {
        return mStartPosition;
    }

    /**
     * 设置当视频准备好时是否立即播放视频
     *
     * @param isImmediately 是否立即播放
     */
    public void setIsPlayImmediatelyOnPrepare(boolean isImmediately) {
        // When false, onPrepared leaves mStatus at PREPARED and the caller must call start();
        // reset() restores true, so play(url, startPos) ignores this setting and play(url) keeps
        // it.
        mIsPlayImmediately = isImmediately;
    }

    /**
     * 判断当视频准备好时是否立即播放视频
     *
     * @return 是否立即播放
     */
    public boolean getIsPlayImmediatelyOnPrepare() {
        return mIsPlayImmediately;
    }

    /**
     * 判断当前视频是否正在播放
     */
    public boolean isPlaying() {
        // Asks the MediaPlayer only when the tracked state is PREPARED, PLAYING or PAUSED; in any
        // other state it returns false without touching the player.
        return (mPlayer != null && mStatus != STATUS_ERROR && mStatus != STATUS_STOP && mStatus != STATUS_UNKNOW && mStatus != STATUS_COMPLETED) ? mPlayer.isPlaying() : false;
    }

    /**
     * 获取视频倍速播放级别
     *
     * @return 倍速播放级别
     */
    public int getSpeedLevel() {
        return mSteepLevel;
    }

    /**
     * 重置视频播放器状态为未知状态
     */
    public void resetPlay() {
        // MediaPlayer.reset returns the player to idle so a new data source can be set; the call
        // is skipped while status is UNKNOW, as for a freshly created player.
        if (mStatus != STATUS_UNKNOW && mPlayer != null) {
            mStatus = STATUS_UNKNOW;
            mPlayer.reset();
        }
    }

    /**
     * 重置视频播放状态
     */
    public void resetStatus() {
        mStatus = STATUS_UNKNOW;
    }

    /**
     * 重置视频播放声道类型
     */
    public void resetChanelType() {
        mChannelType = CHANEL_STEREO;
    }

    /**
     * 重置当前视频播放路径
     */
    public void resetUrl() {
        mUrl = null;
    }

    /**
     * 重置视频起始播放位置
     */
    public void resetStartPosition() {
        mStartPosition = 0;
    }

    /**
     * 重置视频倍速播放级别
     */
    public void resetSteepLevel() {
        mSteepLevel = 0;
        // The next track's duration is fetched again by startSpeed() or dragTo().
        mSpeedDuration = 0;
    }

    /**
     * 重置当视频准备好时是否立即播放视频状态
     */
    public void resetIsPlayImmediately() {
        mIsPlayImmediately = true;
    }

    /**
     * 播放指定路径的视频
     *
     * @param url 指定的视频地址
     */
    public void play(final String url) {
        // Stops any current track and returns the player and every field to its default, except
        // mIsPlayImmediately and the surface holder, then prepares asynchronously so that
        // onPrepared continues the sequence.
        if (mPlayer != null) {
            stop();
            resetPlay();
            resetStatus();
            resetChanelType();
            resetStartPosition();
            resetUrl();
            resetSteepLevel();
            // A null url leaves mUrl as cleared by resetUrl.
            if (url != null) {
                setPlayUrl(url);
            }

            if (mSurfaceHolder != null) {
                mPlayer.setDisplay(mSurfaceHolder);
                mPlayer.setScreenOnWhilePlaying(true);
                // SURFACE_TYPE_PUSH_BUFFERS is the surface type older Android versions require for
                // MediaPlayer output; newer versions set it automatically and ignore this call.
                mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }

            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mPlayer.setDataSource(mUrl);
                mPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                // A failure here sets ERROR and is reported to the listener below.
                mStatus = STATUS_ERROR;
                e.printStackTrace();
            } catch (IllegalStateException e) {
                mStatus = STATUS_ERROR;
                e.printStackTrace();
            } catch (IOException e) {
                mStatus = STATUS_ERROR;
                e.printStackTrace();
            }
            // Setup failures from these three exception types never reach the caller; they are
            // reported as MEDIA_ERROR_UNKNOWN with extra 0 through the same handler path as player
            // errors.
            if (mStatus == STATUS_ERROR)
                handlerSendOnError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * 播放指定路径的视频指定的起始位置
     *
     * @param url      指定的视频地址
     * @param startPos 指定的起始位置
     */
    public void play(final String url, final int startPos) {
        if (mPlayer != null) {
            stop();
            // reset() also restores mIsPlayImmediately to true, so this overload always takes the
            // immediate path in onPrepared.
            reset();
            if (url != null) {
                setPlayUrl(url);
            }
            setStartPosition(startPos);
            if (mSurfaceHolder != null) {
                mPlayer.setDisplay(mSurfaceHolder);
                mPlayer.setScreenOnWhilePlaying(true);
                mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }

            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mPlayer.setDataSource(mUrl);
                mPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                mStatus = STATUS_ERROR;
                e.printStackTrace();
            } catch (IllegalStateException e) {
                mStatus = STATUS_ERROR;
                e.printStackTrace();
            } catch (IOException e) {
                mStatus = STATUS_ERROR;
                e.printStackTrace();
            }
            if (mStatus == STATUS_ERROR)
                handlerSendOnError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * 跳到指定位置播放视频
     *
     * @param position 指定视频位置
     */
    public void dragTo(long position) {
        // Seeks only while the player counts as playing or the track is PAUSED; calls in other
        // states are ignored.
        if (isPlaying() || mStatus == STATUS_PAUSED) {
            // The cached duration is fetched only when it is not yet positive, so it keeps the
            // value from the last startSpeed() on this track.
            if (mSpeedDuration <= 0)
                mSpeedDuration = mPlayer.getDuration();
            // Example: duration 60000 with position 65000 seeks to 60000; a negative position is
            // passed on unclamped.
            int position_seek = (int) (position > mSpeedDuration ? mSpeedDuration : position);
            mPlayer.seekTo(position_seek);
        }
    }

    /**
     * 按指定级别开启倍速播放
     *
     * @param level 控制快进量的大小
     */
    public void speedOnLevel(final int level) {
        // If the loop is already running, startSpeed returns at once, so this call only changes
        // mSteepLevel and the next tick uses the new step; level 0 then resumes playback.
        if (mPlayer != null && (mStatus == STATUS_PAUSED || mStatus == STATUS_PLAYING)) {
            mSteepLevel = level;
            startSpeed();
        }
    }

    /**
     * 停止倍速播放，退出到正常播放模式
     */
    public void speedResume() {
        // Clears the flag and drops queued ticks before start(), so no tick runs against the
        // resumed track.
        stopSpeed();
        start();
    }

    /**
     * 开始播放
     */
    public void start() {
        if (mPlayer != null) {
            // Sets PLAYING in any state, including PREPARED after
            // setIsPlayImmediatelyOnPrepare(false).
            mSpeedOrRewind = false;
            mStatus = STATUS_PLAYING;
            mPlayer.start();
        }
    }

    /**
     * 暂定播放
     */
    public void pause() {
        // Clearing mSpeedOrRewind turns any queued tick into a no-op and so ends the loop; the
        // flag is cleared even when no pause happens.
        mSpeedOrRewind = false;
        if (mPlayer != null && mStatus == STATUS_PLAYING) {
            mPlayer.pause();
            mStatus = STATUS_PAUSED;
        }
    }

    /**
     * 从暂停中恢复播放
     */
    public void continues() {
        // Resumes only from PAUSED, which is also the state the tick loop leaves the track in.
        mSpeedOrRewind = false;
        if (mPlayer != null && mStatus == STATUS_PAUSED) {
            mPlayer.start();
            mStatus = STATUS_PLAYING;
        }
    }

    /**
     * 停止视频的播放
     */
    public void stop() {
        // Clearing the flag first ends any fast-forward or rewind loop.
        mSpeedOrRewind = false;
        // A paused player, also one paused by a fast-forward tick, is stopped too.
        if ((isPlaying() || mStatus == STATUS_PAUSED) && mPlayer != null) {
            mPlayer.stop();
            mStatus = STATUS_STOP;
        }
    }

    /**
     * 释放掉播放器相关的资源
     */
    public void release() {
        reset();
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    /**
     * 重置播放器相关资源
     */
    public void reset() {
        // Runs every reset helper; unlike play(url), it also restores mIsPlayImmediately.
        resetPlay();
        resetStatus();
        resetChanelType();
        resetStartPosition();
        resetUrl();
        resetSteepLevel();
        resetIsPlayImmediately();
    }

    /**
     * 获取当前播放的进度
     *
     * @return 视频当前播放位置
     */
    public int getPosition() {
        int position = 0;
        // Returns 0 outside PLAYING and PAUSED, including PREPARED and COMPLETED; onCompletion
        // therefore reads it before switching to COMPLETED.
        if (mPlayer != null && (mStatus == STATUS_PLAYING || mStatus == STATUS_PAUSED)) {
            position = mPlayer.getCurrentPosition();
        }
        return position;
    }

    /**
     * 获取视频总长度
     *
     * @return 视频播放总长度
     */
    public int getDuration() {
        int duration = 0;
        // Same state gate as getPosition; dragTo and startSpeed read the player's duration
        // directly instead.
        if (mPlayer != null && (mStatus == STATUS_PLAYING || mStatus == STATUS_PAUSED)) {
            duration = mPlayer.getDuration();
        }
        return duration;
    }

    /**
     * 获取当前播放视频的宽度
     *
     * @return 当前播放视频的宽度
     */
    public int getVideoWidth() {
        // Not gated by status; with no player it returns 0.
        return mPlayer != null ? mPlayer.getVideoWidth() : 0;
    }

    /**
     * 获取当前播放视频的高度
     *
     * @return 当前播放视频的高度
     */
    public int getVideoHeight() {
        return mPlayer != null ? mPlayer.getVideoHeight() : 0;
    }

    /**
     * 是否开启了快进快退功能
     *
     * @return 视频是否开启了快进快退功能的标识
     */
    public boolean isSpeedOrRewind() {
        return mSpeedOrRewind;
    }

    /**
     * 开启倍速播放
     */
    private void startSpeed() {
        // Returns at once while mSpeedOrRewind is set, so repeated calls during a loop don't
        // reseed its position.
        if (mPlayer != null && mSteepHandler != null && !mSpeedOrRewind) {
            mSpeedOrRewind = true;
            // Seeds the target from the real position and refreshes the cached duration, clamping
            // the start to the end; the first tick is posted with no delay.
            mSpeedPosition = mPlayer.getCurrentPosition();
            mSpeedDuration = mPlayer.getDuration();
            if (mSpeedPosition >= mSpeedDuration)
                mSpeedPosition = mSpeedDuration;
            mSteepHandler.sendEmptyMessage(0);
        }
    }

    /**
     * 结束倍速功能
     */
    private void stopSpeed() {
        mSpeedOrRewind = false;
        if (mSteepHandler != null) {
            // Removes queued ticks with code 0, the only code the loop uses.
            mSteepHandler.removeMessages(0);
        }
    }

    /**
     * 通过Handler发送视频已经准备完毕标识不能直接进行回调
     */
    public void handlerSendOnPrepared() {
        // Each handlerSend method wraps its payload in a pooled Message and posts it, so listeners
        // run later on mStatusHandler's thread rather than inside the MediaPlayer callback.
        if (mStatusHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_PREPARED;
            mStatusHandler.sendMessage(msg);
        }
    }

    /**
     * 通过Handler发送视频出现错误标识不能直接进行回调
     */
    public void handlerSendOnError(final int what, final int extra) {
        if (mStatusHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_ERROR;
            msg.arg1 = what;
            msg.arg2 = extra;
            mStatusHandler.sendMessage(msg);
        }
    }

    /**
     * 通过Handler发送视频正在播放标识不能直接进行回调
     */
    public void handlerSendOnPlaying() {
        if (mStatusHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_PLAYING;
            mStatusHandler.sendMessage(msg);
        }
    }

    /**
     * 通过Handler发送视频播放的信息标识不能直接进行回调
     */
    public void handlerSendOnInfo(final int what, final int extra) {
        if (mStatusHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_INFO;
            msg.arg1 = what;
            msg.arg2 = extra;
            mStatusHandler.sendMessage(msg);
        }
    }

    /**
     * 通过Handler发送视频播放已经完毕标识不能直接进行回调
     */
    public void handlerSendOnCompletion() {
        // Reads position and duration at send time, so the values depend on mStatus at that
        // moment; onCompletion calls this before it sets COMPLETED.
        if (mStatusHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_COMPLETION;
            msg.arg1 = getPosition();
            msg.arg2 = getDuration();
            mStatusHandler.sendMessage(msg);
        }
    }

    /**
     * 通过Handler发送视频播放已经完毕标识不能直接进行回调
     *
     * @param position 完毕时视频的位置
     * @param duration 视频的总长度
     */
    public void handlerSendOnCompletion(final int position, final int duration) {
        // Takes explicit values for the fast-forward end, where the loop's target position and
        // cached duration are reported rather than the player's.
        if (mStatusHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_COMPLETION;
            msg.arg1 = position;
            msg.arg2 = duration;
            mStatusHandler.sendMessage(msg);
        }
    }

    /**
     * 通过Handler发送视频寻址确认完毕标识不能直接进行回调
     */
    public void handlerSendOnSeekComplete() {
        // onSeekComplete below posts nothing, so this message is sent only through direct calls.
        if (mStatusHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_SEEK_COMPLETE;
            mStatusHandler.sendMessage(msg);
        }
    }

    /**
     * 通过Handler发送视频缓冲比例标识不能直接进行回调
     *
     * @param percent 视频缓冲比例
     */
    public void handlerSendOnBufferingUpdate(final int percent) {
        // percent is passed on as MediaPlayer reports it: the buffered share of the stream, from 0
        // to 100.
        if (mStatusHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_BUFFERING_UPDATE;
            msg.arg1 = percent;
            mStatusHandler.sendMessage(msg);
        }
    }

    /**
     * 通过Handler发送视频相关信息变化标识不能直接进行回调
     *
     * @param width  宽度
     * @param height 高度
     */
    public void handlerSendOnVideoSizeChanged(final int width, final int height) {
        if (mStatusHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_VIDEO_SIZE_CHANGED;
            msg.arg1 = width;
            msg.arg2 = height;
            mStatusHandler.sendMessage(msg);
        }
    }

    /**
     * 通过Handler发送视频退出快退模式开始正常播放标识不能直接进行回调
     */
    public void handlerSendOnFastRewindAutoPlay() {
        // Within this class, sent only by the rewind branch of the tick loop after it resumes
        // playback near the start.
        if (mStatusHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_FAST_REWIND_AUTO_PLAY;
            mStatusHandler.sendMessage(msg);
        }
    }


    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        handlerSendOnVideoSizeChanged(width, height);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // PREPARED is posted before the immediate-play check, so the listener's onPrepared is
        // delivered later, by which time mStatus may already be PLAYING.
        mStatus = STATUS_PREPARED;
        handlerSendOnPrepared();

        if (mIsPlayImmediately && mPlayer != null) {
            // 如果起始位置不为0那么就从特定位置开始播放
            if (mStartPosition != 0) {
                mStatus = STATUS_PLAYING;
                mPlayer.seekTo(mStartPosition);
            } else {
                mStatus = STATUS_PLAYING;
                mPlayer.start();
            }
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false tells MediaPlayer the info was not consumed; the listener still receives
        // it through the handler.
        handlerSendOnInfo(what, extra);
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer follow the error with onCompletion, so the listener
        // gets onError and then onCompletion unless mStatus is STOP; mStatus is not set to ERROR
        // here.
        handlerSendOnError(what, extra);
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        handlerSendOnBufferingUpdate(percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // STOP means stop() or the fast-forward end has already dealt with the track, so no second
        // completion is posted; posting before setting COMPLETED lets getPosition and getDuration
        // still read the player.
        if (mStatus != STATUS_STOP) {
            handlerSendOnCompletion();
            mStatus = STATUS_COMPLETED;
        }
    }

    /**
     * Ignored: neither mStatus nor the listener is told of seek completion here.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    /*****************************************
     * **************************************
     * 定义接口
     * **************************************
     ****************************************/
    public interface IOnPlayerStatusChangedListener {
        /**
         * Callbacks delivered through mStatusHandler; every one except onFastRewindAutoPlay
         * carries the mPlayerId set on the player, and positions and durations are in
         * milliseconds.
         */
        void onCompletion(int id, int position, int duration);

        void onError(int id, int what, int extra);

        void onBufferingUpdate(int id, int percent);

        void onInfo(int id, int what, int extra);

        void onPlaying(int id);

        void onSeekComplete(int id);

        void onVideoSizeChanged(int id, int width, int height);

        void onPrepared(int id);

        void onFastRewindAutoPlay();
    }
}
