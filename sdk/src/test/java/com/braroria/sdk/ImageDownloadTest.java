/*
 * Serves one HTTP response from a raw socket that announces a chunk longer than the bytes it
 * sends. The test then checks that the download manager reports an error and keeps no cached file
 * for that URL.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.braroria.sdk.imagedownloader.ImageDownloadManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ImageDownloadManager's error path: what a failed download leaves in the cache. */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloadTest {

    @Test
    public void aDownloadCutOffMidwayLeavesNoCachedImage() throws Exception {
        ImageDownloadManager images = ImageDownloadManager.getInstance();
        images.init(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath());
        List<String> states = Collections.synchronizedList(new ArrayList<String>());
        // Binding to loopback on port 0 gives a free port reachable only from this machine; the
        // server thread answers one connection and then closes it.
        try (ServerSocket host = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = host.accept()) {
                    // The request is read before answering so that the client has finished
                    // sending; its contents are ignored.
                    s.getInputStream().read(new byte[4096]);
                    OutputStream out = s.getOutputStream();
                    // a chunk of 1000 bytes announced, 100 sent, then the connection drops
                    out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\n".getBytes());
                    out.write(new byte[100]);
                } catch (IOException ignored) {
                }
            }).start();
            ImageDownloadManager.ImageInfo info = new ImageDownloadManager.ImageInfo();
            info.imageURL = "http://127.0.0.1:" + host.getLocalPort() + "/icon.png";
            // The list is synchronized because the test thread polls it while the download reports
            // its states.
            info.listener = (state, i) -> states.add(state);
            images.reqDownload(info);
            SdkTestBase.waitUntil("the failure", () -> !states.isEmpty());
            assertEquals(ImageDownloadManager.STATE_IMAGE_DOWNLOAD_ERROR, states.get(0));
            assertFalse(images.existFileCache(info.imageURL));
        }
    }
}
