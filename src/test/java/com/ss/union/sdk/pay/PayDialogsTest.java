package com.ss.union.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The pay dialogs inflate their layouts and show the views and texts they fill in.
 */
@RunWith(RobolectricTestRunner.class)
public class PayDialogsTest {
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static View shown(Dialog dialog, String id, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = dialog.findViewById(ResourcesId.inst().getId("id", id));
        assertTrue(id + " shown", view != null && view.isShown());
        if (text != null) {
            assertEquals(id, text, ((TextView) view).getText().toString());
        }
        return view;
    }

    @Test
    public void methodDialogOpensCouponListAndCancelAlert() throws JSONException {
        PayRequestData order = new PayRequestData("o1", 1000, "金币");
        order.parseOrderData(new JSONObject("{\"ways\":[2],\"telephone\":\"400-1\",\"coupons\":[{\"coupon_no\":5,"
                + "\"amount\":3,\"name\":\"新人券\",\"expire_time\":"
                + (System.currentTimeMillis() / 1000 + 3 * 86400 + 600) + "}]}"));
        PayMethodDialog method = new PayMethodDialog(game, order, SSPayManager.getInstance());
        method.show();
        shown(method, "title", "选择支付方式");
        shown(method, "commodity_name", "金币");
        shown(method, "commodity_price", "7.00");
        shown(method, "coupon_price_name", "3.00");
        shown(method, "tt_pay_dialog_item_text", "支付宝");
        shown(method, "tt_pay_dialog_confirm_price", "7.00");
        shown(method, "telephone", "400-1");

        shown(method, "preferential_price_view", null).performClick();
        Dialog coupons = ShadowDialog.getLatestDialog();
        ListView list = (ListView) shown(coupons, "dialog_coupon_lv", null);
        CouponListDialog.CouponViewHolder row = (CouponListDialog.CouponViewHolder) list.getAdapter().getView(0, null, list).getTag();
        assertEquals("新人券", row.nameText.getText().toString());
        assertEquals("3天后过期", row.expiredText.getText().toString());
        coupons.dismiss();

        shown(method, "close", null).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof PayAlertDialog);
        shown(alert, "content", "支付还没有完成，确定要放弃吗？");
        shown(alert, "button_cancle", "放弃支付");
        shown(alert, "button_continue", "继续支付");
    }

    @Test
    public void promptAndConfirmDialogsShowTheirTexts() {
        PromptDialog prompt = new PromptDialog(game, "支付结果未知");
        prompt.show();
        shown(prompt, "content", "支付结果未知");
        shown(prompt, "confirm", "我知道了");
        prompt.dismiss();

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
        assertEquals(View.GONE, confirm.findViewById(ResourcesId.inst().getId("id", "title")).getVisibility());
    }
}
