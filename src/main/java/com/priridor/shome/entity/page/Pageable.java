package com.priridor.shome.entity.page;

/**
 * 标示一个可分页的业务
 * 
 * 
 */
public interface Pageable {

	/**
	 * 获取当前所在第几页
	 * 
	 * @return
	 */
	public int getPageNumber();
	
	/**
	 * 设置当前在第几页
	 * 
	 * @param pageNumber
	 */
	public void setPageNumber(int pageNumber);

	/**
	 * 获取每一页的大小
	 * 
	 * @return
	 */
	public int getPageSize();

	/**
	 * 获取起始偏移量
	 * 
	 * @return
	 */
	public int getOffset();
}
