package cn.com.garrolix.corelib.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Static helpers that draw a picture or text watermark onto a bitmap. Every position and size
 * argument is first multiplied by proportion through withpercen. The watermark helpers share
 * static fields, so overlapping calls from two threads can overwrite each other's state.
 */
public class ImageUtils {

    private static Bitmap newb = null;
    private static Bitmap newbitmap = null;
    private static Canvas mPicCanvas = null;
    private static Canvas mTextCanvas = null;

    /**
     * Draws src at the origin, then the watermark scaled to waterwidth by waterheight with its
     * top-left corner at (x, y). A null src returns null. A null watermark throws.
     */
    private static Bitmap createWaterMaskBitmap(Bitmap src, Bitmap watermark,
                                                int x, int y, int waterwidth, int waterheight) {
        if (src == null) {
            return null;
        }

        // These fields only hold the most recent result, so that releaseImageUtil can recycle it.
        // Each call drops the previous reference without recycling it.
        newb = null;
        newbitmap = null;
        mPicCanvas = null;

        int width = src.getWidth();
        int height = src.getHeight();
        // The result is always ARGB_4444, whatever the config of src, so colour depth can be lower
        // than the source.
        newb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);


        Matrix matrix = new Matrix();
        // Float division gives a fractional scale factor. For example, a 100 px wide watermark
        // asked to be 150 px wide gives scaleW 1.5.
        float scaleW = (float) waterwidth / watermark.getWidth();
        float scaleH = (float) waterheight / watermark.getHeight();
        matrix.postScale(scaleW, scaleH);
        newbitmap = Bitmap.createBitmap(watermark, 0, 0, watermark.getWidth(), watermark.getHeight(), matrix, true);

