/*
 * One entry on the home page, holding a permission code, a title and an icon resource; entries
 * sort by permission code, so a sorted list always comes out in the same order.
 */
package com.priridor.shome.entity;

/**
 * 首页功能入口(按家庭权限显示)
 */
public class HomeAuthorityVo implements Comparable<HomeAuthorityVo> {

	private int id;//权限代码

	private String title;//标题

	private int imageId;//图标资源id

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	/**
	 * Ordered by id, ascending.
	 */
	@Override
	public int compareTo(HomeAuthorityVo another) {
		// Compares without subtracting, so large or negative ids cannot overflow; for example, ids
		// 3 and 7 give -1.
		return id < another.id ? -1 : (id == another.id ? 0 : 1);
	}
}
