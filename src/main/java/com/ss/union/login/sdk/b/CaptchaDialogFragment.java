/*
 * Shows a captcha image in a dialog and passes the typed code, with its scenario number, to a
 * listener. newInstance stores the Base64 image data and the scenario as arguments, and onCreate
 * reads them back. onCreateDialog inflates the layout, finds the views and draws the image, and
 * onStart attaches the OK and Cancel handlers. loadCaptcha and loadCaptchaImage replace the image
 * while the dialog is open. The listener is kept only in a field, so a fragment the system
 * recreates has none, and then OK and refresh just dismiss.
 */
package com.ss.union.login.sdk.b;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;

public class CaptchaDialogFragment extends DialogFragment {
    public interface CaptchaListener {
        void onRefresh();

        void onConfirm(String code, int scenario);
    }

    /**
     * Data and scenario go into the argument bundle, so they survive recreation; the listener does
     * not.
     */
    public static CaptchaDialogFragment newInstance(String captchaData, int scenario, CaptchaListener listener) {
        CaptchaDialogFragment dialogFragment = new CaptchaDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("captcha_data", captchaData);
        arguments.putInt("captcha_scenario", scenario);
        dialogFragment.setArguments(arguments);
        dialogFragment.setListener(listener);
        return dialogFragment;
    }

    private String captchaData;
    private int scenario;
    private ImageView captchaImage;
    private View changeButton;
    private EditText captchaInput;
    private View okButton;
    private View cancelButton;
    /**
     * Not part of the arguments, so it is null after recreation until setListener is called again.
     */
    private CaptchaListener listener;

    public void setListener(CaptchaListener listener) {
        this.listener = listener;
    }

    /**
     * The description argument is ignored; captchaData becomes the new image data, with the
     * current scenario kept.
     */
    public void loadCaptcha(String captchaData, String description) {
        loadCaptchaImage(captchaData, description, scenario);
    }

    /**
     * Always stores the data and the scenario. The image view is touched only after onCreateDialog
     * has found it. Its width comes from the capture_image_width dimension, and its height is
     * scaled to the bitmap's aspect ratio.
     */
    public void loadCaptchaImage(String captchaData, String description, int scenario) {
        this.scenario = scenario;
        this.captchaData = captchaData;

        Bitmap bitmap;
        if (captchaImage != null) {
            ViewGroup.LayoutParams params = captchaImage.getLayoutParams();
            try {
                byte[] data = Base64.decode(this.captchaData, Base64.NO_PADDING);
                // decodeByteArray returns null for bytes it cannot decode; the getWidth call then
                // throws, and the catch below collapses the view.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                captchaImage.setImageBitmap(bitmap);
                if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    params.width = getResources().getDimensionPixelSize(ResourcesId.inst().getId("dimen", "capture_image_width"));
                    // For example, width 300 px and a 120x40 bitmap give a height of 300 * 40 /
                    // 120 = 100.
                    params.height = params.width * bitmap.getHeight() / bitmap.getWidth();
                } else {
                    params.height = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A bad image collapses the view to zero height instead of failing the dialog.
                params.height = 0;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        captchaData = arguments.getString("captcha_data");
        scenario = arguments.getInt("captcha_scenario");

    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(ResourcesId.inst().getId("layout", "input_captcha_dialog"), null);
        captchaImage = (ImageView) view.findViewById(ResourcesId.inst().getId("id", "captcha"));
        changeButton = view.findViewById(ResourcesId.inst().getId("id", "change_btn"));
        captchaInput = (EditText) view.findViewById(ResourcesId.inst().getId("id", "captcha_edit"));
        okButton = view.findViewById(ResourcesId.inst().getId("id", "ok"));
        okButton.setSelected(true);
        cancelButton = view.findViewById(ResourcesId.inst().getId("id", "cancel"));
        // Redraws from the argument data now that captchaImage exists; the description argument
        // has no effect.
        loadCaptchaImage(captchaData, "", scenario);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A recreated fragment has no listener; like OK, refresh then just closes the dialog.
                if (listener != null) {
                    listener.onRefresh();
                } else {
                    dismiss();
                }
            }
        });
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both handlers are attached here, after the dialog's view exists. With a listener set, OK
        // never dismisses the dialog itself; an empty field shows a toast and keeps the dialog
        // open.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (TextUtils.isEmpty(captchaInput.getText().toString())) {
                        UIUtils.displayToast(v.getContext(), ResourcesId.inst().getId("string", "error_captcha_empty"));
                    } else {
                        listener.onConfirm(captchaInput.getText().toString(), scenario);
                    }
                } else {
                    dismiss();
                }
            }
        });
    }
}
