package cn.com.garrolix.xrm.camera;

import android.hardware.Camera;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 通过反射读取相机支持的图片尺寸
 */
public class SupportedSizesReflect {

    /**
     * The picture sizes the camera reports, or null when the parameters cannot tell.
     */
    @SuppressWarnings("unchecked")
    public static List<Camera.Size> getSupportedPictureSizes(Camera.Parameters parameters) {
        try {
            Method method = Camera.Parameters.class.getMethod("getSupportedPictureSizes");
            return (List<Camera.Size>) method.invoke(parameters);
        } catch (Exception e) {
            return null;
        }
    }
}
