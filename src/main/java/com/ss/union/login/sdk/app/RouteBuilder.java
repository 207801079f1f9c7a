/*
 * Collects string, int and long arguments under keys through chained put calls, then build()
 * creates an instance of the fragment class by reflection and attaches the collected Bundle.
 */
package com.ss.union.login.sdk.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Builds a login page fragment of the given class with its arguments bundle.
 */
public final class RouteBuilder {
    private final Class<? extends Fragment> fragmentClass;
    private final Bundle arguments = new Bundle();

    private RouteBuilder(Class<? extends Fragment> fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

    public static RouteBuilder create(Class<? extends Fragment> fragmentClass) {
        return new RouteBuilder(fragmentClass);
    }

    /**
     * Each put returns this so calls can be chained; a later put with the same key replaces the
     * earlier value.
     */
    public RouteBuilder put(String key, String value) {
        arguments.putString(key, value);
        return this;
    }

    public RouteBuilder put(String key, int value) {
        arguments.putInt(key, value);
        return this;
    }

    public RouteBuilder put(String key, long value) {
        arguments.putLong(key, value);
        return this;
    }

    /**
     * The fragment class needs a public no-argument constructor.
     */
    public Fragment build() {
        // Any reflection failure, such as an abstract class or a non-public constructor, surfaces
        // as an IllegalStateException that names the class and keeps the cause.
        try {
            Fragment fragment = fragmentClass.newInstance();
            fragment.setArguments(arguments);
            return fragment;
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + fragmentClass.getName(), e);
        }
    }
}
