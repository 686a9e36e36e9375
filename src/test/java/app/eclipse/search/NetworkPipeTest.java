/*
 * Checks that NetworkPipe sends one request at a time, even across a clear. A local HttpServer on
 * a free port holds the first request open until the test releases it. It records each body in
 * arrival order and the highest number of requests inside the handler at once. The test queues a
 * request, clears the queue while that request is held, and queues another. It then expects a peak
 * of one and the order first, second.
 */
package app.eclipse.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkPipeTest {

    /** An entry added after a clear, while a request is still out, is sent after it, not beside it. */
    @Test
    public void entryAddedAfterClearWaitsForTheRequestInFlight() throws Exception {
        CountDownLatch firstArrived = new CountDownLatch(1), secondArrived = new CountDownLatch(1),
                release = new CountDownLatch(1), secondDone = new CountDownLatch(1);
        // inFlight counts handler calls between arrival and reply, and most keeps the highest
        // count seen. A most of 2 would mean the second request reached the server while the first
        // was held.
        AtomicInteger inFlight = new AtomicInteger(), most = new AtomicInteger();
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the server run handlers side by side, so an overlapping second
        // request would really overlap instead of queueing behind the held one.
        ExecutorService executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(body);
            most.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
            try {
                if (body.equals("first")) {
                    firstArrived.countDown();
                    release.await(5, TimeUnit.SECONDS);
                } else
                    secondArrived.countDown();
            } catch (InterruptedException e) {}
            // Decremented before the reply is written, so the count covers only the time a request
            // sits in the handler.
            inFlight.decrementAndGet();
            byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
            if (body.equals("second")) secondDone.countDown();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            NetworkPipe pipe = new NetworkPipe(new Handler(Looper.getMainLooper()));
            pipe.add("timeout 10000", ""); // the held request stays well inside the read timeout
            pipe.add(url, "first");
            assertTrue(firstArrived.await(5, TimeUnit.SECONDS));
            pipe.clear();
            pipe.add(url, "second");
            // The result is ignored. The wait only gives a wrongly parallel sender time to get the
            // second request in, which most would then record as 2.
            secondArrived.await(1, TimeUnit.SECONDS); // a second worker would send it now
            release.countDown();
            assertTrue(secondDone.await(5, TimeUnit.SECONDS));
            assertEquals(1, most.get());
            assertEquals(List.of("first", "second"), received);
        } finally {
            // Counted down again so that a failed assertion never leaves the handler thread
            // waiting on release while the server stops.
            release.countDown();
            server.stop(0);
            executor.shutdownNow();
        }
    }
}
