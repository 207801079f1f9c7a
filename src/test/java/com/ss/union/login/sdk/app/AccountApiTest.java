package com.ss.union.login.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.ss.union.gamecommon.util.WeakHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {

    private final List<Message> answers = new ArrayList<>();

    /** A wrong SMS code, an unknown phone and an unknown ticket come back as failures with their endpoint's error. */
    @Test
    public void unknownCodePhoneAndTicketGetTheErrorAnswers() throws Exception {
        ServerStandIn.start();
        WeakHandler.IHandler keep = msg -> answers.add(Message.obtain(msg));
        WeakHandler handler = new WeakHandler(keep);
        AccountApi api = new AccountApi(RuntimeEnvironment.getApplication());

        api.sendSmsCode(handler, "13900000001", null, 24);
        awaitAnswer(10);
        String wrong = "0000".equals(ServerStandIn.smsCode("13900000001")) ? "1111" : "0000";
        api.loginByMobileCode(handler, "13900000001", wrong);
        assertError(awaitAnswer(11), 10002, "wrong verification code");

        api.loginByMobilePassword(handler, "13900000002", "secret", null);
        assertError(awaitAnswer(11), 10002, "account does not exist");

        api.getAuthCode(handler, "", 0);
        assertError(awaitAnswer(11), 10009, "ticket expired or unknown");
    }

    private AccountApi.CaptchaRequiredMessage awaitAnswer(int what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; answers.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Message answer = answers.remove(0);
        assertEquals(what, answer.what);
        return (AccountApi.CaptchaRequiredMessage) answer.obj;
    }

    private static void assertError(AccountApi.CaptchaRequiredMessage answer, int code, String description) {
        assertEquals(code, answer.errorCode);
        assertEquals(description, answer.description);
    }
}
