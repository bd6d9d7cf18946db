/*
 * Stores, fetches, opens, shares and uploads attachment files kept in one app attachment
 * directory. Callers take one AttachmentManager per Context from getInstance. Opening a missing
 * file starts a FileDownloadTask, which calls openFile again once the download ends. Image lookups
 * map a URL's fileid and fileext parameters to a local file, read it if present, and otherwise
 * fetch the bytes through the shared RestClient and cache them under the same name. Every path
 * built from an outside id goes through isInDirectory, so a name that resolves outside the
 * attachment directory is ignored.
 */
package cn.com.garrolix.xrm.attachment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;

import cn.com.garrolix.corelib.Environment;
import cn.com.garrolix.corelib.diagnosis.CrashHandler;
import cn.com.garrolix.corelib.image.BitmapUtils;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.APPServerUriUtil;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.utils.URLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class AttachmentManager {
    /**
     * A non-static inner class whose methods do nothing, so callers subclass it and override only
     * the results they need; getBase64ImageFromAttachment reports through it.
     */
    public class Callback {
        public void onSuccess(String data) {
        }

        public void onError(String data) {
        }
    }
    private Context mContext;

    /**
     * Static, so it holds the attachment directory path of whichever instance was built most
     * recently.
     */
    private static String mDirName;

    /**
     * Holds one manager per Context, keyed by Context equality; getInstance prunes entries for
     * destroyed Activities.
     */
    private static final HashMap<Context, AttachmentManager> sAttachmentManagers = new HashMap<Context, AttachmentManager>();

    private RestClient mRestClient;

    /**
     * 构造方法
     *
     * @param context
     */
    private AttachmentManager(Context context) {
        mContext = context;
        // Every read, write and delete below works in this directory; only cleanAttachmentFiles
        // looks it up again.
        File attachmentDirectory = Environment
                .getAttachmentDirectory(mContext);
        mDirName = attachmentDirectory.getAbsolutePath();
    }

    /**
     * 获取AttachmentManager实例
     *
     * @param context
     * @return
     */
    public synchronized static AttachmentManager getInstance(Context context) {
        // A null context returns null rather than an instance, so callers must check the result.
        if (context == null) {
            return null;
        }

        // 已销毁页面的实例不再留在静态表中
        Iterator<Context> contexts = sAttachmentManagers.keySet().iterator();
        while (contexts.hasNext()) {
            Context held = contexts.next();
            if (held instanceof Activity && ((Activity) held).isDestroyed()) {
                contexts.remove();
            }
        }

        // A Context seen for the first time gets a new manager; later calls with the same Context
        // return that same instance and its RestClient.
        if (sAttachmentManagers.get(context) == null) {
            sAttachmentManagers.put(context, new AttachmentManager(context));
        }

        return sAttachmentManagers.get(context);
    }

    /**
     * 获取restClient
     *
     * @return
     */
	private RestClient getRestClient() {
		// The client is built once per manager, but the token is set again on every call, so a
		// token stored after the client was made is still used.
		if (mRestClient == null) {
			mRestClient = new RestClient(mContext);
		}

			if (!StringUtils.isNullOrEmpty(AppUtils.getUserToken(mContext))) {
				mRestClient.setToken(AppUtils.getUserToken(mContext));
			}
		return mRestClient;
	}

    /**
     * 获取指定附件
     *
     * @param baseUrl
     * @param attachmentId
     * @param attachmentExt
     */
	public void getAttachment(String baseUrl, String attachmentId,
			String attachmentName, String attachmentExt, boolean isShare) {
		if (StringUtils.isNullOrEmpty(attachmentExt)
				|| StringUtils.isNullOrEmpty(attachmentId)
				|| StringUtils.isNullOrEmpty(baseUrl)) {
			return;
		}

		// Normalises the extension and then makes sure both the stored id and the display name end
		// with it; for example "pdf", "abc" and "Report" become ".pdf", "abc.pdf" and
		// "Report.pdf". The contains test leaves an id such as "abc.pdf.bak" unchanged.
		if (!attachmentExt.startsWith(".")) {
			attachmentExt = "." + attachmentExt;
		}

		if (!attachmentId.contains(attachmentExt)) {
			attachmentId = attachmentId + attachmentExt;
		}

		if (!StringUtils.isNullOrEmpty(attachmentName)) {
			if (!attachmentName.contains(attachmentExt)) {
				attachmentName = attachmentName + attachmentExt;
			}
		}

		try {
            File mAttachmentFile = new File(mDirName, attachmentId);
            // An id such as "../x.pdf" resolves outside the attachment directory, and the call
            // then returns silently.
            if (!isInDirectory(new File(mDirName), mAttachmentFile)) {
                return;
            }
            // A missing file is downloaded first and opened when the download completes, while a
            // cached file is opened at once; openFile throws ActivityNotFoundException when no app
            // takes the intent.
            if (!mAttachmentFile.exists()) {
                getFile(baseUrl, attachmentId, attachmentName, isShare);
            }
            else{
                try {
                    openFile(mDirName, attachmentId, attachmentName, isShare);
                } catch (ActivityNotFoundException e) {
                    ToastUtils.longToast(mContext, "手机上未找到软件，无法打开此文件！");
                }
            }
		} catch (Exception e) {
		    Log.d("error",e.toString());
		}
	}

    /**
     * 下载远程文件
     *
     * @param remoteUrl
     * @param filename
     */
	private void getFile(String remoteUrl, String filename, String filetag, boolean isShare){
		try{
		    // The task runs asynchronously, so this returns before the file exists; only errors
		    // thrown while starting the task are logged here.
		    new FileDownloadTask(mContext, mDirName, filename, filetag, isShare).execute(remoteUrl);
		}
		catch(Exception ex){
		    Log.d("FileError:",ex.toString());
		}
	}

    /**
     * 打开文件
     *
     * @param dirName     文件夹名
     * @param fileId      附件id，即文件夹下的文件名
     * @param attachmentName      打开文件对话框显示自定义文件名
     */
	public void openFile(String dirName, String fileId, String attachmentName, boolean isShare) {
		File file = new File(dirName, fileId);
		// Nothing happens when the file is absent or lies outside dirName.
		if (!isInDirectory(new File(dirName), file) || !file.exists()) {
			return;
		}
		File tmpDir = Environment.getTempDirectory(mContext);
		// The attachment is copied into the temp directory under its display name, so the viewer
		// or share target sees that name rather than the id. A stale copy is deleted first. If the
		// copy fails, the original file is used.
		if (attachmentName != null
				&& isInDirectory(tmpDir, new File(tmpDir, attachmentName))) {
			File tmpfile = new File(tmpDir,
					attachmentName);
			if (tmpfile.exists()) {
			    tmpfile.delete();
			}
			if (FileUtils
					.copyFileToNewFile(file.getPath(), tmpfile
							.getPath())) {
				file = tmpfile;
			}
		}

		String mimeType = FileUtils.getFileMimeType(file);
        Uri fileuri;

        // The authority is the package name plus ".fileprovider". On Android 7.0 and later the
        // content URI is sent with a read grant; older versions receive a plain file URI instead.
        fileuri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", file);
        if (!isShare) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Android 7.0及以上通过FileProvider授权访问文件
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(fileuri, mimeType);
            } else {
                intent.setDataAndType(Uri.fromFile(file), mimeType);

            }
            mContext.startActivity(intent);

        } else {
            Intent send = new Intent();
            send.setAction(Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                send.setType(mimeType);
                send.putExtra(Intent.EXTRA_STREAM, fileuri);
            } else {
                send.setType(mimeType);
                send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            // Wrapped in a chooser, so the user picks the share target on every call.
            mContext.startActivity(Intent.createChooser(send, "分享到..."));
        }

	}

    /**
     * 根据文件地址获取InputStream
     *
     * @param fileUrl
     * @return
     */
    public InputStream getImageResponse(String fileUrl) {
        byte[] data = null;
        // A null file means the URL had no fileid or resolved outside the directory; in both cases
        // the server is asked.
        File mAttachmentFile = getFile(fileUrl);

        //当附件不存在，则尝试从服务端获取
        if (mAttachmentFile == null || !mAttachmentFile.exists()) {
            data = getImageDataFromServer(fileUrl);
        }
        else {//如果存在，直接读取结果返回
            data = getImageDataFromLocal(fileUrl);
        }

        // A null result means neither the local read nor the server request produced bytes.
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /**
     * 从服务器获取字节数组
     *
     * @param fileUrl
     * @return
     */
    private byte[] getImageDataFromServer(String fileUrl) {
        byte[] mResponseByte = null;
        RestClient restClient = getRestClient();
        try {
            // A successful download is also written to the local cache. Any exception, including
            // one raised while saving, makes this return null even if bytes were received.
            mResponseByte = restClient.getByteSync(fileUrl);
            SaveImageDataToLocal(fileUrl, mResponseByte);
        } catch (Exception e) {
            mResponseByte = null;
        }
        return mResponseByte;
    }

    /**
     * 根据文件地址获取本地附件文件
     *
     * @param fileUrl
     * @return
     */
    private File getFile(String fileUrl) {
        String fileid = null;
        String fileext = null;
        try {
            // The local name is fileid followed by fileext exactly as given; for example fileid=42
            // and fileext=.png give "42.png". With no fileext it becomes "42.jpeg". A parse error
            // is reported and then treated as a missing fileid.
            fileid = URLUtils.getParamValue(fileUrl, "fileid");
            fileext = URLUtils.getParamValue(fileUrl, "fileext");
        } catch (Exception err) {
            CrashHandler.reportException(err);

        }

        if (StringUtils.isNullOrEmpty(fileid)) {
            return null;
        }

        if (StringUtils.isNullOrEmpty(fileext)) {
            fileext = ".jpeg";
        }

        File mAttachmentFile = new File(mDirName, fileid + fileext);
        if (!isInDirectory(new File(mDirName), mAttachmentFile)) {
            return null;
        }

        return mAttachmentFile;
    }

    /**
     * 判断文件是否位于指定目录下
     *
     * @param dir
     * @param file
     * @return
     */
    private static boolean isInDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links before the comparison. The trailing
            // separator keeps a sibling such as "/data/att2/x" from matching the directory
            // "/data/att". An IOException counts as outside.
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 根据文件地址从本地获取字节数组
     *
     * @param fileUrl
     * @return
     */
    public byte[] getImageDataFromLocal(String fileUrl) {
        byte[] data = null;
        File mAttachmentFile = getFile(fileUrl);

        if (mAttachmentFile == null || !mAttachmentFile.exists()) {
            // A missing or unusable local file falls back to the server, which also caches the
            // result.
            return getImageDataFromServer(fileUrl);
        }

        FileInputStream input = null;
        ByteArrayOutputStream output = null;
        try {

            input = new FileInputStream(mAttachmentFile);
            output = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int numBytesRead;

            try {
                while ((numBytesRead = input.read(buf)) != -1) {
                    output.write(buf, 0, numBytesRead);
                }
            } finally {
                input.close();
            }

            // A read or open error is reported and null is returned, not a partial array.
            data = output.toByteArray();
            output.close();

        } catch (FileNotFoundException ex1) {
            CrashHandler.reportException(ex1);
        } catch (IOException ex1) {
            CrashHandler.reportException(ex1);
        }
        return data;
    }

    /**
     * 保存文件到本地
     *
     * @param fileUrl
     * @param data
     */
    private void SaveImageDataToLocal(String fileUrl, byte[] data) {
        File mAttachmentFile = getFile(fileUrl);

        // Responses shorter than three bytes are not cached, and neither are URLs that give no
        // local file.
        if (data.length < 3 || mAttachmentFile == null || mAttachmentFile.getPath().equals("")) {
            return;
        }

        try {
            // This overwrites any existing cached file. Write errors are printed only, so the
            // caller still gets the downloaded bytes.
            FileOutputStream imageOutput = new FileOutputStream(mAttachmentFile);
            try {
                imageOutput.write(data, 0, data.length);
            } finally {
                imageOutput.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 保存拍摄的图片到本地
     *
     * @param imagePath   图片路径
     * @param imageFileId
     */
    public void saveTakedPicToLocal(String imagePath, String imageFileId) {
        if (imageFileId != null) {
            File fromimageFile = new File(imagePath);
            if (!fromimageFile.exists()) {
                return;
            }
            // A photo is stored as "<id>.jpeg" and replaces any earlier file with that id. A null
            // id does nothing; a missing source path returns before anything is deleted.
            File toimageFile = new File(mDirName, imageFileId + ".jpeg");
            if (toimageFile.exists()) {
                toimageFile.delete();
            }

            FileUtils.copyFileToNewFile(fromimageFile.getPath(), toimageFile.getPath());

        }
    }

    /**
     * 删除拍摄的图片
     *
     * @param imageFileId
     */
    public void DelTakedPicFromLocal(String imageFileId){

        if(StringUtils.isNullOrEmpty(imageFileId))
        {
            return ;
        }

        // Uses the same "<id>.jpeg" naming as saveTakedPicToLocal, so this removes what that
        // method stored.
        File ImageFile = new File(mDirName,imageFileId + ".jpeg");
        if (ImageFile.exists()) {
            ImageFile.delete();
        }
    }

    /**
     * 上传文件到服务器
     *
     * @param model    FileUploadModel
     * @param kb       int
     * @param px       int
     * @param callback RestClient.Callback
     */
    public void UpLoadFileToServer(FileUploadModel model, int kb, int px, final RestClient.Callback callback) {
        String baseUrl = APPServerUriUtil.GetServerUrl(mContext);
        String apiPath = "api/File/UploadFile";
        // The server base URL comes from APPServerUriUtil, and the upload endpoint path is
        // appended to it.
        String path = baseUrl + apiPath;

        try {
            // The file is looked up by the model's file name inside the attachment directory, not
            // by an absolute path.
            File photoFile = new File(mDirName, model.getFileName());

            //根据压缩尺寸以及质量压缩转换为base64编码
            String base64string = BitmapUtils.toBase64(photoFile.getAbsolutePath(), px, px, kb);

            //设置值
            model.setFileBase64Content(base64string);
            RestClient restClient = getRestClient();
            restClient.post(path, model, callback);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Encoding or posting errors thrown here go to the caller's callback as its error
            // message.
            callback.onError(ex.getMessage());
        }
    }

    /**
     * 从附件里面以Base64字符串形式获取图片
     */
    public void getBase64ImageFromAttachment(String moduleType, final String fileId,
                                             final Callback callback) {
        // The id gets a ".jpeg" suffix unless it already has one, so "7" and "7.jpeg" name the
        // same cached file.
        final File file = new File(mDirName, fileId.endsWith(".jpeg") ? fileId : fileId + ".jpeg");
        if (!isInDirectory(new File(mDirName), file)) {
            callback.onError(null);
            return;
        }
        if (!file.exists()) {
            String url = APPServerUriUtil.GetServerUrl(mContext)
                    + "api/AvatarFile/GetBase64FileContentByFileId?moduleType=" + moduleType + "&fileId=" + fileId;
            RestClient restClient = getRestClient();
            restClient.get(url, new RestClient.Callback<String>(String.class) {

                @Override
                public void onSuccess(String data) {
                    if (data != null) {
                        callback.onSuccess(JsonUtils.toJSONString(svaeBase64ImageToAttachment(file.getAbsolutePath(), fileId, data)));
                    }
                }

                @Override
                public void onError(String data) {
                    callback.onError(null);
                }
            });
        } else {
            // A cached file is read back and re-encoded, so both branches give the caller the same
            // JSON shape.
            callback.onSuccess(JsonUtils.toJSONString(readBase64FromFile(fileId)));
        }
    }

    /*
     * 从附件下读取Base64字符串格式的图片数据
     */
    private Attachment readBase64FromFile(String fileId) {
        File file = new File(mDirName, fileId.endsWith(".jpeg") ? fileId : fileId + ".jpeg");
        Attachment attachmentData = null;
        try {
            FileInputStream inputStream = new FileInputStream(file);
            // The buffer is sized from the file length and filled with a single read call. An open
            // or read error is reported and null is returned.
            byte[] buffer = new byte[(int) file.length()];
            try {
                inputStream.read(buffer);
            } finally {
                inputStream.close();
            }
            attachmentData = new Attachment();
            attachmentData.setFileid(fileId);
            attachmentData.setData(Base64.encodeToString(buffer, Base64.DEFAULT));
        } catch (FileNotFoundException e) {
            CrashHandler.reportException(e);
        } catch (IOException ioe) {
            CrashHandler.reportException(ioe);
        }
        return attachmentData;
    }

    /*
     * 将Base64字符串的图片数据保存到附件下
     */
    private Attachment svaeBase64ImageToAttachment(String path, String fileId,
                                                   String data) {
        FileOutputStream out;
        try {
            // path is the cache file chosen by the caller; the Base64 text is decoded to raw bytes
            // before writing.
            out = new FileOutputStream(path);
            byte[] buffer = Base64.decode(data, Base64.DEFAULT);
            try {
                out.write(buffer);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.d("ioe:",e.toString());
        }

        // The returned Attachment carries the Base64 text as received, even if writing the file
        // failed.
        Attachment attachmentData = new Attachment();
        attachmentData.setFileid(fileId);
        attachmentData.setData(data);

        return attachmentData;
    }

    /**
     * Deletes every plain file in the attachment directory last modified more than three months
     * ago and leaves subdirectories alone.
     */
    public void cleanAttachmentFiles() {
        File attachmentFile = Environment
                .getAttachmentDirectory(mContext);
        File[] files = attachmentFile.listFiles();
        if(files != null) {
            for (File f : files) {
                if (!f.isDirectory()) {
                    Date fileDate = new Date(f.lastModified());
                    // The cutoff is the current time minus three calendar months, computed again
                    // for each file.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MONTH, -3);
                    if (fileDate.before(calendar.getTime())) {
                        f.delete();
                    }
                }
            }
        }
    }
}
