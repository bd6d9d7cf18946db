/*
 * Stores one row per signed-in system user in an ActiveAndroid table, found by the SystemUserId
 * column. Each row holds the login code, password, remember-password flag, avatar,
 * push-registration flag, login time, two sync-time strings and a menu style number. Instance
 * accessors fill a model in memory. The static helpers read or write single columns with Select
 * and Update queries filtered on SystemUserId, so they never load or save the whole row. save()
 * merges a passed-in model into the stored row, creating the row when none exists, and stamps the
 * login time that the most-recent lookups sort on.
 */
package cn.com.garrolix.xrm.authentication;

import cn.com.garrolix.corelib.utils.StringUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.Date;
import java.util.List;

@Table(name = "SystemUserModel")
public class SystemUserModel extends Model {

	/**
	 * SystemUserID
	 */
	@Column(name = "SystemUserId")
	private String mSystemUserId;
	/**
	 * SystemUserCode
	 */
	@Column(name = "SystemUserCode")
	private String mSystemUserCode;
	/**
	 * 密码
	 */
	@Column(name = "Password")
	private String mPassword;
	/**
	 * 极光推送是否已注册
	 */
	@Column(name = "JPushRegistered")
	private boolean mJPushRegistered;
	/**
	 * 是否记住密码
	 */
	@Column(name = "RememberPassword")
	private boolean mRememberPassword;
	/**
	 * 头像
	 */
	@Column(name = "Avatar")
	private String mAvatar;

	public void setSystemUserId(String systemUserId) {
		this.mSystemUserId = systemUserId;
	}

	public String getSystemUserId() {
		return this.mSystemUserId;
	}

	public void setSystemUserCode(String systemUserCode) {
		this.mSystemUserCode = systemUserCode;
	}

