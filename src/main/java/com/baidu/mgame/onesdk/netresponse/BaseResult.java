package com.baidu.mgame.onesdk.netresponse;

/**
 * Parsed server response: a code (0 = success) and its content. The code stays -1 until a
 * parser sets it, so a response that failed to parse never counts as a success.
 */
public class BaseResult {

    /**
     * An unset code reaches listeners as -1, the same value as NetUtil.ERROR_PARSE.
     */
    private int mCode = -1;
    private String mContent;

    public int getmCode() {
        return mCode;
    }

    public void setmCode(int mCode) {
        this.mCode = mCode;
    }

    public String getmContent() {
        return mContent;
    }

    public void setmContent(String mContent) {
        this.mContent = mContent;
    }
}
