/*
 * Sets up Tencent MTA statistics and crash reporting when the app process starts. onCreate stores
 * the app in a static field, then initMTA reads the static key, channel and version fields once to
 * configure and start the service. A subclass must call the static setters before super.onCreate
 * for its values to reach MTA. pushInit creates a push application class by reflection and hands
 * it the stored instance.
 */
package com.baidu.mgame.onesdk.application;

import android.app.Application;
import android.util.Log;

import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatCrashCallback;
import com.tencent.stat.StatCrashReporter;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;
import com.tencent.stat.hybrid.StatHybridHandler;

import java.lang.reflect.Method;

public class BaseApplication extends Application {

    /**
     * Static handle returned by getAppInstance; onCreate fills it only while it is null, so a
     * value set earlier through setInstance is kept.
     */
    private static Application mInstance = null;
    /**
     * These three defaults apply only if no setter runs before onCreate; initMTA reads them once
     * and later changes do not reach the started service.
     */
    private static String mtaAppKey = "YOUR_MTA_APP_KEY";
    private static String installChannel = "baidu_13744";
    private static String customVersion = "10527542_1.6.0";

    @Override
    public void onCreate() {
        super.onCreate();
        // Keeps the first registered instance; a second onCreate never replaces it.
        if (mInstance == null) {
            mInstance = this;
        }
        // mta初始化
        initMTA();
    }


    /**
     * Push 模块初始化（通过反射加载 PushApplication）
     */
    private void pushInit() {
        Class classType;
        try {
            // Any failure here, such as a missing class or a missing onCreate(Application) method,
            // is caught and ignored, so push setup simply does not happen.
            classType = Class.forName("com.baidu.mgame.onesdk.application"
                    + ".PushApplication");
            if (classType != null) {
                Object application = classType.newInstance();
                Method method = application.getClass().getMethod("onCreate",
                        Application.class);
                if (method != null) {
                    // Passes the static instance rather than this, which can differ if setInstance
                    // was called first.
                    method.invoke(application, mInstance);
                }
            }
        } catch (Exception e) { }
    }

    public void initMTA() {
        // The context and StatConfig values are set before startStatService, so the service starts
        // with this channel and version.
        StatService.setContext(mInstance);
        StatConfig.setTLinkStatus(true);
        StatConfig.setInstallChannel(installChannel);
        StatConfig.setAppVersion(customVersion);
        StatConfig.setEnableStatService(true);

        StatHybridHandler.init(mInstance);

        // False takes the release branch: no debug logging, automatic exception capture and
        // reports sent every 10 minutes.
        initMTAConfig(false);
        // 注册页面监控
        StatService.registerActivityLifecycleCallbacks(mInstance);

        try {
            // The key is read at this moment, so calling setMTAKey afterwards has no effect on the
            // running service.
            StatService.startStatService(this, mtaAppKey, "3.4.7");
            Log.d("MTA", "MTA初始化成功");
        } catch (MtaSDkException e) {
            // MTA初始化失败
            Log.d("MTA", "MTA初始化失败" + e);
        }
    }


    private void initMTAConfig(boolean isDebugMode) {
        // The debug branch turns on debug output only; auto exception capture and the periodic
        // send strategy are set only when isDebugMode is false.
        if (isDebugMode) {
            StatConfig.setDebugEnable(true);
        } else {
            //关闭Debug
            StatConfig.setDebugEnable(false);
            //捕获异常
            StatConfig.setAutoExceptionCaught(true);
            //按周期上报
            StatConfig.setStatSendStrategy(StatReportStrategy.PERIOD);
            // 上报周期为10分钟
            StatConfig.setSendPeriodMinutes(10);
        }
        // 开启Java Crash异常日志收集
        StatCrashReporter.getStatCrashReporter(getApplicationContext()).setJavaCrashHandlerStatus(true);
        // 开启JNI Native Crash异常日志收集
        StatCrashReporter.getStatCrashReporter(getApplicationContext()).setJniNativeCrashStatus(true);
        // The registered callback only logs each Java or native crash under the "Test" tag; it
        // does not stop or change crash handling.
        StatCrashReporter.getStatCrashReporter(getApplicationContext()).addCrashCallback(new StatCrashCallback() {
            @Override
            public void onJniNativeCrash(String tombstoneMsg) {
                Log.d("Test",
                        "Native crash happened, tombstone message:" + tombstoneMsg);
            }
            @Override
            public void onJavaCrash(Thread thread, Throwable throwable) {
                Log.d("Test", "Java crash happened, thread: "
                        + thread + ",Throwable:" + throwable.toString());
            }
        });
    }

    /**
     * 返回Application实例
     */
    public static Application getAppInstance() {
        return mInstance;
    }

    public static void setInstance(Application application) {
        mInstance = application;
    }

    public static String getInstallChannel() {
        return installChannel;
    }

    public static void setInstallChannel(String channelName) {
        installChannel = channelName;
    }

    public static String getMTAKey() {
        return mtaAppKey;
    }

    public static void setMTAKey(String mtaKey) {
        mtaAppKey = mtaKey;
    }

    public static String getCustomVersion() {
        return customVersion;
    }

    public static void setCustomVersion(String version) {
        customVersion = version;
    }

}
