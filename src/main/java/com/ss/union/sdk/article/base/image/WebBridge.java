/*
 * Turns navigations and queued script calls from a WebView page into native actions such as
 * logging, downloads, image viewers, closing pages, account binding and app info. A URL with the
 * bridge scheme whose host is in nativeHosts is posted to a main-looper handler and handled by
 * handleUri. The two queue URLs make the page hand back its pending calls as Base64 JSON, which
 * parseMsgQueue splits into JsMessage objects that processJsMessage runs through dispatchJsCall
 * before sendCallback returns results to the page. Context, WebView, fragment, dialog and image
 * listener are all held weakly, so each action first resolves them and quietly does nothing when
 * they are gone.
 */
package com.ss.union.sdk.article.base.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ss.union.game.sdk.GameSdkManager;
import com.ss.union.gamecommon.util.ClipboardCompat;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.ToolUtils;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.app.EventLogger;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.app.UserBindUtils;
import com.ss.union.login.sdk.fragment.AnnouncePopFragment;
import com.ss.union.login.sdk.model.AnnounceInfo;
import com.ss.union.login.sdk.model.LoginInfo;
import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.data.AdsAppBaseActivity;
import com.ss.union.sdk.article.base.data.ImageItem;
import com.ss.union.sdk.article.base.util.AppUtil;
import com.ss.union.sdk.common.AppEnvironment;
import com.ss.union.sdk.common.app.AbsActivity;
import com.ss.union.sdk.common.applog.AppLog;
import com.ss.union.sdk.pay.SSPayManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来处理 Webview 的bytedance协议或者js bridge消息
 * 
 */
public class WebBridge implements WeakHandler.IHandler
{
	private static final String TAG = WebBridge.class.getSimpleName();
	/**
	 * One static 8 KB buffer shared by every instance; parseImageListFromUri locks on it, and it
	 * caps the inflated image-list payload.
	 */
	private static final byte[] inflateBuffer = new byte[8192];
	/**
	 * Hosts accepted by isHandledUri. handleUri also knows closeAnnounce and openBrowser, which
	 * are absent here, so a URI with those hosts arriving through reportLocalEvent is never
	 * posted.
	 */
	private static Map<String, Boolean> nativeHosts;
	/** Hosts of the SDK's own pages (game center, notices): only these get appInfo, and only over https. */
	private static Map<String, Boolean> safeHosts;
	/**
	 * Both maps are filled once when the class loads and are only read afterwards.
	 */
	static
	{
		nativeHosts = new ConcurrentHashMap<String, Boolean>();
		nativeHosts.put("log_event", true);
		nativeHosts.put("open", true);
		nativeHosts.put("download_app", true);
		nativeHosts.put("disable_swipe", true);
		nativeHosts.put("view_image_list", true);
		nativeHosts.put("close_current_page", true);
		nativeHosts.put("private", true);
		nativeHosts.put("dispatch_message", true);
		safeHosts = new ConcurrentHashMap<String, Boolean>();
		safeHosts.put("portal.example", true);
		safeHosts.put("api3.gamehost.example", true);
	}

	public WebBridge(ArticleHost host, Context context)
	{
		this.host = host;
		this.contextRef = new WeakReference<Context>(context);
		// Bound to the main looper, so handleMsg, which touches views and activities, runs on the
		// UI thread even when a message is posted from another thread.
		handler = new WeakHandler(Looper.getMainLooper(), this);
	}

	public void setWebView(WebView view)
	{
		this.webViewRef = new WeakReference<WebView>(view);
	}

	public void setImageListener(DataListCallback listener)
	{
		// Cleared first so that passing null drops any listener set earlier.
		imageListenerRef = null;
		if (listener != null)
			imageListenerRef = new WeakReference<DataListCallback>(listener);
	}

