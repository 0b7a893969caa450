package com.android.grafika;

import android.app.Activity;

/**
 * The camera live screen. The class service lets it stay in front during a class; nothing in the
 * app starts it.
 */
public class CameraLiveActivity extends Activity {
}
