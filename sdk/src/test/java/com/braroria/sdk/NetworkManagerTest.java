/*
 * Runs NetworkManager against a local HTTP server whose path chooses the outcome: a 401, a 500, a
 * one-second delay, or a plain 200. Each request posts one parameter with a default Response
 * handler, and the listener records the event name and error code it receives. The tests check the
 * code each status gives, that a dead server is retried, and that cancelling by listener stops
 * every callback, even for a request already at the server.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braroria.sdk.network.NetworkEventListener;
import com.braroria.sdk.network.NetworkManager;
import com.braroria.sdk.network.NetworkRequest;
import com.braroria.sdk.network.RequestParam;
import com.braroria.sdk.response.Response;
import com.braroria.sdk.response.handler.DefaultResponseHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NetworkManager's outcomes: the event and error code its listener gets. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private HttpServer http;
    private final List<String> events = new ArrayList<String>();
    /**
     * Events are recorded as name:code, for example FAIL:8 for a 401, so one list comparison
     * checks both.
     */
    private final NetworkEventListener listener = new NetworkEventListener() {
        @Override
        public void onNetworkEvent(String eventName, int errorCode, NetworkRequest request) {
            events.add(eventName + ":" + errorCode);
        }
    };
    /**
     * Counted down when /slow arrives, so the test cancels only after that request is at the
     * server.
     */
    private final CountDownLatch slowRequestArrived = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            int status = 200;
            if (path.equals("/status401")) {
                status = 401;
            } else if (path.equals("/status500")) {
                status = 500;
            } else if (path.equals("/slow")) {
                slowRequestArrived.countDown();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
            // Every path returns the same body with error_code 0, so only the HTTP status tells
            // the outcomes apart.
            byte[] body = "{\"error_code\":0}".getBytes();
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        // A cached pool lets the slow handler sleep without holding up other requests.
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }

    @After
    public void stopServer() {
        http.stop(0);
    }

    private void request(String base, String api) {
        // Method 2 means POST, since NetworkRequest treats any value but 1 as POST.
        NetworkRequest req = new NetworkRequest(base, api, "OK", "FAIL", 2);
        req.addParam(new RequestParam("a", 1));
        req.setResponseHandler(new DefaultResponseHandler<Response>(Response.class));
        NetworkManager.getInstance().request(req, listener);
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @Test
    public void statusCodesGiveTheirErrors() {
        request(base(), "/fine");
        // Each request waits for its event before the next is sent, so the events keep the order
        // of the requests.
        SdkTestBase.waitUntil("the answer", () -> events.size() == 1);
        request(base(), "/status401");
        SdkTestBase.waitUntil("the answer", () -> events.size() == 2);
        request(base(), "/status500");
        SdkTestBase.waitUntil("the answer", () -> events.size() == 3);
        assertEquals(List.of("OK:0", "FAIL:8", "FAIL:2"), events);
    }

    @Test
    public void anUnansweringServerIsTriedThreeTimes() throws Exception {
        AtomicInteger connections = new AtomicInteger();
        // The socket accepts and closes each connection at once, so every try fails; the thread
        // ends when the socket is closed.
        try (ServerSocket dead = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                while (true) {
                    try (Socket s = dead.accept()) {
                        connections.incrementAndGet();
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            t.start();
            request("http://127.0.0.1:" + dead.getLocalPort(), "/api/connect");
            SdkTestBase.waitUntil("the failure", () -> events.size() == 1);
        }
        // A server that never answers gives error 2, the same as a 500.
        assertEquals(List.of("FAIL:2"), events);
        // three tries of the SDK, each of which the HTTP client itself sends four times
        assertEquals(12, connections.get());
    }

    @Test
    public void aCancelledRequestCallsNobody() throws Exception {
        request(base(), "/fine");
        // cancelRequest takes the listener, not the request, so it reaches every request made with
        // that listener.
        NetworkManager.getInstance().cancelRequest(listener); // before its thread has connected
        request(base(), "/slow");
        assertTrue(slowRequestArrived.await(5, TimeUnit.SECONDS));
        NetworkManager.getInstance().cancelRequest(listener);
        // 1.5 s outlasts the slow handler's 1 s sleep, so its answer has arrived before the events
        // are checked.
        SdkTestBase.idleFor(1500);
        assertTrue(events.isEmpty());
    }
}
