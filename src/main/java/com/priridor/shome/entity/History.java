/*
 * Holds one record read from a JSON object: its id, photo path, text and timestamp. The photo
 * bytes are not part of the JSON mapping; they stay null until setPhotoContent is called.
 */
package com.priridor.shome.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class History {
	private int id;
	private String photoPath;
	private String content;
	private long time;
	private byte[] photoContent;

	public History(int id, String photoPath, String content, long time) {
		this.id = id;
		this.photoPath = photoPath;
		this.content = content;
		this.time = time;
	}

	public int getId() {
		return id;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public String getContent() {
		return content;
	}

	public long getTime() {
		return time;
	}

	public byte[] getPhotoContent() {
		return photoContent;
	}

	public void setPhotoContent(byte[] photoContent) {
		this.photoContent = photoContent;
	}

	public static History jsonTransformBean(JSONObject obj)
			throws JSONException {
		// The opt* readers never fail on missing keys: an absent "id" or "addTime" gives 0 and an
		// absent string gives "". The single photoPath is read from the key "photoPaths".
		int id = obj.optInt("id");
		String photoPath = obj.optString("photoPaths");
		String content = obj.optString("content");
		long time = obj.optLong("addTime");
		return new History(id, photoPath, content, time);
	}

}
