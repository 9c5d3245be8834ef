/*
 * Holds one account's membership in a home, built from a server JSON object by jsonTransformBean.
 * The flags for activation, admin and the three bindings come straight from JSON booleans, and a
 * nested home object supplies the address and the home id. Apart from comment and enabled, every
 * value is fixed by the constructor.
 */
package com.priridor.shome.entity;

import com.priridor.shome.utils.ValidatorUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**用户账号信息
 */
public class AccountHomePermission {
	
	private int id;
	
	private String homeName;
	
	private String homeAddress;//住所地址
	
	/**
	 * Left at 0 when the JSON has no usable home object.
	 */
	private int homeId;//家庭编号
	
	private String comment;
	
	private boolean isActivate;
	
	private boolean isAdmin;
	
	private boolean enabled;
	
	private String authority;//家庭权限
	
	private String doorAuthority;//开门权限
	
	private boolean bindSmarthome;//是否绑定智能家居
	
	private boolean bindProperty;//是否绑定物业中心
	
	private boolean bindDoor;//是否绑定远程开门
	
	/**
	 * Takes thirteen positional values in the order jsonTransformBean passes them; many
	 * neighbouring parameters share a type, so swapping two still compiles.
	 */
	public AccountHomePermission(int id, String homeName, String homeAddress,int homeId, String comment,
			boolean isActivate, boolean isAdmin, boolean enabled,
			String authority, String doorAuthority, boolean bindSmarthome, boolean bindProperty, boolean bindDoor) {
		super();
		this.id = id;
		this.homeName = homeName;
		this.homeAddress = homeAddress;
		this.homeId = homeId;
		this.comment = comment;
		this.isActivate = isActivate;
		this.isAdmin = isAdmin;
		this.enabled = enabled;
		this.authority = authority;
		this.doorAuthority = doorAuthority;
		this.bindSmarthome = bindSmarthome;
		this.bindProperty = bindProperty;
		this.bindDoor = bindDoor;
	}
	
	/**获得 家別编号, 根据家庭编号区分住宅
	 * @return
	 */
	public int getHomeId() {
		return homeId;
	}
	
	/**获得AccountHomeAuthorityId
	 * @return
	 */
	public int getId() {
		return id;
	}
	
	/**获得住宅名称
	 * @return
	 */
	public String getHomeName() {
		return homeName;
	}
	
	/**获得住宅地址
	 * @return
	 */
	public String getHomeAddress() {
		return homeAddress;
	}
	
	/**获得 Account的家庭住址注释
	 * @return
	 */
	public String getComment() {
		return comment;
	}
	
	/**
	 * 设置comment
	 * @param comment
	 */
	public void setComment(String comment) {
		// comment and enabled are the only fields that can change after construction.
		this.comment = comment;
	}

	/**获得 验证通过
	 * @return
	 */
	public boolean isActivate() {
		return isActivate;
	}
	
	/**获得 是否是创建账号
	 * @return
	 */
	public boolean isAdmin() {
		return isAdmin;
	}
	
	/**获得 该家是否启用
	 * @return
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * 设置该家是否启用
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**获得 权限类型
	 * @return
	 */
	public String getAuthority() {
		return authority;
	}
	
	/**获得开门权限
	 * @return
	 */
	public String getDoorAuthority() {
		return doorAuthority;
	}
	
	/**获得 账户是否绑定家居
	 * @return
	 */
	public boolean isBindSmarthome() {
		return bindSmarthome;
	}
	
	/**获得 账户 是否绑定物业中心
	 * @return
	 */
	public boolean isBindProperty() {
		return bindProperty;
	}
	
	/**获得 账户是否绑定远程开门
	 * @return
	 */
	public boolean isBindDoor() {
		return bindDoor;
	}
	
	/**
	 * json转对象
	 * @param json
	 * @return AccountHomePermission对象
	 */
	public static AccountHomePermission jsonTransformBean(JSONObject json) throws JSONException{
		// The opt accessors return defaults for missing keys (0 for ints, an empty string for
		// strings, false for booleans), so partial JSON still yields an object.
		int id = json.optInt("id");
		String homeName = json.optString("homeName");
		String homeAddress = null;
		int homeId = 0;//家庭Id
		// homeAddress stays null and homeId 0 unless a home object is present and passes
		// ValidatorUtils.notEmpty; for example {"home":{"id":12}} gives homeId 12 and an empty
		// address string.
		JSONObject jsonHome = json.optJSONObject("home");
		if (ValidatorUtils.notEmpty(jsonHome)) {
			homeAddress = jsonHome.optString("address");
			homeId = jsonHome.optInt("id");
		}
		String comment = json.optString("comment");
		boolean isActivate = json.optBoolean("isActivate");
		boolean isAdmin = json.optBoolean("isAdmin");
		boolean enabled = json.optBoolean("enabled");
		String authority = json.optString("authority");
		String doorAuthority = json.optString("doorAuthority");
		// The JSON keys differ from the field names: bindingSmartHome, bindingMcenter and
		// bindingDoor fill bindSmarthome, bindProperty and bindDoor.
		boolean bindSmarthome = json.optBoolean("bindingSmartHome", false);
		boolean bindProperty = json.optBoolean("bindingMcenter", false);
		boolean bindDoor = json.optBoolean("bindingDoor", false);
		return new AccountHomePermission(id, homeName, homeAddress, homeId, comment, isActivate, isAdmin, enabled, authority, doorAuthority, bindSmarthome, bindProperty, bindDoor);
	}

}
