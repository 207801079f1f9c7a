/*
 * Collects a name and an ID card number, checks them locally, and posts them on a new thread to
 * the verification endpoint. The worker thread reports back only through message codes on the
 * fragment's handler: 10 for success and 11 for any failure. handleMsg then either clears the
 * verification flags in SpipeData and finishes the activity with resultSuccess, or shows a failure
 * toast. Closing, by the close icon or the back key, opens a ConfirmDialog. Its cancel finishes
 * the activity with resultClose, and its continue only dismisses the dialog.
 */
package com.ss.union.login.sdk.c;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.union.gamecommon.netlib.NameValuePair;
import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.login.sdk.LoginConfig;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.IdCardValidator;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.pay.ConfirmDialog;
import com.ss.union.sdk.pay.PayRequestData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IdVerifyFragment extends BaseLoginFragment implements View.OnClickListener, BackHandlerHelper.FragmentBackHandler, ConfirmDialog.ConfirmDialogListener {
    /**
     * Activity result codes. resultClose doubles as the handler message code for the close icon,
     * distinct from 10 and 11.
     */
    public static int resultSuccess = 100;
    public static int resultClose = 102;

    private TextView errorText;
    private EditText nameInput;
    private EditText idInput;
    private LinearLayout formLayout;
    /**
     * Weak, so this field alone does not keep the dialog reachable; both dialog callbacks check
     * for null before dismissing.
     */
    private WeakReference<ConfirmDialog> dialogRef;

    /**
     * Runs the request on its own thread and touches no views; the outcome reaches the UI only
     * through postResult. An exception, an empty response or any message other than success all
     * post 11.
     */
    private void verifyIdentity(final String name, final String idNo) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    NameValuePair nameValuePair = new NameValuePair("id_no", idNo);
                    NameValuePair nameValuePair1 = new NameValuePair("id_name", name);
                    NameValuePair nameValuePair2 = new NameValuePair("open_id", SpipeData.instance().getOpenId());
                    NameValuePair nameValuePair3 = new NameValuePair("user_type", String.valueOf(SpipeData.instance().getUidType()));
                    List<NameValuePair> paramsList = new ArrayList<>();
                    paramsList.add(nameValuePair);
                    paramsList.add(nameValuePair1);
                    paramsList.add(nameValuePair3);
                    paramsList.add(nameValuePair2);
                    String accessToken = SpipeData.instance().getAccessToken();
                    // The token parameter is sent only when an access token is stored.
                    if (!TextUtils.isEmpty(accessToken)) {
                        paramsList.add(new NameValuePair("token", accessToken));
                    }
                    String result = NetworkUtils.executePost(LoginConfig.VERIFY, paramsList);
                    if (!StringUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        String message = jsonObject.optString("message");
                        // Only an exact "success" message counts; other fields of the response are
                        // not read.
                        if ("success".equals(message)) {
                            postResult(10);
                        } else {
                            postResult(11);
                        }
                    } else {
                        postResult(11);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    postResult(11);
                }
            }
        };
        new Thread(task).start();
    }

    private void onVerifyClick() {
        eventLogger.reportEvent(getActivity(), "name_window", "verify_btn_click");
        submitForm();
    }

    /**
     * An empty name or an invalid ID shows the error, and the request is sent only when neither is.
     */
    private void submitForm() {
        String name = nameInput.getText().toString();
        if (TextUtils.isEmpty(name)) {
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.INVISIBLE);
        }
        boolean validated;
        String idNo = idInput.getText().toString();
        // A validator exception counts as an invalid ID, so only input the validator accepts
        // reaches the network.
        try {
            validated = IdCardValidator.validate(idNo);
        } catch (Exception e) {
            e.printStackTrace();
            validated = false;
        }
        if (!validated || TextUtils.isEmpty(name)) {
            errorText.setVisibility(View.VISIBLE);
        } else {
            verifyIdentity(name, idNo);
            // Every outcome path in handleMsg hides this loading dialog.
            showLoadingDialog();
            errorText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected ViewGroup getLayoutContainer() {
        // Null until onCreateView has run.
        return formLayout;
    }

    @Override
    protected void onThemeChanged() {
    }

    @Override
    protected void onCaptchaSubmit(String code, int captchaScenario) {
    }

    @Override
    protected MobileActivity.PageConfig createPageConfig() {
        return null;
    }

    @Override
    public void handleMsg(Message msg) {
        // Results that arrive while the view isn't ready are dropped, and the loading dialog is
        // not hidden for them.
        if (!isViewReady()) {
            return;
        }

        if (getActivity() != null) {
            if (msg.what == 10) {
                eventLogger.reportEvent(getActivity(), "identity_verification_success", null);
                // Clears both stored verification flags before returning resultSuccess to the
                // activity's caller.
                SpipeData.instance().saveUserVerifyCardID(false);
                SpipeData.instance().saveUserNeedVerifyCardID(false);
                getActivity().setResult(resultSuccess);
                hideLoadingDialog();
                getActivity().finish();

            } else if (msg.what == resultClose) {
                eventLogger.reportEvent(getActivity(), "name_window", "close_window_click");
                hideLoadingDialog();
                showCloseConfirmDialog();

            } else {
                hideLoadingDialog();
                UIUtils.displayToast(getActivity(), "认证失败，请稍后重试");
                eventLogger.reportEvent(getActivity(), "identity_verification_fail", null);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Shows the close confirmation and returns true while attached; returns false once
        // detached.
        if (getActivity() != null) {
            showCloseConfirmDialog();
            return true;
        }
        return false;
    }

    public void postResult(int result) {
        // Callable from the worker thread: obtainMessage and sendToTarget queue the code on the
        // handler, which runs handleMsg.
        handler.obtainMessage(result).sendToTarget();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Ids are compared with resource lookups made at click time, so an if chain is used
        // instead of a switch.
        if (id == ResourcesId.inst().getId("id", "card_id_verify")) {
            onVerifyClick();
        } else if (id == ResourcesId.inst().getId("id", "close_card_verify_iv")) {
            if (getActivity() != null) {
                // Goes through the handler rather than opening the dialog directly, so the close
                // path also hides the loading dialog and reports its event.
                postResult(resultClose);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventLogger.reportEvent(getActivity(), "name_window", "window_show");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourcesId.inst().getId("layout", "card_id_virify_fragmeng"), null, false);
        errorText = (TextView) view.findViewById(ResourcesId.inst().getId("id", "card_id_verify_input_error"));
        nameInput = (EditText) view.findViewById(ResourcesId.inst().getId("id", "name_input"));
        formLayout = (LinearLayout) view.findViewById(ResourcesId.inst().getId("id", "ll_cardID"));
        // this is passed as the global layout listener, so onGlobalLayout comes from the base
        // class.
        formLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        idInput = (EditText) view.findViewById(ResourcesId.inst().getId("id", "card_id_input"));
        idInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key submits the form the same way as the button but without the click
                // event report; returning false keeps the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitForm();
                }
                return false;
            }
        });
        TextView verifyTxt = (TextView) view.findViewById(ResourcesId.inst().getId("id", "card_id_verify"));
        ImageView closeImg = (ImageView) view.findViewById(ResourcesId.inst().getId("id", "close_card_verify_iv"));
        verifyTxt.setSelected(true);
        verifyTxt.setOnClickListener(this);
        closeImg.setOnClickListener(this);

        return view;
    }

    private void showCloseConfirmDialog() {
        if (getActivity() != null) {
            // Each call creates a new dialog, and dialogRef points only at the latest one.
            ConfirmDialog dialog = new ConfirmDialog(getActivity(), this);
            dialogRef = new WeakReference<>(dialog);
            dialog.show();
        }
    }

    @Override
    public void onDialogCancel(Activity activity) {
        if (getActivity() != null) {
            if (dialogRef != null && dialogRef.get() != null) {
                dialogRef.get().dismiss();
            }
            // Cancel means leave: the activity finishes with resultClose.
            getActivity().setResult(resultClose);
            getActivity().finish();
        }
    }

    @Override
    public void onContinue(Activity target, PayRequestData payRequestData) {
        // Continue returns to the form; the pay request argument is not used.
        if (dialogRef != null && dialogRef.get() != null) {
            dialogRef.get().dismiss();
        }
    }
}
