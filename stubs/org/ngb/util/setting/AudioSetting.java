/*
 * Stand-in for the TV box's platform class org.ngb.util.setting.AudioSetting, which is not here.
 * JsMediaPlayer reaches it by reflection for channel types 4 and 104. It is compiled for the
 * tests and the start example only, never into the app: on the box the platform's own class is
 * used. It only logs the output mode that it is given.
 */
package org.ngb.util.setting;

import android.util.Log;

public class AudioSetting {

    public static void setOutputChannelMode(int mode) {
        Log.i("AudioSetting", "output channel mode " + mode);
    }
}
