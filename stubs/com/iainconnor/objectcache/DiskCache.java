/*
 * Stand-in for com.iainconnor.objectcache.DiskCache, which no registry serves:
 * a string store on disk kept by DiskLruCache, one value a key.
 */
package com.iainconnor.objectcache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

public class DiskCache {
	private final DiskLruCache diskLruCache;

	public DiskCache(File diskDirectory, int appVersion, int diskCacheSize) throws IOException {
		diskLruCache = DiskLruCache.open(diskDirectory, appVersion, 1, diskCacheSize);
	}

	String getValue(String key) throws IOException {
		DiskLruCache.Snapshot snapshot = diskLruCache.get(key);
		if (snapshot == null)
			return null;
		try {
			return snapshot.getString(0);
		} finally {
			snapshot.close();
		}
	}

	void setKeyValue(String key, String value) throws IOException {
		DiskLruCache.Editor editor = diskLruCache.edit(key);
		editor.set(0, value);
		editor.commit();
		diskLruCache.flush();
	}
}
