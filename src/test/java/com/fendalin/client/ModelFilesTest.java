/*
 * Checks that the local model status counts the pinned model files before any are present, and
 * that a forced initialisation rejects a file whose content is wrong. A local HTTP server records
 * each requested path and answers every one with the same short body. The system property
 * yujian.modelBaseUrl points the session at that server. The After method stops the server and
 * clears the property, so later tests in the same JVM do not reach a dead port.
 */
package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: model status and initialisation against a stand-in model host on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ModelFilesTest {
    private static final String MEDIA = "yu_jian/media";
    private HttpServer server;

    /**
     * Runs after every test, including failed ones; the null check covers a test that threw before
     * the server was created.
     */
    @After
    public void stopServer() {
        if (server != null) server.stop(0);
        System.clearProperty("yujian.modelBaseUrl");
    }

    @Test
    public void statusCountsThePinnedFilesAndInitialisationChecksThem() throws Exception {
        // The handler runs on the server's own thread while the test thread reads the list, so a
        // thread-safe list is used.
        List<String> requested = new CopyOnWriteArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            // Every path gets this same body with status 200, so the download itself succeeds and
            // only the check of its content can fail.
            byte[] body = "not the model".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The "/m" suffix is the base path, so requests are expected to begin with "/m/rally/".
        System.setProperty("yujian.modelBaseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/m");
        YuJianStart.Session app = new YuJianStart.Session();
        // The status is read before initialisation, with null arguments, so none of the files
        // exist yet.
        Map<?, ?> status = (Map<?, ?>) app.call(MEDIA, "getLocalModelStatus", null).value;
        assertEquals(false, status.get("ready"));
        assertEquals(0, status.get("fileCount"));
        assertEquals(5, status.get("totalFiles"));
        assertEquals(32627226L, ((Number) status.get("totalBytes")).longValue());
        // force=true makes initialisation run and download even though the status already says not
        // ready.
        YuJianStart.Reply init = app.call(MEDIA, "initializeLocalModels", Map.of("force", true));
        assertTrue(init.errorMessage, init.errorMessage.contains("best.onnx"));
        // The rally model is the first file fetched, which is why the error names best.onnx.
        assertTrue(requested.toString(), requested.get(0).startsWith("/m/rally/"));
        assertTrue(requested.get(0).endsWith("/android/best.onnx"));
        File model = new LocalModelManager(app.activity).file("rally", "best.onnx");
        // After the rejection, neither the final file nor its ".download" temporary file is left
        // behind.
        assertTrue(!model.exists() && !new File(model.getPath() + ".download").exists());
    }
}
