/*
 * Holds one announcement record. It is filled either from a JSON response or from a Parcel.
 * parseAnnounceInfo turns the "notice_list" array of a data object into a list of records.
 * writeToParcel and the Parcel constructor move the same ten fields in one fixed order, so records
 * can pass between Android components. getDemoJson returns a sample response shaped like what
 * parseAnnounceInfo reads, with the list nested under "data".
 */
package com.ss.union.login.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 公告相关信息
public class AnnounceInfo implements Parcelable {
    public String noticeId;                     // 公告id
    public String title;                        // 公告标题
    public String image;                        // 公告图片地址
    public String content;                      // 公告内容
    public String clickName;                    // 点击内容名称
    public String clickUrl;                     // 跳转地址
    public int rate;                            // 权重
    public long validBeginDate;                 // 有效期开始时间
    public long validEndDate;                   // 有效期结束时间
    public String noticeCommonUrl;              // 公告通用地址

    /**
     * Used by parseAnnounceInfo, which sets each field afterwards; until then the strings are null
     * and the numbers 0.
     */
    public AnnounceInfo() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so changing the order in only one place shifts values into the wrong fields.
     */
    protected AnnounceInfo(Parcel in) {
        noticeId = in.readString();
        title = in.readString();
        image = in.readString();
        content = in.readString();
        clickName = in.readString();
        clickUrl = in.readString();
        rate = in.readInt();
        validBeginDate = in.readLong();
        validEndDate = in.readLong();
        noticeCommonUrl = in.readString();
    }

    /**
     * Parcelable requires this CREATOR for unmarshalling. newArray returns an array of the given
     * size whose slots are all null.
     */
    public static final Creator<AnnounceInfo> CREATOR = new Creator<AnnounceInfo>() {
        @Override
        public AnnounceInfo createFromParcel(Parcel in) {
            return new AnnounceInfo(in);
        }

        @Override
        public AnnounceInfo[] newArray(int size) {
            return new AnnounceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the Parcel constructor: six strings, then the int
        // rate, then the two longs, then noticeCommonUrl.
        dest.writeString(noticeId);
        dest.writeString(title);
        dest.writeString(image);
        dest.writeString(content);
        dest.writeString(clickName);
        dest.writeString(clickUrl);
        dest.writeInt(rate);
        dest.writeLong(validBeginDate);
        dest.writeLong(validEndDate);
        dest.writeString(noticeCommonUrl);
    }

    /**
     * The sample nests "notice_list" under "data", so a caller must pass the "data" object to
     * parseAnnounceInfo, not the root. Its entries have no "rate" or "notice_common_url", so
     * parsing them yields rate 0 and an empty noticeCommonUrl.
     */
    public static String getDemoJson() {
        return "{\n" +
                "    \"message\": \"success\",\n" +
                "    \"data\": {\n" +
                "        \"notice_list\": [\n" +
                "            {\n" +
                "                \"id\": 1,\n" +
                "                \"title\": \"测试公告1\",\n" +
                "                \"image\": \"http://cdn.example/img/game-files/a16091ebd3983a0fe10769c7e8633a0a.png\",\n" +
                "                \"content\": \"即日起到圣诞前，公告通知。。。\",\n" +
                "                \"click_name\": \"点我查看详情\",\n" +
                "                \"click_url\": \"http://www.baidu.com\",\n" +
                "                \"valid_begin_date\": 1545235200,\n" +
                "                \"valid_end_date\": 1545753600\n" +
                "            },\n" +
                "            {\n" +
                "                \"id\": 1,\n" +
                "                \"title\": \"测试公告1\",\n" +
                "                \"image\": \"http://cdn.example/img/game-files/a16091ebd3983a0fe10769c7e8633a0a.png\",\n" +
                "                \"content\": \"即日起到圣诞前，公告通知。。。\",\n" +
                "                \"click_name\": \"点我查看详情\",\n" +
                "                \"click_url\": \"http://www.baidu.com\",\n" +
                "                \"valid_begin_date\": 1545235200,\n" +
                "                \"valid_end_date\": 1545753600\n" +
                "            }\n" +
                "        ]\n" +
                "    }\n" +
                "}";
    }

    /**
     * getJSONArray throws JSONException if "notice_list" is missing or not an array. getJSONObject
     * throws if any element is not an object, so one bad entry aborts the whole parse. Missing
     * keys in an entry become "" or 0 through optString, optInt and optLong. A numeric id such as
     * 1 becomes noticeId "1". An empty array yields an empty list.
     */
    public static ArrayList<AnnounceInfo> parseAnnounceInfo(JSONObject dataObj) throws JSONException {
        ArrayList<AnnounceInfo> announceInfoList = new ArrayList<>();
        JSONArray announceObjList = dataObj.getJSONArray("notice_list");
        for(int i = 0, size = announceObjList.length(); i < size; ++i) {
            JSONObject announceObj = announceObjList.getJSONObject(i);
            AnnounceInfo announceInfo = new AnnounceInfo();
            announceInfo.noticeId = announceObj.optString("id");
            announceInfo.title = announceObj.optString("title");
            announceInfo.image = announceObj.optString("image");
            announceInfo.content = announceObj.optString("content");
            announceInfo.clickName = announceObj.optString("click_name");
            announceInfo.noticeCommonUrl = announceObj.optString("notice_common_url");
            announceInfo.clickUrl = announceObj.optString("click_url");
            announceInfo.rate = announceObj.optInt("rate");
            announceInfo.validBeginDate = announceObj.optLong("valid_begin_date");
            announceInfo.validEndDate = announceObj.optLong("valid_end_date");
            announceInfoList.add(announceInfo);
        }
        return announceInfoList;
    }
}
