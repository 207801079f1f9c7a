/*
 * Declares the single callback through which the SDK reports results to the game as an int code
 * plus a message. Codes are grouped by operation: init 1–2, login 11–13, logout 21–23, payment
 * 31–46, user info 61–63, platform 71–73, account switch 81–83, exit 91 and 107–108, order queries
 * 101–104, role submission 110–111, push 201–202, limits 1053–1055, and -1 for bad parameters.
 */
package com.baidu.mgame.onesdk.callbacks;

public interface OneSDKListener {

	/**
	 * 初始化成功
	 */
	int INIT_SUCCESS = 1;
	
	/**
	 * 初始化失败
	 */
	int INIT_FAIL = 2;	

	/**
	 * 登录成功
	 */
	int LOGIN_SUCCESS = 11;
	
	/**
	 * Login, logout and account switch follow the same pattern: success, then success+1 for
	 * failure and success+2 for cancel.
	 */
	int LOGIN_FAIL = 12;
	
	int LOGIN_CANCEL = 13;
	
	int ACCOUNTSWITCH_SUCCESS = 81;
	
	int ACCOUNTSWITCH_FAIL = 82;
	
	int ACCOUNTSWITCH_CANCEL = 83;
	
	
	/**
	 * 注销成功
	 */
	int LOGOUT_SUCCESS = 21;
	
	int LOGOUT_FAIL = 22;
	
	int LOGOUT_CANCEL = 23;
	
	/**
	 * 支付成功
	 */
	int PAYMENT_SUCCESS = 31;
	
	/**
	 * Shares the 3x payment block with success (31) and failure (33).
	 */
	int REPLACEMENT_SUCCESS=32;
	/**
	 * 支付失败
	 */
	int PAYMENT_FAIL = 33;
	
	/**
	 * 参数错误
	 */
	int PARAM_ERROR = -1;
	/**
	 * 未获取到订单号
	 */
	int PAYMENT_FAIL_GET_ORDERNO=34;
	/**
	 * 重复购买
	 */
	int PAYMENT_FAIL_REPEAT=35;
	/**
	 * 未知错误
	 */
	int PAYMENT_FAIL_UNKNOWN=36;
	/**
	 * 支付过程中用户取消
	 */
	int PAYMENT_CANCEL = 42;
	
	/**
	 * 支付过程中用户正在支付
	 */
	int PAYMENT_WAITING = 41;
	
	/**
	 * 触顶的回调
	 */
	int PAYMENT_LIMIT = 1055;

	/**
	 * 同步订单成功回来数据
	 */
	int SYNCORDER_SUCCESS = 44;
	
	/**
	 * 退出游戏
	 */
	int EXIT_GAME = 91;
	
	/**
	 * 校验用户数据有效
	 */
	int USERINFO_VALID = 61;
	
	
	int USERINFO_SUCCESS = 62;
	
	
	int USERINFO_FAIL = 63;
	
	/**
	 * 退出游戏，退出游戏对话框成功
	 */
	int EXITGAME_SUCCESS = 107;

	/**
	 * 退出游戏,退出游戏对话框失败
	 */
	int EXITGAME_FAIL = 108;

	/**
	 * 查询订单状态成功
	 */
	int QUERY_ORDER_STATUS_SUCCESS = 101;
	/**
	 * 查询订单状态失败
	 */
	int QUERY_ORDER_STATUS_FAIL = 102;
	/**
	 * 该订单状态处理中
	 */
	int QUERY_ORDER_STATUS_DEALING = 103;
	/**
	 * 该订单状态未知
	 */
	int QUERY_ORDER_STATUS_UNKNOWN = 104;
	
	/**
	 * Product detail results take 45 and 46, just after the sync order code 44.
	 */
	int PAYMENT_PRODUCTDETAIL_SUCCESS = 45;
	
	int PAYMENT_PRODUCTDETAIL_FAIL = 46;
	
	/**
	 * 提交角色信息成功
	 */
	int SUBMITROLEINFO_SUCCESS = 110;

	/**
	 * 提交角色信息失败
	 */
	int SUBMITROLEINFO_FAIL = 111;

	/**
	 * Both login limit codes sit in the 1000s next to PAYMENT_LIMIT (1055), apart from the small
	 * operation blocks.
	 */
	int LOGIN_LIMIT_OLD = 1054;

	int LOGIN_LIMIT_NEW = 1053;

	/**
	 * Every constant in this interface has a distinct value, so a listener can switch on
	 * responseCode alone.
	 */
	int PUSH_RECEIVED = 201;

	int PUSH_BIND = 202;

	/**
	 * 平台进入成功
	 */
	int PLATFORM_ENTER = 71;

	/**
	 * 平台进入失败
	 */
	int	PLATFORM_ENTER_FAIL = 72;

	/**
	 * 平台退出成功
	 */
	int	PLATFORM_BACK = 73;

	/**
	 * 渠道执行回调
	 * @param responseCode
	 * @param callbackMsg
	 */
	void onCallBack(int responseCode, String callbackMsg);
	
}
