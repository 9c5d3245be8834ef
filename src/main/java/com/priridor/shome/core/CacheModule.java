/*
 * Keeps app-private caches on Android: Serializable objects saved and read by file name, a 24-hour
 * staleness test on a file's modification time, and size totals and clearing of the files, cache
 * and external cache directories. It also looks up bitmaps in a static map of soft references.
 * readObject checks that the file exists before opening it, and isReadDataCache deserialises the
 * whole object only to test it for null.
 */
package com.priridor.shome.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.priridor.shome.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class CacheModule {
	
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
	 */
	private static final long CACHE_TIME = 24*60*60*1000;
	private Context context;
	/**
	 * Static, so all instances share one map. Values are soft references, so the VM may clear a
	 * bitmap under memory pressure while its key remains.
	 */
	private static HashMap<String, SoftReference<Bitmap>> cache = 
		new HashMap<String, SoftReference<Bitmap>>();
	
	public CacheModule(Context ctx) {
		this.context = ctx;
	}
	
	public boolean isReadDataCache(String cachefile) {
		return readObject(cachefile) != null;
	}
	
	private boolean isExistDataCache(String cachefile)
	{
		boolean exist = false;
		File data = context.getFileStreamPath(cachefile);
		if (data.exists())
			exist = true; 
		return exist;
	}
	
	public boolean isCacheDataFailure(String cachefile)
	{
		boolean failure = false;
		File data = context.getFileStreamPath(cachefile);
		// A file modified 25 h ago gives 90,000,000 ms > 86,400,000, so it is stale. A missing
		// file also counts as stale, so the result is false only for an existing file 24 h old or
		// newer.
		if (data.exists() && (System.currentTimeMillis() - data.lastModified()) > CACHE_TIME)
			failure = true; 
		else if(!data.exists())
			failure = true;
		return failure;
	}
	
	public boolean clearAppCache() {
		boolean sucess = false;
		try {
			context.deleteDatabase("webview.db");
			context.deleteDatabase("webview.db-shm");
			context.deleteDatabase("webview.db-wal");
			context.deleteDatabase("webviewCache.db");
			context.deleteDatabase("webviewCache.db-shm");
			context.deleteDatabase("webviewCache.db-wal");
			//清除数据缓存
			clearCacheFolder(context.getFilesDir(), System.currentTimeMillis());
			// Each call takes a fresh currentTimeMillis, so anything in that directory modified
			// before the call is a candidate for deletion.
			clearCacheFolder(context.getCacheDir(), System.currentTimeMillis());
			clearCacheFolder(context.getExternalCacheDir(), System.currentTimeMillis());
			sucess = true;
		} catch (Exception e) {
			
		}
		 return sucess;
	}
	
	/**
	 * Deletes every file last modified before cutoffTime (milliseconds), so passing
	 * currentTimeMillis deletes every file last modified before now. Subdirectories are emptied
	 * first so that their own delete can succeed.
	 */
	private int clearCacheFolder(File dir, long cutoffTime) {
		int deletedFiles = 0;
		if (dir!= null && dir.isDirectory()) {
    		for (File child:dir.listFiles()) {

					if (child.isDirectory()) {
						// The recursion runs before the child's own delete because File.delete
						// fails on a non-empty directory; its count is added to the total.
						deletedFiles += clearCacheFolder(child, cutoffTime);
					}

					if (child.lastModified() < cutoffTime) {
						if (child.delete()) {
							deletedFiles++;
						}
					}
    		}
    	}
		return deletedFiles;
	}
	
	public String getCacheSize()
	{
		long fileSize = 0;
		File filesDir = context.getFilesDir();
		File cacheDir = context.getCacheDir();
		File externalCacheDir = context.getExternalCacheDir();
		fileSize += FileUtils.getDirSize(filesDir);
		fileSize += FileUtils.getDirSize(cacheDir);
		fileSize += FileUtils.getDirSize(externalCacheDir);
		return FileUtils.formatFileSize(fileSize);
	}
	
	public boolean saveObject(Serializable ser, String file) {
		boolean result = false;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces any existing file of that name, so each save overwrites the
			// previous object stored under that key.
			fos = context.openFileOutput(file, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(ser);
			oos.flush();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (oos != null) oos.close();
				fos.close();
			} catch (Exception e) {}
		}
		return result;
	}

	public Serializable readObject(String file){
		Serializable serializable = null;
		if(!isExistDataCache(file))
			return serializable;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = context.openFileInput(file);
			ois = new ObjectInputStream(fis);
			serializable = (Serializable)ois.readObject();
		} catch(FileNotFoundException e){
		} catch(Exception e){
			e.printStackTrace();
			// 反序列化失败 - 删除缓存文件
			if(e instanceof InvalidClassException){
				File data = context.getFileStreamPath(file);
				data.delete();
			}
		} finally {
			try {
				if (ois != null) ois.close();
				fis.close();
			} catch (Exception e) {}
		}
		return serializable;
	}

	public boolean deleteObject(String file){
		boolean result = true;
		// A file that does not exist counts as deleted, so the result is false only when an
		// existing file could not be removed.
		if(isExistDataCache(file)){
			File data = context.getFileStreamPath(file);
			if(!data.delete())
				result = false;
		}
		return result;
	}
	
	public Bitmap loadBitmapForCache(String url) {
		Bitmap bitmap = null;
		if (cache.containsKey(url)) {
			// The soft reference may already be cleared, so a key that is present can still yield
			// null, the same result as a miss.
			bitmap = cache.get(url).get();
		}
		return bitmap;
	}

}
