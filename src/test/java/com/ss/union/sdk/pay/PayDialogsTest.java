/*
 * Builds a confirm dialog on a plain activity, sets its content and both button labels in code,
 * and shows it. It then checks that each label view is visible with exactly that text and that the
 * title view is gone.
 */
package com.ss.union.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The confirm dialog, as the account list's delete question uses it, shows the texts it is given in
 * place of its own, and no title.
 */
@RunWith(RobolectricTestRunner.class)
public class PayDialogsTest {

    /**
     * Idles the main looper so the shown dialog's layout is in place, then finds the view by its
     * resource id name through ResourcesId. It fails, naming the id, if the view is missing,
     * hidden or holds other text; the view must be a TextView.
     */
    private static void shown(Dialog dialog, String id, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = dialog.findViewById(ResourcesId.inst().getId("id", id));
        assertTrue(id + " shown", view != null && view.isShown());
        assertEquals(id, text, ((TextView) view).getText().toString());
    }

    @Test
    public void confirmDialogShowsTheGivenTexts() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ConfirmDialog confirm = new ConfirmDialog(game, new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onDialogCancel(Activity activity) {
            }

            @Override
            public void onContinue(Activity activity, PayRequestData payRequestData) {
            }
        }).setContent("确定删除该账号吗？").setCancelLabel("取消").setContinueLabel("删除");
        confirm.show();
        shown(confirm, "content", "确定删除该账号吗？");
        shown(confirm, "button_cancle", "取消");
        shown(confirm, "button_continue", "删除");
        // The title is checked by visibility only: GONE means it takes no space, not merely that
        // it is hidden.
        assertEquals(View.GONE, confirm.findViewById(ResourcesId.inst().getId("id", "title")).getVisibility());
    }
}
