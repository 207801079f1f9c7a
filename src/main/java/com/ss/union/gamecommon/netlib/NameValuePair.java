/*
 * Immutable name and value pair used for form fields, headers and common parameters. The name must
 * be non-null while the value may be null, and equals, hashCode and toString all handle a null
 * value. For example, ("a", null) prints as "a" and ("a", "1") prints as "a=1".
 */
package com.ss.union.gamecommon.netlib;

import com.ss.union.gamecommon.util.GameSdkUtils;

import java.io.Serializable;

public class NameValuePair
        implements INameValuePair, Serializable, Cloneable {
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        if(name == null) {
            throw new IllegalArgumentException("Name may not be null");
        } else {
            this.name = name;
            this.value = value;
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    public String toString() {
        return this.value == null?this.name:this.name + "=" + this.value;
    }

    /**
     * Shallow copy, in which both final String fields are shared with the original.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean equals(Object object) {
        boolean equals = false;
        if(object != null) {
            if(this == object) {
                equals = true;
            } else if(object instanceof com.ss.union.gamecommon.netlib.NameValuePair) {
                com.ss.union.gamecommon.netlib.NameValuePair that = (com.ss.union.gamecommon.netlib.NameValuePair)object;
                // Names must match exactly. Values match when both are null or both are equal, so
                // ("a", null) equals ("a", null) but not ("a", "").
                equals = this.name.equals(that.name) && (this.value == that.value || this.value != null && this.value.equals(that.value));
            }
        }

        return equals;
    }

    public int hashCode() {
        int hash = 17;
        // Starts from 17 and folds in the name, then the value, through GameSdkUtils.hashCode.
        hash = GameSdkUtils.hashCode(hash, this.name);
        hash = GameSdkUtils.hashCode(hash, this.value);
        return hash;
    }
}
