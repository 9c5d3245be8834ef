package com.priridor.shome.utils;

/**
 * 回调接口: 适配器把点击的位置等参数交给界面处理
 */
public interface MyCallBack {
	void execution(Object... obj);
}
