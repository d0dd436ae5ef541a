/*
 * Builds the screen in code: a FrameLayout holding the WebView and a hidden loading view, both
 * handed to the player, which later adds its own video view at the bottom. The page gets an
 * AppInfo filled from the display metrics and the channel_code setting. The activity is the
 * player's IMediaCallback and turns each callback into a script call through callPage. Across
 * onStop and onRestart, mNeedReplay carries whether the player should start again.
 */
package com.sl.dbfairypark;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sl.dbfairypark.bean.AppInfo;
import com.sl.dbfairypark.media.IMediaCallback;
import com.sl.dbfairypark.media.JsMediaPlayer;
import com.sl.dbfairypark.media.MediaProgressBar;

import org.json.JSONObject;

/**
 * Shows the page from the home_url setting in a transparent WebView, over the video surface that
 * JsMediaPlayer puts at index 0 of the same FrameLayout, and hands the page appInfo and
 * mediaPlayer. Player events reach the page as calls of its functions of the same name.
 */
public class MainActivity extends Activity implements IMediaCallback {

    private WebView mWebView;
    private JsMediaPlayer mMediaPlayer;
    /**
     * Read from the player in onStop and used in onRestart; false until the first stop.
     */
    private boolean mNeedReplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout mainLayout = new FrameLayout(this);
        mWebView = new WebView(this);
        // Needed both for the page's use of the two registered objects and for the javascript:
        // URLs that callPage loads.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mainLayout.addView(mWebView);
        MediaProgressBar loadingView = new MediaProgressBar(this);
        loadingView.setVisibility(View.GONE);
        mainLayout.addView(loadingView);
        setContentView(mainLayout);

        String channelCode = getString(R.string.channel_code);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        AppInfo appInfo = new AppInfo();
        appInfo.setScreenWidth(dm.widthPixels);
        appInfo.setScreenHeight(dm.heightPixels);
        appInfo.setChannelCode(channelCode);
        // Registered before loadUrl below, since an interface added to a WebView only shows up in
        // pages loaded after it.
        mWebView.addJavascriptInterface(appInfo, "appInfo");

        mMediaPlayer = new JsMediaPlayer(this, channelCode,
                getResources().getInteger(R.integer.switch_channel_type), this, mainLayout, loadingView);
        mWebView.addJavascriptInterface(mMediaPlayer, "mediaPlayer");
        mWebView.loadUrl(getString(R.string.home_url));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Remembered before stop() tears the player down, so that coming back plays it again.
        mNeedReplay = mMediaPlayer.isNeedReplay();
        mMediaPlayer.stop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mNeedReplay) {
            mMediaPlayer.replay();
        }
    }

    private void callPage(String call) {
        mWebView.loadUrl("javascript:" + call);
    }

    @Override
    public void onGrade(String broadcast) {
        // JSONObject.quote escapes quotes, backslashes and line breaks, so any text arrives as a
        // single string argument and cannot end the call early.
        callPage("onGrade(" + JSONObject.quote(broadcast) + ")");
    }

    @Override
    public void onMediaStart() {
        callPage("onMediaStart()");
    }

    @Override
    public void onMediaCompletion() {
        callPage("onMediaCompletion()");
    }

    @Override
    public void onMediaError() {
        callPage("onMediaError()");
    }

    @Override
    public void OnMediaFastRewindAutoPlay() {
        callPage("OnMediaFastRewindAutoPlay()");
    }
}
