/*
 * Replacement for the Android support library's android.support.v4.app.DialogFragment (only the
 * members this project calls). The dialog is created at onActivityCreated, shown at onStart and
 * hidden at onStop; dismissing it, by dismiss() or by the user, removes the fragment.
 */
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener {
    private Dialog mDialog;
    private boolean mDismissed = true;

    public void show(FragmentManager manager, String tag) {
        mDismissed = false;
        manager.beginTransaction().add(this, tag).commit();
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        removeSelf();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The library sets the view from onCreateView as the dialog's content at this point; this
        // stub does not, so the dialog shows only what onCreateDialog put in it.
        mDialog = onCreateDialog(savedInstanceState);
        mDialog.setOwnerActivity(getActivity());
        mDialog.setOnDismissListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDialog != null) {
            mDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDialog != null) {
            mDialog.hide();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDialog != null) {
            Dialog dialog = mDialog;
            mDialog = null;
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        removeSelf();
    }

    private void removeSelf() {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        if (mFragmentManager != null) {
            mFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