	/**
	 * Does nothing on API 17 and above; below it, only URLs starting with the bridge scheme prefix
	 * are forwarded, and isHandledUri still filters the host.
	 */
	void handleUrlBeforeApi17(String url)
	{
		// 针对 API < 17 的版本，使用特定的方法来做js bridge
		if (!isApi17OrAbove())
		{
			if (url != null && url.startsWith("bytedance://"))
			{
				reportLocalEvent(url);
			}
		}
	}
	protected Handler handler;
	public void setFragment(Fragment f)
	{
		if (f!= null) {
			fragmentRef = new WeakReference<>(f);
		} else {
			fragmentRef = null;
		}
	}
	static boolean isApi17OrAbove()
	{
		// JELLY_BEAN_MR1 is API level 17.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}
	/**
	 * Returns true as soon as the URI is accepted and queued; the work runs later in handleMsg, so
	 * true does not mean the action succeeded. A null host, an empty URL or any exception gives
	 * false.
	 */
	@JavascriptInterface
	private boolean reportLocalEvent(String url)
	{
		Logger.d(TAG, "reportLocalEvent: " + url);
		boolean res = false;
		try {
			if (host == null)
				return false;
			if (StringUtils.isEmpty(url))
				return false;
			Uri uri = Uri.parse(url);
			if (isHandledUri(uri))
			{
				res = true;
				Message m = handler.obtainMessage(WHAT_HANDLE_URI);
				m.obj = uri;
				handler.sendMessage(m);
			}
		} catch (Exception ex) {
		}
		return res;
	}

	/**
	 * True only when the scheme matches exactly and the host is a key of nativeHosts; for example
	 * host open passes, while an http URL or a null URI gives false.
	 */
	public boolean isHandledUri(Uri uri)
	{
		boolean res = false;
		if (uri != null)
		{
			try {
				String scheme = uri.getScheme();
				if ("bytedance".equals(scheme))
				{
					String host = uri.getHost();
					if (nativeHosts.containsKey(host))
					{
						res = true;
					}
				}
			} catch (Exception ex) {
			}
		}
		return res;
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onDestroy()
	{
	}

	/**
	 * Needs a non-null host for the dialog builder. Any dialog still showing is dismissed first,
	 * so only one prompt is visible at a time.
	 */
	void showGeoPermissionDialog(final String origin, final GeolocationPermissions.Callback callback)
	{
		if (StringUtils.isEmpty(origin) || callback == null)
			return;
		Activity activity = getActivity();
		if (activity == null)
			return;
		AlertDialog dialog = null;
		if (dialogRef != null)
		{
			dialog = dialogRef.get();
		}
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
		AlertDialog.Builder builder = host.createDialogBuilder(activity);
		builder.setTitle(ResourcesId.inst().getId("string", "geo_dlg_title"));
		// The origin is inserted into the localized message as a format argument.
		builder.setMessage(activity.getString(ResourcesId.inst().getId("string", "geo_dlg_message"), origin));
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index)
			{
				if (index == DialogInterface.BUTTON_NEGATIVE)
				{
					callback.invoke(origin, false, false);
					dialog.dismiss();
				} else if (index == DialogInterface.BUTTON_POSITIVE)
				{
					callback.invoke(origin, true, true);
					dialog.dismiss();
				}
			}
		};
		builder.setNegativeButton(ResourcesId.inst().getId("string", "geo_dlg_disallow"), listener);
		builder.setPositiveButton(ResourcesId.inst().getId("string", "geo_dlg_allow"), listener);
		// Not cancelable, so the callback is answered only through one of the two buttons; allow
		// grants and retains the permission, disallow refuses without retaining.
		builder.setCancelable(false);

		dialog = builder.show();

		// Held weakly so the dialog is not kept alive past its activity; dismissGeoDialog and the
		// next call read it back.
		dialogRef = new WeakReference<AlertDialog>(dialog);
	}

