/*
 * Immutable record of one home permission: a name, a numeric code, a description and an enabled
 * flag, all set by the constructor.
 */
package com.priridor.shome.entity;

/**家庭权限列表
*/
public class Authority {
	
	/**
	 * The fields are declared below this constructor; the argument order is name, code,
	 * description, enabled.
	 */
	public Authority(String name, int authority, String description, boolean enabled){
		this.name = name;
		this.authority = authority;
		this.description = description;
		this.enabled =  enabled;
	}
	
	private String name;
	
	private int authority;
	
	private String description;
	
	private boolean enabled;
	
	/**获得 权限名称
	 * @return
	 */
	public String getName() {
		return name;
	}
	
	/**获得 权限代码
	 * @return
	 */
	public int getAuthority() {
		return authority;
	}

	/**
	 * 获得家庭权限描述
	 * @return
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 获得家庭权限是否可用
	 * @return
	 */
	public boolean getEnabled() {
		return enabled;
	}
}
