/*
 * BaseLoginSdk is the login layer of the SDK. startLogin and loadAnnouncement store the calling
 * Activity weakly and a StatusCallback, then open MobileActivity pages, and onActivityResult reads
 * the result Intent, validates it and reports success or an exception back to that callback. A
 * successful login also triggers a voucher query and registers this object as the voucher
 * listener, and onVouchersShow then shows a timed popup over the stored Activity.
 * appendCommonParams adds a timestamp and an HMAC-SHA1 signature to outgoing request parameters
 * whenever a client key is set.
 */
package com.ss.union.login.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;

import com.ss.union.game.sdk.GameSdkManager;
import com.ss.union.game.sdk.TTGameConfig;
import com.ss.union.gamecommon.ToastPopup;
import com.ss.union.gamecommon.netlib.NameValuePair;
import com.ss.union.gamecommon.util.DigestUtils;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.EventLogger;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.app.onAnnouncementUpdateListener;
import com.ss.union.login.sdk.app.onVouchersResultListener;
import com.ss.union.login.sdk.model.AnnounceInfo;
import com.ss.union.login.sdk.c.IdVerifyFragment;
import com.ss.union.sdk.SdkType;
import com.ss.union.sdk.article.base.BaseSdk;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class BaseLoginSdk extends BaseSdk implements
		onAnnouncementUpdateListener,
		onVouchersResultListener {
	public interface ActionCallback {
		void onAction(int actionCode, String msg);
	}

	/**
	 * Receives status codes from notifyStatus; the message argument is always null.
	 */
	private ActionCallback actionCallback;
	private EventLogger eventTracker = new EventLogger("SDK_GAME");
	/**
	 * Written by startLogin and loadAnnouncement, and read later for login completion,
	 * announcements and voucher popups.
	 */
	private WeakReference<Activity> activityRef = null;
	private StatusCallback statusCallback;

	protected BaseLoginSdk(Context context, TTGameConfig config) {
		super(context, config, SdkType.NEWS);
	}

	private void notifyStatus(int status) {
		if (this.actionCallback != null) {
			this.actionCallback.onAction(status, null);
		}
	}

	/**
	 * A null argument is ignored, so the callback from an earlier call stays in place.
	 */
	private void setStatusCallback(StatusCallback statusCallback) {
		if (statusCallback != null) {
			this.statusCallback = statusCallback;
		}
	}

	private boolean handleAuthResult(int requestCode, int resultCode) {
		// Request code 8 is always consumed here, even when the result code matches neither case
		// and nothing is reported.
		if (requestCode == 8) {
			if (resultCode == IdVerifyFragment.resultSuccess) {
				UIUtils.displayToast(contextRef.get(), "认证成功");
				notifyStatus(IdVerifyFragment.resultSuccess);
			} else if (resultCode == IdVerifyFragment.resultClose) {
				notifyStatus(IdVerifyFragment.resultClose);
			}
			return true;
		}
		return false;
	}

	/**
	 * Result code 1000 is an error path that passes the Intent's "error" extra to onException. Any
	 * other result is treated as a login: it needs a non-empty open_id and a user_type of 14 or
	 * 12, otherwise onException is called and nothing else happens.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (handleAuthResult(requestCode, resultCode)) {
			return;
		}
		if (resultCode == 1000) {
			try {
				if (data != null) {
					String error = data.getStringExtra("error");
					if (!TextUtils.isEmpty(error)) {
						if (statusCallback != null) {
							statusCallback.onException(
									new RuntimeException(error));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (data == null) {
				return;
			}

			try {
				// 获取登录的相关参数
				String loginId = data.getStringExtra("login_id");
				long uid = data.getLongExtra("user_id", 0);
				int uidType = data.getIntExtra("user_type", -1);
				String openId = data.getStringExtra("open_id");

				if (TextUtils.isEmpty(openId)) {
					if (statusCallback != null) {
						statusCallback.onException(new Exception(
								"can't find the openID"));
					}
					return;
				}

				if (uidType != 14 && uidType != 12) {
					if (statusCallback != null) {
						statusCallback
								.onException(new Exception("uid_type error"));
					}
					return;
				}

				// Login completion, the voucher query and the listener registration only run when
				// a status callback is set.
				if (statusCallback != null) {
					statusCallback.onSuccess(loginId, uid, openId, uidType);
					onLoginCompleted(activityRef.get());
					SpipeData.instance().queryVouchers();
					SpipeData.instance().addConpouListener(this);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onContextReady(Context context) {
		super.onContextReady(context);
	}

	protected void onLoginCompleted(Activity activity) {

	}

	protected void launchLoginPage() {
		// The call is reported before the Activity is checked, so it is counted even when no page
		// opens.
		GameSdkManager.getInstance().reportUmeng(
				"SDK_GAME", "call_login", 0L, 0L, true, null);
		if (this.activityRef == null || this.activityRef.get() == null) {
			return;
		}
		Activity activity = this.activityRef.get();
		// The auto-login setting chooses which MobileActivity page opens; both use request code 2.
		if (GameSdkManager.getInstance().isAutoLogin()) {
			MobileActivity.startAutoCode(activity, 2);
		} else {
			MobileActivity.startSelectCode(activity, 2);
		}

	}

	public boolean isLoggedIn() {
		SpipeData dat = SpipeData.instance();
		// Both conditions are needed: the login flag must be set and the login type must not be
		// -1.
		return (dat.isLogin() && (dat.getLoginType() != -1));
	}

	public void logout(LogoutCallback loCallback) {
		if (loCallback == null) {
			// A null callback fails fast rather than reaching SpipeData.
			throw new IllegalArgumentException(
					"LogoutCallback cannot be null");
		} else {
			SpipeData.instance().loginOut(loCallback);
		}
	}

	@Override
	protected void registerTypes(SdkType type, Map<String, Integer> aMap) {
		super.registerTypes(type, aMap);

		if (type != null && aMap != null) {
			String key;
			// Both cases map the same eight generic keys, to resources prefixed "news_" or
			// "essay_"; other types get only what the superclass adds.
			switch (type) {
				case NEWS:
					key = "sdk_name";
					aMap.put(key, ResourcesId.inst().getId("string", "news_sdk_name"));
					key = "user_agreement";
					aMap.put(key, ResourcesId.inst().getId("string", "news_user_agreement"));
					key = "login_toutiao";
					aMap.put(key, ResourcesId.inst().getId("string", "news_login_toutiao"));
					key = "user_agreement_title";
					aMap.put(key, ResourcesId.inst().getId("string", "news_user_agreement_title"));
					key = "error_user_agreement_disagree";
					aMap.put(key, ResourcesId.inst().getId("string", "news_error_user_agreement_disagree"));
					key = "login_frag_title";
					aMap.put(key, ResourcesId.inst().getId("string", "news_login_frag_title"));
					key = "login_frag_desc";
					aMap.put(key, ResourcesId.inst().getId("string", "news_login_frag_desc"));
					key = "bind_prompt2";
					aMap.put(key, ResourcesId.inst().getId("string", "news_bind_prompt2"));
					break;
				case ESSAY:
					key = "sdk_name";
					aMap.put(key, ResourcesId.inst().getId("string", "essay_sdk_name"));
					key = "user_agreement";
					aMap.put(key, ResourcesId.inst().getId("string", "essay_user_agreement"));
					key = "login_toutiao";
					aMap.put(key, ResourcesId.inst().getId("string", "essay_login_toutiao"));
					key = "user_agreement_title";
					aMap.put(key, ResourcesId.inst().getId("string", "essay_user_agreement_title"));
					key = "error_user_agreement_disagree";
					aMap.put(key, ResourcesId.inst().getId("string", "essay_error_user_agreement_disagree"));
					key = "login_frag_title";
					aMap.put(key, ResourcesId.inst().getId("string", "essay_login_frag_title"));
					key = "login_frag_desc";
					aMap.put(key, ResourcesId.inst().getId("string", "essay_login_frag_desc"));
					key = "bind_prompt2";
					aMap.put(key, ResourcesId.inst().getId("string", "essay_bind_prompt2"));
					break;
			}
		}
	}

	protected void setActionCallback(ActionCallback callback) {
		this.actionCallback = callback;
	}

	protected void showAnnouncement(ArrayList<AnnounceInfo> announces) {
		// Opened with request code 14 on the Activity stored by the last startLogin or
		// loadAnnouncement.
		MobileActivity.startAnnounceCode(this.activityRef.get(), 14,
				announces);
	}

	public void loadAnnouncement(Activity activity,
			StatusCallback statusCallback) {
		// A null Activity makes the whole call a no-op, so no query or listener registration
		// happens.
		if (activity != null) {
			this.activityRef = new WeakReference<Activity>(activity);
			this.setStatusCallback(statusCallback);
			SpipeData.instance().queryAnnounce();
			SpipeData.instance().addAnnouncementListener(this);
		}
	}

	public void startLogin(Activity activity, int requestCode,
			StatusCallback statusCallback) {
		if (activity != null) {
			this.activityRef = new WeakReference<Activity>(activity);
			this.setStatusCallback(statusCallback);
			MobileActivity.startChangeAccount(activity, requestCode);
		}
	}

	@Override
	public void appendCommonParams(List<NameValuePair> params, boolean isPost) {
		super.appendCommonParams(params, isPost);
		String key = this.getClientKey();
		// Requests are only signed when a client key is set; otherwise only the superclass
		// parameters are added.
		if (!StringUtils.isEmpty(key)) {
			try {
				long time = System.currentTimeMillis();
				String method = isPost ? "post" : "get";
				// The TreeMap sorts the keys, so the signed string is always in this order:
				// client_key=…&magic=…&method=…&timestamp=…&version=….
				TreeMap paramsMap = new TreeMap();
				paramsMap.put("client_key", this.getClientKey());
				paramsMap.put("timestamp", String.valueOf(time));
				paramsMap.put("version",
						String.valueOf(GameSdkManager.getInstance().getSdkVersion()));
				paramsMap.put("magic", "YOUR_SIGN_MAGIC");
				paramsMap.put("method", method);
				StringBuilder sb = new StringBuilder();
				Iterator iter = paramsMap.entrySet().iterator();
				int count = 0;

				// sorted key=value pairs joined with '&'
				while (iter.hasNext()) {
					Map.Entry e = (Map.Entry) iter.next();
					sb.append((String) e.getKey()).append("=")
							.append((String) e.getValue());
					// The '&' goes after every pair except the last, so the five entries give four
					// separators.
					++count;
					if (count != paramsMap.size()) {
						sb.append("&");
					}
				}

				if (Logger.debug()) {
					Logger.d("AdsSdk",
							URLEncoder.encode(sb.toString(), "utf-8"));
				}

				// The sorted string is URL-encoded before signing, and the HMAC key is the client
				// key.
				String encoded = URLEncoder.encode(sb.toString(), "utf-8");
				if (Logger.debug()) {
					Logger.d("AdsSdk", encoded);
					Logger.d("AdsSdk", Base64.encodeToString(
							DigestUtils.hmacSHA1(encoded, key), Base64.DEFAULT));
				}

				// Base64.DEFAULT appends a line break. HMAC-SHA1 gives 20 bytes,
				// which encode to 28 chars plus "\n", so stripping leaves 28 chars.
				encoded = Base64
						.encodeToString(DigestUtils.hmacSHA1(encoded, key), Base64.DEFAULT)
						.replace("\n", "");
				// The timestamp sent is the same value that went into the signed string.
				params.add(new NameValuePair("timestamp", String.valueOf(time)));
				params.add(new NameValuePair("sign", encoded));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onVouchersShow(String result) {
		try {
			// Without a live Activity there is no window to attach the popup to, so nothing is
			// shown or reported.
			if (activityRef == null || activityRef.get() == null) {
				return;
			}
			eventTracker.reportEvent(contextRef.get(), "coupon_remind", "coupon_remind_show");
			final ToastPopup mPopup = new ToastPopup(contextRef.get(), result);
			mPopup.showAtLocation(activityRef.get().getWindow().getDecorView(), Gravity.TOP, 0, 0);
			// The popup is released when the three-second countdown ends; the one-second ticks do
			// nothing.
			CountDownTimer timer = new CountDownTimer(3000, 1000) {
				@Override
				public void onFinish() {
					mPopup.release();
				}

				@Override
				public void onTick(long millisUntilFinished) {

				}
			};
			timer.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
