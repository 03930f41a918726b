/*
 * Holds every network endpoint address the app calls, as static final strings. Most are built by
 * appending a dot-separated module.controller.action name, sometimes under an extra cache/
 * segment, to the shared server_ip base, so that one base retargets them together. A few addresses
 * on other hosts, or in slash-separated form, are written out in full and ignore server_ip. Each
 * value is a constant expression, so Java inlines it into the classes that read it, and those
 * classes must be recompiled after any value changes.
 */
package com.draroto.utils;

public class UrlConstants {
    /**
     * The trailing slash is required because every suffix below starts without one; for example,
     * server_ip + "catalog.index.getAppUrl" becomes ".../index/uri/catalog.index.getAppUrl".
     */
    public static final String server_ip = "https://www.grocer.example/mobile/v1/index/uri/";

    /**
     * A suffix that starts with "cache/" adds a path segment before the action name, so the same
     * action with and without that prefix gives two different addresses; keep the prefix exactly
     * as written when editing.
     */
    public static final String home_url = server_ip
            + "cache/catalog.product.getHomeCategoryProducts";
    public static final String GET_PREFERENTIAL_LIST = server_ip
            + "catalog.index.getPreferentialList";

    /**
     * Banner list, also reached under the cache/ segment.
     */
    public static final String banner_url = server_ip
            + "cache/catalog.index.getBannerList";



    //优惠券列表
    public static final String GET_COUPON_LIST = "https://wx.grocer.example/couponcode/list";
    public static final String getAppUrl = server_ip
            + "catalog.index.getAppUrl";
    /**
     * Category products go under cache/, while fenlei further down requests
     * catalog.product.getCategoryList without it.
     */
    public static final String product_ejfl_url = server_ip
            + "cache/catalog.product.getCategoryProducts";
    public static final String product_detail_url = server_ip
            + "cache/catalog.product.getProductInfo";
    public static final String product_comment_url = server_ip
            + "cache/catalog.product.getProductReview";

    //登录接口
    public static final String login_url = server_ip
            + "customer.account.customerLogin";

    //退出登录
    public static final String Logout = server_ip
            + "customer.account.customerLogout";

    //忘记密码
    public static final String sendPwdVer = server_ip
            + "customer.account.sendResetPasswordVerifyCode";
    //验证忘记密码
    public static final String contrastPwdVer = server_ip
            + "customer.account.resetPasswordVerifyCode";
    //重置密码
    public static final String resetPwd = server_ip
            + "customer.account.resetPassword";

    //注册接口
    public static final String user_register = server_ip
            + "customer.account.customerRegister";
    //验证码
    public static final String verification_code = server_ip
            + "customer.account.getMobileVerifyCode";
    //购物车添加
    public static final String AddShoppingCar = server_ip
            + "checkout.cart.cartProductAdd";

    /**
     * The cart quantity update and delete calls share the checkout.cart module with AddShoppingCar
     * above.
     */
    public static final String UpdateShoppingCar = server_ip
            + "checkout.cart.updateCartProductQty";
    public static final String DeleteShoppingCar = server_ip
            + "checkout.cart.deleteCartProduct";


    /**
     * The address calls from here through AddAddress all live in the customer.account module and
     * differ only in the action name.
     */
    public static final String GetAddressList = server_ip
            + "customer.account.getAddressList";
    public static final String DefaultAddress = server_ip
            + "customer.account.setDefaultAddress";
    public static final String DeleteAddress = server_ip
            + "customer.account.deleteAddressInfo";
    public static final String UpdateAddress = server_ip
            + "customer.account.updateAddressInfo";
    public static final String AddAddress = server_ip
            + "customer.account.addAddressInfo";
    /**
     * Removes the balance discount from the cart; CANCEL_JIFEN below removes the points discount
     * through a separate action.
     */
    public static final String CANCEL_DISCOUNT = server_ip
            + "checkout.cart.cancelBalanceDiscount";
    public static final String CANCEL_JIFEN = server_ip
            + "checkout.cart.cancelPointsDiscount";

    /**
     * The cart contents are read through the getNewCartProductList action.
     */
    public static final String getShoppingCarInfo = server_ip
            + "checkout.cart.getNewCartProductList";

