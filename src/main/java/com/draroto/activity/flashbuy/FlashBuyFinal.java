/*
 * Shared String constants for the flash-sale code, whose values name cart, WeChat payment, address
 * and coordinate, selected cart, local id, total price and driver name entries.
 */
package com.draroto.activity.flashbuy;

public class FlashBuyFinal {
	public  static final String CARTINHERE = "inhere";
	public static final String WECHAT_SUCCESS_FLAG = "iswechatpay";
	
	public static final String ADDRESS = "address";
	public static final String LAT = "lat";
	public static final String LNG = "lng";
	
	//多个购物车ids
	public static final String SELECTED_CART = "selected_cart";
    public static final String LOCALID = "localId";

    public static final String TOTAL_PRICES = "total prices";
    public static final String DRIVER_NAME = "driver_name";
}
