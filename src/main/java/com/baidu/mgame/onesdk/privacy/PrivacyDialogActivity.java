/*
 * Full-screen activity that shows a privacy agreement carried in its Intent as a parcelled
 * PrivacyDialog and records the user's choice. The agreement title set in 《…》 becomes a clickable
 * link. Agreeing stores consent and closes the screen. Closing stores a refusal but leaves the
 * screen open, and the back key does nothing, so agreeing is the only exit provided here.
 */
package com.baidu.mgame.onesdk.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.baidu.mgame.onesdk.R;

public class PrivacyDialogActivity  extends Activity implements View.OnClickListener {

    public static Intent createIntent(Context context, PrivacyDialog dialog) {
        Intent intent = new Intent(context, PrivacyDialogActivity.class);
        // Stored under the same key that PrivacyDialog.fromIntent reads in onCreate.
        intent.putExtra(PrivacyDialog.BRIDETRA_PRIVACY_PROTECTION, dialog);
        return intent;
    }

    TextView privacyContentTextView;
    TextView privacyTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_dialog);
        findViewById(R.id.privacy_agree_btn).setOnClickListener(this);
        findViewById(R.id.privacy_close_btn).setOnClickListener(this);

        privacyContentTextView = findViewById(R.id.privacy_content);

        privacyTitleTextView = findViewById(R.id.privacy_title);

        // The Activity is not part of the parcel, so fromIntent attaches this one to the rebuilt
        // dialog.
        PrivacyDialog privacyDialog = PrivacyDialog.fromIntent(getIntent(), this);

        //显示协议
        this.setPrivacyContent(privacyDialog);

    }

    private void setPrivacyContent(PrivacyDialog privacyDialog) {
        // A StringIndexOutOfBoundsException while the text is being built is swallowed, leaving
        // whatever text was already set.
        try {
            privacyTitleTextView.setText(privacyDialog.getmPrivacyTitle());
            PrivacyProtectionUtil.privacyContentBuilding(this, privacyContentTextView, privacyDialog);
            privacyContentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (StringIndexOutOfBoundsException e) {

        }
    }

    /**
     * Left empty so that the back key cannot dismiss the screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.privacy_agree_btn) {
            PrivacyProtectionUtil.pushPrivacyProtectionContent(this, true);
            this.finish();
        } else if (v.getId() == R.id.privacy_close_btn) {
            // The refusal is stored, but finish is not called, so the screen stays up.
            PrivacyProtectionUtil.pushPrivacyProtectionContent(this, false);
        }
    }

    /**
     * This method is used to close the Dialog.
     */
    public void finish() {
        super.finish();

        // Passing zero for both animations closes the screen without a transition.
        overridePendingTransition(0, 0);
    }

}
