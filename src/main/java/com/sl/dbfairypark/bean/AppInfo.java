/*
 * Holds app, channel, device, screen and version values for one app instance and exposes them to
 * JavaScript in an Android WebView. Each getter, and each setter except the two for screen size,
 * carries @JavascriptInterface, so a page that is given this object can read every value and
 * overwrite the string fields and version. The screen size can be set from Java code only.
 */
package com.sl.dbfairypark.bean;

import android.webkit.JavascriptInterface;

public class AppInfo {
	private String appid;
	private String appcode;
	private String appkey;
	private String channelCode;
	private String appSecret;
	private String deviceid;
	private String loginmac;
	/**
	 * Together with screenHeight, these are written only through the unannotated setters below, so
	 * a page can read the screen size but cannot change it.
	 */
	private int screenWidth;
	private int screenHeight;
	private int version;

	@JavascriptInterface
	public String getAppid() {
		return appid;
	}

	@JavascriptInterface
	public void setAppid(String appid) {
		this.appid = appid;
	}

	@JavascriptInterface
	public int getVersion() {
		return version;
	}

	@JavascriptInterface
	public void setVersion(int version) {
		this.version = version;
	}

	@JavascriptInterface
	public int getScreenWidth() {
		return screenWidth;
	}

	@JavascriptInterface
	public int getScreenHeight() {
		return screenHeight;
	}
	
	@JavascriptInterface
	public String getAppcode() {
		return appcode;
	}

	@JavascriptInterface
	public void setAppcode(String appcode) {
		this.appcode = appcode;
	}

	@JavascriptInterface
	public String getAppkey() {
		return appkey;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}
	
	@JavascriptInterface
	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	@JavascriptInterface
	public String getChannelCode() {
		return channelCode;
	}

	@JavascriptInterface
	public void setChannelCode(String channelCode) {
		this.channelCode = channelCode;
	}

	@JavascriptInterface
	public String getAppSecret() {
		return appSecret;
	}

	@JavascriptInterface
	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	@JavascriptInterface
	public String getDeviceid() {
		return deviceid;
	}

	@JavascriptInterface
	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	@JavascriptInterface
	public String getLoginmac() {
		return loginmac;
	}

	@JavascriptInterface
	public void setLoginmac(String loginmac) {
		this.loginmac = loginmac;
	}

	/**
	 * Lists every field in declaration order, with string values in single quotes; null fields
	 * print as null.
	 */
	@Override
	public String toString() {
		return "AppInfo{" +
				"appid='" + appid + '\'' +
				", appcode='" + appcode + '\'' +
				", appkey='" + appkey + '\'' +
				", channelCode='" + channelCode + '\'' +
				", appSecret='" + appSecret + '\'' +
				", deviceid='" + deviceid + '\'' +
				", loginmac='" + loginmac + '\'' +
				", screenWidth=" + screenWidth +
				", screenHeight=" + screenHeight +
				", version=" + version +
				'}';
	}
}
