/*
 * Sends analytics events through AppLog under the tag given at construction. Every reportEvent
 * variant ignores a null context or an empty event name, adds event_type_value only when it is
 * non-empty and error_code only when it is non-zero, then calls the matching AppLog track method.
 * DouyinErrorMessages is a fixed table from integer codes to string keys.
 */
package com.ss.union.login.sdk.app;

import android.content.Context;
import android.text.TextUtils;

import com.ss.union.sdk.common.applog.AppLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLogger {
  private String eventTag;
  private boolean enabled;

  public EventLogger(String eventTag) {
    this.eventTag = eventTag;
    this.enabled = true;
  }

  public void reportEvent(Context context, String eventName) {
    if (context != null && !TextUtils.isEmpty(eventName)) {
      AppLog.trackEvent(context, eventTag, eventName);
    }
  }

  public void reportEvent(Context context, String eventName, String typeValue) {
    // errorCode 0 means no error_code field is added.
    reportEvent(context, eventName, typeValue, 0);
  }

  public void reportEvent(Context context, String eventName, String typeValue, int errorCode) {
    reportEvent(context, eventName, typeValue, errorCode, null);
  }

  public void reportEvent(
      Context context,
      String eventName,
      String typeValue,
      int errorCode,
      Map<String, Object> params) {
    if (context != null && !TextUtils.isEmpty(eventName)) {
      JSONObject eventParams = new JSONObject();
      try {
        if (!TextUtils.isEmpty(typeValue)) {
          eventParams.put("event_type_value", typeValue);
        }
        if (errorCode != 0) {
          eventParams.put("error_code", errorCode);
        }
        // Extra params are copied after the standard fields, so an error_code key in params
        // replaces the value put above. Entries with an empty key or a null value are skipped.
        if (params != null && !params.isEmpty()) {
          for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (!TextUtils.isEmpty(key) && value != null) {
              eventParams.put(key, value);
            }
          }
        }
      } catch (JSONException exception) {
        // A JSONException stops adding fields, but the event is still sent with the fields added
        // so far.
        exception.printStackTrace();
      }
      AppLog.trackEventWithParams(context, eventTag, eventName, eventParams);
    }
  }

  /**
   * Applies the same filtering, but reports a numeric value through trackEventWithValue instead of
   * accepting extra params.
   */
  public void reportEvent(
      Context context, String eventName, String typeValue, long value, int code) {
    if (context != null && !TextUtils.isEmpty(eventName)) {
      JSONObject params = new JSONObject();
      try {
        if (!TextUtils.isEmpty(typeValue)) {
          params.put("event_type_value", typeValue);
        }
        if (code != 0) {
          params.put("error_code", code);
        }
      } catch (JSONException exception) {
        exception.printStackTrace();
      }
      AppLog.trackEventWithValue(context, eventTag, eventName, value, params);
    }
  }

  public void reportEvent(
      Context context, String eventName, String typeValue, long value, int code, String logId) {
    if (context != null && !TextUtils.isEmpty(eventName)) {
      JSONObject params = new JSONObject();
      try {
        if (!TextUtils.isEmpty(typeValue)) {
          params.put("event_type_value", typeValue);
        }
        if (code != 0) {
          params.put("error_code", code);
        }
        // logid is added only when non-empty, for example the logId that an error reply stored on
        // a CaptchaRequiredMessage.
        if (!TextUtils.isEmpty(logId)) {
          params.put("logid", logId);
        }
      } catch (JSONException exception) {
        exception.printStackTrace();
      }
      AppLog.trackEventWithValue(context, eventTag, eventName, value, params);
    }
  }

  public static class DouyinErrorMessages {
    /**
     * Filled once when the class is initialised. A code that is not in the table gives null from
     * get.
     */
    public static Map<Integer, String> messages = new HashMap<>();

    static {
      messages.put(-1, "douyin_common_error"); // 普通错误类型
      messages.put(-2, "douyin_user_cancel_error"); // 用户点击取消和返回(用户手动取消)
      messages.put(-3, "douyin_send_fail"); // 发送失败
      messages.put(-4, "douyin_auth_denied"); // 授权失败
      messages.put(-5, "douyin_unsupported"); // 不支持错误
      messages.put(-1001, "douyin_app_un_installed"); // app未安装
      messages.put(-1002, "douyin_app_un_sup"); // 版本过低或未开放第三方授权
    }
  }
}
