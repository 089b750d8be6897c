/*
 * Static entry points that read float values and read and write int, long, boolean and String
 * values through SharedPreferencesHelper.getInstance(context, name). Overloads without a store
 * name use the store "default_sharePreference". Overloads with a name fall back to the matching
 * default-store overload when the context is null or the key or name is empty. Write overloads
 * without isCommit pass false. A null context, an empty key or a null helper makes reads return
 * the caller's default and writes do nothing.
 */
package org.velreren.basecore.sp;

import android.content.Context;
import android.text.TextUtils;

/**
 * 用于SharePreference的管理
 */
public class SharedPreferenceUtils {	

	/**
	 * 获取float类型值
	 * @param defValue 默认值
	 */
	public static float getFloat(Context context, String key, float defValue)
	{
		// Every named-store read falls back to a method like this one, so a null context or empty
		// key always ends in defValue and never touches storage.
		if (context == null || TextUtils.isEmpty(key))
		{
			return defValue;
		}
		// The helper is fetched on each call rather than kept in a field; a null result is handled
		// like a missing store.
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context, "default_sharePreference");
		if (sp != null){
			return sp.getFloat(key, defValue);
		}
		return defValue;
	}

	/**
	 * 获取float类型值
	 * @param defValue 默认值
	 * @param spName 指定的SP名字
	 */
	public static float getFloat(Context context, String key, float defValue,String spName)
	{
		// The fallback only helps when the name is missing: getFloat(ctx, "k", 1f, "") reads "k"
		// from the default store, while a null context or an empty key still returns defValue
		// there.
		if (context == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(spName))
		{
			return getFloat(context,key,defValue);
		}
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context, spName);
		if (sp != null){
			return sp.getFloat(key, defValue);
		}
		return defValue;
	}
	
	/**
	 * 存放long类型值
	 * @param isCommit 是否调用commit(),否则调用apply()
	 */
	public static void putLong(Context context, String key, long value, boolean isCommit )
	{
		// A null context or empty key makes the write a silent no-op, with nothing returned to
		// report it.
		if (context == null || TextUtils.isEmpty(key))
		{
			return;
		}
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context, "default_sharePreference");
		if (sp != null){
			sp.putLong(key, value, isCommit);
		}
	}
	/**
	 * 存放int类型值
	 * @param value 数值存放
	 * @param isCommit 是否调用commit(),否则调用apply()
	 */
 	public static void putInt(Context context, String key, int value, boolean isCommit )
	{
		if (context == null || TextUtils.isEmpty(key))
		{
			return;
		}
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context, "default_sharePreference");
		if (sp != null){
			sp.putInt(key, value, isCommit);
		}
	}
	
	
	/**
	 * 存放boolean类型值
	 * @param value 数值存放
	 */
	public static void putBoolean(Context context, String key, boolean value)
	{
		// Delegates with isCommit false, the apply() path.
		putBoolean(context,key,value,false);
	}
	
	
	/**
	 * 存放boolean类型值
	 * @param value 数值存放
	 * @param isCommit 是否调用commit(),否则调用apply()
	 */
	public static void putBoolean(Context context, String key, boolean value, boolean isCommit )
	{
		if (context == null || TextUtils.isEmpty(key))
		{
			return;
		}
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context, "default_sharePreference");
		if (sp != null){
			sp.putBoolean(key, value, isCommit);
		}
	}
	

	/**
	 * 存放String类型值
	 */
	public static void putString(Context context, String key, String value)
	{
		putString(context,key,value,false);
	}

	
	/**
	 * 存放String类型值
	 * @param isCommit 是否调用commit(),否则调用apply()
	 */
	public static void putString(Context context, String key, String value,boolean isCommit )
	{
		if (context == null || TextUtils.isEmpty(key))
		{
			return;
		}
		// The value itself is not checked, so a null or empty String is passed to the helper as
		// given.
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context, "default_sharePreference");
		if (sp != null){
			sp.putString(key, value, isCommit);
		}
	}
	
	
	/**
	 * 获取String类型值
	 * @param defValue 默认值
	 */
	public static String getString(Context context, String key, String defValue)
	{
		if (context == null || TextUtils.isEmpty(key))
		{
			return defValue;
		}
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context, "default_sharePreference");
		if (sp != null){
			return sp.getString(key, defValue);
		}
		return defValue;
	}
	/**
	 * 获取long类型值
	 * @param defValue 默认值
	 */
	public static long getLong(Context context, String key, long defValue)
	{
		if (context == null || TextUtils.isEmpty(key))
		{
			return defValue;
		}
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context, "default_sharePreference");
		if (sp != null)
		{
			return sp.getLong(key, defValue);
		}
		return defValue;
	}
	
	/**
	 * 获取int类型值
	 * @param defValue 默认值
	 */
	public static int getInt(Context context, String key, int defValue)
	{
		if (context == null || TextUtils.isEmpty(key))
		{
			return defValue;
		}
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context, "default_sharePreference");
		if (sp != null)
		{
			return sp.getInt(key, defValue);
		}
		return defValue;
	}
	
	/**
	 * 获取boolean类型值
	 * @param defValue 默认值
	 */
	public static boolean getBoolean(Context context, String key, boolean defValue)
	{
		if (context == null || TextUtils.isEmpty(key))
		{
			return defValue;
		}
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context, "default_sharePreference");
		if (sp != null)
		{
			return sp.getBoolean(key, defValue);
		}
		return defValue;
	}

	/**
	 * 存放int类型值
	 * @param value 数值存放
	 * @param spName 指定的SP名字
	 */
	public static void putInt(Context context, String key, int value, String spName) {
		// Forwards with isCommit false to the full named-store version.
		putInt(context,key,value,spName,false);
	}

	/**
	 * 存放int类型值
	 * @param value 数值存放
	 * @param spName 指定的SP名字
	 * @param isCommit 是否调用commit(),否则调用apply()
	 */
	public static void putInt(Context context, String key, int value, String spName,boolean isCommit)
	{
		// On fallback the value goes to the default store instead. For example, putInt(ctx, "k",
		// 5, "", true) stores 5 under "k" in "default_sharePreference". By contrast, putInt(ctx,
		// "", 5, "x", true) writes nothing, because the default overload also rejects the empty
		// key.
		if (context == null || TextUtils.isEmpty(spName) || TextUtils.isEmpty(key))
		{
			putInt(context,key,value,isCommit);
			// The return keeps getInstance below from being called with a null context or an empty
			// name.
			return;
		}
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context, spName);
		if (sp != null){
			sp.putInt(key, value, isCommit);
		}
	}
	
	/**
	 * 获取int类型值
	 * @param defValue 默认值
	 * @param spName 指定的SP名字
	 */
	public static int getInt(Context context, String key, int defValue, String spName)
	{
		if (context == null || TextUtils.isEmpty(spName) || TextUtils.isEmpty(key))
		{
			// Because of this fallback, a value saved only in a named store is not seen when the
			// name passed is empty.
			return getInt(context,key,defValue);
		}
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context, spName);
		if (sp != null)
		{
			return sp.getInt(key, defValue);
		}
		return defValue;
	}

	/**
	 * 存放String类型值
	 * @param value 数值存放
	 * @param spName 指定的SP名字
	 */
	public static void putString(Context context, String key, String value, String spName)
	{
		putString(context,key,value,spName,false);
	}

	
	/**
	 * 存放String类型值
	 * @param value 数值存放
	 * @param spName 指定的SP名字
	 * @param isCommit 是否调用commit(),否则调用apply()
	 */
	public static void putString(Context context, String key, String value, String spName,boolean isCommit)
	{
		// The checks are in a different order than in putInt, but the outcome is the same: any
		// null context, empty key or empty name goes to the default-store write.
		if (context == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(spName))
		{
			putString(context,key,value,isCommit);
			return;
		}
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context, spName);
		if (sp != null){
			sp.putString(key, value, isCommit);
		}
	}

	/**
	 * 获取String类型值
	 * @param defValue 默认值
	 * @param spName 指定的SP名字
	 */
	public static String getString(Context context, String key, String defValue, String spName)
	{
		// defValue may itself be null; it is returned unchanged on each early exit.
		if (context == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(spName))
		{
			return getString(context,key,defValue);
		}

		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context, spName);
		if (sp != null)
		{
			return sp.getString(key, defValue);
		}
		return defValue;
	}

	/**
	 * 获取boolean类型值
	 * @param defValue 默认值
	 * @param spName 指定的SP名字
	 */
	public static boolean getBoolean(Context context, String key, boolean defValue, String spName)
	{
		if (context == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(spName))
		{
			return getBoolean(context,key,defValue);
		}
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context, spName);
		if (sp != null)
		{
			return sp.getBoolean(key, defValue);
		}
		return defValue;
	}

	/**
	 * 存放long类型值
	 * @param value   数值存放
	 * @param spName 指定的SP名字
	 */
	public static void putLong(Context context, String key, long value, String spName)
	{
		putLong(context,key,value,spName,false);
	}
	/**
	 * 存放long类型值
	 * @param value   数值存放
	 * @param spName 指定的SP名字
	 * @param isCommit 是否调用commit(),否则调用apply()
	 */
	public static void putLong(Context context, String key, long value, String spName, boolean isCommit)
	{
		// With a valid key but an empty name, the long lands in the default store and isCommit is
		// kept.
		if (context == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(spName))
		{
			putLong(context,key,value,isCommit);
			return;
		}
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context, spName);
		if (sp != null){
			sp.putLong(key, value, isCommit);
		}
	}

	/**
	 * 获取long类型值
	 * @param defValue 默认值
	 * @param spName 指定的SP名字
	 */
	public static long getLong(Context context, String key, long defValue, String spName)
	{
		if (context == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(spName))
		{
			return getLong(context,key,defValue);
		}
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(context, spName);
		if (sp != null)
		{
			return sp.getLong(key, defValue);
		}
		return defValue;
	}


}
