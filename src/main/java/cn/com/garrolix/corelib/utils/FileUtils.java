/*
 * Provides static helpers for files on local storage. moveFile first tries a rename and, if that
 * fails, falls back to copyFileToNewFile. That copy, like copyBigDataToSD, goes through
 * writeToFile, which closes both streams. readFile and upzipFile also copy bytes through
 * copyStream, which reads in 8 KB blocks and closes nothing. The remaining helpers only look at a
 * name or a number: getFileMimeType and bytes2kb.
 */
package cn.com.garrolix.corelib.utils;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件工具类
 */
public final class FileUtils {

    /**
     * 日志文件夹名，位于应用的缓存目录下
     */
    private static final String LOG_DIR_NAME = "logs";

    /**
     * H5包缺少lib目录时使用的assets中的压缩包
     */
    private static final String ASSET_LIB_ZIP = "lib.zip";

    /**
     * 获取日志缓存目录（<应用缓存目录>/logs），不存在时创建
     */
    public static String getCacheDir(Context context) {
        // The result of mkdirs is not checked, so the path is returned even if the folder could
        // not be created.
        File dir = new File(context.getCacheDir(), LOG_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 读取文件的全部内容（UTF-8）
     */
    public static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            // The whole file is held in memory and always decoded as UTF-8, whatever encoding it
            // was written in.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * 移动文件，目标文件夹不存在时创建
     */
    public static boolean moveFile(String from, String to) {
        File fromFile = new File(from);
        File toFile = new File(to);
        File parent = toFile.getParentFile();
        // The target's parent folder is created first, because neither rename nor copy can write
        // into a folder that does not exist.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // An existing target is deleted before the rename, because renameTo may not replace a
        // file. If the move then fails, the old target is already gone.
        if (toFile.exists()) {
            toFile.delete();
        }
        // renameTo fails across file systems; then the file is copied and the source deleted.
        if (fromFile.renameTo(toFile)) {
            return true;
        }
        // Because of the short-circuit, the source is deleted only after a successful copy. The
        // method still returns false if that delete fails, even though the target was written.
        return copyFileToNewFile(from, to) && fromFile.delete();
    }

    /**
     * 删除文件夹及其下的全部文件
     */
    public static void deleteFileFloder(File file) {
        if (file == null || !file.exists()) return;
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error; the children are then skipped, and the final
            // delete of the non-empty folder fails without any report.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Deleting depth-first leaves each folder empty before its own delete runs.
                    deleteFileFloder(child);
                }
            }
        }
        file.delete();
    }

    /**
     * 解压zip文件到指定文件夹，跳过解压后会落到文件夹之外的条目
     *
     * @param zipFile    压缩文件
     * @param folderPath 目标文件夹
     */
    public static void upzipFile(File zipFile, String folderPath) throws IOException {
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The trailing separator stops a sibling with a longer name from passing the prefix check.
        // For example, "/d/out2/x" does not start with "/d/out/".
        String folderCanonical = folder.getCanonicalPath() + File.separator;

        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                // An entry such as "../x" would land outside the folder, so it is left out.
                if (!target.getCanonicalPath().startsWith(folderCanonical)) {
                    continue;
                }
                // Directory entries only create folders, and nothing is written for them.
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                // Some zips list a file without a directory entry before it, so the parent is
                // created here.
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                OutputStream out = new FileOutputStream(target);
                try {
                    // ZipInputStream signals the end of the current entry as end of stream.
                    // copyStream therefore copies just one entry and leaves the zip open for the
                    // next one.
                    copyStream(zip, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * 判断文件或文件夹是否存在
     */
    public static boolean fileIsExists(String path) {
        // A SecurityException from exists is reported as "not present".
        try {
            return new File(path).exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 将assets中的lib.zip复制到指定路径
     *
     * @param path 目标文件路径
     */
    public static void copyBigDataToSD(Context context, String path) throws IOException {
        File target = new File(path);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // writeToFile closes the asset stream after copying; an existing file at the path is
        // overwritten.
        writeToFile(context.getAssets().open(ASSET_LIB_ZIP), target);
    }

    /**
     * 复制文件
     *
     * @return 复制成功返回true
     */
    public static boolean copyFileToNewFile(String from, String to) {
        try {
            // A missing source throws FileNotFoundException, which is an IOException, so the
            // method returns false. writeToFile closes the input even if the target cannot be
            // opened.
            writeToFile(new FileInputStream(from), new File(to));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 根据扩展名获取文件的MimeType，未知类型时返回通配类型
     */
    public static String getFileMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // A name with no dot, such as "README", or with a trailing dot, such as "a.", has no
        // extension.
        if (dot < 0 || dot == name.length() - 1) {
            return "*/*";
        }
        // Locale.US makes the lowercasing independent of the device language; for example,
        // "PHOTO.JPG" gives "jpg".
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return StringUtils.isNullOrEmpty(mimeType) ? "*/*" : mimeType;
    }

    /**
     * 字节数转为显示文本：不足1KB显示B，不足1MB显示KB，否则显示MB（保留两位小数）
     */
    public static String bytes2kb(long bytes) {
        // For example, 1023 gives "1023B", 1536 gives "1.50KB", and 1048576 gives "1.00MB".
        // Locale.US keeps the decimal point a dot.
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.2fMB", bytes / (1024.0 * 1024.0));
    }

    /**
     * 把输入流写入文件，完成后关闭输入流
     */
    private static void writeToFile(InputStream in, File target) throws IOException {
        try {
            // The output is opened inside the outer try, so the input is still closed if the
            // target cannot be created.
            OutputStream out = new FileOutputStream(target);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // The caller owns both streams; this loop only copies until read returns -1.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
