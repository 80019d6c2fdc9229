/*
 * Keeps one process-wide map from string names to arbitrary objects, created lazily on the first
 * getInstance call. Callers reach it through the static shortcuts or the instance methods. Lookups
 * of absent names return null.
 */
package com.norteren.jikenews.ui.manager;

import java.util.HashMap;
import java.util.Map;

final public class MemCacheMgr {

	private Map<String, Object> attribs;
	private static MemCacheMgr singleton = null;

	public static MemCacheMgr getInstance() {
		// Double-checked creation: the outer test skips the lock once the instance exists, and the
		// inner test stops two threads that both passed it from building two instances.
		if (singleton == null) {
			synchronized (MemCacheMgr.class) {
				if (singleton == null) {
					singleton = new MemCacheMgr();
				}
			}
		}
		return singleton;
	}

	/**
	 * 设置属性
	 */
	public static void setAttri(String name, Object value) {
		getInstance().setAttribute(name, value);
	}

	/**
	 * 获取属性
	 */
	public static Object getAttri(String name) {
		return getInstance().getAttribute(name);
	}

	private MemCacheMgr() {
		attribs = new HashMap<String, Object>();
	}

	public void setAttribute(final String attribName, final Object value) {
		attribs.put(attribName, value);
	}

	public Object getAttribute(final String attribName) {
		return attribs.get(attribName);
	}

	public void removeAttribute(final String attribName) {
		attribs.remove(attribName);
	}

	public String[] getNames() {
		// Returns a new array snapshot, so later puts or removes do not change it.
		return attribs.keySet().toArray(new String[0]);
	}

	public Object[] getValues() {
		return attribs.values().toArray();
	}

	public boolean isEmpty() {
		return ((attribs == null) || attribs.isEmpty());
	}

	public void clear() {
		if (attribs != null) {
			attribs.clear();
		}
	}
}
