/*
 * Wraps two JSON libraries: org.json for tree parsing and validity checks, and fastjson for
 * binding to classes and serialising objects. The untyped parseObject and parseArray return null
 * for null or empty text and rethrow malformed JSON as a RuntimeException. The isJSON checks
 * return false instead of throwing.
 */
package cn.com.garrolix.corelib.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	
	/**
	 * 解析json字符串，使用JSONObject
	 * @param text
	 * @return
	 */
	public static JSONObject parseObject(String text){
		if(StringUtils.isNullOrEmpty(text)){
			return null;
		}
		
		JSONObject jsonObject = null;
		try{
			jsonObject = new JSONObject(text);
		}catch(JSONException je){
			// Only the message of the JSONException is kept; its stack trace is not attached to
			// the new exception.
			throw new RuntimeException("json parse error:"+je.getMessage());
		}
		
		return jsonObject;
	}
	
	/**
	 * Delegates straight to fastjson with no empty-text check, unlike the untyped overload.
	 */
	public static <T> T parseObject(String text, Class<T> clazz){
		return JSON.parseObject(text,clazz);
	}
	
	
	/**
	 * 判断data是否为合法的json对象
	 * @param data
	 * @return
	 */
	public static boolean isJSONObject(String data){
		try{
			// Null or malformed input throws here and gives false.
			new JSONObject(data);
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	// 解析json字符串，使用JSONArray
	public static JSONArray parseArray(String text){
		if(StringUtils.isNullOrEmpty(text)){
			return null;
		}
		
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(text);
		} catch (JSONException je) {
			throw new RuntimeException("json parse error:" + je.getMessage());
		}
		
		return jsonArray;
	}

	public static <T> List<T> parseArray(String text, Class<T> clazz){
		return JSON.parseArray(text, clazz);
	}
	
	/**
	 * 判断data是否为合法的json数组
	 * @param data
	 * @return
	 */
	public static boolean isJSONArray(String data){
		try{
			new JSONArray(data);
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	public static String toJSONString(Object obj){
		return JSON.toJSONString(obj);
	}
}
