/*
 * A plain data holder for one upload request. UpLoadFileToServer reads FileName to find the file
 * in the attachment directory, writes the encoded image into FileBase64Content, and posts the
 * whole model. Id, ObjectId and ModuleType are filled in by the caller.
 */
package cn.com.garrolix.xrm.attachment;

public class FileUploadModel {

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String mFileName) {
        this.FileName = mFileName;
    }

    public String getId() {
        return Id;
    }

    public void setId(String fileid) {
        this.Id = fileid;
    }

    public String getObjectId() {
        return ObjectId;
    }

    public void setObjectId(String mId) {
        this.ObjectId = mId;
    }

    public String getModuleType() {
        return ModuleType;
    }

    public void setModuleType(String mModuleType) {
        this.ModuleType = mModuleType;
    }

    public String getFileBase64Content() {
        return FileBase64Content;
    }

    public void setFileBase64Content(String fileFilecontent) {
        this.FileBase64Content = fileFilecontent;
    }

    /**
     * A bare name resolved against the attachment directory, not a full path.
     */
    private String FileName;
    private String Id;
    private String ObjectId;
    private String ModuleType;
    /**
     * Empty until UpLoadFileToServer fills it just before posting.
     */
    private String FileBase64Content;

}
