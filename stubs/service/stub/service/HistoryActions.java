/*
 * The service stand-in's actions for home and door history ([history]). Part of the stand-in, not the real server.
 * History is the "history" list {id, homeId, doorId (optional), kind, content, addTime, photoPaths}: what the
 * devices reported (alarms, visits, doorbells: stubs/data/history.json) and what the other actions recorded
 * (door opens, arming changes, permission changes). A query answers one kind of one home or door, newest
 * first, from startIndex, at most limit records. The seed records' photos (a photoPaths under the stand-in's
 * image URL) are drawn here at start as small JPEGs and served over HTTP from store.images.
 */
package stub.service;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

class HistoryActions {

	private static final String IMAGE_URL = "http://service.example:" + ServiceStandIn.HTTP_PORT + "/sip-service/image/";

	static void register(final ServiceStandIn service) {
		final Store store = service.store;
		try {
			JSONArray history = store.list("history");
			for (int i = 0; i < history.length(); i++) {
				JSONObject record = history.getJSONObject(i);
				String photo = record.optString("photoPaths");
				if (photo.startsWith(IMAGE_URL)) store.images.put(photo.substring(IMAGE_URL.length()), photo(record));
			}
		} catch (Exception e) {
			throw new IllegalStateException("history photos", e);
		}

		home(service, "/history/alarmhistory", "alarm");
		home(service, "/history/openhistory", "open");
		home(service, "/history/visithistory", "visit");
		home(service, "/history/authorityhistory", "authority");
		home(service, "/history/fortifyhistory", "fortify");
		door(service, "/door/openhistory", "open");
		door(service, "/door/doorbellhistory", "doorbell");
		door(service, "/door/alarmhistory", "alarm");
	}

	/** An action answering a page of one kind of a home's history {homeId, startIndex, limit}. */
	private static void home(ServiceStandIn service, String action, final String kind) {
		final Store store = service.store;
		service.on(action, (connection, request) -> {
			int homeId = request.optInt("homeId");
			if (HouseActions.userHome(store, connection, homeId) == null) return ServiceStandIn.reply(false, "房屋不存在");
			return page(store.where("history", "homeId", homeId), kind, request);
		});
	}

	/** An action answering a page of one kind of a door's history {doorId, startIndex, limit}. */
	private static void door(ServiceStandIn service, String action, final String kind) {
		final Store store = service.store;
		service.on(action, (connection, request) -> {
			JSONObject door = DoorActions.door(store, connection, request.optInt("doorId"));
			if (door == null) return ServiceStandIn.reply(false, "门禁不存在");
			return page(store.where("history", "doorId", door.getInt("id")), kind, request);
		});
	}

	/** Adds a record to the history (doorId null for a home's record, photoPaths "" for none). */
	static void record(Store store, int homeId, Integer doorId, String kind, String content, long addTime, String photoPaths)
			throws Exception {
		store.add("history", new JSONObject().put("homeId", homeId).putOpt("doorId", doorId).put("kind", kind)
				.put("content", content).put("addTime", addTime).put("photoPaths", photoPaths));
	}

	/** The records of the kind, newest first, from startIndex, at most limit: datas [{id, photoPaths, content, addTime}]. */
	private static JSONObject page(List<JSONObject> records, String kind, JSONObject request) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject record : records) {
			if (kind.equals(record.optString("kind"))) found.add(record);
		}
		Collections.sort(found, Comparator.comparingLong((JSONObject record) -> record.optLong("addTime"))
				.thenComparingInt(record -> record.optInt("id")).reversed());
		int start = Math.max(0, request.optInt("startIndex"));
		int end = Math.min(found.size(), start + Math.max(0, request.optInt("limit")));
		JSONArray datas = new JSONArray();
		for (int i = start; i < end; i++) {
			JSONObject record = found.get(i);
			datas.put(new JSONObject().put("id", record.getInt("id")).put("photoPaths", record.optString("photoPaths"))
					.put("content", record.optString("content")).put("addTime", record.optLong("addTime")));
		}
		return ServiceStandIn.reply(true, null).put("datas", datas);
	}

	/** A record's photo: a frame coloured by its kind with a mark placed by its id. */
	private static byte[] photo(JSONObject record) throws Exception {
		int id = record.getInt("id");
		String kind = record.optString("kind");
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor("alarm".equals(kind) ? new Color(150, 40, 40) : "visit".equals(kind) ? new Color(40, 120, 60) : new Color(40, 70, 140));
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.WHITE);
		g.fillOval(id * 13 % 120, 30, 40, 60);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
