/*
 * Application subclass that adds nothing beyond OneApplication's own startup.
 */
package com.quarazo.bd;

import com.baidu.mgame.onesdk.application.OneApplication;

/**
 * 继承OneApplication,若是自己的项目中有很多框架初始化，请在onCreate()方法中进行初始化；
 */
public class BridetraApplication extends OneApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }

}
