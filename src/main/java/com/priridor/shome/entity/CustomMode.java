/*
 * A user-defined arming mode whose id and name are fixed at construction; only the enable flag
 * changes, and it is kept as the int 1 or 0 rather than a boolean.
 */
package com.priridor.shome.entity;

/**
 * 自定义布防模式
 */
public class CustomMode {

	private int modeId;//模式id

	private String modeName;//模式名称

	private int enable;//1：激活，0：未激活

	public CustomMode(int modeId, String modeName, int enable) {
		this.modeId = modeId;
		this.modeName = modeName;
		this.enable = enable;
	}

	public int getModeId() {
		return modeId;
	}

	public String getModeName() {
		return modeName;
	}

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}
}