	/**
	 * Only hides a showing dialog; the geolocation callback is not invoked here.
	 */
	void dismissGeoDialog()
	{
		AlertDialog dialog = null;
		if (dialogRef != null)
		{
			dialog = dialogRef.get();
		}
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	/**
	 * One entry of the page's message queue, filled by parseMsgQueue and consumed by
	 * processJsMessage.
	 */
	protected static class JsMessage
	{
		public String msgType; // call, callback
		/** for 'call' msgType */
		String func;
		/** for 'callback' and 'call' msgType */
		String callbackId;
		/** params for callback, params for call */
		public JSONObject params;
	}

	/**
	 * Built lazily on the first appInfo call and reused by every later one; the flag is set before
	 * filling, so a failure while filling is not retried.
	 */
	private final JSONArray supportList = new JSONArray();
	private boolean supportListInitialized;
	/**
	 * Receives the log_event calls that arrive through the message queue.
	 */
	EventLogger gameLog = new EventLogger("SDK_GAME");
	private static final int WHAT_PROCESS_JS_MSG_QUEUE = 11;

	private static final int WHAT_HANDLE_URI = 10;

	/**
	 * Runs on the main thread. Exceptions on the URI path are swallowed, those on the queue path
	 * are printed, and unknown codes are ignored.
	 */
	@Override
	public void handleMsg(Message msg) {
		if (msg == null) {
			return;
		}
		switch (msg.what) {
			case WHAT_HANDLE_URI:
				try {
					Uri uri = null;
					if (msg.obj instanceof Uri) {
						uri = (Uri) msg.obj;
					}
					if (uri != null) {
						handleUri(uri);
					}
				} catch (Exception e) {
				}
				break;
			case WHAT_PROCESS_JS_MSG_QUEUE:
				if (msg.obj instanceof JsMessage) {
					try {
						processJsMessage((JsMessage) msg.obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}

	/**
	 * Chooses the action by URI host; each branch resolves its weak references again, and any
	 * exception is logged instead of rethrown.
	 */
	public void handleUri(Uri uri)
	{
		try
		{
			String thost = uri.getHost();
			if ("closeAnnounce".equals(thost)) {
				// Acts only when the current fragment is an AnnouncePopFragment.
				if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get() instanceof AnnouncePopFragment) {
					((AnnouncePopFragment)fragmentRef.get()).closeAnnounce();
				}
			} else if ("openBrowser".equals(thost)) {
				if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get() instanceof AnnouncePopFragment) {
					((AnnouncePopFragment)fragmentRef.get()).openUpdateUrl();
				}
			} else if ("log_event".equals(thost)) {
				reportLogEvent(uri);
			} else if ("download_app".equals(thost))
			{
				String name = uri.getQueryParameter("app_name");
				String url = uri.getQueryParameter("download_url");
				AppUtil.downloadApp(url, name, contextRef.get(), true);
			} else if ("disable_swipe".equals(thost))
			{
				Context context = contextRef != null ? contextRef.get() : null;
				if (context instanceof SwipeControl)
				{
					((SwipeControl) context).disableSwipe();
				}
			} else if ("view_image_list".equals(thost))
			{
				// An explicitly set listener wins; otherwise the context is used if it implements
				// DataListCallback. Nothing is shown when neither exists or no image parses.
				try {
					DataListCallback listener = null;
					if (imageListenerRef != null)
						listener = imageListenerRef.get();
					if (listener == null) {

						Context context = contextRef != null ? contextRef.get() : null;
						if (context instanceof DataListCallback) {
							listener = (DataListCallback) context;
						}
					}
					if (listener != null) {
						List<ImageItem> items = new ArrayList<ImageItem>();
						int index = parseImageListFromUri(uri, items);
						if (!items.isEmpty()) {
							listener.showDataList(items, index);
						}
					}
				} catch (Exception ex) {
				}
			} else if ("close_current_page".equals(thost))
			{
				Context context = contextRef.get();
				if (context instanceof Activity)
				{
					((Activity) context).finish();
				}
			} else if ("private".equals(thost) || "dispatch_message".equals(thost))
			{
				// Both hosts are passed on as the full URL string so dispatchBridgeUrl can match
				// its exact prefixes.
				dispatchBridgeUrl(uri.toString());
			}
		} catch (Exception ex)
		{
			Logger.w(TAG, "handleUri exception: " + ex);
		}
	}

	/**
	 * Writes app, SDK, device, account and network fields into result, which becomes the callback
	 * params. appName falls back to the SDK name because getCustomAppName returns null. Always
	 * returns true; dispatchJsCall calls it only after isSafePage passes.
	 */
	private boolean fillAppInfo(JSONObject result) throws JSONException
	{
		if (!supportListInitialized)
		{
			supportListInitialized = true;
			List<String> tempList = new ArrayList<String>();
			fillSupportList(tempList);
			try {
				for (String item : tempList) {
					supportList.put(item);
				}
			} catch (Exception ex) {
			}
		}
		AppEnvironment environment = host.getAppEnvironment();
		String appname = getCustomAppName();
		if (StringUtils.isEmpty(appname)) {
			appname = environment.getSdkName();
		}
		result.put("appName", appname);
		result.put("appVersion", environment.getVersionName());

		result.put("sdk_version", GameSdkManager.getInstance().getSdkVersion());
		result.put("deviceId", AppLog.getDeviceId());
		result.put("userid", SpipeData.instance().getUserId());
		result.put("username", SpipeData.instance().getScreenName());
		result.put("avator", SpipeData.instance().getmAvatarUrl());
		result.put("clientkey", GameSdkManager.getInstance().getClientKey());
		result.put("clientkey_douyin", GameSdkManager.getInstance().getClientKeyDouYin());
		result.put("login_type", SpipeData.instance().getLoginType());
		result.put("access_token", SSPayManager.getInstance().getAccessToken());
		result.put("gameID", SpipeData.instance().getGameId());
		result.put("login_id", SpipeData.instance().getLogin_id());
		result.put("openID", SpipeData.instance().getOpenId());
		result.put("playerID", SpipeData.instance().getmPlayerID());
		result.put("user_type", SpipeData.instance().getUidType());
		result.put("netType", NetworkUtils.getNetworkAccessType(environment.getContext()));
		// Visitor logins send an empty phone string rather than a mobile number.
		result.put("phone", SpipeData.instance().isVisitorLogin() ? "" : SpipeData.instance().getMobile());
		result.put("supportList", supportList);
		Log.e(TAG, "getAppInfo");
		return true;
	}
	private String getCustomAppName()
	{
		return null;
	}
	/**
	 * The function names advertised to the page in supportList, appended in this order.
	 */
	private void fillSupportList(List<String> supportList)
	{
		supportList.add("isAppInstalled");
		supportList.add("appInfo");
		supportList.add("open");
		supportList.add("close");
		supportList.add("gallery");
	}

	/**
	 * The data parameter is URL-safe Base64 of deflated JSON holding an array of image objects;
	 * index is an optional integer and is 0 when absent. An exception after some items were added
	 * leaves them in the list and returns 0; for example a non-numeric index still yields the
	 * parsed images with index 0.
	 */
	private int parseImageListFromUri(Uri uri, List<ImageItem> list)
	{
		int index = 0;
		if (list == null)
		{
			return index;
		}

		try
		{
			String data = uri.getQueryParameter("data");

			if (!StringUtils.isEmpty(data))
			{
				byte[] input = Base64.decode(data, Base64.URL_SAFE);
				Inflater decompresser = new Inflater();
				decompresser.setInput(input);
				int result = 0;

				// Locked because the buffer is static and shared by every instance.
				synchronized (inflateBuffer)
				{
					try {
						result = decompresser.inflate(inflateBuffer);
					} finally {
						// In a finally block so the Inflater's native memory is released even when
						// inflate throws.
						decompresser.end();
					}
					// Nothing inflated, or a result that fills the whole buffer, ends parsing with
					// an empty list; the payload must inflate to at most 8191 bytes.
					if (result <= 0 || result >= inflateBuffer.length)
					{
						return index;
					}

					data = new String(inflateBuffer, 0, result, "UTF-8");
				}

				JSONArray imageList = new JSONArray(data);
				int count = imageList.length();
				for (int i = 0; i < count; i++)
				{
					ImageItem item = ImageItem.fromJson(imageList.getJSONObject(i), false);
					list.add(item);
				}
				data = uri.getQueryParameter("index");
				if (!StringUtils.isEmpty(data))
				{
					index = Integer.parseInt(data);
				}
			}
		} catch (Exception ex)
		{
			Logger.w(TAG, "view_image_list exception: " + ex);
		}
		return index;
	}

	/**
	 * Missing or non-numeric value and ext_value stay 0, because parseLong fails and the exception
	 * is ignored.
	 */
	private void reportLogEvent(Uri uri)
	{
		String category = uri.getQueryParameter("category");
		String tag = uri.getQueryParameter("tag");
		String label = uri.getQueryParameter("label");
		long value = 0;
		long extValue = 0;
		try
		{
			value = Long.parseLong(uri.getQueryParameter("value"));
		} catch (Exception ex)
		{
		}
		try
		{
			extValue = Long.parseLong(uri.getQueryParameter("ext_value"));
		} catch (Exception ex)
		{
		}
		AppLog.trackEventWithDuration(getActivity(), category, tag, label, value, extValue);
	}


	/**
	 * Two forms are handled: the exact dispatch_message URL asks the page to flush its queue, and
	 * a private/setresult URL carries the flushed queue back as scene and payload.
	 */
	public void dispatchBridgeUrl(String msg)
	{
		if (msg != null && msg.startsWith("bytedance://")) {
			try {
				if (msg.equals("bytedance://dispatch_message/")) {
					// bytedance://dispatch_message/
					WebView webView = getWebView();
					if (webView != null) {
						Log.e(TAG, "checkBridgeSchema: "  + msg);
						// Runs script in the page that makes it fetch its queue; the page answers
						// with a setresult URL that comes back through this method.
						webView.loadUrl("javascript:ToutiaoJSBridge._fetchQueue();void(0);");
					}
				} else if (msg.startsWith("bytedance://private/setresult/")) {
					// bytedance://private/setresult/SCENE_FETCHQUEUE&payload
					final int prefix_len = "bytedance://private/setresult/".length();
					// The search starts after the prefix. For prefix plus SCENE_FETCHQUEUE&abc,
					// scene is SCENE_FETCHQUEUE and payload is abc; without '&', or with another
					// scene or an empty payload, nothing happens.
					int index = msg.indexOf('&', prefix_len);
					if (index > 0) {
						String scene = msg.substring(prefix_len, index);
						String payload = msg.substring(index+1);
						if (scene.equals("SCENE_FETCHQUEUE") && payload.length() > 0) {
							parseMsgQueue(payload);
						}
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Each entry needs __msg_type and a non-empty func, while __callback_id is optional. Valid
	 * entries are posted one by one in array order; an exception, such as a missing __msg_type,
	 * stops the loop, but entries already posted still run.
	 */
	private void parseMsgQueue(String payload) {
		try {
			String json = new String(Base64.decode(payload, Base64.NO_WRAP));
			if (Logger.debug())
				Logger.d(TAG, json);
			JSONArray list = new JSONArray(json);
			int count = list.length();
			for (int i=0; i<count; i++) {
				JSONObject item = list.getJSONObject(i);
				JsMessage msg = new JsMessage();
				msg.msgType = item.getString("__msg_type");
				msg.callbackId = item.optString("__callback_id", null);
				msg.func = item.optString("func");
				msg.params = item.optJSONObject("params");
				if (StringUtils.isEmpty(msg.msgType)
						|| StringUtils.isEmpty(msg.func)) {
					continue;
				}
				Message m = handler.obtainMessage(WHAT_PROCESS_JS_MSG_QUEUE);
				m.obj = msg;
				handler.sendMessage(m);
			}
		} catch (Exception ex) {
			if (Logger.debug())
				Logger.w(TAG, "failed to parse jsbridge msg queue " + payload);
			else
				Logger.w(TAG, "failed to parse jsbridge msg queue");
		}
	}

	/**
	 * Only call messages are handled. Callbacks go out only when dispatchJsCall reports success
	 * and a callback id exists. The second chain covers functions dispatchJsCall leaves
	 * unsuccessful, so they send no callback.
	 */
	private void processJsMessage(JsMessage msg) throws JSONException {
		Log.e(TAG, "processJsMsg: "  + msg.func);
		if ("call".equals(msg.msgType)) {
			// result is the params object itself when present, so fields added by dispatchJsCall
			// are echoed back together with the original params.
			JSONObject result = msg.params != null ? msg.params : new JSONObject();
			boolean success = dispatchJsCall(msg, result);
			if (!StringUtils.isEmpty(msg.callbackId)) {
				if (success) {
					sendCallback(msg.callbackId, result);
				}
			}

			if ("log_event".equals(msg.func)) {
				String category = msg.params.optString("category");
				String tag = msg.params.optString("tag");
				String label = msg.params.optString("label");
				long value = 0;
				try {
					value = Long.parseLong(msg.params.optString("value"));
				} catch (Exception ex) {
				}
				String param = "";
				try {
					param = msg.params.optString("event_type_value");
				} catch (Exception ex) {
				}
				// The event is reported with the label and event_type_value.
				gameLog.reportEvent(getActivity(), label, param);

            } else if ("copyToClipboard".equals(msg.func)) {
				copyToClipboard(msg.params);
            } else if ("download_app".equals(msg.func)) {
				String name = msg.params.optString("app_name");
				String url = msg.params.optString("download_url");
				AppUtil.downloadApp(url, name, contextRef.get(), true);
			} else if("toast".equals(msg.func)){
				// Because result is the call's params, text comes from the page's own params.
				String text = (String) result.get("text");
				UIUtils.displayToast(contextRef.get(),text);
			}
		}
	}

	private WeakReference<WebView> webViewRef;
	WeakReference<Fragment> fragmentRef;
	private WeakReference<Context> contextRef;
	private WeakReference<AlertDialog> dialogRef;
	private WeakReference<DataListCallback> imageListenerRef;

	/**
	 * Wraps the result as a callback envelope keyed by the page's callback id; __params is left
	 * out when result is null, and any failure is swallowed.
	 */
	private void sendCallback(String callbackId, JSONObject result)
	{
		try {
			JSONObject msg = new JSONObject();
			msg.put("__msg_type", "callback");
			msg.put("__callback_id", callbackId);
			if (result != null)
			{
				msg.put("__params", result);
			}
			sendToWebView(msg);
		} catch (Exception ex) {
		}
	}

	/**
	 * installed is -1 when there are no params or no context, otherwise 1 or 0. If the package
	 * check does not find the app, a resolvable open_url can still set it to 1; for example a
	 * missing package with a handled URL gives 1. Always returns true, so a callback is sent.
	 */
	private boolean checkAppInstalled(JSONObject param, JSONObject result) throws JSONException
	{
		if (param == null)
		{
			result.put("installed", -1);
		} else
		{
			String pkgName = param.optString("pkg_name");
			String openUrl = param.optString("open_url");
			Context context = contextRef != null ? contextRef.get() : null;
			int installed = -1;
			if (context != null)
			{
				if (!StringUtils.isEmpty(pkgName))
				{
					installed = ToolUtils.isInstalledApp(context, pkgName) ? 1 : 0;;
				}
				if (installed != 1 && !StringUtils.isEmpty(openUrl))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(openUrl));
					installed = (ToolUtils.isInstalledApp(context, intent) ? 1 :0);
				}
			}
			result.put("installed", installed);
		}
		return true;
	}

    /**
     * The return value tells processJsMessage whether to send a callback now. Branches that leave
     * it false send nothing, while bindAccount sends its own callback later from the bind result.
     */
    private boolean dispatchJsCall(JsMessage msg, JSONObject result) throws JSONException
    {
        boolean success = false;
        final String func = msg.func;
        JSONObject params = msg.params;

		if ("verified_notify".equals(func))
		{

			Log.e(TAG, "processJsMsg: " + "===接收到通知 并且成功 " );
			// Stores the verification flag as false; no callback is sent.
			SpipeData.instance().saveUserVerifyCardID(false);
		} else if ("getAnnounceID".equals(func))
        {
			// Succeeds only when the fragment is an AnnouncePopFragment that has an announcement.
			if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get() instanceof AnnouncePopFragment) {
				AnnounceInfo announceInfo = ((AnnouncePopFragment)fragmentRef.get()).getAnnounce();
				if (announceInfo != null) {
					result.put("announce_id", announceInfo.noticeId);
					success = true;
				} else {
					success = false;
				}
			}
		}else if ("isAppInstalled".equals(func))
        {
            success = checkAppInstalled(params, result);
        } else if ("appInfo".equals(func))
        {
            // Short-circuit order matters: on a page that fails the host check, fillAppInfo never
            // runs, nothing is written and no callback is sent.
            success = isSafePage() && fillAppInfo(result);
        } else if ("close".equals(func))
        {
			// Finishes the activity; no callback is sent.
			Context context = contextRef != null ? contextRef.get() : null;
			if (context instanceof Activity)
			{
				((Activity) context).finish();
			}
        } else if("openApp".equals(func))
        {
            // Stops with a toast when the required package is not installed. A missing url or host
            // param throws a JSONException, which handleMsg catches and prints.
            if (!ToolUtils.isInstalledApp(contextRef.get(),"com.ss.android.ugc.aweme")) {
                UIUtils.displayToast(contextRef.get(),"");
                return false;
            }
            String url = (String) msg.params.get("url");
            String  host = (String) msg.params.get("host");
            if (!TextUtils.isEmpty(host) && host.equals("douyin")){
               // The ACTION_VIEW target is the url query parameter taken from inside the page's
               // url param, and it starts only while an activity is available.
               String open_id = Uri.parse(url).getQueryParameter("url");
               String uriString = "" + open_id;
               Uri uri = Uri.parse(uriString);
               Intent newIntent = new Intent(Intent.ACTION_VIEW, uri);
               if (getActivity() != null) {
                   getActivity().startActivity(newIntent);
               }
           }

        }else if ("enableSwipe".equals(func))
        {
			Log.e(TAG, "processJsMsg: " + "disableSwipe");
			// optBoolean defaults to false, so a call without enable disables swiping.
			boolean enableValue = msg.params.optBoolean("enable");
			Context context = contextRef != null ? contextRef.get() : null;
			if (context instanceof SwipeControl)
			{
				if (enableValue) {
					((SwipeControl) context).enableSwipe();
				} else {
					((SwipeControl) context).disableSwipe();
				}
			}
        } else if ("open".equals(func))
        {
            // Reports code 1 and success even when openSchemeUrl returns without opening anything.
            openSchemeUrl(msg.params);
			result.put("code", 1);
            success = true;
        } else if ("gallery".equals(func))
        {
			// Same as open: code 1 and success are reported whatever openImageGallery manages to
			// show.
			result.put("code", 1);
			openImageGallery(params, result);
			success = true;
		} else if ("bindAccount".equals(func)){
			// getString throws when mobile or code is missing, ending this call without a
			// callback.
			String mobile = params.getString("mobile");
			String verifyCode = params.getString("code");
			// The callback fires later and uses the captured result and callback id: a bind result
			// sends code 0 after a toast, and user info sends code 1.
			UserBindUtils.getInstance(contextRef.get()).bind(mobile, verifyCode, new UserBindUtils.BindCallback() {
				@Override
				public void onResult(int errorCode, long millsTime, String serverMsg, String serverCode) {
					if (!TextUtils.isEmpty(serverMsg)) {
						// The toast shows the error code followed by the server message or, when
						// that is empty, the local string for the code.
						UIUtils.displayToast(contextRef.get(),"errorCode:" +errorCode+" "+serverMsg);
					} else {
						UIUtils.displayToast(contextRef.get(),"errorCode:" +errorCode+" "+contextRef.get().getResources().getString(AppUtil.getErrorStringId(errorCode)));
					}
					try {
						result.put("code",0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					sendCallback(msg.callbackId, result);
				}

				@Override
				public void onUserInfo(LoginInfo loginInfo) {
					try {
						result.put("code",1);
						sendCallback(msg.callbackId, result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

        return success;
    }

    /**
     * Nothing happens unless content is present; the toast is shown before the text is copied.
     */
    private void copyToClipboard(JSONObject params) {
        if (params.has("content")) {
            UIUtils.displayToast(contextRef.get(), ResourcesId.inst().getId("string", "game_record_clipboard"));
            ClipboardCompat.setText(contextRef.get(), "copyToClipboard", params.optString("content"));
		}
	}

    /**
     * Listener resolution matches view_image_list. Valid image_list objects are used first, and
     * plain URL strings in images are tried only when that yields nothing. An out-of-range index
     * falls back to 0; for example three images with index 5 open at the first.
     */
    private void openImageGallery(JSONObject params, JSONObject result)
    {
		try {
			DataListCallback listener = null;
			if (imageListenerRef != null)
				listener = imageListenerRef.get();
			if (listener == null) {

				Context context = contextRef != null ? contextRef.get() : null;
				if (context instanceof DataListCallback) {
					listener = (DataListCallback) context;
				}
			}
			if (listener != null) {
				int index = params.optInt("index", 0);
				List<ImageItem> items = new ArrayList<ImageItem>();
				JSONArray jsonList = params.optJSONArray("image_list");
				if (jsonList != null && jsonList.length() > 0) {
					int count = jsonList.length();
					for (int i = 0; i < count; i++) {
						ImageItem item = ImageItem.fromJson(jsonList.getJSONObject(i), false);
						if (item.isValid()) {
							items.add(item);
						}
					}
				}
				if (items.isEmpty()) {
					jsonList = params.optJSONArray("images");
				} else {
					jsonList = null;
				}
				if (jsonList != null && jsonList.length() > 0) {
					int count = jsonList.length();
					for (int i = 0; i < count; i++) {
						String imageUrl = jsonList.getString(i);
						if (AppUtil.isValidUrl(imageUrl)) {
							ImageItem item = new ImageItem(imageUrl, null);
							items.add(item);
						}
					}
				}

				if (index < 0 || index >= items.size()) {
					index = 0;
				}
				if (!items.isEmpty()) {
					listener.showDataList(items, index);
				}
			}
		} catch (Exception ex) {
		}
	}

    /**
     * Needs an Activity context, and an AbsActivity must report a valid view. type is used as the
     * path of an sslocal URL, and args entries become query parameters.
     */
    private void openSchemeUrl(JSONObject params)
    {
    	try {
			Context context = contextRef != null ? contextRef.get() : null;
	    	Activity act = null;
	    	if (context instanceof Activity)
	    	{
	    		act = (Activity) context;
	    	}
	        if (act == null)
	        	return;
	        // 如果不可见，不调用跳转
	        if (act instanceof AbsActivity && !((AbsActivity) act).isViewValid())
	        	return;
	        String type = params.optString("type");
	        if (StringUtils.isEmpty(type))
	        	return;
	        // 过滤下无效的type 字段
	        if (type.indexOf(':') >= 0)
	        {
	        	return;
	        }
	        UrlBuilder ub = new UrlBuilder("sslocal://" + type);
	        JSONObject dic = params.optJSONObject("args");
	        if (dic != null && dic.length() > 0)
	        {
	            Iterator<String> iter = dic.keys();
	            while (iter.hasNext())
	            {
	                String key = iter.next();
	                Object val = dic.get(key);
	                // Only Integer, Long, Double and String values are added; booleans, nested
	                // objects and arrays in args are skipped.
	                if (val instanceof Integer)
	                {
	                    ub.addParam(key, (Integer) val);
	                } else if (val instanceof Long)
	                {
	                    ub.addParam(key, (Long) val);
	                } else if (val instanceof Double)
	                {
	                    ub.addParam(key, (Double) val);
	                } else if (val instanceof String)
	                {
	                    ub.addParam(key, (String) val);
	                }
	            }
	        }
	        String url = ub.build();
	        if (Logger.debug()) {
	        	Logger.v(TAG, "js open: " + url);
	        }
			// Opened through the base activity helper with BrowserActivity as the browser class.
			AdsAppBaseActivity.openUrl(act, url, null, BrowserActivity.class);
    	} catch (Exception ex) {
    	}
    }

    /**
     * Serializes the message and hands it to the WebView's loadUrl; nothing is sent once the
     * WebView is gone.
     */
    private void sendToWebView(JSONObject msg)
    {
		if (msg == null)
			return;

		WebView wv = getWebView();
		if (wv == null)
			return;
		final String prefix = "";

		String result = "";
		result += prefix;
		result += msg.toString();
		result += ")";
		wv.loadUrl(result);
		if (Logger.debug()) {
			Logger.v(TAG, "js_msg " + result);
		}
    }

    /**
     * Checks the WebView's current URL: the scheme must be exactly https and the host an exact key
     * of safeHosts. A listed host over http, another host, a subdomain or no WebView all give
     * false.
     */
    private boolean isSafePage()
    {
    	WebView webView = getWebView();
    	Uri uri = webView != null && webView.getUrl() != null ? Uri.parse(webView.getUrl()) : null;
    	return uri != null && "https".equals(uri.getScheme()) && uri.getHost() != null && safeHosts.containsKey(uri.getHost());
    }

    private WebView getWebView()
    {
    	return webViewRef != null ? webViewRef.get() : null;
    }

    /**
     * Null when the context has been collected or is not an Activity.
     */
    private Activity getActivity()
    {
    	Activity activity = null;
    	Context context = contextRef != null ? contextRef.get() : null;
    	if (context != null)
    	{
    		if (context instanceof Activity)
    		{
    			activity = (Activity) context;
    		}
    	}
    	return activity;
    }

    /**
     * Supplied to the constructor; provides the dialog builder and the app environment, and
     * reportLocalEvent ignores URLs while it is null.
     */
    private ArticleHost host;
}
