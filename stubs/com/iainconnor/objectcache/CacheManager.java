/*
 * Stand-in for com.iainconnor.objectcache.CacheManager, which no registry serves:
 * keeps objects as Gson's JSON in a DiskCache.
 */
package com.iainconnor.objectcache;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;

public class CacheManager {
	private static CacheManager instance;
	private final DiskCache diskCache;
	private final Gson gson = new Gson();

	private CacheManager(DiskCache diskCache) {
		this.diskCache = diskCache;
	}

	public static CacheManager getInstance(DiskCache diskCache) {
		if (instance == null || instance.diskCache != diskCache)
			instance = new CacheManager(diskCache);
		return instance;
	}

	public Object get(String key, Class objectClass, Type objectType) {
		try {
			String json = diskCache.getValue(key);
			return json == null ? null : gson.fromJson(json, objectType);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean put(String key, Object object) {
		try {
			diskCache.setKeyValue(key, gson.toJson(object));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