    public static final String getBalanceHistory = server_ip
            + "customer.account.getBalanceHistory";

    public static final String getCustomerInfo = server_ip
            + "customer.account.getCustomerInfo";

    /**
     * Resolves to the same customer.account.updateCustomerInfo address as getUserCommitBrith, but
     * the two constants are separate, so editing one leaves the other unchanged.
     */
    public static final String getUserInfoChange = server_ip
            + "customer.account.updateCustomerInfo";

    public static final String getUserUpdatePwd = server_ip
            + "customer.account.modifyPassword";

    /**
     * Points balance; the points history is a separate action, getPointsHistory.
     */
    public static final String getCustomerScore = server_ip
            + "customer.account.getCustomerScore";

    public static final String getCustomerCoupon = server_ip
            + "customer.account.getCouponList";
    public static final String getUserCommitBrith = server_ip
            + "customer.account.updateCustomerInfo";


    /**
     * Order queries and cancellation use customer.account, while order creation uses
     * checkout.onepage.
     */
    public static final String getOrderDetail = server_ip
            + "customer.account.getOrderDetails";
    public static final String MyOrder = server_ip
            + "customer.account.getCustomerOrderList";
    public static final String rechargeList = server_ip
            + "customer.account.getAddmoneyList";
    public static final String cancelOrder = server_ip
            + "customer.account.cancelOrder";

    /**
     * Creates the order through checkout.onepage; getMobileOrderId and getWechatPreid use the same
     * module.
     */
    public static final String orderCreate = server_ip
            + "checkout.onepage.orderCreate";
    /**
     * Reorder goes through the cart module, checkout.cart.customerReorder.
     */
    public static final String reOrding = server_ip
            + "checkout.cart.customerReorder";
    //物流信息
    public static final String wuliu = server_ip
            + "customer.account.getOrderTrack";

    /**
     * Plain district list; the Address constant below requests the cache/ variant named
     * getDistrictForIos.
     */
    public static final String getUserProvice = server_ip
            + "catalog.index.getDistrict";

    //区域列表（iOS 格式）
    public static final String Address = server_ip
            + "cache/catalog.index.getDistrictForIos";

    //配送时间
    public static final String SonghuoTime = server_ip
            + "catalog.index.getDeliveryDate";

    //评论商品
    public static final String AddReview = server_ip
            + "catalog.product.addReview";
    /**
     * Despite the constant's name, this address calls checkout.cart.setCartShipping.
     */
    public static final String default_discount = server_ip
            + "checkout.cart.setCartShipping";


    //发票类型
    public static final String InvoceType = server_ip
            + "cache/catalog.index.getInvoiceType";

    //添加收藏
    public static final String addWishList = server_ip
            + "customer.account.addWishList";

    //得到收藏
    public static final String getWish = server_ip
            + "customer.account.checkCustomerWish";

    //得到收藏列表
    public static final String getWishList = server_ip
            + "customer.account.getWishList";

    //删除收藏列表
    public static final String deleteWishListProduct = server_ip
            + "customer.account.deleteWishListProduct";

    //幸运一摇接口
    public static final String shakePoints = server_ip
            + "customer.account.shakePoints";


    /**
     * Calls checkout.cart.orderDiscount; coupon use and cancel have their own actions below.
     */
    public static final String addDiscount = server_ip
            + "checkout.cart.orderDiscount";

    //使用代金券
    public static final String getcoupone = server_ip
            + "checkout.cart.useCouponDiscount";

    //取消代金券
    public static final String cancel_coup = server_ip
            + "checkout.cart.cancelCouponDiscount";


    //绑定代金券
    public static final String addCustomerCoupon = "https://www.grocer.example/customer/account/addCustomerCoupon";

    /**
     * The same address as getCustomerAccount further down, both built from
     * customer.account.getCustomerMoney.
     */
    public static final String GET_CUSTOMER_MONEY = server_ip
            + "customer.account.getCustomerMoney";

    //提交商品评论
    public static final String getsaidan = server_ip
            + "catalog.product.addReview";
    //搜索接口
    public static final String productSearch = server_ip
            + "catalog.product.productSearch";
    //热词
    public static final String hotSearchList = server_ip
            + "catalog.index.hotSearchList";

