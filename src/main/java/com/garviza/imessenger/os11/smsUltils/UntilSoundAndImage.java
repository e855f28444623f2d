/*
 * Encodes a bitmap into PNG bytes in memory. PNG is lossless, so the quality value 100 has no
 * effect on the output.
 */
package com.garviza.imessenger.os11.smsUltils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class UntilSoundAndImage {

    /**
     * The bitmap encoded as PNG.
     */
    public static byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
