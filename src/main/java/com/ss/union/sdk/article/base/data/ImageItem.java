package com.ss.union.sdk.article.base.data;

import com.ss.union.gamecommon.util.DigestUtils;
import com.ss.union.sdk.article.base.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An image of the gallery: its url, the cache key of its download (MD5 hex of the url) and, as
 * name, the JSON list of alternative urls the page gave (or null).
 */
public class ImageItem {
    public String url;
    public String cacheKey;
    public String name;

    public ImageItem(String url, String name) {
        this.url = url;
        this.name = name;
        // A null url gives a null cacheKey.
        this.cacheKey = url != null ? DigestUtils.md5Hex(url) : null;
    }

    /**
     * Reads {"url":…, "url_list":[url or {"url":…}, …]}; without "url" the first list entry is
     * used.
     *
     * @param large callers pass false; the page data has one size only
     */
    public static ImageItem fromJson(JSONObject json, boolean large) {
        String url = json.optString("url", null);
        String name = null;
        JSONArray list = json.optJSONArray("url_list");
        if (list != null && list.length() > 0) {
            // name holds the whole list as JSON text, which toImageInfoList parses back.
            name = list.toString();
            if (url == null || url.length() == 0) {
                url = urlAt(list, 0);
            }
        }
        return new ImageItem(url, name);
    }

    private static String urlAt(JSONArray list, int i) {
        Object entry = list.opt(i);
        if (entry instanceof JSONObject) {
            return ((JSONObject) entry).optString("url", null);
        }
        // Entries of any other type give null.
        return entry instanceof String ? (String) entry : null;
    }

    public boolean isValid() {
        return AppUtil.isHttpUrl(url);
    }

    /**
     * @param fallbackUrl used alone when urlOrList holds no url
     * @param urlOrList   a JSON url list (as ImageItem.name holds it) or a single url
     */
    public static List<ImageInfo> toImageInfoList(String fallbackUrl, String urlOrList) {
        List<ImageInfo> result = new ArrayList<ImageInfo>();
        // A leading '[' marks a JSON list. A malformed list adds nothing, so only fallbackUrl can
        // be used.
        if (urlOrList != null && urlOrList.startsWith("[")) {
            try {
                JSONArray list = new JSONArray(urlOrList);
                for (int i = 0; i < list.length(); i++) {
                    String url = urlAt(list, i);
                    // Non-http entries are skipped; list order is kept.
                    if (AppUtil.isHttpUrl(url)) {
                        result.add(new ImageInfo(url));
                    }
                }
            } catch (Exception e) {
            }
        } else if (AppUtil.isHttpUrl(urlOrList)) {
            result.add(new ImageInfo(urlOrList));
        }
        // The fallback is used only when nothing else was usable. The result may be empty but is
        // never null.
        if (result.isEmpty() && AppUtil.isHttpUrl(fallbackUrl)) {
            result.add(new ImageInfo(fallbackUrl));
        }
        return result;
    }
}
