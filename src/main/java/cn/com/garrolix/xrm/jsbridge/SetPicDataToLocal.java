/*
 * Turns image data from the page into a Bitmap and hands it to ImageUtils2.saveBitmapBybitmap for
 * saving on the device. One method decodes a Base64 string sent by the page; the other fetches
 * bytes by attachment id through AttachmentManager. Both clear the static bitmap field first and
 * recycle it in a finally block, so its pixel memory is released whether saving succeeded or
 * threw. Any exception is logged and not passed back to the page.
 */
package cn.com.garrolix.xrm.jsbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.com.garrolix.corelib.image.ImageUtils2;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.attachment.AttachmentManager;

import com.umeng.socialize.net.utils.Base64;

import org.xwalk.core.JavascriptInterface;

// //******************************\   本地截图，服务器端下载图片保存到本地  \******************************//
public class SetPicDataToLocal {

    /**
     * Created on the first getInstance call and then reused, so the Context from that first call
     * is the one every later call saves with.
     */
    private static SetPicDataToLocal ourInstance;
    private Context mContext;
    private static Bitmap bitmap = null;

    public static SetPicDataToLocal getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new SetPicDataToLocal(context);
        }
        return ourInstance;
    }

    private SetPicDataToLocal(Context context) {
        mContext = context;
    }

    /*
    * 将页面截图存储到手机存储
    * */
    @JavascriptInterface
    public void setPicData(String ImageData) {
        bitmap = null;
        try {
            byte[] decode = Base64.decodeBase64(ImageData);
            // decodeByteArray returns null when the bytes are not a decodable image; in that case
            // the finally block has nothing to recycle.
            bitmap = BitmapFactory.decodeByteArray(decode, 0,
                    decode.length);
            ImageUtils2.saveBitmapBybitmap(bitmap,mContext);
        } catch (Exception ex) {
            Log.e("SetPicDataToLocal", ex.getMessage(), ex);
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    /*
    * 根据图片id获取图片，然后保存到手机
    * */
    @JavascriptInterface
    public void setPicDataId(String ImageId) {
        bitmap =null;
        try {
            // Builds a server-relative download path that asks for the attachment as .jpeg and
            // carries the user's token; after addTenantCode, this string is what AttachmentManager
            // looks the image bytes up by.
            String fileUrl = "/FileDownloadHandler.ashx?moduleType=attachment&fileid=" + ImageId + "&fileext=.jpeg" + "&token=" + AppUtils.getUserToken(mContext);
            fileUrl = AppUtils.addTenantCode(mContext, fileUrl);
            AttachmentManager mAttachManager = AttachmentManager.getInstance(mContext);
            byte[] bbytes = mAttachManager.getImageDataFromLocal(fileUrl);
            // When no bytes come back, nothing is decoded or saved and the call returns silently.
            if(bbytes!=null) {
                bitmap = BitmapFactory.decodeByteArray(bbytes, 0, bbytes.length);
                ImageUtils2.saveBitmapBybitmap(bitmap,mContext);
            }
        } catch (Exception ex) {
            Log.e("SetPicDataToLocal", ex.getMessage(), ex);
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }


}
