package cn.com.garrolix.corelib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * 应用配置的读写，保存在应用的SharedPreferences中。
 * A missing string or set reads null, a missing boolean false. Writes are committed at once,
 * since the app may end its process (System.exit) right after changing a setting.
 */
public class ConfigurationManager {
	/**
	 * SharedPreferences文件名
	 */
	private static final String PREFERENCES_NAME = "configuration";

	private SharedPreferences mPreferences;

	public ConfigurationManager(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public void putString(String key, String value) {
		mPreferences.edit().putString(key, value).commit();
	}

	public String getString(String key) {
		return mPreferences.getString(key, null);
	}

	public void putBoolean(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).commit();
	}

	public boolean getBoolean(String key) {
		return mPreferences.getBoolean(key, false);
	}

	/**
	 * 保存字符串集合，value为null时删除该项
	 */
	public void putStringSet(String key, Set<String> value) {
		if (value == null) {
			mPreferences.edit().remove(key).commit();
		} else {
			mPreferences.edit().putStringSet(key, new HashSet<String>(value)).commit();
		}
	}

	/**
	 * 返回集合的副本，SharedPreferences返回的集合不可修改
	 */
	public Set<String> getStringSet(String key) {
		Set<String> value = mPreferences.getStringSet(key, null);
		return value == null ? null : new HashSet<String>(value);
	}
}
