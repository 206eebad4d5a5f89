/*
 * Re-encodes image bytes as JPEG after downsampling so that the longer side comes near a target
 * size. Each method decodes twice: first for bounds only to read the dimensions, then at a sample
 * size computed from them. compressJpegToSize then tries falling quality levels until the output
 * is under a byte limit.
 */
package il.co.evvelia.aipmlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AL_Images {

    private AL_Images() { }

    public static byte[] compressJPEG(byte[] orig, int size, int quality) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new ByteArrayInputStream(orig), null, options);
        int osize = Math.max(options.outWidth, options.outHeight);
        int scale = 1;
        // The scale is floor(longer side / size), and BitmapFactory rounds inSampleSize down to a
        // power of two, so the result can stay larger than size. For example, 4000 px with size
        // 1024 gives 3, decoded as 2, so about 2000 px.
        if (osize > size) {
            scale = (int) Math.floor((osize * 1.0) / size);
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;

        Bitmap t = BitmapFactory.decodeStream(new ByteArrayInputStream(orig), null, options);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(700000);
        t.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    public static byte[] compressJpegToSize(byte[] orig, int size, int maxLength) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new ByteArrayInputStream(orig), null, options);
        int osize = Math.max(options.outWidth, options.outHeight);
        int scale = 1;
        if (osize > size) {
            scale = (int) Math.floor((osize * 1.0) / size);
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;

        Bitmap t = BitmapFactory.decodeStream(new ByteArrayInputStream(orig), null, options);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(700000);
        t.compress(Bitmap.CompressFormat.JPEG, 99, byteArrayOutputStream);
        byte[] r = byteArrayOutputStream.toByteArray();

        if (r.length < maxLength)
            return r;

        // Caps the starting quality: the percentage maxLength/first-result size, truncated, times
        // four. A 200000 limit against 1000000 bytes gives 80, so tries start at 75. Against
        // 4000000 bytes it gives 20, so tries start at 15. Below one percent the cap is 0, every
        // quality is skipped and the quality-99 bytes are returned.
        int maxMultiplier = (int) ((100.0 * maxLength) / r.length) * 4;

        for (int quality : new int[] {75, 60, 50, 40, 25, 15, 8, 1}) {
            if (quality > maxMultiplier)
                continue;
            byteArrayOutputStream = new ByteArrayOutputStream(700000);
            t.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            r = byteArrayOutputStream.toByteArray();
            if (r.length < maxLength)
                return r;
        }
        // When no tried quality gets strictly under maxLength, the last attempt is returned even
        // though it is over the limit.
        return r;
    }
}
