// Stand-in for the HtmlTextView library's image getter (org.sufficientlysecure:html-textview, not
// served by Maven Central): downloads each <img> source on a background thread and shows it in the
// TextView when it arrives.
package org.sufficientlysecure.htmltextview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class HtmlHttpImageGetter implements Html.ImageGetter {

    private final TextView container;
    private boolean compressImage;

    public HtmlHttpImageGetter(TextView textView) {
        container = textView;
    }

    /** When true, images wider than the TextView are decoded at a smaller size. */
    public void enableCompressImage(boolean compressImage) {
        this.compressImage = compressImage;
    }

    @Override
    public Drawable getDrawable(final String source) {
        final LevelListDrawable holder = new LevelListDrawable();
        final int maxWidth = compressImage ? container.getWidth() : 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(source, maxWidth);
                if (bitmap == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Drawable image = new BitmapDrawable(container.getResources(), bitmap);
                        holder.addLevel(1, 1, image);
                        holder.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        holder.setLevel(1);
                        container.setText(container.getText());
                    }
                });
            }
        }).start();
        return holder;
    }

    private static Bitmap load(String source, int maxWidth) {
        try {
            InputStream in = new URL(source).openStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = 1;
            while (maxWidth > 0 && options.outWidth / (options.inSampleSize * 2) >= maxWidth) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            Log.w("HtmlHttpImageGetter", "Cannot load image " + source + ": " + e.getMessage());
            return null;
        }
    }
}
