package com.fendalin.client;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.os.Looper;

import host.CameraPlugin;
import host.AndroidHost;
import host.UsbVideoDevice;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches MainActivity under Robolectric and plays the Dart side.
 *
 * <pre>./yujian CHANNEL METHOD 'JSON' [CHANNEL METHOD 'JSON' ...]</pre>
 *
 * Each call is sent in turn with its JSON arguments decoded as Flutter's codec would (objects to
 * Map, arrays to List, integers to Integer/Long, "@file:PATH" to the file's bytes); the runner waits
 * for its reply, listens on every event channel the activity registers, and prints replies and
 * events as JSON lines. Channel "media" stands for yu_jian/media. Two more words:
 * {@code view TYPE 'JSON'} creates a platform view with those creation arguments, and
 * {@code usb attach} / {@code usb detach} plugs the stand-in USB video camera in or out;
 * {@code camera start '{"video":PATH,"output":PATH,"rotation":0}'} / {@code camera stop} plays the
 * camera plugin recording that video's frames through the app's capture hooks (CameraPlugin). An
 * argument "@last" stands for the previous call's reply, "@last.a.b" for its field a.b.
 * {@code model rally} places the tiny rally model where the app keeps it ({@code model tracknet}:
 * TrackNet's files), {@code wait MS} lets the app run on for MS milliseconds.
 */
@RunWith(RobolectricTestRunner.class)
public final class YuJianStart {
    static final String ARGS_PROPERTY = "yujian.start.args";
    static final long REPLY_TIMEOUT_MS = Long.getLong("yujian.start.timeoutMs", 600_000L);
    /** The previous call's reply, which the argument "@last" stands for. */
    static Object lastReply;

    public static void main(String[] args) throws Exception {
        System.setProperty(ARGS_PROPERTY, new JSONArray(Arrays.asList(args)).toString());
        Result result = new JUnitCore().run(Request.method(YuJianStart.class, "start"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        JSONArray args = new JSONArray(System.getProperty(ARGS_PROPERTY, "[]"));
        Session session = new Session();
        UsbDevice usb = null;
        CameraPlugin camera = null;
        for (int i = 0; i < args.length(); ) {
            String word = args.getString(i);
            if (word.equals("usb")) {
                String what = args.getString(i + 1);
                if (what.equals("attach")) {
                    usb = UsbVideoDevice.attach(session.activity);
                } else if (usb != null) {
                    UsbVideoDevice.detach(session.activity, usb);
                }
                session.idle(200);
                print(new JSONObject().put("usb", what));
                i += 2;
            } else if (word.equals("view")) {
                Object creation = decode(args.getString(i + 2));
                session.engine.getPlatformViewsController().createView(args.getString(i + 1), session.nextViewId, creation);
                session.idle(200);
                print(new JSONObject().put("view", args.getString(i + 1)).put("id", session.nextViewId++));
                i += 3;
            } else if (word.equals("model")) {
                // model rally: the tiny rally model (TestMedia) where LocalModelManager keeps best.onnx.
                // model tracknet: TrackNet's model files, which its native stand-in only needs present.
                if (args.getString(i + 1).equals("tracknet")) TestMedia.trackNetModel(new LocalModelManager(session.activity));
                else TestMedia.rallyModel(new LocalModelManager(session.activity).file(args.getString(i + 1), "best.onnx"));
                print(new JSONObject().put("model", args.getString(i + 1)));
                i += 2;
            } else if (word.equals("wait")) {
                session.idle(args.getLong(i + 1));
                i += 2;
            } else if (word.equals("camera")) {
                if (args.getString(i + 1).equals("start")) {
                    JSONObject record = new JSONObject(args.getString(i + 2));
                    camera = CameraPlugin.record(session::idle, new java.io.File(record.getString("video")),
                        record.getString("output"), record.optInt("rotation"));
                } else {
                    camera.stop();
                }
                print(new JSONObject().put("camera", args.getString(i + 1)));
                i += args.getString(i + 1).equals("start") ? 3 : 2;
            } else {
                String channel = word.equals("media") ? "yu_jian/media" : word;
                lastReply = session.call(channel, args.getString(i + 1), i + 2 < args.length() ? decode(args.getString(i + 2)) : null).value;
                i += 3;
            }
        }
        session.idle(200);
        session.controller.pause().stop().destroy();
    }

    /** One launched MainActivity with listeners on its event channels. */
    static final class Session {
        final ActivityController<MainActivity> controller;
        final MainActivity activity;
        final FlutterEngine engine;
        /** Every event received, in order: {channel, "event" | "error" | "end", value}. */
        final List<Object[]> events = new java.util.concurrent.CopyOnWriteArrayList<>();
        int nextViewId = 1;
        private long clockNanos = System.nanoTime();

        Session() {
            AndroidHost.install(org.robolectric.RuntimeEnvironment.getApplication());
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            engine = activity.getFlutterEngine();
            for (String channel : engine.getDartExecutor().getEventChannels()) {
                engine.getDartExecutor().listen(channel, null, new EventChannel.EventSink() {
                    @Override public void success(Object event) { emit(channel, "event", event); }
                    @Override public void error(String code, String message, Object details) {
                        emit(channel, "error", errorJson(code, message, details));
                    }
                    @Override public void endOfStream() { emit(channel, "end", null); }
                });
            }
        }

        private void emit(String channel, String kind, Object value) {
            events.add(new Object[] {channel, kind, value});
            JSONObject line = new JSONObject();
            try {
                line.put("channel", channel).put(kind, toJson(value));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            print(line);
        }

        /** Sends one method call and waits, running the main looper, until it is answered. */
        Reply call(String channel, String method, Object arguments) throws Exception {
            return await(send(channel, method, arguments));
        }

        /** Sends one method call; its reply fills in later, while the main looper runs. */
        Reply send(String channel, String method, Object arguments) {
            Reply reply = new Reply();
            reply.line = new JSONObject();
            put(reply.line, "channel", channel);
            put(reply.line, "method", method);
            engine.getDartExecutor().send(channel, method, arguments, new MethodChannel.Result() {
                @Override public void success(Object result) {
                    put(reply.line, "reply", toJson(result));
                    reply.value = result;
                    reply.done = true;
                }
                @Override public void error(String code, String message, Object details) {
                    put(reply.line, "error", errorJson(code, message, details));
                    reply.errorCode = code;
                    reply.errorMessage = message;
                    reply.done = true;
                }
                @Override public void notImplemented() {
                    put(reply.line, "notImplemented", true);
                    reply.notImplemented = true;
                    reply.done = true;
                }
            });
            return reply;
        }

        /** Runs the main looper until the reply has come, then prints it. */
        Reply await(Reply reply) throws Exception {
            long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
            while (!reply.done && System.currentTimeMillis() < deadline) idle(10);
            if (!reply.done) put(reply.line, "timeout", true);
            print(reply.line);
            return reply;
        }

        void idle(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            do {
                // The phone's clock runs with real time: SystemClock and delayed tasks follow it.
                long now = System.nanoTime();
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofNanos(now - clockNanos));
                clockNanos = now;
                Thread.sleep(5);
            } while (System.currentTimeMillis() < end);
        }
    }

    /** What a method call was answered with. */
    static final class Reply {
        volatile boolean done;
        JSONObject line;
        Object value;
        String errorCode;
        String errorMessage;
        boolean notImplemented;
    }

    static JSONObject errorJson(String code, String message, Object details) {
        JSONObject error = new JSONObject();
        put(error, "code", code);
        put(error, "message", message);
        put(error, "details", toJson(details));
        return error;
    }

    static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value == null ? JSONObject.NULL : value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static synchronized void print(JSONObject line) {
        System.out.println(line.toString().replace("\\/", "/"));
        System.out.flush();
    }

    /** Flutter's codec on the way in: JSON to Map, List, Integer, Long, Double, String, byte[]. */
    static Object decode(String json) throws Exception {
        return fromJson(new JSONTokener(json).nextValue());
    }

    static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        if (value == JSONObject.NULL) return null;
        if (value instanceof String && ((String) value).startsWith("@last")) {
            // "@last.a.b": field a.b of the previous reply (a JSON text reply is read as JSON).
            Object node = lastReply;
            for (String key : ((String) value).substring(5).split("\\.")) {
                if (key.isEmpty()) continue;
                if (node instanceof String) node = new JSONObject((String) node);
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : ((JSONObject) node).get(key);
            }
            return node instanceof JSONObject || node instanceof JSONArray ? fromJson(node) : node;
        }
        if (value instanceof String && ((String) value).startsWith("@file:")) {
            return Files.readAllBytes(Paths.get(((String) value).substring(6)));
        }
        return value;
    }

    /** The way out: replies and events as JSON; byte arrays as their length. */
    static Object toJson(Object value) {
        if (value == null) return JSONObject.NULL;
        if (value instanceof byte[]) {
            JSONObject bytes = new JSONObject();
            put(bytes, "bytes", ((byte[]) value).length);
            return bytes;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                put(object, String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) array.put(toJson(item));
            return array;
        }
        if (value instanceof Boolean || value instanceof Number || value instanceof String) return value;
        if (value instanceof double[] || value instanceof int[] || value instanceof long[] || value instanceof float[]) {
            try {
                return new JSONArray(value);
            } catch (Exception e) {
                return String.valueOf(value);
            }
        }
        return String.valueOf(value);
    }
}
