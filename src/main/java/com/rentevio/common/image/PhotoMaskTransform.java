/*
 * Implements a Glide bitmap transformation. The photo is centre-cropped to the output size and
 * drawn, desaturated when gray is set, onto a new ARGB_8888 bitmap taken from the pool. The mask
 * resource is then stretched over that bitmap with DST_IN, so only the mask's alpha survives. The
 * disk cache key, equals and hashCode all depend only on the mask id and the gray flag, so two
 * instances with the same pair share cached results.
 */
package com.rentevio.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Crops a photo to the target size and keeps only the part under the mask image's opaque
 * pixels (e.g. a round avatar), in grey when asked.
 */
public class PhotoMaskTransform extends BitmapTransformation {
    private static final String ID = "com.rentevio.common.image.PhotoMaskTransform";

    private final Context context;
    private final int maskResId;
    private final boolean gray;

    public PhotoMaskTransform(Context context, int maskResId, boolean gray) {
        // Keeping the application context avoids holding an Activity for as long as the transform
        // lives.
        this.context = context.getApplicationContext();
        this.maskResId = maskResId;
        this.gray = gray;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap photo = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        // ARGB_8888 keeps an alpha channel, which the mask needs to make pixels transparent.
        Bitmap result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (gray) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        canvas.drawBitmap(photo, 0, 0, paint);
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), maskResId);
        if (mask != null) {
            Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // DST_IN keeps the destination pixels scaled by the mask's alpha, so wherever the mask
            // is transparent the result becomes transparent.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(mask, null, new Rect(0, 0, outWidth, outHeight), maskPaint);
            // The mask is decoded on every call and recycled right away; if decoding fails, the
            // photo is returned unmasked.
            mask.recycle();
        }
        // centerCrop can return the input itself; only a separate intermediate bitmap is handed
        // back to the pool.
        if (photo != toTransform) {
            pool.put(photo);
        }
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(CHARSET));
        // Five bytes: four big-endian for the mask id and one for the flag, e.g. id 5 with gray on
        // gives 00 00 00 05 01.
        messageDigest.update(ByteBuffer.allocate(5).putInt(maskResId).put((byte) (gray ? 1 : 0)).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PhotoMaskTransform && ((PhotoMaskTransform) o).maskResId == maskResId
                && ((PhotoMaskTransform) o).gray == gray;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + maskResId * 31 + (gray ? 1 : 0);
    }
}
