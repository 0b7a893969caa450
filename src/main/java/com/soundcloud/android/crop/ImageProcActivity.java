package com.soundcloud.android.crop;

import android.app.Activity;

/**
 * The image processing screen beside the crop screen. The class service lets it stay in front
 * during a class; nothing in the app starts it.
 */
public class ImageProcActivity extends Activity {
}