        if (newbitmap != null) {
            mPicCanvas = new Canvas(newb);
            mPicCanvas.drawBitmap(src, 0, 0, null);
            mPicCanvas.drawBitmap(newbitmap, x, y, null);
            mPicCanvas.save();
            mPicCanvas.restore();
        }
        return newb;
    }

    /**
     * 添加左上角水印
     *
     * @param src       原图
     * @param watermark 水印图
     * @param x         左边距
     * @param y         上边距
     * @param width     水印宽度
     * @param height    水印高度
     * @param proportion 缩放比例(取决于屏幕宽度和样式稿图片宽度的比值)
     * @return
     */
    public static Bitmap createWaterMaskLeftTop(Bitmap src, Bitmap watermark, int x, int y, int width,
                                                int height, double proportion) {
        // x, y, width and height are design sizes. withpercen turns them into pixels for this
        // screen.
        return createWaterMaskBitmap(src, watermark,  withpercen(x,proportion), withpercen(y,proportion),
                withpercen(width,proportion), withpercen( height,proportion));
    }

    /**
     * 添加右下角水印
     *
     * @param src       原图
     * @param watermark 水印图
     * @param x         右边距
     * @param y         下边距
     * @param width     水印宽度
     * @param height    水印高度
     * @param proportion 缩放比例(取决于屏幕宽度和样式稿图片宽度的比值)
     * @return
     */
    public static Bitmap createWaterMaskRightBottom(
            Bitmap src, Bitmap watermark, int x, int y, int width, int height, double proportion) {
        // Moves the corner in from the bottom-right by the scaled size plus the scaled margin. For
        // example, src 1080 wide, width 200, x 20 and proportion 1.0 give a left edge of 860.
        return createWaterMaskBitmap(src, watermark, src.getWidth() - withpercen(width,proportion) - withpercen(x,proportion),
                src.getHeight() - withpercen( height,proportion) - withpercen( y,proportion), withpercen( width,proportion), withpercen( height,proportion));
    }

    /**
     * 添加右上角水印
     *
     * @param src       原图
     * @param watermark 水印图
     * @param x         右边距
     * @param y         上边距
     * @param width     水印宽度
     * @param height    水印高度
     * @param proportion 缩放比例(取决于屏幕宽度和样式稿图片宽度的比值)
     * @return
     */
    public static Bitmap createWaterMaskRightTop(Bitmap src, Bitmap watermark, int x, int y,
                                                 int width, int height, double proportion) {
        return createWaterMaskBitmap(src, watermark, src.getWidth() - withpercen(width,proportion) -  withpercen(x,proportion),
                withpercen(y,proportion), withpercen(width,proportion), withpercen( height,proportion));
    }

    /**
     * 添加左下角水印
     *
     * @param src       原图
     * @param watermark 水印图
     * @param x         左边距
     * @param y         下边距
     * @param width     水印宽度
     * @param height    水印高度
     * @param proportion 缩放比例(取决于屏幕宽度和样式稿图片宽度的比值)
     * @return
     */
    public static Bitmap createWaterMaskLeftBottom(
            Bitmap src, Bitmap watermark, int x, int y, int width, int height, double proportion) {
        return createWaterMaskBitmap(src, watermark,  withpercen(x,proportion),
                src.getHeight() - withpercen( height,proportion) - withpercen( y,proportion), withpercen( width,proportion), withpercen( height,proportion));
    }

    /**
     * 添加居中水印
     *
     * @param src       原图
     * @param watermark 水印图
     * @param width     水印宽度
     * @param height    水印高度
     * @param proportion 缩放比例(取决于屏幕宽度和样式稿图片宽度的比值)
     * @return
     */
    public static Bitmap createWaterMaskCenter(Bitmap src, Bitmap watermark, int width, int height, double proportion) {
        return createWaterMaskBitmap(src, watermark,
                (src.getWidth() - withpercen(width,proportion)) / 2, (src.getHeight() - withpercen(height,proportion)) / 2,
                withpercen( width,proportion), withpercen( height,proportion));
    }


    /**
     * 添加左上角文字
     *
     * @param bitmap 位图数据
     * @param text  文字
     * @param size  文字尺寸大小
     * @param color 文字颜色值
     * @param paddingLeft 左边距
     * @param paddingTop 上边距
     * @param proportion 缩放比例(取决于屏幕宽度和样式稿图片宽度的比值)
     * @return
     */
    public static Bitmap drawTextToLeftTop(Bitmap bitmap, String text, int size, int color, int paddingLeft, int paddingTop, double proportion) {
        // Anti-aliasing smooths the glyph edges. The text size is scaled like the margins.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(withpercen( size,proportion));

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // drawText takes the baseline as its y. Adding the text height puts the top of the glyphs
        // near paddingTop instead of letting them rise above it.
        return drawTextToBitmap(bitmap, text, paint, bounds, withpercen( paddingLeft,proportion), withpercen( paddingTop,proportion) + bounds.height());
    }

    /**
     * 添加右下角文字
     *
     * @param bitmap 位图数据
     * @param text  文字
     * @param size  文字尺寸大小
     * @param color 文字颜色值
     * @param paddingRight 右边距
     * @param paddingBottom 下边距
     * @param proportion 缩放比例(取决于屏幕宽度和样式稿图片宽度的比值)
     * @return
     */
    public static Bitmap drawTextToRightBottom(Bitmap bitmap, String text, int size, int color, int paddingRight, int paddingBottom, double proportion) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(withpercen( size,proportion));

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The baseline sits paddingBottom above the bottom edge. The text width is subtracted so
        // the right end of the text lands paddingRight from the edge.
        return drawTextToBitmap(bitmap, text, paint, bounds, bitmap.getWidth() - bounds.width() - withpercen( paddingRight,proportion), bitmap.getHeight() - withpercen( paddingBottom,proportion));
    }

    /**
     * 添加右上角文字
     *  @param bitmap 位图数据
     * @param text  文字
     * @param size  文字尺寸大小
     * @param color 文字颜色值
     * @param paddingRight 右边距
     * @param paddingTop 上边距
     * @param proportion 缩放比例(取决于屏幕宽度和样式稿图片宽度的比值)
     * @return
     */
    public static Bitmap drawTextToRightTop(Bitmap bitmap, String text, int size, int color, int paddingRight, int paddingTop, double proportion) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(withpercen( size,proportion));

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return drawTextToBitmap(bitmap, text, paint, bounds, bitmap.getWidth() - bounds.width() - withpercen( paddingRight,proportion), withpercen( paddingTop,proportion) + bounds.height());
    }

    /**
     * 添加左下角文字
     *  @param bitmap 位图数据
     * @param text  文字
     * @param size  文字尺寸大小
     * @param color 文字颜色值
     * @param paddingLeft 左边距
     * @param paddingBottom 下边距
     * @param proportion 缩放比例(取决于屏幕宽度和样式稿图片宽度的比值)
     * @return
     */
    public static Bitmap drawTextToLeftBottom(Bitmap bitmap, String text, int size, int color, int paddingLeft, int paddingBottom, double proportion) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(withpercen( size,proportion));

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return drawTextToBitmap(bitmap, text, paint, bounds, withpercen( paddingLeft,proportion), bitmap.getHeight() - withpercen( paddingBottom,proportion));
    }

    /**
     * 添加中间文字
     *  @param bitmap 位图数据
     * @param text  文字
     * @param size  文字尺寸大小
     * @param color 文字颜色值
     * @param proportion 缩放比例(取决于屏幕宽度和样式稿图片宽度的比值)
     * @return
     */
    public static Bitmap drawTextToCenter(Bitmap bitmap, String text, int size, int color, double proportion) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(withpercen( size,proportion));

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // A baseline at (bitmap height + text height) / 2 centres the glyph box vertically. For
        // example, height 1000 and text height 40 give baseline 520, so the text spans roughly 480
        // to 520.
        return drawTextToBitmap(bitmap, text, paint, bounds, (bitmap.getWidth() - bounds.width()) / 2, (bitmap.getHeight() + bounds.height()) / 2);
    }

    /**
     * 添加居中下边文字（根据原图片计算的意思是+64时提示文字差不多距底64个像素）
     *  @param bitmap 位图数据
     * @param text  文字
     * @param size  文字尺寸大小
     * @param color 文字颜色值
     * @param proportion 缩放比例(取决于屏幕宽度和样式稿图片宽度的比值)
     * @return
     */
    public static Bitmap drawTextToCenterBottom(Bitmap bitmap, String text, int size, int color, double proportion) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(withpercen(size,proportion));

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The baseline is a fixed 64 px above the bottom edge and is not scaled by proportion.
        return drawTextToBitmap(bitmap, text, paint, bounds, (bitmap.getWidth() - bounds.width()) / 2, bitmap.getHeight() - 64);
    }

    /**
     * 添加文字
     *
     * @param bitmap 位图数据
     * @param text  文字
     * @param paint  画笔句柄
     * @param bounds 位矩形
     * @param paddingLeft 左边距
     * @param paddingBottom 下边距
     * @return
     */
    private static Bitmap drawTextToBitmap(Bitmap bitmap, String text, Paint paint, Rect bounds, int paddingLeft, int paddingBottom) {
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        mTextCanvas = null;
        paint.setDither(true); // 获取更清晰的图像采样
        paint.setFilterBitmap(true);// 过滤一些
        Bitmap textBitmap = null;
        // getConfig can return null for some pixel formats. ARGB_4444 is used so that copy still
        // gets a valid config.
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_4444;
        }
        textBitmap = bitmap.copy(bitmapConfig, true);

        if (textBitmap != null) {
            mTextCanvas = new Canvas(textBitmap);
            mTextCanvas.drawText(text, paddingLeft, paddingBottom, paint);
        }
        return textBitmap;
    }

    /**
     * 图片缩放 根据要设置的宽高
     *
     * @param ori
     * @param NewWidth
     * @param NewHeight
     * @return 宽高为0或原图为空时直接返回原图.
     */
    public static Bitmap scaleWithWH(Bitmap ori, double NewWidth, double NewHeight) {
        // Zero target dimensions or a null bitmap return the input unchanged rather than failing.
        if (NewWidth == 0 || NewHeight == 0 || ori == null) {
            return ori;
        }
        // Get width and height from image src
        int oriwidth = ori.getWidth();
        int oriHeight = ori.getHeight();
        Matrix matrix = new Matrix();
        // The scale factor is the target size over the current size. For example, 400x300 to
        // 200x150 gives 0.5 on each axis. The original bitmap is not recycled here.
        float mx = (float) (NewWidth / oriwidth);
        float my = (float) (NewHeight / oriHeight);
        matrix.postScale(mx, my);
        ori = Bitmap.createBitmap(ori, 0, 0, oriwidth, oriHeight, matrix, true);
        return ori;
    }

    /**
     * 百分比
     * @param width
     **/
    public static int withpercen(float width,double proportion){
        return (int) (width *proportion);
    }

    /**
     * 释放工具类
     * */
    public static void releaseImageUtil(){
        if(newb != null){
            newb.recycle();
            newb = null;
        }
        if(newbitmap != null){
            newbitmap.recycle();
            newbitmap = null;
        }
        if(mPicCanvas !=null){
            mPicCanvas = null;
        }
        if(mTextCanvas != null){
            mTextCanvas = null;
        }
    }
}
