/*
 * Downloads a URL into a file in a given folder, streaming 1 KB chunks. download2SD reports size,
 * progress and completion through an optional DownloadListener, and another thread can stop it
 * through cancel(), which sets the volatile flag read by the loop. download2SD_2 does the same
 * copy with no listener or cancellation and returns false on an IOException instead of throwing.
 * The two-argument download2SD uses the URL set by setUrl, so setUrl must come first.
 */
package cn.com.garrolix.corelib.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

@SuppressWarnings("unused")
public final class DownloadUtils {

    private String mUrl;
    private DownloadListener mListener;

    //是否已取消下载
    private volatile boolean mCanceled;

    public interface DownloadListener {
        void onGetFileSize(int size);

        void onDownloadSizeChanged(int size,int percent);

        void onDownloadCompleted();
    }
    public void download2SD(String storeFolder, String fileName) throws IOException {
        download2SD(mUrl,storeFolder,fileName);
    }
    public void download2SD(String url,String storeFolder, String fileName) throws IOException {
        // The flag is reset on entry, so only a cancel() made while the loop runs stops the
        // download.
        mCanceled = false;
        URL downloadUrl = new URL(url);
        URLConnection conn = downloadUrl.openConnection();
        conn.setRequestProperty("Connection", "Keep-Alive");
        // Asking for an unencoded body keeps the reported content length equal to the bytes
        // actually read.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setConnectTimeout(30*1000);
        conn.connect();                             //获取连接

        InputStream inputStream = conn.getInputStream(); // INPUTSTREAM
        if (inputStream == null)
            throw new RuntimeException("InputStream is null");

        // This is -1 when the server sends no length; progress percent is then reported as 0.
        int downloadFileSize = conn.getContentLength();
        if (mListener != null) {
            mListener.onGetFileSize(downloadFileSize);
        }

        File dirs = new File(storeFolder);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }
        File myTempFile = new File(dirs, fileName);                     // 在制定文件夹内创建一个文件

        // An existing file with the same name is overwritten.
        FileOutputStream fileOutputStream = new FileOutputStream(myTempFile);

        try {
            byte[] buffer = new byte[1024];   //申请空间
            int size;
            int totalSize = 0;
            do
            {
                if ((size = inputStream.read(buffer)) == -1)//读取数据//如果没有读到数据
                    break;
                fileOutputStream.write(buffer, 0, size);
                totalSize += size;

                if (mListener != null) {
                    // The percent uses double math, so totalSize * 100 cannot overflow int, e.g.
                    // 51,200 of 204,800 bytes gives 25.
                    mListener.onDownloadSizeChanged(totalSize, downloadFileSize > 0 ? (int) ((totalSize * 100D) / downloadFileSize) : 0);
                }

            } while (!mCanceled);
        } finally {
            // Both streams are closed even when reading or writing throws, and the exception then
            // reaches the caller.
            inputStream.close();
            fileOutputStream.close();
        }

        if (!mCanceled && mListener != null) {
            mListener.onDownloadCompleted();
        }
    }

    public Boolean download2SD_2(String url,String storeFolder, String fileName)  {
        try {
            URL downloadUrl = new URL(url);
            URLConnection conn = downloadUrl.openConnection();
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept-Encoding", "identity");
            // The timeout applies only to connecting, not to reading the body.
            conn.setConnectTimeout(60 * 1000);  //设置1分钟超时
            conn.connect();                             //获取连接

            InputStream inputStream = conn.getInputStream(); // INPUTSTREAM
            if (inputStream == null)
                throw new RuntimeException("InputStream is null");

            conn.getContentLength();

            File dirs = new File(storeFolder);
            if (!dirs.exists()) {
                dirs.mkdirs();
            }
            File myTempFile = new File(dirs, fileName);                     // 在制定文件夹内创建一个文件

            FileOutputStream fileOutputStream = new FileOutputStream(myTempFile);

            try {
                byte[] buffer = new byte[1024];   //申请空间
                int size;
                int totalSize = 0;
                while (true) {
                    if ((size = inputStream.read(buffer)) == -1)//读取数据//如果没有读到数据
                        break;
                    fileOutputStream.write(buffer, 0, size);
                    totalSize += size;
                }
            } finally {
                inputStream.close();
                fileOutputStream.close();
            }

        }catch (IOException ex) {
            // Only IOExceptions become false; the RuntimeException for a null stream still
            // propagates.
            return false;
        }
        return true;
    }

    public void setUrl(String url){
        mUrl = url;
    }

    public void cancel(){
        mCanceled = true;
    }

    public void setDownloadListener(DownloadListener listener) {
        mListener = listener;
    }
}
