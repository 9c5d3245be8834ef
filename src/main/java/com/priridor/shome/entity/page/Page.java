package com.priridor.shome.entity.page;

import java.util.List;

/**
 * 分页对象
 * 
 */
public interface Page<Vo> {

	/**
	 * 分页页数
	 * 
	 * @return
	 */
	public int getPageCount();

	/**
	 * 每页的大小
	 * 
	 * @return
	 */
	public int getPageSize();

	/**
	 * 总记录数
	 * 
	 * @return
	 */
	public long getTotalCount();

	/**
	 * 当前第几页
	 * 
	 * @return
	 */
	public int getPageNumber();

	/**
	 * 获取内容列表
	 * 
	 * @return
	 */
	public List<Vo> getContent();
}
