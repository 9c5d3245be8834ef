/*
 * Mutable holder for weather and indoor and outdoor environment readings, each kept as a string
 * exactly as set. There is no constructor with arguments and no parsing, so each getter returns
 * null until its setter runs, and values such as temperatures carry whatever units or format the
 * caller gives.
 */
package com.priridor.shome.entity;

/**
 * 
    * @ClassName: EnvironmentalMonitoring 
    * @Description: 环境信息管理
    *
 */
public class EnvironmentalMonitoring {
	private String degree;
	private String city;
	private String weather;//天气
	/**
	 * Accessors keep the field's underscore spelling, e.g. getDegree_range, instead of camel case.
	 */
	private String degree_range;//今天气温范围
	/**
	 * Indoor and outdoor readings form two matching groups of four: temperature, humidity, air
	 * quality and grain.
	 */
	private String indoor_temperature;//室内温度
	private String indoor_humidity;//室内湿度
	private String indoor_air_quality;//室内空气质量
	private String indoor_grain;//室内粉尘度
	private String outdoor_temperature;//户外温度
	private String outdoor_humidity;//户外湿度
	private String outdoor_air_quality;//户外空气质量
	private String outdoor_grain;//户外粉尘度
	
	
	/**
	 * Setters take null or any text without checks.
	 */
	public String getDegree() {
		return degree;
	}
	public void setDegree(String degree) {
		this.degree = degree;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getWeather() {
		return weather;
	}
	public void setWeather(String weather) {
		this.weather = weather;
	}
	public String getDegree_range() {
		return degree_range;
	}
	public void setDegree_range(String degree_range) {
		this.degree_range = degree_range;
	}
	public String getIndoor_temperature() {
		return indoor_temperature;
	}
	public void setIndoor_temperature(String indoor_temperature) {
		this.indoor_temperature = indoor_temperature;
	}
	public String getIndoor_humidity() {
		return indoor_humidity;
	}
	public void setIndoor_humidity(String indoor_humidity) {
		this.indoor_humidity = indoor_humidity;
	}
	public String getIndoor_air_quality() {
		return indoor_air_quality;
	}
	public void setIndoor_air_quality(String indoor_air_quality) {
		this.indoor_air_quality = indoor_air_quality;
	}
	public String getIndoor_grain() {
		return indoor_grain;
	}
	public void setIndoor_grain(String indoor_grain) {
		this.indoor_grain = indoor_grain;
	}
	public String getOutdoor_temperature() {
		return outdoor_temperature;
	}
	public void setOutdoor_temperature(String outdoor_temperature) {
		this.outdoor_temperature = outdoor_temperature;
	}
	public String getOutdoor_humidity() {
		return outdoor_humidity;
	}
	public void setOutdoor_humidity(String outdoor_humidity) {
		this.outdoor_humidity = outdoor_humidity;
	}
	public String getOutdoor_air_quality() {
		return outdoor_air_quality;
	}
	public void setOutdoor_air_quality(String outdoor_air_quality) {
		this.outdoor_air_quality = outdoor_air_quality;
	}
	public String getOutdoor_grain() {
		return outdoor_grain;
	}
	public void setOutdoor_grain(String outdoor_grain) {
		this.outdoor_grain = outdoor_grain;
	}
}
