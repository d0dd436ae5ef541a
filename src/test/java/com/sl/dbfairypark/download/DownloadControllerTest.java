package com.sl.dbfairypark.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
import java.util.function.BooleanSupplier;

/**
 * The download jobs through DownloadController, against a server of the test's own on 127.0.0.1
 * that answers Range with 206. /slow.bin sends its first half, then waits for {@link #mRelease}.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {

    private static final byte[] DATA = new byte[200000];

    static {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) (i * 31 + i / 251);
        }
    }

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private HttpServer mServer;
    private final CountDownLatch mRelease = new CountDownLatch(1);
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
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    @After
    public void stopServer() {
        mRelease.countDown();
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/file.bin") && !path.equals("/slow.bin")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int from = 0;
        int to = DATA.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            String[] bounds = range.substring("bytes=".length()).split("-");
            from = Integer.parseInt(bounds[0]);
            to = Math.min(Integer.parseInt(bounds[1]), to);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + DATA.length);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            int half = path.equals("/slow.bin") ? (to - from + 1) / 2 : to - from + 1;
            out.write(DATA, from, half);
            out.flush();
            mRelease.await();
            out.write(DATA, from + half, to - from + 1 - half);
        } catch (IOException | InterruptedException e) {
            // the client hung up: the length probe, or a stopped download
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + name;
    }

    /** Runs the main looper, where the manager's handler lives, while the pool threads work. */
    private static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitStatus() throws InterruptedException {
        idleUntil(() -> !mStatus.isEmpty(), 10000);
    }

    @Test
    public void wholeFileArrivesWithProgressAndFinalStatusZero() throws Exception {
        mRelease.countDown();
        File saved = new File(mFolder.getRoot(), "whole.bin");
        DownloadController.getInstance().startDownload(url("file.bin?whole"), saved.getPath(), 0, 0,
                DownloadMessage.KEY_DOWNLOAD_TYPE_FILE, null, mProgressListener, mStatusListener);
        awaitStatus();

        assertEquals(Arrays.asList(0), mStatus);
        assertTrue(mProgress.size() > 1);
        assertArrayEquals(new long[]{DATA.length, DATA.length}, mProgress.get(mProgress.size() - 1));
        assertArrayEquals(DATA, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void byteRangeWritesFromUpToTo() throws Exception {
        mRelease.countDown();
        File saved = new File(mFolder.getRoot(), "range.bin");
        DownloadController.getInstance().startDownload(url("file.bin?range"), saved.getPath(), 0, 1000,
                DownloadMessage.KEY_DOWNLOAD_TYPE_FILE, null, mProgressListener, mStatusListener);
        awaitStatus();

        assertEquals(Arrays.asList(0), mStatus);
        assertArrayEquals(Arrays.copyOf(DATA, 1000), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void startPointDownloadResumesFromThePartialFile() throws Exception {
        mRelease.countDown();
        File saved = mFolder.newFile("partial.bin");
        Files.write(saved.toPath(), Arrays.copyOf(DATA, 3000));
        DownloadController.getInstance().startPointDownload(url("file.bin?resume"), saved.getPath(),
                DownloadMessage.KEY_DOWNLOAD_TYPE_FILE, null, mProgressListener, mStatusListener);
        awaitStatus();

        assertEquals(Arrays.asList(0), mStatus);
        assertTrue(mProgress.get(0)[0] > 3000);
        assertArrayEquals(DATA, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void stopAndCancelKeepTheFileAndDropLaterMessages() throws Exception {
        DownloadController controller = DownloadController.getInstance();
        File stopped = new File(mFolder.getRoot(), "stopped.bin");
        File cancelled = new File(mFolder.getRoot(), "cancelled.bin");
        controller.startDownload(url("slow.bin?stop"), stopped.getPath(), 0, 0,
                DownloadMessage.KEY_DOWNLOAD_TYPE_FILE, null, mProgressListener, mStatusListener);
        controller.startDownload(url("slow.bin?cancel"), cancelled.getPath(), 0, 0,
                DownloadMessage.KEY_DOWNLOAD_TYPE_FILE, null, mProgressListener, mStatusListener);
        // both have written their first half and wait for the rest
        idleUntil(() -> stopped.length() > 0 && cancelled.length() > 0, 10000);
        assertTrue(stopped.length() > 0 && cancelled.length() > 0);

        controller.stopAllDownload();
        controller.cancelDownload(url("slow.bin?cancel"));
        int progressCalls = mProgress.size();
        mRelease.countDown();
        idleUntil(() -> false, 1000);

        assertEquals(progressCalls, mProgress.size());
        assertTrue(mStatus.isEmpty());
        // the cancelled file is deleted only when the process exits
        assertTrue(stopped.exists() && cancelled.exists());
    }

    @Test
    public void errorPaths() throws Exception {
        mRelease.countDown();
        DownloadController controller = DownloadController.getInstance();
        File saved = mFolder.newFile("short.bin");
        Files.write(saved.toPath(), new byte[10]);

        // a null url or path starts nothing
        controller.startDownload(null, saved.getPath(), 0, 0, 0, null, mProgressListener, mStatusListener);
        controller.startDownload(url("file.bin?nopath"), null, 0, 0, 0, null, mProgressListener, mStatusListener);
        // a start past the end of the local file fails with 255
        controller.startDownload(url("file.bin?past"), saved.getPath(), 11, 100, 0, null,
                mProgressListener, mStatusListener);
        awaitStatus();
        assertEquals(Arrays.asList(255), mStatus);

        // a missing remote file has no total length: 1
        mStatus.clear();
        controller.startDownload(url("missing.bin"), new File(mFolder.getRoot(), "missing.bin").getPath(),
                0, 0, 0, null, mProgressListener, mStatusListener);
        awaitStatus();
        assertEquals(Arrays.asList(1), mStatus);
        assertTrue(mProgress.isEmpty());
    }
}
