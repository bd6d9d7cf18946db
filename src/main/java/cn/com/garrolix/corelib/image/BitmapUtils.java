/*
 * Converts bitmaps to and from Base64 text. An in-memory bitmap is encoded as PNG as it is. An
 * image file is first decoded at a reduced sample size, then scaled to fit a width and height box,
 * then re-encoded as JPEG at falling quality until it fits a size limit. Decoding returns null
 * rather than throwing on malformed text.
 */
package cn.com.garrolix.corelib.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.com.garrolix.corelib.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Bitmap与Base64文本的转换
 */
public class BitmapUtils {

    /**
     * 压缩质量每次降低的值
     */
    private static final int QUALITY_STEP = 10;

    /**
     * Bitmap转Base64（PNG，不换行），bitmap为null时返回null
     */
    public static String toBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * 图片文件转Base64（JPEG，不换行）：按比例缩小到maxWidth*maxHeight以内，
     * 再逐步降低质量直到不超过maxKb。小于等于0的限制不起作用。文件不存在或无法解码时返回null。
     */
    public static String toBase64(String path, int maxWidth, int maxHeight, int maxKb) {
        if (StringUtils.isNullOrEmpty(path) || !new File(path).exists()) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image dimensions into outWidth and outHeight and
        // allocates no pixels; a file that is not a readable image leaves them non-positive.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        // The scale starts at 1 and can only go down, so images smaller than the box are never
        // enlarged. Example: 4000x3000 with a 1000x1000 box gives min(0.25, 0.333) = 0.25, so the
        // target is 1000x750.
        float scale = 1f;
        if (maxWidth > 0) {
            scale = Math.min(scale, (float) maxWidth / options.outWidth);
        }
        if (maxHeight > 0) {
            scale = Math.min(scale, (float) maxHeight / options.outHeight);
        }

        int width = Math.max(1, Math.round(options.outWidth * scale));
        int height = Math.max(1, Math.round(options.outHeight * scale));

        // Decode at the largest power-of-two reduction that still is not smaller than the target.
        int sampleSize = 1;
        // With scale 0.25: 2*0.25 = 0.5 doubles the sample size to 2, 4*0.25 = 1.0 doubles it to
        // 4, and 8*0.25 = 2 stops. A 4000x3000 file is then decoded straight to 1000x750.
        while (sampleSize * 2 * scale <= 1f) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        // The sampled decode can still be larger than the target when the scale is not a power of
        // two, so only then does an exact resize follow.
        if (bitmap.getWidth() > width || bitmap.getHeight() > height) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }

        int quality = 100;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Each pass lowers quality by 10, giving 100, 90, and so on down to 10; at 10 the loop
        // stops even if the output is still over maxKb.
        while (maxKb > 0 && out.size() > maxKb * 1024 && quality > QUALITY_STEP) {
            quality -= QUALITY_STEP;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        // The JPEG bytes are already in out, so the bitmap can be freed before encoding.
        bitmap.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Base64转Bitmap，为空或无法解码时返回null
     */
    public static Bitmap fromBase64(String base64) {
        if (StringUtils.isNullOrEmpty(base64)) {
            return null;
        }
        try {
            // DEFAULT decoding also accepts text that contains line breaks; malformed Base64
            // throws IllegalArgumentException, and bytes that are not an image make
            // decodeByteArray return null.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
