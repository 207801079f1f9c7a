package com.baidu.mgame.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.mgame.onesdk.utils.LogUtils;
import com.pelviria.bridetra.jrtt.CustomUnityPlayerActivity;
import com.pelviria.bridetra.jrtt.LoginSteps;

import host.Host;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    /** Settles until recordSdkLog has been asked count times; returns the last request. */
    private static ServerStandIn.Request awaitRecord(Host host, int count) {
        List<ServerStandIn.Request> records = ServerStandIn.requests("/onesdk/recordSdkLog");
        // At most 50 settle rounds, so a missing report fails the count assertion instead of
        // hanging.
        for (int i = 0; i < 50 && records.size() < count; i++) {
            host.settle();
            records = ServerStandIn.requests("/onesdk/recordSdkLog");
        }
        assertEquals(count, records.size());
        // count - 1 gives the newest one, e.g. count 2 returns the second request.
        return records.get(count - 1);
    }

    /**
     * The server's log task at init: with no log file yet the upload reports -1 and the SDK log is
     * written from then on (the login's answer goes in); at the next start that file is uploaded and
     * its address reported with 1.
     */
    @Test
    public void serverAskedLogIsUploadedAndReported() throws Exception {
        ServerStandIn.setLogTask("t1");
        Host host = Host.start(CustomUnityPlayerActivity.class);
        ServerStandIn.Request failed = awaitRecord(host, 1);
        assertEquals("t1", failed.params.get("task_id"));
        assertEquals("-1", failed.params.get("task_state"));
        // The url is empty because no log file existed yet to upload.
        assertEquals("", failed.params.get("log_url"));

        // The guest login's answer is what writes the line checked next.
        LoginSteps.guestLogin(host);
        File log = new File(LogUtils.getLogFilePath());
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("下行ACT=0"));

        ServerStandIn.setLogTask("t2");
        // A new task id at restart asks for the upload of the file written above.
        host = LoginSteps.restart(host);
        ServerStandIn.Request done = awaitRecord(host, 2);
        assertEquals("t2", done.params.get("task_id"));
        assertEquals("1", done.params.get("task_state"));
        // log_url is a file URI here, so the uploaded copy can be read back.
        File uploaded = new File(URI.create(done.params.get("log_url")));
        assertTrue(new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8).contains("下行ACT=0"));
    }
}