	public String getSystemUserCode() {
		return this.mSystemUserCode;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	public String getPassword() {
		return this.mPassword;
	}

	public void setJPushRegistered(boolean jPushRegistered) {
		this.mJPushRegistered = jPushRegistered;
	}

	public boolean isJPushRegistered() {
		return this.mJPushRegistered;
	}

	public void setRememberPassword(boolean rememberPassword) {
		this.mRememberPassword = rememberPassword;
	}

	public String getAvatar() {
		return mAvatar;
	}

	public void setAvatar(String avatar) {
		this.mAvatar = avatar;
	}

	public boolean isRememberPassword() {
		return this.mRememberPassword;
	}

	/**
	 * Only the Id and JPushRegistered columns are selected for the matching user; the result is
	 * false both when no row matches and when the flag is unset.
	 */
	public static boolean isJPushRegistered(String systemUserId) {
		SystemUserModel systemuser = new Select(
				"Id", "JPushRegistered")
				.from(SystemUserModel.class)
				.where("SystemUserId=?", systemUserId)
				.executeSingle();
		return systemuser != null && systemuser.isJPushRegistered();
	}

	/**
	 * This is a bulk update with no insert, so when no row carries this SystemUserId nothing is
	 * written; the row has to exist already, for example from save().
	 */
	public static void updateJPushRegistered(String systemUserId) {
		new Update(SystemUserModel.class).set("JPushRegistered=1")
				.where("SystemUserId=?", systemUserId)
				.execute();
	}

	/**
	 * 登录时间
	 */
	@Column(name = "LoginTime")
	private Date mLoginTime;

	public void setLoginTime(Date loginTime) {
		this.mLoginTime = loginTime;
	}

	public Date getLoginTime() {
		return this.mLoginTime;
	}

    /**
     * ContactSyncTime
     */
    @Column(name = "ContactSyncTime")
    private String mContactSyncTime;

    public void setContactSyncTime(String contactSyncTime) {
        this.mContactSyncTime = contactSyncTime;
	}

	public String getContactSyncTime() {
		return this.mContactSyncTime;
	}

    /**
     * SystemMenuSyncTime
     */
    @Column(name = "SystemMenuSyncTime")
    private String mSystemMenuSyncTime;

    public void setSystemMenuSyncTime(String systemMenuSyncTime) {
        this.mSystemMenuSyncTime = systemMenuSyncTime;
    }

    public String getSystemMenuSyncTime() {
        return this.mSystemMenuSyncTime;
    }

    /**
     * 菜单样式
     */
    @Column(name = "SystemMenuStyle")
    private int mSystemMenuStyle;

    public void setSystemMenuStyle(int systemMenuStyle) {
        this.mSystemMenuStyle = systemMenuStyle;
    }

    public int getSystemMenuStyle() {
        return this.mSystemMenuStyle;
    }

	//-----------------------------------------------------
	// 方法
	//-----------------------------------------------------

	public static SystemUserModel loadFromDb(String systemUserId) {
		// Returns null when no row matches; if several rows share the id, executeSingle returns
		// the first one the query yields.
		return new Select()
				.from(SystemUserModel.class)
				.where("SystemUserId=?", systemUserId)
				.executeSingle();
	}

    /**
     * Ordering by LoginTime descending means that when several rows share the same user code, the
     * one saved most recently wins.
     */
    public static SystemUserModel loadFromDbByUserCode(String userName) {
        return new Select()
                .from(SystemUserModel.class)
				.where("SystemUserCode=?", userName)
                .orderBy("LoginTime desc")
				.executeSingle();
	}

    /**
     * Copies only the code, remember flag, password and avatar onto the stored row. An existing
     * row keeps its push flag, sync times and menu style; a new row starts with false, null and 0.
     * A null model or an empty id returns without writing anything.
     */
    public static void save(SystemUserModel tmpSystemUserModel) {
		// init
		if (tmpSystemUserModel == null) {
			return;
		}
		// 参数验证
        String systemUserId = tmpSystemUserModel.getSystemUserId();
        if (StringUtils.isNullOrEmpty(systemUserId)) {
			return;
		}
		// 获取
        SystemUserModel systemUserModel = loadFromDb(systemUserId);
		if (systemUserModel == null) {
			systemUserModel = new SystemUserModel();
			// SystemUserId
            systemUserModel.setSystemUserId(systemUserId);
		}
		// SystemCode
        systemUserModel.setSystemUserCode(tmpSystemUserModel.getSystemUserCode());
		// IsRemenberPassword
        systemUserModel.setRememberPassword(tmpSystemUserModel.isRememberPassword());
		// Password
        systemUserModel.setPassword(tmpSystemUserModel.getPassword());
        // The login time is set to now rather than copied, so every save moves this user to the
        // top of getLastLoginSystemUser().
        systemUserModel.setLoginTime(new Date());
		// Avatar
        systemUserModel.setAvatar(tmpSystemUserModel.getAvatar());
		// 保存
        systemUserModel.save();
	}

    /**
     * Newest LoginTime first, one row only; returns null when the table is empty.
     */
    public static SystemUserModel getLastLoginSystemUser() {
		return new Select()
				.from(SystemUserModel.class)
                .limit(1)
				.offset(0)
                .orderBy("LoginTime desc")
				.executeSingle();
	}

    public static List<SystemUserModel> getAll() {
		return new Select()
				.from(SystemUserModel.class)
				.execute();
	}

    public static String getContactSyncTime(String systemUserId) {
        // A null or empty id gives the same null result as a missing row, so callers treat both as
        // never synced.
        if (StringUtils.isNullOrEmpty(systemUserId)) {
			return null;
		}
        SystemUserModel systemuser = new Select("Id", "ContactSyncTime")
				.from(SystemUserModel.class)
                .where("SystemUserId=?", systemUserId)
				.executeSingle();
        return systemuser != null ? systemuser.getContactSyncTime() : null;
	}

	/**
	 * 更新
	 *
     * @param systemUserId
	 */
    public static void updateContactSyncTime(String systemUserId, String contactSyncTime) {
        if (StringUtils.isNullOrEmpty(systemUserId)) {
			return;
		}
        // The value is bound through the ? placeholder, and a null value clears the column; as
        // with the other updates, a missing row is not created.
        new Update(SystemUserModel.class).set("ContactSyncTime=?", contactSyncTime)
                .where("SystemUserId=?", systemUserId)
				.execute();
	}

    public static String getSystemMenuSyncTime(String systemUserId) {
        if (StringUtils.isNullOrEmpty(systemUserId)) {
            return null;
        }
        SystemUserModel systemuser = new Select("Id", "SystemMenuSyncTime")
                .from(SystemUserModel.class)
                .where("SystemUserId=?", systemUserId)
                .executeSingle();
        return systemuser != null ? systemuser.getSystemMenuSyncTime() : null;
    }

    public static void updateSystemMenuSyncTime(String systemUserId, String systemMenuSyncTime) {
        if (StringUtils.isNullOrEmpty(systemUserId)) {
            return;
        }
        new Update(SystemUserModel.class).set("SystemMenuSyncTime=?", systemMenuSyncTime)
                .where("SystemUserId=?", systemUserId)
                .execute();
    }

    /**
     * Returns 0 for an empty id, for a missing row and for a stored 0 alike, so 0 also serves as
     * the default style.
     */
    public static int getSystemMenuStyle(String systemUserId) {
        if (StringUtils.isNullOrEmpty(systemUserId)) {
            return 0;
        }
        SystemUserModel systemuser = new Select("Id", "SystemMenuStyle")
                .from(SystemUserModel.class)
                .where("SystemUserId=?", systemUserId)
                .executeSingle();
        return systemuser == null ? 0 : systemuser.getSystemMenuStyle();
    }

    public static void updateSystemMenuStyle(String systemUserId, int systemMenuStyle) {
        if (StringUtils.isNullOrEmpty(systemUserId)) {
            return;
        }
        new Update(SystemUserModel.class).set("SystemMenuStyle=?", systemMenuStyle)
                .where("SystemUserId=?", systemUserId)
                .execute();
    }
}
