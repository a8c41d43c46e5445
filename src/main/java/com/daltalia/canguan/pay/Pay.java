/*
 * Common contract for payment channels: pay starts a payment and handleResult reports its outcome.
 */
package com.daltalia.canguan.pay;

public interface Pay {
	
	public static final int SHOPCAR = 0;
	public static final int ORDERLIST = 1;
	public static final int ORDERDETAIL = 2;
	
	/**
	 * Channel codes that PayFactory compares with the user's stored pay type.
	 */
	public final static int AliPay = 0;
	public final static int WeiXin = 1;
	public final static int UnionPay = 2;

	void pay(int type, Object data);

	void handleResult(int type, String result);
}