    //充值
    public static final String addBalance = server_ip
            + "customer.account.addBalance";
    //支付成功通知
    public static final String getAlipaySucess = server_ip
            + "checkout.cart.onlinePayNotify";
    //支付宝
    public static final String getAlipay = server_ip
            + "alipay.payment.getAlipayMobileRequest";
    public static final String phone_share = server_ip
            + "catalog.product.getBigPictureProducts";
    /**
     * Duplicates getCustomerInfo above; both resolve to customer.account.getCustomerInfo.
     */
    public static final String getUserInfo = server_ip
            + "customer.account.getCustomerInfo";
    public static final String getCustomerAccount = server_ip
            + "customer.account.getCustomerMoney";
    public static final String getPointsHistory = server_ip
            + "customer.account.getPointsHistory";
    public static final String fenlei = server_ip
            + "catalog.product.getCategoryList";

    /**
     * Calls customer.account.weixinQuickRegister on the shared base.
     */
    public static final String getWechatToken = server_ip
            + "customer.account.weixinQuickRegister";
    public static final String getMobileOrderId = server_ip
            + "checkout.onepage.getMobileOrderId";
    /**
     * Calls checkout.onepage.getWeixinMobileRequest, in the same module as getMobileOrderId just
     * above.
     */
    public static final String getWechatPreid = server_ip
            + "checkout.onepage.getWeixinMobileRequest";
    //猜你喜欢
    public static final String GuessYouLike = server_ip
            + "cache/catalog.product.getCustomerLike";
    /**
     * Resolves to the same customer.account.addBalance address as addBalance.
     */
    public static final String addsBalance = server_ip
            + "customer.account.addBalance";
    /**
     * Uses the getbanner module under cache/, unlike the other banner call, which uses
     * catalog.index.
     */
    public static final String homeHtmlItem = server_ip
            + "cache/getbanner.index.getBannerZhang";

    //检测用户是否新用户
    public static final String weixinCheckBind = server_ip
            + "customer.account.weixinCheckBind";

    /**
     * Written out in full as a slash-separated path on the main host rather than in the dot-name
     * form, so changing server_ip does not affect it.
     */
    public static final String bindcouponbysharing = "https://www.grocer.example/getbanner/index/bindcouponbysharing";

    //app升级
    public static final String check_version = server_ip
            + "upgrade.android.getVersion";
    public static final String getRouterByScan = server_ip
            + "catalog.index.getRouterByScan";

    //在线客服
    public static final String customer_service = "http://chat16.live800.com/live800/chatClient/chatbox.jsp?companyID=YOUR_COMPANY_ID&configID=YOUR_CONFIG_ID&jid=YOUR_JID&from=singlemessage&isappinstalled=0";

    /**
     * This group and the flash-buy addresses below sit on the wx host with plain paths, so they
     * stay unchanged when server_ip changes.
     */
    public static final String getCustomerNum = "https://wx.grocer.example/couponcode/count";
    /**
     * The flash-buy payment-order check lives under the same sdg path as the flash-buy calls.
     */
    public static final String checkOrder = "https://wx.grocer.example/sdg/checkpayorder";
    public static final String getCartProduct = "https://wx.grocer.example/sdg/productlist";
    public static final String getCartInfo = "https://wx.grocer.example/sdg/vehiclelist";

//	********** 秒杀接口 **********

    /**
     * 附近地址
     */
    public static final String flashBuyNearAddress = "https://wx.grocer.example/sdg/nearaddress";

    /**
     * 保存最后一次所在地区
     */
    public static final String flashBuySaveLocation = "https://wx.grocer.example/sdg/savelocation";

    /**
     * 创建订单
     */
    public static final String flashBuyCreatOrder = "https://wx.grocer.example/sdg/createorder";

    //	 点击立刻支付时，请求通知服务器
    public static final String flashBuyNotifyServer = "https://wx.grocer.example/sdg/payorder";

    //	 订单列表
    public static final String flashBuyOrderList = "https://wx.grocer.example/sdg/orderlist";

    //	 订单详情
    public static final String flashBuyOrderDetail = "https://wx.grocer.example/sdg/orderdetail";

    //银行卡支付接口
    public static final String yhkPay = "https://www.grocer.example/payeco/payment/orderH5";


}
