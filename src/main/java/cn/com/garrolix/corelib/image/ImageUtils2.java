/*
 * Image helpers for file paths, saving, rotation and cropping. getImagePath turns a picked Uri
 * into a readable file path by trying, in order, the plain path, this app's FileProvider
 * configuration, the media store's _data column, and finally a copied temp file. The save methods
 * create missing parent directories and report IOExceptions through CrashHandler instead of
 * throwing. matrixBitmap keeps its latest result in a static field that releaseImageTools frees,
 * whereas matrixBitmap2 frees the input bitmap itself.
 */
package cn.com.garrolix.corelib.image;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import cn.com.garrolix.corelib.Environment;
import cn.com.garrolix.corelib.diagnosis.CrashHandler;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 图片的路径解析、保存、旋转和裁剪
 */
public class ImageUtils2 {

    /**
     * Meta-data key under which a FileProvider declares its path configuration XML.
     */
    private static final String FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    /**
     * matrixBitmap最近一次的结果，由releaseImageTools回收
     */
    private static Bitmap mRotateBitmap = null;

    /**
     * 获取Uri对应的文件路径：file:、本应用FileProvider的content:、媒体库的content:；
     * 其他无法得到路径的content:复制到临时目录后返回副本的路径。无法读取时返回null。
     */
    public static String getImagePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri with no scheme is taken as a bare file path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        // Only this app's own provider, with authority "<package>.fileprovider", is mapped back
        // through its path XML; other content Uris fall through to the later steps.
        if ((context.getPackageName() + ".fileprovider").equals(uri.getAuthority())) {
            String path = getFileProviderPath(context, uri);
            if (path != null) {
                return path;
            }
        }
        String path = queryDataColumn(context, uri);
        // A _data value is used only if the file is actually there, since the column can name a
        // path that cannot be reached.
        if (path != null && new File(path).exists()) {
            return path;
        }
        // Last resort: the content is copied, so the caller still gets a path for document or
        // third-party provider Uris.
        return copyToTempFile(context, uri);
    }

    /**
     * 保存Bitmap到文件（扩展名为png时存PNG，否则JPEG），成功返回true
     */
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        // The extension check ignores case, so ".PNG" also saves as PNG; every other extension,
        // and none at all, gives JPEG.
        Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try {
            OutputStream out = openOutput(path);
            try {
                // compress reports failure by returning false, not by throwing; the stream is
                // closed in either case.
                return bitmap.compress(format, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            CrashHandler.reportException(e);
            return false;
        }
    }

    /**
     * 保存图片数据到文件，成功返回true
     */
    public static boolean saveBitmap(String path, byte[] data) {
        if (data == null) {
            return false;
        }
        try {
            OutputStream out = openOutput(path);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            CrashHandler.reportException(e);
            return false;
        }
    }

    /**
     * 保存图片到手机相册（公共Pictures目录）并通知媒体库扫描
     */
    public static boolean saveBitmapBybitmap(Bitmap bitmap, Context context) {
        // This writes to the shared public Pictures directory, not to app-private storage.
        File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        // The name includes milliseconds, so saves made in quick succession do not overwrite each
        // other.
        String fileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        File file = new File(dir, fileName);
        if (!saveBitmap(file.getPath(), bitmap)) {
            return false;
        }
        // The scan broadcast makes the new file show up in the gallery.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return true;
    }

    /**
     * 旋转图片（WaterCameraActivity：按相机方向旋转），原图保留由调用者回收，
     * 结果在releaseImageTools时回收
     */
    public static Bitmap matrixBitmap(Bitmap bitmap, int degree) {
        if (bitmap == null) {
            return null;
        }
        // Only the latest result is held, so releaseImageTools frees just that one; the input
        // bitmap stays with the caller.
        mRotateBitmap = rotate(bitmap, degree);
        return mRotateBitmap;
    }

    /**
     * 旋转图片（WaterCamera2Activity：按EXIF角度纠正），角度为0时返回原图；
     * 生成新图时回收原图
     */
    public static Bitmap matrixBitmap2(Bitmap bitmap, int degree) {
        // Any multiple of 360, including negative ones, counts as no rotation and returns the same
        // object unchanged.
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Bitmap rotated = rotate(bitmap, degree);
        // createBitmap can return its input when nothing changes, and recycling it then would also
        // destroy the result.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * 裁掉截图顶部的状态栏
     */
    public static Bitmap ImageCropWithRect(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int statusBarHeight = 0;
        // Reads the platform's own status_bar_height dimension; a result of 0 means it was not
        // found.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        if (statusBarHeight <= 0 || statusBarHeight >= bitmap.getHeight()) {
            return bitmap;
        }
        // Example: a 1080x1920 screenshot with a 72-pixel status bar becomes 1080x1848, taken from
        // row 72 down.
        return Bitmap.createBitmap(bitmap, 0, statusBarHeight, bitmap.getWidth(), bitmap.getHeight() - statusBarHeight);
    }

    /**
     * 回收matrixBitmap生成的图片
     */
    public static void releaseImageTools() {
        if (mRotateBitmap != null) {
            mRotateBitmap.recycle();
            mRotateBitmap = null;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // filter=true smooths the result for angles that are not multiples of 90 degrees.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static OutputStream openOutput(String path) throws IOException {
        // A bare file name has no parent, so nothing is created for it.
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return new FileOutputStream(path);
    }

    /**
     * 按本应用FileProvider的路径配置（meta-data中的xml）把Uri还原为文件路径
     */
    private static String getFileProviderPath(Context context, Uri uri) {
        // At least two segments are needed: the root name and a file below it.
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            return null;
        }
        String name = segments.get(0);
        // FileProvider builds the path as "/<name>/<path relative to the root>".
        String relative = uri.getPath().substring(name.length() + 2);

        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(uri.getAuthority(), PackageManager.GET_META_DATA);
        if (info == null) {
            return null;
        }
        // Null means the provider has no path XML, so there is nothing to map the name against.
        XmlResourceParser parser = info.loadXmlMetaData(pm, FILE_PROVIDER_PATHS);
        if (parser == null) {
            return null;
        }
        try {
            int type;
            // The first start tag whose name attribute equals the Uri's first segment decides the
            // result; the tag name selects the root and the optional path attribute a
            // subdirectory.
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG
                        || !name.equals(parser.getAttributeValue(null, "name"))) {
                    continue;
                }
                File root = getProviderRoot(context, parser.getName());
                if (root == null) {
                    return null;
                }
                String path = parser.getAttributeValue(null, "path");
                File base = path == null ? root : new File(root, path);
                return new File(base, relative).getPath();
            }
        } catch (Exception e) {
            CrashHandler.reportException(e);
        } finally {
            parser.close();
        }
        return null;
    }

    /**
     * Maps FileProvider path tag names to their directories; an unknown tag gives null, which
     * makes getFileProviderPath give up.
     */
    private static File getProviderRoot(Context context, String tag) {
        if ("root-path".equals(tag)) {
            return new File("/");
        } else if ("files-path".equals(tag)) {
            return context.getFilesDir();
        } else if ("cache-path".equals(tag)) {
            return context.getCacheDir();
        } else if ("external-path".equals(tag)) {
            return android.os.Environment.getExternalStorageDirectory();
        } else if ("external-files-path".equals(tag)) {
            return context.getExternalFilesDir(null);
        } else if ("external-cache-path".equals(tag)) {
            return context.getExternalCacheDir();
        }
        return null;
    }

    /**
     * 查询媒体库的_data列
     */
    private static String queryDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // Only the _data column is requested; providers that do not have it either throw or
            // return no usable index.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Providers without a _data column (documents, other apps' FileProviders) end here.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 复制到应用的临时目录，返回副本路径
     */
    private static String copyToTempFile(Context context, Uri uri) {
        // The millisecond timestamp keeps copies apart; the .jpg suffix is used whatever the
        // actual content type is.
        File file = new File(Environment.getTempDirectory(context), "pick_" + System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    // Copies in 8 KB chunks until read returns -1, so large images are never held
                    // in memory all at once.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return file.getPath();
        } catch (IOException e) {
            CrashHandler.reportException(e);
            return null;
        }
    }
}
