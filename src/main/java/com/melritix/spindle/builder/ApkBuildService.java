/*
 * Compiles Java sources to DEX in a bound service that serves one request at a time over a
 * Messenger. The main-looper handler takes a COMPILE message whose Bundle holds paths, contents
 * and the launcher name. It runs the build on a worker thread through JavaDex against the bundled
 * platform jar. It then answers the caller's replyTo with a RESULT message that carries either
 * "dex" bytes or an "error" string.
 */
package com.melritix.spindle.builder;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ApkBuildService extends Service {
    static final int COMPILE = 1;
    static final int RESULT = 2;
    /**
     * Also bounds the DEX that ApkBuilder accepts from the reply: 384 KiB, or 393,216 bytes.
     */
    static final int MAX_DEX_BYTES = 384 * 1024;
    private boolean compiling;
    private final Messenger endpoint = new Messenger(new Handler(
            Looper.getMainLooper(), message -> {
                // Messages that are not COMPILE, messages with no replyTo, and requests that
                // arrive mid-build are all dropped with no reply.
                if (message.what != COMPILE
                        || message.replyTo == null || compiling) {
                    return true;
                }
                compiling = true;
                Bundle request = message.getData();
                Messenger reply = message.replyTo;
                new Thread(
                        () -> compile(request, reply),
                        "spindle-apk-compiler").start();
                return true;
            }));

    @Override public IBinder onBind(Intent intent) {
        return endpoint.getBinder();
    }

    private void compile(Bundle request, Messenger reply) {
        Bundle response = new Bundle();
        try {
            // Compiles only when running under a uid other than the app's and with INTERNET
            // denied; otherwise the failure goes back as the error reply.
            if (Process.myUid() == getApplicationInfo().uid
                    || checkSelfPermission(Manifest.permission.INTERNET)
                            != PackageManager.PERMISSION_DENIED) {
                throw new IllegalStateException("Compiler isolation check failed.");
            }
            String[] paths = request.getStringArray("paths");
            String[] contents = request.getStringArray("contents");
            if (paths == null || contents == null
                    || paths.length != contents.length) {
                throw new IllegalArgumentException("Invalid project sources.");
            }
            Map<String, String> sources = new LinkedHashMap<>();
            for (int index = 0; index < paths.length; index++) {
                sources.put(paths[index], contents[index]);
            }
            byte[] dex;
            try (InputStream input = getAssets()
                    .open("apk-builder/platform-classes.jar")) {
                dex = JavaDex.compileActivity(
                        sources, input, request.getString("activity"));
            }
            if (dex.length == 0 || dex.length > MAX_DEX_BYTES) {
                throw new IllegalArgumentException(
                        "Compiled app is too large for this build profile.");
            }
            response.putByteArray("dex", dex);
        } catch (Exception | LinkageError error) {
            // LinkageError is caught as well, so a compiler class that fails to load still yields
            // an error reply.
            String message = error.getMessage();
            if (message == null) {
                message = error.getClass().getSimpleName();
            }
            response.putString("error", message.substring(
                    0, Math.min(message.length(), 4096)));
        }
        // The flag is reset on the main looper, the only thread that reads it, so a new request is
        // accepted only once this reply is queued.
        new Handler(Looper.getMainLooper()).post(() -> {
            compiling = false;
            Message result = Message.obtain(null, RESULT);
            result.setData(response);
            try {
                reply.send(result);
            } catch (RemoteException ignored) {
            }
        });
    }
}
