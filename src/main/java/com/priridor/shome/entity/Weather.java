/*
 * Holds one city's weather description and temperature range as strings, built from JSON by
 * jsonTransformBean. It is Serializable, so it can be passed whole wherever Java serialization is
 * used.
 */
package com.priridor.shome.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Weather implements Serializable {
	/**
	 * Changing this value makes previously serialized Weather objects fail to deserialize.
	 */
	private static final long serialVersionUID = -978021195368360022L;
	private String city;
	private String minDegree;
	private String maxDegree;
	private String weather;

	public Weather(String city, String minDegree, String maxDegree,
			String weather) {
		this.city = city;
		this.minDegree = minDegree;
		this.maxDegree = maxDegree;
		this.weather = weather;
	}

	public String getCity() {
		return city;
	}

	public String getMinDegree() {
		return minDegree;
	}

	public String getMaxDegree() {
		return maxDegree;
	}

	public String getWeather() {
		return weather;
	}

	public static Weather jsonTransformBean(JSONObject obj) throws JSONException {
		String city = obj.optString("city");
		// The minimum comes from "temp2" and the maximum from "temp1", so swapping these keys
		// swaps the range. Any absent key yields "" rather than an exception.
		String minDegree = obj.optString("temp2");
		String maxDegree = obj.optString("temp1");
		String weather = obj.optString("weather");
		return new Weather(city, minDegree, maxDegree, weather);
	}
}
