/*
 * Paging parameters for list requests: a zero-based page number and a page size, with the record
 * offset computed from the two. Only the page number can change, so stepping through pages keeps
 * the same size.
 */
package com.priridor.shome.entity.page;

/**
 * 分页请求参数
 * 
 */
public class PageRequest implements Pageable {

	private int pageNumber;

	private int pageSize;

	/**
	 * @param pageNumber 第几页, 从0开始
	 * @param pageSize 每页的大小
	 */
	public PageRequest(int pageNumber, int pageSize) {
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	@Override
	public int getPageNumber() {
		return pageNumber;
	}

	@Override
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Page 0 starts at record 0, page 1 at record pageSize, and so on.
	 */
	@Override
	public int getOffset() {
		// For example, page 2 with a size of 20 gives an offset of 40.
		return pageNumber * pageSize;
	}
}
