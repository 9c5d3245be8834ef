/*
 * A read-only row of the city table; with no constructor or setters, all of its values arrive by
 * direct field filling.
 */
package com.priridor.shome.entity;

/**
 * 城市(city表)
 * DBHelper.query fills each field from the column of the same name, so every field here must be
 * a column of the city table: id (the weather city code), name and py (pinyin).
 */
public class City {

	private int id;//天气城市编码

	private String name;//城市名称

	private String py;//拼音

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPy() {
		return py;
	}
}
