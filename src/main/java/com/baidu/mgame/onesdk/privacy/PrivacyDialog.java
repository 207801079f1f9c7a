package com.baidu.mgame.onesdk.privacy;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.baidu.mgame.onesdk.R;

/**
 * Parcelable so it can travel in an Intent extra to PrivacyDialogActivity. The Activity is not
 * parcelled and is reattached on arrival.
 */
public class PrivacyDialog implements Parcelable{

    /**
     * The Intent extra key; createIntent and fromIntent must use the same one.
     */
    static final String BRIDETRA_PRIVACY_PROTECTION = "bridetra_privacy_protection";

    public final static int DEFAULT_SETTINGS_REQ_CODE = 16061;

    private Activity mActivity;
    private final String mPrivacyContent;

    public String getmPrivacyContent() {
        return mPrivacyContent;
    }

    public String getmPrivacyVersion() {
        return mPrivacyVersion;
    }

    public String getmPrivacyTitle() {
        return mPrivacyTitle;
    }

    public String getmPrivacyUrl() {
        return mPrivacyUrl;
    }

    private final String mPrivacyVersion;
    private final String mPrivacyTitle;
    private final String mPrivacyUrl;


    /**
     * Reads fields in exactly the order writeToParcel writes them: title, content, version, URL.
     */
    private PrivacyDialog(Parcel in) {
        mPrivacyTitle = in.readString();
        mPrivacyContent = in.readString();
        mPrivacyVersion = in.readString();
        mPrivacyUrl = in.readString();
    }

    public static final Parcelable.Creator<PrivacyDialog> CREATOR = new Parcelable.Creator<PrivacyDialog>() {

        @Override
        public PrivacyDialog createFromParcel(Parcel in) {
            return new PrivacyDialog(in);
        }

        @Override
        public PrivacyDialog[] newArray(int size) {
            return new PrivacyDialog[size];
        }

    };

    private PrivacyDialog(Activity activity, String privacyTitle, String privacyContent, String privacyVersion, String privacyUrl) {
        setActivity(activity);
        this.mPrivacyContent = privacyContent;
        this.mPrivacyVersion = privacyVersion;
        this.mPrivacyTitle = privacyTitle;
        this.mPrivacyUrl = privacyUrl;
    }

    static PrivacyDialog fromIntent(Intent intent, Activity activity) {
        // Returns null if the extra is missing, and the next line would then throw.
        PrivacyDialog dialog = intent.getParcelableExtra(BRIDETRA_PRIVACY_PROTECTION);
        dialog.setActivity(activity);
        return dialog;
    }

    /**
     * Set the Activity
     */
    private void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * This method is called to show the privacy dialog screen
     */
    public void show() {
        // Needs an attached Activity: a dialog unparcelled without fromIntent has none.
        mActivity.startActivity(PrivacyDialogActivity.createIntent(mActivity, this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor; reordering either side swaps the fields.
        dest.writeString(mPrivacyTitle);
        dest.writeString(mPrivacyContent);
        dest.writeString(mPrivacyVersion);
        dest.writeString(mPrivacyUrl);
    }


    /**
     * Builder for the {@link PrivacyDialog}
     */
    public static class Builder {

        private final Activity mActivity;
        private String privacyTitle;
        private String privacyContent;
        private String privacyVersion;
        private String privacyUrl;

        /**
         * Create an instance from the {@link Activity}.
         * @param activity the {@link Activity}
         */
        public Builder(Activity activity) {
            mActivity = activity;
        }

        /**
         * Set the {@link String} to be displayed as the contents of the dialog.
         * @param privacyContent the content {@link String}
         * @return the current {@link Builder}
         */
        public Builder setPrivacyContent(String privacyContent) {
            this.privacyContent = privacyContent;
            return this;
        }

        /**
         * Set the {@link String} to be displayed as the version of the dialog.
         * @param privacyVersion the version {@link String}
         * @return the current {@link Builder}
         */
        public Builder setPrivacyVersion(String privacyVersion) {
            this.privacyVersion = privacyVersion;
            return this;
        }

        /**
         * Set the {@link String} to be displayed as the title of the dialog.
         * @param privacyTitle the title {@link String}
         * @return the current {@link Builder}
         */
        public Builder setPrivacyTitle(String privacyTitle) {
            this.privacyTitle = privacyTitle;
            return this;
        }

        /**
         * Set the {@link String} to be displayed as the url of the dialog.
         * @param privacyUrl the url {@link String}
         * @return the current {@link Builder}
         */
        public Builder setPrivacyUrl(String privacyUrl) {
            this.privacyUrl = privacyUrl;
            return this;
        }

        /**
         * Build the {@link PrivacyDialog}.
         * @return a new {@link PrivacyDialog}.
         */
        public PrivacyDialog build() {

            // Empty or null values fall back to defaults, so every field of a built dialog is
            // non-empty.
            privacyTitle = TextUtils.isEmpty(privacyTitle) ? mActivity.getString(R.string.privacy_title) : privacyTitle;
            privacyContent = TextUtils.isEmpty(privacyContent) ? "协议信息" : privacyContent;
            privacyVersion = TextUtils.isEmpty(privacyVersion) ? "1.0.0" : privacyVersion;
            privacyUrl = TextUtils.isEmpty(privacyUrl) ? "http://privacy.example/" : privacyUrl;

            return new PrivacyDialog(mActivity, privacyTitle,
                    privacyContent, privacyVersion, privacyUrl);
        }
    }
}
