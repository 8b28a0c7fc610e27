package com.garmerex.offline.mp3.music.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

public class BitmapUtils {

    /**
     * Decode an image scaled down to about the requested size
     *
     * @param bytes     Encoded image
     * @param reqWidth  Requested width
     * @param reqHeight Requested height
     * @return Decoded bitmap, or null if the bytes cannot be decoded
     */
    public static Bitmap decodeSampledBitmap(byte[] bytes, int reqWidth, int reqHeight) {
        // The bounds are read first, without decoding pixels, to choose the sample size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeByteArray returns null and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // The same options are reused, so the second pass decodes pixels at the chosen sample
        // size.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Load the picture embedded in an audio file, scaled down to about the requested size
     *
     * @param path      Audio file path
     * @param reqWidth  Requested width
     * @param reqHeight Requested height
     * @return Decoded bitmap, or null if the file has no readable picture
     */
    public static Bitmap loadBitmap(String path, int reqWidth, int reqHeight) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        byte[] picture;
        try {
            retriever.setDataSource(path);
            picture = retriever.getEmbeddedPicture();
        } catch (Exception e) {
            // A path the retriever cannot read has no picture to show.
            return null;
        } finally {
            try {
                // A failure to release is ignored, so it neither hides the picture already read
                // nor changes the null return.
                retriever.release();
            } catch (Exception e) {
            }
        }

        if (picture == null) {
            return null;
        }
        return decodeSampledBitmap(picture, reqWidth, reqHeight);
    }

    /**
     * The largest power of two that keeps both sides at least the requested size. Example: 1000 x
     * 800 for 200 x 200 gives 4 (250 x 200).
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the request on either side keeps sample size 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Halves are compared so that neither side falls below the request. Example: 300 x 100
            // for 200 x 200 gives halves 150 x 50; 150 < 200, so the result stays 1.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
