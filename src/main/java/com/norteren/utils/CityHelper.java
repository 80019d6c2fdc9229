/*
 * Loads the region tree from the JSON asset region.dat once and keeps it in a static array shared
 * by both loaders. Later calls return the cached tree and ignore any context argument. Parsing is
 * recursive: each entry's children array becomes child regions, and missing fields fall back to 0,
 * empty text or no children. For four specific codes, the parsed children are dropped and replaced
 * by one copy of the region itself, one level down, so those regions also turn up in the city
 * lookup. Name lookups do a substring search on name or alias and return the first hit.
 */
package com.norteren.utils;

import android.content.Context;

import com.norteren.jikenews.JikeConstant;
import com.norteren.jikenews.model.Region;
import com.norteren.jikenews.ui.manager.MemCacheMgr;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 城市帮助类
 */
public class CityHelper implements JikeConstant {
	private static Region[] regions;
	
	public static Region[] getRegions() {
		if(regions == null) {
			try {
				// Needs a Context stored under "context" in MemCacheMgr beforehand. Any failure in
				// this block is caught and leaves regions null, so the method returns null and a
				// later call tries again.
				Context context = (Context) MemCacheMgr.getInstance().getAttribute("context");
				InputStream in = context.getAssets().open("region.dat");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				for(int ch; (ch = in.read()) != -1; ) {
					baos.write(ch);
				}
				byte[] bytes = baos.toByteArray();
				String data = new String(bytes, "UTF-8");
				// The asset must be a JSON object whose "area" key holds the top-level regions.
				JSONArray jsonArray = (new JSONObject(data)).getJSONArray("area");
				regions = getRegions(jsonArray);
				baos.close();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return regions;
	}
	
	/**
	 * Same load as getRegions() but with a caller-supplied context; once the cache is filled, the
	 * context is not used.
	 */
	public static Region[] getRegions(Context context) {
		if(regions == null) {
			try {
				InputStream in = context.getAssets().open("region.dat");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				for(int ch; (ch = in.read()) != -1; ) {
					baos.write(ch);
				}
				byte[] bytes = baos.toByteArray();
				String data = new String(bytes, "UTF-8");
				JSONArray jsonArray = (new JSONObject(data)).getJSONArray("area");
				regions = getRegions(jsonArray);
				baos.close();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return regions;
	}
	
	public static Region getProvinceByName(String name) {
		Region[] regions = getRegions();
		if(regions != null) {
			for(int i = 0; i < regions.length; i++) {
				// Matches when the region's name or alias contains the given text, so a partial
				// name works; an empty string matches the first region.
				if(regions[i].getName().indexOf(name) > -1 || regions[i].getAlilas().indexOf(name) > -1) {
					return regions[i];
				}
			}
		}
		return null;
	}
	
	public static Region getCityByName(String name) {
		Region[] regions = getRegions();
		if(regions != null) {
			for(int i = 0; i < regions.length; i++) {
				// Only the second level is searched, and it includes the self-copies made for the
				// four special codes.
				Region[] rs = regions[i].getChildren();
				if(rs != null) {
					for(int j = 0; j < rs.length; j++) {
						if(rs[j].getName().indexOf(name) > -1 || rs[j].getAlilas().indexOf(name) > -1) {
							return rs[j];
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Recursion stops at entries whose children key is missing, because that yields an empty
	 * array.
	 */
	public static Region[] getRegions(JSONArray jsonArray) {
		int size = jsonArray.length();
		Region[] regions = new Region[size];
		for(int i = 0; i < size; i++) {
			JSONObject jsonObject = getJsonObject(jsonArray, i);
			regions[i] = new Region();
			regions[i].setLevel(getJsonInt(jsonObject, "level"));
			String code = getJsonString(jsonObject, "code");
			regions[i].setCode(code);
			regions[i].setPCode(getJsonString(jsonObject, "pcode"));
			regions[i].setWeaCode(getJsonString(jsonObject, "wea_code"));
			regions[i].setName(getJsonString(jsonObject, "name"));
			regions[i].setAlilas(getJsonString(jsonObject, "alilas"));
			regions[i].setLat(getJsonDouble(jsonObject, "b"));
			regions[i].setLng(getJsonDouble(jsonObject, "l"));
			JSONArray jArray = getJsonArray(jsonObject, "children");
			// Children are parsed even for the special codes, where the result is then discarded.
			Region[] children = getRegions(jArray);
			if(code.equals("110000") 
					|| code.equals("120000") 
					|| code.equals("310000") 
					|| code.equals("500000")) {
				// The copy keeps the parent's code, names, alias and coordinates, sits one level
				// deeper, and uses the parent's code as its pcode. For example, a level 1 region
				// with code 110000 gets a level 2 child whose code and pcode are both 110000.
				Region region = new Region();
				region.setAlilas(regions[i].getAlilas());
				region.setChildren(new Region[] {});
				region.setCode(code);
				region.setLat(regions[i].getLat());
				region.setLevel(regions[i].getLevel() + 1);
				region.setLng(regions[i].getLng());
				region.setName(regions[i].getName());
				region.setPCode(regions[i].getCode());
				region.setWeaCode(regions[i].getWeaCode());
				regions[i].setChildren(new Region[] { region });
			} else {
				regions[i].setChildren(children);
			}
		}
		return regions;
	}
	
	/**
	 * Each getJson helper swallows a missing or mistyped key and returns a default, so a bad field
	 * does not abort the parse.
	 */
	private static int getJsonInt(JSONObject jo, String key) {
		int i = 0;
		try {
			i = jo.getInt(key);
		} catch (Exception e) {
			
		}
		return i;
	}
	
	private static double getJsonDouble(JSONObject jo, String key) {
		double d = 0;
		try {
			d = jo.getDouble(key);
		} catch (Exception e) {
			
		}
		return d;
	}
	
	private static String getJsonString(JSONObject jo, String key) {
		String s = "";
		try {
			s = jo.getString(key);
		} catch (Exception e) {
			
		}
		return s;
	}
	
	private static JSONArray getJsonArray(JSONObject jo, String key) {
		JSONArray jsonArray;
		try {
			jsonArray = jo.getJSONArray(key);
		} catch (Exception e) {
			jsonArray = new JSONArray();
		}
		return jsonArray;
	}
	
	/**
	 * An entry that is not an object becomes an empty object, which parses to a region with
	 * default fields.
	 */
	private static JSONObject getJsonObject(JSONArray ja, int index) {
		JSONObject jsonObject;
		try {
			jsonObject = ja.getJSONObject(index);
		} catch (Exception e) {
			jsonObject = new JSONObject();
		}
		return jsonObject;
	}
}
