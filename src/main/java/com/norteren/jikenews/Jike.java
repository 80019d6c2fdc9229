/*
 * Holds app-wide static state: identification strings, sign-in flag and account fields, saved file
 * names, favorites keyed by string, and the ids of news already read. read and write move the
 * scalar fields and the file-name set through default SharedPreferences, and the read-id set
 * through an object stream in "news_read.cache". readFavorites and writeFavorites do the same for
 * favorites in a separate file under FAV_DIR. Reading only adds to the in-memory collections, so
 * entries present before a read stay. getDeviceId lets an id stored under PREF_KEY_DEVICEID take
 * precedence over uidi.
 */
package com.norteren.jikenews;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.norteren.jikenews.model.Favorite;
import com.norteren.jikenews.ui.manager.MemCacheMgr;
import com.norteren.utils.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * @Class: Jike
 * @Description: 呈现业务相关联的内容的工具类
 */
public class Jike implements JikeConstant {

	/**
	 * 应用名称
	 */
	public static String appCode = "jikenews";

	/**
	 * 平台信息
	 */
	public static String devVerCode = "android_common";

	/**
	 * 应用版本号
	 */
	public static String appVerNum = "1.4";

	/**
	 * 频道代码
	 */
	public static String channCode = "001";

	/**
	 * 手机品牌
	 */
	public static String mobileVendor = "jike";

	/**
	 * 手机号
	 */
	public static String mobile_num = "13000000000";
	/**
	 * uidi
	 */
	public static String uidi = "000000000000000";

	/**
	 * Persisted by write as a count under "savedFileNames_size" plus one entry per index
	 * ("savedFileNames0", "savedFileNames1", ...), and added back by read without clearing, so
	 * duplicates collapse in the set.
	 */
	public static Set<String> savedFileNames = new HashSet<String>();

	/**
	 * 收藏目录
	 */
	public static final String FAV_DIR = "favorite";

	/**
	 * 是否登录微博
	 */
	public static boolean isWeibo = false;

	/**
	 * 微博账号
	 */
	public static String sinaAccount = null;

	/**
	 * 微博密码
	 */
	public static String sinaPassowrd = null;

	/**
	 * 收藏
	 */
	public static Hashtable<String, Favorite> favorites = new Hashtable<String, Favorite>();

	/**
	 * [文件读取]容器
	 * 
	 * @param context
	 */
	public static void readFavorites(Context context) {
		// readFavorites and writeFavorites must build the same FileHelper name and sub directory,
		// or favorites written by one are not found by the other.
		FileHelper fileHelper = new FileHelper(context, "goso_favorites");
		fileHelper.addSubDir(FAV_DIR);
		File file = fileHelper.getFile();
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);
			// File layout is an int count followed by that many pairs of a UTF key and a
			// serialized Favorite, in the order writeFavorites emits them.
			int length = ois.readInt();
			for (int i = 0; i < length; i++) {
				// A ClassNotFoundException skips only the put for that entry; the loop goes on
				// with the next pair.
				try {
					String key = ois.readUTF();
					Favorite favorite = (Favorite) ois.readObject();
					// An existing favorite with the same key is replaced; favorites already in the
					// table but absent from the file remain.
					favorites.put(key, favorite);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			ois.close();
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * [文件写入]容器
	 * 
	 * @param context
	 */
	public static void writeFavorites(Context context) {
		FileHelper fileHelper = new FileHelper(context, "goso_favorites");
		fileHelper.addSubDir(FAV_DIR);
		File file = fileHelper.getFile();
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(file);
			oos = new ObjectOutputStream(fos);

			// The count goes first so the reader knows how many key/object pairs follow.
			int length = favorites.size();
			oos.writeInt(length);
			Set<String> keySet = favorites.keySet();
			// Hashtable key order is unspecified, so the file order can vary; readFavorites does
			// not depend on it.
			for (String key : keySet) {
				oos.writeUTF(key);
				oos.writeObject(favorites.get(key));
			}
			oos.flush();
			fos.flush();
			oos.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 加载缓存
	 */
	public static void read(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The stored value wins; without one, the current uidi is kept as the default.
		uidi = sp.getString("uidi", uidi);
		isWeibo = sp.getBoolean("isWeibo", false);
		sinaAccount = sp.getString("sinaAccount", null);
		sinaPassowrd = sp.getString("sinaPassword", null);

		// Example: a size of 2 reads "savedFileNames0" and "savedFileNames1"; a missing key adds
		// null to the set.
		int size = sp.getInt("savedFileNames_size", 0);
		for (int i = 0; i < size; i++) {
			savedFileNames.add(sp.getString("savedFileNames" + i, null));
		}

		ObjectInputStream ois = null;
		FileHelper fileHelper = new FileHelper(context, "news_read.cache");
		try {
			ois = new ObjectInputStream(
					new FileInputStream(fileHelper.getFile()));
			// Same layout as write produces: an int count, then one UTF string per document id.
			int docIdCount = ois.readInt();
			for (int i = 0; i < docIdCount; i++) {
				newsDocId.add(ois.readUTF());
			}
			ois.close();
			ois = null;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 存储缓存
	 */
	public static void write(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("uidi", uidi);
		editor.putBoolean("isWeibo", isWeibo);
		editor.putString("sinaAccount", sinaAccount);
		editor.putString("sinaPassword", sinaPassowrd);

		// Taking an array snapshot lets the stored size and the indexed keys come from the same
		// contents.
		String[] fileNames = savedFileNames.toArray(new String[0]);
		int size = fileNames.length;
		editor.putInt("savedFileNames_size", size);
		for (int i = 0; i < size; i++) {
			editor.putString("savedFileNames" + i, fileNames[i]);
		}

		// Preferences are committed before the cache file is opened, so a failure writing the file
		// does not affect them.
		editor.commit();
		ObjectOutputStream oos = null;
		FileHelper fileHelper = new FileHelper(context, "news_read.cache");
		File file = fileHelper.getFile();
		try {
			oos = new ObjectOutputStream(new FileOutputStream(file));
			String[] idsCache = newsDocId.toArray(new String[0]);
			int idsCacheSize = idsCache.length;
			oos.writeInt(idsCacheSize);
			for (int i = 0; i < idsCacheSize; i++) {
				oos.writeUTF(idsCache[i]);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 获取设备串，配置文件中有则使用配置文件中的值。
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceId(Context context) {
		// JikeWidget stores the telephony device id under this key; an empty result leaves uidi as
		// the default or the value loaded by read.
		String deviceId = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).getString(
				PREF_KEY_DEVICEID, "");
		if (!TextUtils.isEmpty(deviceId)) {
			uidi = deviceId;
		}
		return uidi;
	}

	public static String getNumber() {
		// JikeWidget caches the line number in MemCacheMgr under "number" when it refreshes its
		// list.
		return (String) MemCacheMgr.getInstance().getAttribute("number");
	}

	/**
	 * Ids of news marked as read: filled by read and addDocId, queried by isReadDoc, saved by
	 * write.
	 */
	private static Set<String> newsDocId = new HashSet<String>();

	public static boolean isReadDoc(String docId) {
		return newsDocId.contains(docId);
	}

	public static void addDocId(String docId) {
		newsDocId.add(docId);
	}

}
