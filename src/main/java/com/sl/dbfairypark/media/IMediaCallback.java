/*
 * Media callbacks: start, completion, error, a broadcast string through onGrade, and
 * OnMediaFastRewindAutoPlay.
 */
package com.sl.dbfairypark.media;

public interface IMediaCallback {

    public void onGrade(String broadcast);

    public void onMediaStart();

    public void onMediaCompletion();

    public void onMediaError();

    public void OnMediaFastRewindAutoPlay();
}
