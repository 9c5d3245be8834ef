/*
 * The service stand-in's memory: every top-level key of the JSON files in stubs/data (a list of
 * records each), new ids, and the images it serves over HTTP. Not the real server's storage.
 */
package stub.service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {
	private final JSONObject data = new JSONObject();
	private int nextId = 1000;
	public final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

	Store() {
		File dir = new File(System.getProperty("stub.data", "stubs/data"));
		File[] files = dir.listFiles();
		if (files == null) throw new IllegalStateException("no stand-in data in " + dir.getAbsolutePath());
		try {
			for (File file : files) {
				if (!file.getName().endsWith(".json")) continue;
				JSONObject part = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				for (Iterator<String> keys = part.keys(); keys.hasNext();) {
					String key = keys.next();
					data.put(key, part.get(key));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("bad stand-in data", e);
		}
	}

	/** The records kept under a name (a new empty list if there are none yet). */
	public JSONArray list(String name) {
		JSONArray list = data.optJSONArray(name);
		if (list == null) {
			list = new JSONArray();
			try {
				data.put(name, list);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return list;
	}

	/** The records of a list whose key has the given value. */
	public List<JSONObject> where(String name, String key, Object value) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray list = list(name);
		for (int i = 0; i < list.length(); i++) {
			JSONObject record = list.optJSONObject(i);
			if (record != null && String.valueOf(value).equals(record.optString(key, null))) found.add(record);
		}
		return found;
	}

	/** The first record whose key has the value, or null. */
	public JSONObject find(String name, String key, Object value) {
		List<JSONObject> found = where(name, key, value);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Adds a record with a new id and returns it. */
	public JSONObject add(String name, JSONObject record) throws Exception {
		record.put("id", nextId++);
		list(name).put(record);
		return record;
	}

	/** Removes the records whose key has the value; true when one went. */
	public boolean remove(String name, String key, Object value) {
		JSONArray list = list(name);
		boolean removed = false;
		for (int i = list.length() - 1; i >= 0; i--) {
			JSONObject record = list.optJSONObject(i);
			if (record != null && String.valueOf(value).equals(record.optString(key, null))) {
				list.remove(i);
				removed = true;
			}
		}
		return removed;
	}
}
