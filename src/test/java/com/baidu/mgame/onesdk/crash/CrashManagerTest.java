/*
 * Checks that an uncaught exception on a worker thread lands in the crash log kept by FileStorage
 * and that the log is uploaded on the next start. For the first restart, ServerStandIn marks every
 * path unreachable, so the upload is attempted but the file must survive. After reset, the second
 * restart uploads the log to the crash log host and the file is deleted.
 */
package com.baidu.mgame.onesdk.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelviria.bridetra.jrtt.CustomUnityPlayerActivity;
import com.pelviria.bridetra.jrtt.LoginSteps;

import host.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class CrashManagerTest {

    /**
     * An uncaught exception is written to the crash log; the next start sends it and deletes it, but
     * keeps it while the crash host cannot be reached.
     */
    @Test
    public void crashIsWrittenAndSentOnNextStart() throws Exception {
        Host host = Host.start(CustomUnityPlayerActivity.class);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom in worker");
            }
        }, "game-worker");
        worker.start();
        // join returns only after the thread has died, and the uncaught handler runs on that
        // thread, so the log is written before it is read.
        worker.join();
        FileStorage storage = FileStorage.getInstance(host.main());
        File log = storage.getUploadLogFile();
        String written = storage.readFile(log);
        // The log holds the thread name, a newline, then the exception's first line; on failure
        // the full text is shown as the assertion message.
        assertTrue(written, written.contains("game-worker\njava.lang.IllegalStateException: boom in worker"));

        ServerStandIn.setUnreachable("/");
        host = LoginSteps.restart(host);
        // The request is recorded even though the host is unreachable, so lastRequest shows the
        // attempt with the same body.
        assertEquals(written, ServerStandIn.lastRequest("/").body);
        assertEquals(written, storage.readFile(log));

        ServerStandIn.reset();
        LoginSteps.restart(host);
        ServerStandIn.Request upload = ServerStandIn.lastRequest("/");
        assertEquals("mlog.bi.gamesvc.example", upload.host);
        assertEquals(written, upload.body);
        assertFalse(log.exists());
    }
}
