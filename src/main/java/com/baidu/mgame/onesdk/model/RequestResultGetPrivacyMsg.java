/*
 * Adds four string fields to BaseResult. is_open is kept as text, not as a boolean, so callers
 * compare its string value.
 */
package com.baidu.mgame.onesdk.model;

import com.baidu.mgame.onesdk.netresponse.BaseResult;

/**
 * checkPrivacyProtection response: whether the privacy dialog is on and its texts.
 */
public class RequestResultGetPrivacyMsg extends BaseResult {

    private String is_open;
    private String title;
    private String content;
    private String url;

    public String getIs_open() {
        return is_open;
    }

    public void setIs_open(String is_open) {
        this.is_open = is_open;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Lists all four fields, so it can be logged; fields that are not set print as null.
     */
    @Override
    public String toString() {
        return "RequestResultGetPrivacyMsg{is_open=" + is_open + ", title=" + title
                + ", content=" + content + ", url=" + url + "}";
    }
}
