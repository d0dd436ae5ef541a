/*
 * Abstract base for the media player that a web page drives through its JavascriptInterface
 * methods, with the playback itself left to subclasses. The constructor stores the Activity and
 * callback, gets the AudioManager and records the screen size in pixels, all as protected state
 * for subclasses. Volume is read and set here on the music stream. Subclasses report player events
 * through jsOnError, jsOnCompletion and jsOnFastRewindAutoPlay, which pass them on to
 * IMediaCallback on the UI thread. The static getRelocatedPlayUrl swaps a remote URL for a
 * matching file in a local folder when one exists.
 */
package com.sl.dbfairypark.media;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FilenameFilter;

public abstract class JsMediaPlayerInterface
{
	/**
	 * Channel names in the form listed for getCurrentAudioChannel's return value.
	 */
	public static final String CHANNEL_STEREO="Stereo";
	public static final String CHANNEL_LEFT="Left";
	public static final String CHANNEL_RIGHT="Right";
	/**
	 * Used to post callbacks to the UI thread; the event helpers skip posting when it is null.
	 */
	protected Activity mAct;
	/**
	 * Set from the default display's metrics in the constructor, in pixels, and not refreshed
	 * afterwards by this class.
	 */
	protected int mScreenWidth;
	protected int mScreenHeight;
	/**
	 * May be null; each event helper checks it inside the posted Runnable, so the check happens at
	 * run time, not at post time.
	 */
	protected IMediaCallback mMediaCallback;
	/**
	 * Shared by getVolume and setVolume; both act only on STREAM_MUSIC.
	 */
	protected AudioManager audioManager;

