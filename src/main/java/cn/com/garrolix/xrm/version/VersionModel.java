/*
 * Holds the update information returned by the server. Each getter and setter pair is bound
 * through fastjson's @JSONField to one server field name taken from the constants below. Booleans
 * default to false and strings to null when a field is absent.
 */
package cn.com.garrolix.xrm.version;

import com.alibaba.fastjson.annotation.JSONField;

public class VersionModel {

    //<editor-fold desc="常量">
    private static final String FN_VERSION_CODE = "VersionCode";
    private static final String FN_IS_UPDATE = "IsUpdate";
    private static final String FN_UPDATE_COMMENT = "UpdateComment";
    private static final String FN_FORCE_UPDATE = "IsForceUpdate";
    private static final String FN_FILE_ID = "FileId";
    //</editor-fold>

    private String mVersionCode;

    private boolean mIsUpdate;

    private String mUpdateComment;

    private boolean mForceUpdate;

    private String mFileId;

    /**
     * The annotation ties isUpdate and setIsUpdate to the same IsUpdate key, despite their
     * differing bean names.
     */
    @JSONField(name = FN_IS_UPDATE)
    public boolean isUpdate() {
        return mIsUpdate;
    }

    @JSONField(name = FN_IS_UPDATE)
    public void setIsUpdate(boolean isUpdate) {
        this.mIsUpdate = isUpdate;
    }

    @JSONField(name = FN_UPDATE_COMMENT)
    public String getUpdateComment() {
        return mUpdateComment;
    }

    @JSONField(name = FN_UPDATE_COMMENT)
    public void setUpdateComment(String updateComment) {
        this.mUpdateComment = updateComment;
    }

    @JSONField(name = FN_FORCE_UPDATE)
    public boolean isForceUpdate() {
        return mForceUpdate;
    }

    /**
     * As with IsUpdate, the annotation makes setIsForceUpdate write the same IsForceUpdate key
     * that isForceUpdate reads.
     */
    @JSONField(name = FN_FORCE_UPDATE)
    public void setIsForceUpdate(boolean forceUpdate) {
        this.mForceUpdate = forceUpdate;
    }

    @JSONField(name = FN_FILE_ID)
    public String getFileId() {
        return mFileId;
    }

    @JSONField(name = FN_FILE_ID)
    public void setFileId(String fileId) {
        this.mFileId = fileId;
    }

    @JSONField(name = FN_VERSION_CODE)
    public String getVersionCode() {
        return mVersionCode;
    }

    /**
     * VersionManager stores this value as the new HTML version code once an update has been
     * unpacked.
     */
    @JSONField(name = FN_VERSION_CODE)
    public void setVersionCode(String versionCode) {
        mVersionCode = versionCode;
    }
}
