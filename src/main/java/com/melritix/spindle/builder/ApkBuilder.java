/*
 * Builds a signed APK from a JSON request that names the package, launcher activity and label and
 * maps source paths to Java text. Sources go to ApkBuildService over a Messenger, and the calling
 * thread blocks for up to 45 seconds waiting for the DEX. The DEX and a manifest rendered by
 * ApkManifest are then zipped, signed with a per-package key held in AndroidKeyStore, verified and
 * returned base64-encoded. Every failure comes back as a JSON "error" string rather than being
 * thrown, so callers get either an "apk" or an "error" field.
 */
package com.melritix.spindle.builder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.android.apksig.ApkSigner;
import com.android.apksig.ApkVerifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApkBuilder {
    public static String build(Context context, String request) {
        try {
            JSONObject json = new JSONObject(request);
            String packageName = json.getString("package");
            String activity = json.getString("activity");
            String label = json.getString("label");
            JSONObject sourceJson = json.getJSONObject("sources");
            byte[] dex = compile(
                    context.getApplicationContext(), activity, sourceJson);
            byte[] apk = sign(context, packageName, activity, label, dex);
            return new JSONObject()
                    .put("apk", Base64.encodeToString(apk, Base64.NO_WRAP))
                    .toString();
        } catch (Exception | LinkageError error) {
            // Prefer the cause's message when there is one.
            Throwable root = error;
            // A compile error from the service arrives wrapped in the ExecutionException thrown by
            // compiled.get, so taking the cause surfaces the compiler's own text; only one level
            // is unwrapped.
            if (error.getCause() != null) {
                root = error.getCause();
            }
            String message = root.getMessage();
            if (message == null) {
                message = root.getClass().getSimpleName();
            }
            try {
                return new JSONObject()
                        .put("error", message.substring(0, Math.min(
                                message.length(), 4096)))
                        .toString();
            } catch (JSONException ignored) {
                // Fixed fallback JSON, used if building the error object itself fails.
                return "{\"error\":\"APK build failed\"}";
            }
        }
    }

    private static byte[] compile(
            Context context, String activity, JSONObject sourceJson)
            throws Exception {
        // The reply arrives on the main looper, so waiting on it there would block forever.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "APK compilation must run off the Android UI thread.");
        }
        // Copies the sources into parallel arrays in the order keys() returns them; index i of
        // paths always pairs with index i of contents, which the service relies on to rebuild the
        // map.
        String[] paths = new String[sourceJson.length()];
        String[] contents = new String[sourceJson.length()];
        Iterator<String> names = sourceJson.keys();
        for (int i = 0; names.hasNext(); i++) {
            paths[i] = names.next();
            contents[i] = sourceJson.getString(paths[i]);
        }
        CompletableFuture<byte[]> compiled = new CompletableFuture<>();
        // Replies are handled on the main looper, which is why compile may not run there itself. A
        // reply without a usable dex fails the future with the service's error text, or a generic
        // message if none was sent; a dex over MAX_DEX_BYTES is rejected here as well.
        Messenger reply = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            if (message.what != ApkBuildService.RESULT) {
                return true;
            }
            Bundle result = message.getData();
            byte[] dex = result.getByteArray("dex");
            if (dex == null || dex.length == 0
                    || dex.length > ApkBuildService.MAX_DEX_BYTES) {
                compiled.completeExceptionally(new IllegalArgumentException(
                        result.getString("error", "No DEX was returned.")));
            } else {
                compiled.complete(dex);
            }
            return true;
        }));
        // Sends exactly one COMPILE message once the binder arrives. A send failure, disconnect,
        // dead binding or null binding fails the future, and any completion after the result is
        // already set has no effect.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    Bundle request = new Bundle();
                    request.putString("activity", activity);
                    request.putStringArray("paths", paths);
                    request.putStringArray("contents", contents);
                    Message compile = Message.obtain(
                            null, ApkBuildService.COMPILE);
                    compile.setData(request);
                    compile.replyTo = reply;
                    new Messenger(service).send(compile);
                } catch (Exception error) {
                    compiled.completeExceptionally(error);
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                compiled.completeExceptionally(new IllegalStateException(
                        "The APK compiler stopped."));
            }
            @Override
            public void onBindingDied(ComponentName name) {
                onServiceDisconnected(name);
            }
            @Override
            public void onNullBinding(ComponentName name) {
                onServiceDisconnected(name);
            }
        };
        Intent intent = new Intent(context, ApkBuildService.class);
        // When bindService returns false nothing was bound, so this path needs no unbind.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException(
                    "Android could not start the isolated APK compiler.");
        }
        try {
            // A busy service drops this request, so the wait then ends at the timeout unless the
            // connection fails first. The unbind in finally runs on success, failure and timeout
            // alike.
            return compiled.get(45, TimeUnit.SECONDS);
        } catch (TimeoutException error) {
            throw new IllegalStateException(
                    "The isolated APK compiler timed out after 45 seconds.");
        } finally {
            context.unbindService(connection);
        }
    }

    private static byte[] sign(
            Context context, String packageName, String activity,
            String label, byte[] dex) throws Exception {
        // Read the manifest template, capped at 8 KiB.
        byte[] template;
        try (InputStream input = context.getAssets()
                .open("apk-builder/manifest.bin")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs before each write, so a template of exactly 8192 bytes is
                // accepted and one of 8193 fails on the chunk that crosses the limit.
                if (out.size() + read > 8192) {
                    throw new IllegalStateException(
                            "APK template exceeds the size limit.");
                }
                out.write(buffer, 0, read);
            }
            template = out.toByteArray();
        }
        byte[] manifest = ApkManifest.render(
                template, packageName, activity, label);
        // Both temp files live in the cache directory. If creating the second fails, the first is
        // deleted before the error propagates, because the finally below does not cover it yet.
        File unsigned = File.createTempFile(
                "spindle-build-", ".unsigned", context.getCacheDir());
        File signed;
        try {
            signed = File.createTempFile(
                    "spindle-build-", ".apk", context.getCacheDir());
        } catch (Throwable error) {
            Files.deleteIfExists(unsigned.toPath());
            throw error;
        }
        try {
            // The unsigned archive holds only the manifest and classes.dex. The stream is closed
            // before signing so the finished zip is on disk.
            try (ZipOutputStream apk = new ZipOutputStream(
                    new FileOutputStream(unsigned))) {
                entry(apk, "AndroidManifest.xml", manifest);
                entry(apk, "classes.dex", dex);
            }
            ApkSigner.SignerConfig signer = localKey(packageName);
            // Signs with the v2 scheme only, for minimum SDK 26, which matches the min API level
            // JavaDex gives D8.
            new ApkSigner.Builder(Collections.singletonList(signer))
                    .setInputApk(unsigned)
                    .setOutputApk(signed)
                    .setMinSdkVersion(26)
                    .setV1SigningEnabled(false)
                    .setV2SigningEnabled(true)
                    .setV3SigningEnabled(false)
                    .setV4SigningEnabled(false)
                    .build()
                    .sign();
            // Re-verifies the written file and requires the v2 scheme in particular, not just any
            // passing scheme.
            ApkVerifier.Result verified = new ApkVerifier.Builder(signed)
                    .build()
                    .verify();
            if (!verified.isVerified() || !verified.isVerifiedUsingV2Scheme()) {
                throw new IllegalStateException(
                        "The generated APK signature did not verify.");
            }
            return Files.readAllBytes(signed.toPath());
        } finally {
            try {
                Files.deleteIfExists(signed.toPath());
            } finally {
                Files.deleteIfExists(unsigned.toPath());
            }
        }
    }

    /**
     * Synchronized so that two builds for the same package cannot both find the alias missing and
     * generate competing keys. One RSA-2048 pair per package name is created on first use and
     * reused afterwards, so rebuilt APKs for a package carry the same certificate. load(null) must
     * run before AndroidKeyStore can be queried.
     */
    private static synchronized ApkSigner.SignerConfig localKey(String packageName)
            throws Exception {
        String alias = "spindle-built-apk-v1:" + packageName;
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        if (!keys.containsAlias(alias)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .build());
            generator.generateKeyPair();
        }
        // Pairs the keystore's private key with its single certificate under the signer name
        // "debug".
        return new ApkSigner.SignerConfig.Builder(
                "debug", (PrivateKey) keys.getKey(alias, null),
                Collections.singletonList(
                        (X509Certificate) keys.getCertificate(alias))).build();
    }

    /**
     * Writes one complete zip entry and closes it before any next putNextEntry.
     */
    private static void entry(
            ZipOutputStream apk, String name, byte[] bytes) throws Exception {
        apk.putNextEntry(new ZipEntry(name));
        apk.write(bytes);
        apk.closeEntry();
    }

    private ApkBuilder() {}
}