	public JsMediaPlayerInterface(Activity act, IMediaCallback callback) {
		mAct = act;
		mMediaCallback = callback;
		// Requires a non-null Activity, since it is dereferenced here and again for the display
		// metrics.
		audioManager = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);

		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
	}
	
	/** 获取当前手机的音量值 */
	@JavascriptInterface
	public int getVolume() {
		// Returns the device's volume index for the music stream, in the range from 0 up to
		// getStreamMaxVolume for that stream.
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/** 设置当前手机的音量值 */
	@JavascriptInterface
	public void setVolume(int volume) {
		// The maximum is looked up on every call because it is device specific.
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Values at or above the maximum become the maximum: with a maximum of 15, a request of 20
		// sets 15. Lower values are passed through unchanged.
		if (volume >= maxVolume) {
			volume = maxVolume;
		}
		//0参数，不显示音量变化面板
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}
	
	/** 设置是否需要显示音量UI效果信号
	 *  @param flag 是否需要显示音量UI效果信号，0表示不显示，1表示显示
	 */
	@JavascriptInterface
	public void setAudioVolumeUIFlag(int flag){
	}
	/**
	 * 设置是否需要显示进度条UI效果,默认不显示
	 * @param flag 0不显示，1显示
	 */
	@JavascriptInterface
	public void setProgressBarUIFlag(int flag){

	}

	/**
	 * 获取当前媒体播放进度，单位是毫秒，播放进度为中途暂停的进度
	 * @return 返回当前媒体播放进度，单位是毫秒
	 */
	@JavascriptInterface
	public abstract int getCurrentPlayTime();
	
	/**
	 * 设置音频通道左/右/立体声。
	 */
	@JavascriptInterface
	public abstract void switchAudioChannel();
	
	/**
	 * 当前播放是否是视频类型的播放
	 */
	public abstract boolean isPlayingVideo();

	/**
	 * 快进多少秒
	 * @param second 快进多少秒
	 */
	@JavascriptInterface
	public abstract void fastForward(final int second);

	/**
	 * 快退多少秒
	 * @param second 快退多少秒
	 */
	@JavascriptInterface
	public abstract void fastRewind(final int second);

	/**
	 * 设置音频通道左/右/立体声，seek是15秒快退后自动播放的音频
	 * @param channel (0立体声、1左声、2右声)
	 */
	@JavascriptInterface
	public abstract void switchAudioChannel(int channel);

	/**
	 * 获取当前播放的音频通道
	 * @return 音频通道 "Left","Right","Stereo"
	 */
	@JavascriptInterface
	public abstract String getCurrentAudioChannel();

	/**
	 * 初始化播放，使用视频函数初始化后将默认音频左右通道
	 * @param assetsResId 当前应用资源assets下的音频资源id
	 * @param picUrl 播放视频需传入的图片地址，可选，如果播放音频传空字符串，图片必须要在当前应用assets里面，函数会直接引用#picUrl进行加载
	 */
	@JavascriptInterface
	public abstract void initMediaPlayer(final int assetsResId, final String picUrl);

	/**
	 * 初始化播放，使用视频函数初始化后将默认音频左右通道
	 * @param assetsResId 当前应用资源assets下的音频资源id
	 * @param picUrl 播放视频需传入的图片地址，可选，如果播放音频传空字符串，图片必须要在当前应用assets里面，函数会直接引用#picUrl进行加载
	 * @param loopDelaySecond 循环播放的延时秒数,大于0为循环播放
	 */
	@JavascriptInterface
	public abstract void initMediaPlayer(final int assetsResId, final String picUrl,final int loopDelaySecond);

	/**
	 * 初始化播放，使用视频函数初始化后将默认音频左右通道
	 * @param assetsResId 当前应用资源assets下的音频资源id
	 * @param picUrl 播放视频需传入的图片地址，可选，如果播放音频传空字符串，图片必须要在当前应用assets里面，函数会直接引用#picUrl进行加载
	 * @param loopDelaySecond 循环播放的延时秒数，大于0为循环播放
	 * @param leftX 控件距离X轴坐标
	 * @param topY 控件距离Y轴坐标
	 * @param scale 大小的百分比（相对于控件原始大小）
	 */
	@JavascriptInterface
	public abstract void initMediaPlayer(final int assetsResId, final String picUrl,final int loopDelaySecond,final int leftX,final int topY,final int scale);


	/**
	 * 初始化播放，如果为视频播放，由于进入播放界面后播放器必须和媒体都准备好后才会播放，有一定时长延迟，在图片地址的图片默认放大居中显示，退出时会隐藏。
	 * 视频播放可能不会自动播放，需要使用play()函数进行播放
	 * 播放时如果资源不存在或播放失败将回调mMediaCallback mMediaCallback.onMediaError()
	 * @param mediaUrl 播放文件地址，可以是远程地址，也可以是本地assets里面的地址，函数会判断地址前缀是否是http://或ws://再选择读取方法
	 */
	@JavascriptInterface
	public abstract void initMediaPlayer(final String mediaUrl);
	
	/**
	 * 初始化播放，如果为视频播放，由于进入播放界面后播放器必须和媒体都准备好后才会播放，有一定时长延迟，在图片地址的图片默认放大居中显示，退出时会隐藏。
	 * 视频播放可能不会自动播放，需要使用play()函数进行播放
	 * 播放时如果资源不存在或播放失败将回调mMediaCallback mMediaCallback.onMediaError()
	 * @param mediaUrl 播放文件地址，可以是远程地址，也可以是本地assets里面的地址，函数会判断地址前缀是否是http://或ws://再选择读取方法
	 * @param loopDelaySecond 循环播放的延时秒数，大于0为循环播放
	 */
	@JavascriptInterface
	public abstract void initMediaPlayer(final String mediaUrl,final int loopDelaySecond);

	/**
	 * 初始化播放，如果为视频播放，由于进入播放界面后播放器必须和媒体都准备好后才会播放，有一定时长延迟，在图片地址的图片默认放大居中显示，退出时会隐藏。
	 * 视频播放可能不会自动播放，需要使用play()函数进行播放
	 * 播放时如果资源不存在或播放失败将回调mMediaCallback mMediaCallback.onMediaError()
	 * @param mediaUrl 播放文件地址，可以是远程地址，也可以是本地assets里面的地址，函数会判断地址前缀是否是http://或ws://再选择读取方法
	 * @param loopDelaySecond 循环播放的延时秒数，大于0为循环播放
	 * @param leftX 控件距离X轴坐标
	 * @param topY 控件距离Y轴坐标
	 * @param scale 大小的百分比（相对于控件原始大小）
	 */
	@JavascriptInterface
	public abstract void initMediaPlayer(final String mediaUrl,final int loopDelaySecond,final int leftX,final int topY,final int scale);
	
	/**
	 * 初始化混合播放，如果为视频播放，由于进入播放界面后播放器必须和媒体都准备好后才会播放，有一定时长延迟，在图片地址的图片默认放大居中显示，退出时会隐藏。
	 * 视频播放可能不会自动播放，需要使用play()函数进行播放
	 * 播放时如果资源不存在或播放失败将回调mMediaCallback mMediaCallback.onMediaError()
	 * 如果Activity被销毁或进入第二Activity再回到第一Activity(如注入了视频界面Activity或退出界面Activity)，部分URL地址的图片会不显示，需要使用resume()函数重新设置一次界面的大小才能正常显示
	 * @param picUrl 播放视频需传入的图片地址，可选，如果播放音频传空字符串，图片必须要在当前应用assets里面，函数会直接引用#picUrl进行加载
	 * @param mediaUrl 播放文件地址，可以是远程地址，也可以是本地assets里面的地址，函数会判断地址前缀是否是http://或ws://再选择读取方法
	 */
	@JavascriptInterface
	public abstract void initMixMediaPlayer(final String mediaUrl,final String picUrl);

	/**
	 * 初始化混合播放，如果为视频播放，由于进入播放界面后播放器必须和媒体都准备好后才会播放，有一定时长延迟，在图片地址的图片默认放大居中显示，退出时会隐藏。
	 * 视频播放可能不会自动播放，需要使用play()函数进行播放
	 * 播放时如果资源不存在或播放失败将回调mMediaCallback mMediaCallback.onMediaError()
	 * @param picUrl 播放视频需传入的图片地址，可选，如果播放音频传空字符串，图片必须要在当前应用assets里面，函数会直接引用#picUrl进行加载
	 * @param mediaUrl 播放文件地址，可以是远程地址，也可以是本地assets里面的地址，函数会判断地址前缀是否是http://或ws://再选择读取方法
	 * @param leftX 控件距离X轴坐标
	 * @param topY 控件距离Y轴坐标
	 * @param width 控件宽度
	 * @param height 控件高度
	 */
	@JavascriptInterface
	public abstract void initMixMediaPlayer(final String mediaUrl,final String picUrl,final int leftX,final int topY,final int width,final int height);

	/**
	 * 初始化混合播放，如果为视频播放，由于进入播放界面后播放器必须和媒体都准备好后才会播放，有一定时长延迟，在图片地址的图片默认放大居中显示，退出时会隐藏。
	 * 视频播放可能不会自动播放，需要使用play()函数进行播放
	 * 播放时如果资源不存在或播放失败将回调mMediaCallback mMediaCallback.onMediaError()
	 * 如果Activity被销毁或进入第二Activity再回到第一Activity(如注入了视频界面Activity或退出界面Activity)，部分URL地址的图片会不显示，需要使用resume()函数重新设置一次界面的大小才能正常显示
	 * @param mediaUrl 应用assets的音频文件
	 * @param mediaVideoPicUrl 应用assets的图片文件
	 */
	@JavascriptInterface
	public abstract void initMixMediaPlayer(final int mediaUrl,final String mediaVideoPicUrl,final String mixMediaUrl);

	/**
	 * 初始化混合播放，如果为视频播放，由于进入播放界面后播放器必须和媒体都准备好后才会播放，有一定时长延迟，在图片地址的图片默认放大居中显示，退出时会隐藏。
	 * 视频播放可能不会自动播放，需要使用play()函数进行播放
	 * 播放时如果资源不存在或播放失败将回调mMediaCallback mMediaCallback.onMediaError()
	 * 如果Activity被销毁或进入第二Activity再回到第一Activity(如注入了视频界面Activity或退出界面Activity)，部分URL地址的图片会不显示，需要使用resume()函数重新设置一次界面的大小才能正常显示
	 * @param mediaUrl 应用assets的音频文件
	 * @param mediaVideoPicUrl 应用assets的图片文件
	 * @param leftX 控件距离X轴坐标
	 * @param topY 控件距离Y轴坐标
	 * @param width 控件宽度
	 * @param height 控件高度
	 */
	@JavascriptInterface
	public abstract void initMixMediaPlayer(final int mediaUrl,final String mediaVideoPicUrl,final String mixMediaUrl,final int leftX,final int topY,final int width,final int height);

	 @Deprecated
	 public abstract boolean isNeedReplay();
	 
	 /**
	  * 是否正在播放
	  */
	 public abstract boolean isPlaying();
	 
	 /**
	  * 停止播放，如果Activity生命周期onStop()中未调用，则会自动进行停止处理
	  */
	 @JavascriptInterface
	 public abstract void stop();
	 
	 /**
	  * 播放/继续播放/音频暂停(中途暂停,会记音频播放进度,继续从播放暂停处进行播放)
	  * 如果Activity被销毁或进入第二Activity再回到第一Activity(如注入了视频界面Activity或退出界面Activity)，部分URL地址的图片会不显示，需要使用resume()函数重新设置一次界面的大小才能正常显示
	  */
	 public abstract void start(String pauseTimeKey);
	 
	 /**
	  * 暂停播放，不会重置播放场景，可以使用start()接着播放
	  * 如果Activity被销毁或进入第二Activity再回到第一Activity(如注入了视频界面Activity或退出界面Activity)，部分URL地址的图片会不显示，需要使用resume()函数重新设置一次界面的大小才能正常显示
	  */
	 @JavascriptInterface
	 public abstract void pause();

	/**
	 * 设置是否需要静音标识位
	 * @param flag 1为静音，0为播放该声音
	 */
	 @JavascriptInterface
	 public abstract void setMuteFlag(int flag);

	 /**
	  * 播放运行时，开始录制声音
	  */
	 public abstract void replay();
	 
	 /**
	  * 播放运行时，停止播放录制声音
	  */
	 public abstract void stopRecord();

	/**
	 * 从开始处开始播放
	 * 如果Activity被销毁或进入第二Activity再回到第一Activity(如注入了视频界面Activity或退出界面Activity)，部分URL地址的图片会不显示，需要使用resume()函数重新设置一次界面的大小才能正常显示
	 * 如果是要重新加载一次原始播放数据，可配合stop()函数使用
	 */
	@JavascriptInterface
	public abstract void playFromStart();

	/**
	 * 恢复显示播放界面，如上方法调用呈现的播放界面不显示，可以使用该方法进行恢复处理，方法通过暂停后再重新设置界面大小实现，期间不可以定时操作，否则会失效
	 * 如果Activity被销毁或进入第二Activity再回到第一Activity(如注入了视频界面Activity和退出界面Activity)后，部分URL地址的图片会不显示，需要使用该方法重新设置一次界面的大小才能正常显示
	 */
	@JavascriptInterface
	public abstract void resume();

	/**
	 * 重新更换播放的文件地址，可以是远程地址，也可以是本地assets里面的地址，函数会判断地址前缀是否是http://或ws://再选择读取方法
	 * @param playUrl 更换后的播放文件地址，可以是远程地址，也可以是本地assets里面的地址，函数会判断地址前缀是否是http://或ws://再选择读取方法
	 */
	@JavascriptInterface
	public abstract void relocatePlayUrl(String playUrl);

	/**
	 * 播放运行时，获取该视频或音频总时长
	 */
	@JavascriptInterface
	public abstract int getMediaDuration();

	/**
	 * 获取当前播放时间
	 */
	@JavascriptInterface
	public abstract int getCurrentPosition();

	/**
	 * 指定播放时间点播放
	 */
	@JavascriptInterface
	public abstract void playByTime(final int time, final int position);


	/**
	 * Posts onMediaError to the UI thread. Calls from the WebView arrive on a background bridge
	 * thread, and player events may arrive on other threads, so the callback runs on the main
	 * thread whichever thread called this.
	 */
	protected void jsOnError()
	{
		// Without an Activity there is no UI thread to post to, so the event is dropped.
		if (mAct != null) {
			mAct.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mMediaCallback != null) {
						mMediaCallback.onMediaError();
					}
				}
			});
		}
	}
	/**
	 * Same posting pattern as jsOnError, forwarding onMediaCompletion.
	 */
	protected void jsOnCompletion()
	{
		if (mAct != null) {
			mAct.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mMediaCallback != null) {
						mMediaCallback.onMediaCompletion();
					}
				}
			});

		}
	}

	/**
	 * Same posting pattern again, forwarding OnMediaFastRewindAutoPlay.
	 */
	protected void jsOnFastRewindAutoPlay()
	{
		if (mAct != null) {
			mAct.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mMediaCallback != null) {
						mMediaCallback.OnMediaFastRewindAutoPlay();
					}
				}
			});

		}
	}

	/**
	 * 判断远程地址是否缓存，如果是，就取缓存文件，否则返回远程地址，注意大文件考虑缓存到手机的可能性
	 */
	@JavascriptInterface
	public static  String getRelocatedPlayUrl(String remoteUrl,String loaclPath)
	{
		// If either argument is null, the folder does not exist, or no file matches, the method
		// falls through and returns remoteUrl as given, which may itself be null.
		if (remoteUrl != null && loaclPath != null) {
			File sdDir=new File(loaclPath);
			if (sdDir.exists()) {
				// Takes the text after the last '/', so for "a/b/song.mp3" the name searched for
				// is "song.mp3".
				int fileSeperator = remoteUrl.lastIndexOf('/');
				// A URL with no '/' is not searched for and is returned unchanged.
				if (fileSeperator != -1) {
					final String remoteFilename = remoteUrl
							.substring(fileSeperator + 1);
					// list can return null, for example when the path is not a directory, so the
					// result is null-checked below.
					String[] locals = sdDir.list(new FilenameFilter() {

						@Override
						public boolean accept(File dir, String filename) {
							// Accepts a file only when its name equals the remote filename
							// ignoring case, so "Song.MP3" matches "song.mp3".
							if (filename != null
									&& filename
											.equalsIgnoreCase(remoteFilename)) {
								return true;
							} else {
								return false;
							}
						}
					});

					// When several entries match, the first one in list order is used; that order
					// is not defined by File.list.
					if (locals != null && locals.length > 0) {
						// Joins folder and file with exactly one '/': "/cache" and "/cache/" both
						// give "/cache/Song.MP3". The local file's own casing is kept.
						if (loaclPath.endsWith("/"))
							return loaclPath + locals[0];
						else
							return loaclPath + "/" + locals[0];

					}
				}
			}
		}
		// Any case that finds no local copy ends here with the original URL.
		return remoteUrl;
	}
	
}
