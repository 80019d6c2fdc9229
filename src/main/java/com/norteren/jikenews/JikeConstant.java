package com.norteren.jikenews;

/**
 * 
 * @ClassName: JikeConstant
 * @Description: 包含了一些常用的常量
 * 
 */
public interface JikeConstant {

	/**
	 * 热点省份ID key
	 */
	public static final String HOT_PROV_0_KEY = "hot_province_0";

	/**
	 * [设置]省份ID key
	 */
	public static final String PROV_0_KEY = "province_0";

	/**
	 * 热点省份ID key
	 */
	public static final String HOT_PROV_1_KEY = "hot_province_1";

	/**
	 * [设置]省份ID key
	 */
	public static final String PROV_1_KEY = "province_1";

	/**
	 * 热点省份ID key
	 */
	public static final String HOT_PROV_2_KEY = "hot_province_2";

	/**
	 * [设置]省份ID key
	 */
	public static final String PROV_2_KEY = "province_2";

	/**
	 * 热点省份ID key
	 */
	public static final String HOT_PROV_3_KEY = "hot_province_3";

	/**
	 * [设置]省份ID key
	 */
	public static final String PROV_3_KEY = "province_3";

	/**
	 * Ordered by slot 0 to 3, the same order as C_KEYS, so one index selects a province key and a
	 * city key of the same slot.
	 */
	public static final String[] P_KEYS = new String[] { PROV_0_KEY,
			PROV_1_KEY, PROV_2_KEY, PROV_3_KEY };

	/**
	 * [设置]城市ID key
	 */
	public static final String CITY_0_KEY = "city__0";

	/**
	 * [设置]城市ID key
	 */
	public static final String CITY_1_KEY = "city__1";

	/**
	 * [设置]城市ID key
	 */
	public static final String CITY_2_KEY = "city__2";

	/**
	 * [设置]城市ID key
	 */
	public static final String CITY_3_KEY = "city__3";

	/**
	 * These values use a double underscore, e.g. "city__0". Stored entries are looked up by the
	 * exact string.
	 */
	public static final String[] C_KEYS = new String[] { CITY_0_KEY,
			CITY_1_KEY, CITY_2_KEY, CITY_3_KEY };

	/**
	 * deviceId存储key
	 */
	public static final String PREF_KEY_DEVICEID = "deviceid";

	/**
	 * number存储key
	 */
	public static final String PREF_KEY_NUMBER = "number";

}
