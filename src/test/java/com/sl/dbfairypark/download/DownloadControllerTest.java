/*
 * Drives the DownloadController singleton, and once a DownloadThread directly, against the local
 * server, recording every progress and status callback in lists. The callbacks arrive through a
 * handler on the main looper, so each test keeps idling that looper while the pool threads
 * download, and a finished download shows up as exactly one status. The cases cover whole files,
 * byte ranges, resuming a partial file, stop and cancel mid-transfer, a stop while the reply is
 * held, and the failure statuses.
 */
package com.sl.dbfairypark.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download jobs through DownloadController, against a server of the test's own on 127.0.0.1
 * that answers Range with 206, or ignores it for the query "norange". /slow.bin sends its first
 * half, then waits for {@link #mRelease}; /held.bin waits for it before replying to a Range request.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {

    /**
     * A varied byte pattern, so that bytes written at the wrong offset fail the final byte-by-byte
     * comparison.
     */
    private static final byte[] DATA = new byte[200000];

    static {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) (i * 31 + i / 251);
        }
    }

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private HttpServer mServer;
    /**
     * Released by the tests, and always in stopServer, so no server thread stays blocked after a
     * test.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);
    /**
     * Counted down when /held.bin receives a Range request, telling the test that the client now
     * waits for the reply.
     */
    private final CountDownLatch mHeld = new CountDownLatch(1);
    private final List<long[]> mProgress = new ArrayList<long[]>();
    private final List<Integer> mStatus = new ArrayList<Integer>();
    private final IOnProgressChangeListener mProgressListener = new IOnProgressChangeListener() {
        @Override
        public void onProgressChange(long offset, long totallen) {
            mProgress.add(new long[]{offset, totallen});
        }
    };
    private final IOnDownLoadStatusChangeListener mStatusListener = new IOnDownLoadStatusChangeListener() {
        @Override
        public void onDownloadStatusChange(String url, int status) {
            mStatus.add(status);
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request, so one reply blocked on mRelease does not hold up the others, such
        // as the second slow download.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    @After
    public void stopServer() {
        // Released before stopping so that blocked handlers can finish; stop(0) waits no time for
        // them.
        mRelease.countDown();
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/file.bin") && !path.equals("/slow.bin") && !path.equals("/held.bin")) {
            // A length of -1 sends no body; missing.bin ends here with 404.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int from = 0;
        int to = DATA.length - 1;
        String range = "norange".equals(exchange.getRequestURI().getQuery()) ? null
                : exchange.getRequestHeaders().getFirst("Range");
        if (range != null && path.equals("/held.bin")) {
            mHeld.countDown();
            awaitRelease();
        }
        if (range != null) {
            // Takes a header of the form bytes=from-to; to is clamped to the last byte, so
            // bytes=0-999 is answered with Content-Range bytes 0-999/200000 and 1000 bytes.
            String[] bounds = range.substring("bytes=".length()).split("-");
            from = Integer.parseInt(bounds[0]);
            to = Math.min(Integer.parseInt(bounds[1]), to);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + DATA.length);
        }
        // 200 when there is no usable Range, 206 otherwise, with the body length sent as the
        // content length.
        exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            // For /slow.bin the first write is half the range, 100000 bytes of the whole file; for
            // other paths it is the whole range and the second write sends nothing.
            int half = path.equals("/slow.bin") ? (to - from + 1) / 2 : to - from + 1;
            out.write(DATA, from, half);
            // Flushed so the client receives the first half while this thread waits.
            out.flush();
            if (path.equals("/slow.bin")) {
                awaitRelease();
            }
            out.write(DATA, from + half, to - from + 1 - half);
        } catch (IOException e) {
            // the client hung up: the length probe, or a stopped download
        }
    }

    private void awaitRelease() {
        try {
            mRelease.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The server goes by path only and ignores queries other than norange, so queries such as
     * ?whole just give each download its own address for the controller.
     */
    private String url(String name) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + name;
    }

    /** Runs the main looper, where the manager's handler lives, while the pool threads work. */
    private static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Delivers messages posted by the download threads; the sleep gives those threads time
            // to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more pass drains messages posted just as the condition became true or the time ran
        // out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitStatus() throws InterruptedException {
        idleUntil(() -> !mStatus.isEmpty(), 10000);
    }

    @Test
    public void wholeFileArrivesWithProgressAndFinalStatusZero() throws Exception {
        File saved = new File(mFolder.getRoot(), "whole.bin");
        DownloadController.getInstance().startDownload(url("file.bin?whole"), saved.getPath(), 0, 0,
                DownloadMessage.KEY_DOWNLOAD_TYPE_FILE, null, mProgressListener, mStatusListener);
        awaitStatus();

        // Exactly one status, 0, once the file is complete.
        assertEquals(Arrays.asList(0), mStatus);
        assertTrue(mProgress.size() > 1);
        assertArrayEquals(new long[]{DATA.length, DATA.length}, mProgress.get(mProgress.size() - 1));
        assertArrayEquals(DATA, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void byteRangeWritesFromUpToTo() throws Exception {
        File saved = new File(mFolder.getRoot(), "range.bin");
        // A range of 0 to 1000 yields exactly the first 1000 bytes.
        DownloadController.getInstance().startDownload(url("file.bin?range"), saved.getPath(), 0, 1000,
                DownloadMessage.KEY_DOWNLOAD_TYPE_FILE, null, mProgressListener, mStatusListener);
        awaitStatus();

        assertEquals(Arrays.asList(0), mStatus);
        assertArrayEquals(Arrays.copyOf(DATA, 1000), Files.readAllBytes(saved.toPath()));
    }

    /** Resumes a file that holds the first 3000 bytes from that address, until its status. */
    private File resumePartialFile(String name, String address) throws Exception {
        File saved = mFolder.newFile(name);
        // The file starts as the first 3000 bytes of DATA, so a correct resume leaves it equal to
        // DATA.
        Files.write(saved.toPath(), Arrays.copyOf(DATA, 3000));
        DownloadController.getInstance().startPointDownload(url(address), saved.getPath(),
                DownloadMessage.KEY_DOWNLOAD_TYPE_FILE, null, mProgressListener, mStatusListener);
        awaitStatus();
        return saved;
    }

    @Test
    public void startPointDownloadResumesFromThePartialFile() throws Exception {
        File saved = resumePartialFile("partial.bin", "file.bin?resume");
        assertEquals(Arrays.asList(0), mStatus);
        // The first progress already lies past 3000, so progress counts from the existing length,
        // not from 0.
        assertTrue(mProgress.get(0)[0] > 3000);
        assertArrayEquals(DATA, Files.readAllBytes(saved.toPath()));

        // a server that ignores Range sends the whole file from byte 0, which is written from 0
        mStatus.clear();
        File whole = resumePartialFile("whole.bin", "file.bin?norange");
        assertEquals(Arrays.asList(0), mStatus);
        // Had the full body been appended after the 3000 bytes, the file would be 203000 bytes
        // long and this would fail.
        assertArrayEquals(DATA, Files.readAllBytes(whole.toPath()));
    }

    @Test
    public void stopKeepsTheFileCancelDeletesItAndLaterMessagesAreDropped() throws Exception {
        DownloadController controller = DownloadController.getInstance();
        File stopped = new File(mFolder.getRoot(), "stopped.bin");
        File cancelled = new File(mFolder.getRoot(), "cancelled.bin");
        // Both go to /slow.bin under different queries, so each can be cancelled or stopped by its
        // own address.
        controller.startDownload(url("slow.bin?stop"), stopped.getPath(), 0, 0,
                DownloadMessage.KEY_DOWNLOAD_TYPE_FILE, null, mProgressListener, mStatusListener);
        controller.startDownload(url("slow.bin?cancel"), cancelled.getPath(), 0, 0,
                DownloadMessage.KEY_DOWNLOAD_TYPE_FILE, null, mProgressListener, mStatusListener);
        // both have written their first half and wait for the rest
        idleUntil(() -> stopped.length() > 0 && cancelled.length() > 0, 10000);
        assertTrue(stopped.length() > 0 && cancelled.length() > 0);

        // Both calls come while the server still holds the second halves, so any further data only
        // arrives after them.
        controller.cancelDownload(url("slow.bin?cancel"));
        controller.stopAllDownload();
        int progressCalls = mProgress.size();
        mRelease.countDown();
        // A condition that never holds makes this idle for the full second, so late messages have
        // time to arrive.
        idleUntil(() -> false, 1000);

        // No progress after the stop, and no status at all, not even for the cancelled download.
        assertEquals(progressCalls, mProgress.size());
        assertTrue(mStatus.isEmpty());
        // a stopped file stays for a resume, a cancelled one is deleted
        assertTrue(stopped.exists());
        assertFalse(cancelled.exists());
    }

    @Test
    public void stopWhileTheServerHoldsItsReplyStillEndsWithAStatus() throws Exception {
        final List<Integer> statuses = new ArrayList<Integer>();
        // A handler of the test's own on the main looper reads the thread's status messages
        // directly, without the controller.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                DownloadMessage message = (DownloadMessage) msg.obj;
                if (message.mType == DownloadMessage.KEY_MESSAGE_TYPE_STATUS) {
                    statuses.add(message.mStatus);
                }
            }
        };
        // Built directly with the range 0 to 1000, so its request carries Range and the server
        // holds the reply.
        DownloadThread thread = new DownloadThread(url("held.bin"),
                new File(mFolder.getRoot(), "held.bin").getPath(), 0, 1000, null, handler);
        Future<?> run = Executors.newSingleThreadExecutor().submit(thread);
        // Once the server has the Range request, the stop below comes while the client waits for
        // the reply.
        assertTrue(mHeld.await(10, TimeUnit.SECONDS));

        thread.stopConnection();
        // Released only after the stop, so the thread gets its reply after being stopped and must
        // still end.
        mRelease.countDown();
        run.get(10, TimeUnit.SECONDS);
        idleUntil(() -> !statuses.isEmpty(), 10000);
        // The stopped thread reports exactly one status, STATUS_FAIL.
        assertEquals(Arrays.asList(DownloadThread.STATUS_FAIL), statuses);
    }

    @Test
    public void errorPaths() throws Exception {
        DownloadController controller = DownloadController.getInstance();
        File saved = mFolder.newFile("short.bin");
        // A 10-byte local file, so a start of 11 lies past its end.
        Files.write(saved.toPath(), new byte[10]);

        // a null url or path starts nothing
        controller.startDownload(null, saved.getPath(), 0, 0, 0, null, mProgressListener, mStatusListener);
        controller.startDownload(url("file.bin?nopath"), null, 0, 0, 0, null, mProgressListener, mStatusListener);
        // a start past the end of the local file fails with 255
        controller.startDownload(url("file.bin?past"), saved.getPath(), 11, 100, 0, null,
                mProgressListener, mStatusListener);
        // Only the third call sends a status, so a single status here means the two null calls
        // sent none.
        awaitStatus();
        assertEquals(Arrays.asList(255), mStatus);

        // a missing remote file has no total length: 1
        mStatus.clear();
        controller.startDownload(url("missing.bin"), new File(mFolder.getRoot(), "missing.bin").getPath(),
                0, 0, 0, null, mProgressListener, mStatusListener);
        awaitStatus();
        // The server answers 404, and the download ends with status 1 and no progress.
        assertEquals(Arrays.asList(1), mStatus);
        assertTrue(mProgress.isEmpty());
    }
}
