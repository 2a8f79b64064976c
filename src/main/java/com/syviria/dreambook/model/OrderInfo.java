package com.syviria.dreambook.model;

/**
 * A WeChat recharge order from MXZ_RODER_NUM, read by fastjson.
 */
public class OrderInfo {

	private String orderNo;

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}
}
