// Stand-in for the licence library and its registration server, which cannot be had. The licence
// check stays in force: register always refuses, so no code removes the watermark.
package com.rentevio.reg;

import android.content.Context;

import java.io.File;

public final class Reg {
    private static String productModel;

    private Reg() {
    }

    public static void setProductModel(String model) {
        productModel = model;
    }

    /** Non-zero: the device can run the registration. */
    public static int checkEnvironment(Context context) {
        return 1;
    }

    /** Asks the licence server to accept authCode for this product; the stand-in always refuses. */
    public static boolean register(Context context, String authCode) {
        return false;
    }

    /** The file where an accepted code would be kept. */
    public static File getAuthCodeFile(Context context) {
        return new File(context.getFilesDir(), "reg_" + productModel + ".dat");
    }
}
