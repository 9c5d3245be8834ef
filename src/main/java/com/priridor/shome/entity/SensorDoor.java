/*
 * Holds a door sensor's id, name, numeric type and on/off flag, set only by the constructor. The
 * no-argument form leaves them at 0, null, 0 and false.
 */
package com.priridor.shome.entity;

public class SensorDoor {
	private int id;
	private String name;
	private int type;
	private boolean pitchon;

	public SensorDoor() {
	}

	public SensorDoor(int id, String name, int type, boolean pitchon) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.pitchon = pitchon;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public boolean getPitchon() {
		return pitchon;
	}

}
