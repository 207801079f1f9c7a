package com.ss.union.gamecommon;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsCodeObserver extends ContentObserver {

    /**
     * 自定义回调接口
     */
    public interface CodeListener {
        void onCodeReceived(String code);
    }

    private static final String[] COLUMNS = new String[] { "_id", "address", "body", "date" };
    private Context context;
    Cursor cursor;
    SmsCodeObserver.CodeListener listener;

    /**
     * @param context  Context实例
     * @param handler  用于运行观察者回调的线程
     * @param listener SMSCode接收回调接口
     */
    public SmsCodeObserver(Context context, Handler handler, SmsCodeObserver.CodeListener listener) {
        super(handler);
        this.context = context;
        this.listener = listener;
    }

    /**
     * 短信变化的回调函数
     *
     * @param selfChange
     * @param uri        数据库表URI
     */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Calls the single-argument overload of the base method.
        super.onChange(selfChange);
        Log.e(SmsCodeObserver.class.getSimpleName(), "onChange: " + uri.toString());
        try {
            // Changes reported on the raw URI are ignored, and only other URIs lead to an inbox
            // query.
            if (!uri.toString().equals("content://sms/raw")) {
                cursor = context.getContentResolver().query(
                        Uri.parse("content://sms/inbox"), COLUMNS, null, null, " date desc");

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // The sender address is read but its value is discarded.
                        cursor.getString(cursor.getColumnIndex("address"));
                        String msg = cursor.getString(cursor.getColumnIndex("body"));

                        // 利用正则表达式获取验证码
                        Pattern pattern = Pattern.compile("[0-9]{4}");
                        // The pattern takes the first four consecutive digits, so "code 12345"
                        // yields "1234".
                        Matcher matcher = pattern.matcher(msg);

                        boolean hasCode = matcher.find();
                        // Both tests must pass: a message with the name but no four digits, or
                        // with digits but no name, produces no callback.
                        boolean hasKey = msg.contains("示例游戏");

                        if (hasCode && hasKey && listener != null) {
                            listener.onCodeReceived(matcher.group());
                        }
                    }
                    // Reached even when the inbox is empty and moveToFirst fails, so the cursor is
                    // still closed.
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // A failed read must not leave the inbox cursor open.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
