/*
 * Converts bitmaps to grayscale by drawing them through a zero-saturation color filter onto a new
 * bitmap; the resource-id overload decodes the image first and passes it to the bitmap overload.
 */
package com.alterio.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.unity3d.player.UnityPlayer;

public class BitmapUtils {

    public static Bitmap grayImage(Bitmap bmpOriginal) {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        // A separate bitmap of the same size is drawn into, so the source is left unchanged and
        // its own config does not matter.
        Bitmap bmpGrayScale = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayScale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayScale;
    }

    public static Bitmap grayImage(int rid) {
        Activity activity = UnityPlayer.currentActivity;
        return grayImage(BitmapFactory.decodeResource(activity.getResources(), rid));
    }

}
