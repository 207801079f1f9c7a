/*
 * Provides one shared push entry point that stores a host Activity and a listener, and passes bind
 * and message events to that listener on the UI thread. It also has a name-based extension
 * interface: it looks up a method on this object by reflection, either with no arguments or with
 * one Map, and invokes it. The result is then converted to a boolean, String, int or float, with a
 * fixed fallback when the lookup, the call or the cast fails. init must supply the Activity before
 * callFunction is used, or before onCallBack runs with a listener set, because both post work
 * through it.
 */
package com.baidu.mgame.onesdk.push;

import android.app.Activity;
import android.util.Log;

import com.baidu.mgame.onesdk.callbacks.OneSDKListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public class PushManager {

	/**
	 * Created lazily by getInstance; the synchronized accessor keeps two threads from each
	 * building an instance.
	 */
	private static PushManager mInstance = null;
	private Activity activity;
	private OneSDKListener listener;

	private PushManager() {

	}

	public synchronized static PushManager getInstance() {
		if (mInstance == null) {
			mInstance = new PushManager();
		}

		return mInstance;
	}

	/**
	 * 初始化推送
	 * 
	 * @param params
	 */
	public synchronized void init(Activity activity, Map<String, Object> params) {
		this.activity = activity;
	}

	/**
	 * 添加tag
	 * 
	 * @param tags
	 */
	public synchronized void setTag(ArrayList<String> tags, String setType) {

	}

	/**
	 * 设置监听器
	 * 
	 * @param listener
	 */
	public void setListener(OneSDKListener listener) {
		this.listener = listener;
	}

	/**
	 * 发送广播
	 * 
	 * @param type
	 * @param tag
	 * @param msg
	 */
	public synchronized void sendLocalBroadcast(int type, String tag,
			String msg) {

	}

	/**
	 * bind回调
	 * 
	 * @param msg
	 */
	public void onBindCallback(String msg) {
		onCallBack(OneSDKListener.PUSH_BIND, msg);
	}

	/**
	 * 消息接受回调
	 * 
	 * @param msg
	 */
	public void onMessageReceived(String msg) {
		onCallBack(OneSDKListener.PUSH_RECEIVED, msg);
	}

	/**
	 * Shared by onBindCallback and onMessageReceived: the listener runs on the UI thread of the
	 * Activity given to init, so listener code may touch views; with no listener the event is only
	 * logged and dropped.
	 */
	private void onCallBack(final int code, final String msg) {
		if (listener != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onCallBack(code, msg);
				}
			});
		} else {
			Log.e("TAG", "listener is null;");
		}
	}

	/**
	 * 扩展接口 判断支持的功能
	 * 
	 * @param functionName
	 * @return
	 */
	public boolean isSupportFunction(String functionName) {

		// A name counts as supported if a public method of that name, inherited ones included,
		// takes one Map or no arguments; for example "getSdkChannel" fails the Map lookup and
		// passes the no-argument one, giving true.
		try {
			this.getClass().getMethod(functionName, Map.class);
			return true;
		} catch (NoSuchMethodException e1) {
			try {
				this.getClass().getMethod(functionName);
				return true;
			} catch (NoSuchMethodException e2) {
				return false;
			}
		}
	}

	/**
	 * Runs the named method later on the UI thread and discards its result; failures are only
	 * logged by callObjectFunction.
	 */
	public void callFunction(final String name) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callObjectFunction(name);
			}
		});
	}

	public void callFunction(final String name, final Map arg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callObjectFunction(name, arg);
			}
		});
	}

	/**
	 * 扩展接口 根据名字执行操作方法
	 * 
	 * @param functionName
	 * @return
	 */
	public boolean callBooleanFunction(String functionName) {
		Object result = callObjectFunction(functionName);

		// A null result, a missing method, a thrown exception or a non-Boolean return all end in
		// false; a failed cast is caught below.
		if (result != null) {
			try {
				return (Boolean) result;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("ERROR", e.getMessage());
			}
		}
		return false;
	}

	/**
	 * 扩展接口 根据名字执行操作方法
	 * 
	 * @param functionName
	 * @return
	 */
	public boolean callBooleanFunction(String functionName, Map params) {
		Object result = callObjectFunction(functionName, params);

		if (result != null) {
			try {
				return (Boolean) result;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("ERROR", e.getMessage());
			}
		}
		return false;
	}

	/**
	 * 扩展接口 根据名字执行操作方法
	 * 
	 * @param functionName
	 * @return
	 */
	public String callStringFunction(String functionName) {
		Object result = callObjectFunction(functionName);
		if (result != null) {
			try {
				return (String) result;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("ERROR", e.getMessage());
			}
		}
		return null;
	}

	/**
	 * 扩展接口 根据名字执行操作方法
	 * 
	 * @param functionName
	 * @param params
	 * @return
	 */
	public String callStringFunction(String functionName, Map params) {
		Object result = callObjectFunction(functionName, params);
		if (result != null) {
			try {
				return (String) result;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("ERROR", e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Looks only at methods declared by the runtime class itself, public or not, and returns null
	 * when the name is not found or the invoked method throws; the typed wrappers turn that null
	 * into their fallback.
	 */
	private Object callObjectFunction(String functionName) {
		try {
			Method method = this.getClass().getDeclaredMethod(functionName);
			if (method != null) {
				return method.invoke(this);
			}
		} catch (Exception e) {
			Log.e("ERROR", e.getMessage());
		}
		return null;
	}

	private Object callObjectFunction(String functionName, Map params) {
		try {
			Method method = this.getClass().getDeclaredMethod(functionName,
					Map.class);
			if (method != null) {
				return method.invoke(this, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ERROR", e.getMessage());
		}
		return null;
	}

	/**
	 * Falls back to -1, so a method that really returns -1 looks the same as a failure; for
	 * example "getSdkChannel" returns a String, the Integer cast fails and -1 comes back.
	 */
	public int callIntFunction(String functionName) {
		Object result = callObjectFunction(functionName);
		if (result != null) {
			try {
				return (Integer) result;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("ERROR", e.getMessage());
			}
		}
		return -1;
	}

	public int callIntFunction(String functionName, Map arg) {
		Object result = callObjectFunction(functionName, arg);
		if (result != null) {
			try {
				return (Integer) result;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("ERROR", e.getMessage());
			}
		}
		return -1;
	}

	public float callFloatFunction(String functionName) {
		Object result = callObjectFunction(functionName);
		if (result != null) {
			try {
				return (Float) result;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("ERROR", e.getMessage());
			}
		}
		return -1;
	}

	public float callFloatFunction(String functionName, Map arg) {
		Object result = callObjectFunction(functionName, arg);
		if (result != null) {
			try {
				return (Float) result;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("ERROR", e.getMessage());
			}
		}
		return -1;
	}

	public String getSdkChannel() {
		return "push";
	}

}
