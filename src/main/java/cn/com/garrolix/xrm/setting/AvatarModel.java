/*
 * Holds one avatar upload: the owning object id, a file name, the image as Base64 text and a
 * module type. MineActivity fills every field and passes the object to
 * SettingManager.uploadAvatar.
 */
package cn.com.garrolix.xrm.setting;

public class AvatarModel
{
    private String ObjectId;
    private String FileName;
    /**
     * Holds the image bytes as Base64 text produced by BitmapUtils.toBase64 from the cropped
     * bitmap.
     */
    private String FileBase64Content;
    private String moduleType;

    public String getObjectId()
    {
        return ObjectId;
    }

    public void setObjectId(String objectId)
    {
        ObjectId = objectId;
    }

    public String getFileName()
    {
        return FileName;
    }

    public void setFileName(String fileName)
    {
        FileName = fileName;
    }

    public String getFileBase64Content()
    {
        return FileBase64Content;
    }

    public void setFileBase64Content(String fileBase64Content)
    {
        FileBase64Content = fileBase64Content;
    }

    public String getModuleType()
    {
        return moduleType;
    }

    public void setModuleType(String moduleType)
    {
        this.moduleType = moduleType;
    }
}
