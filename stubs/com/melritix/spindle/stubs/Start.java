package com.melritix.spindle.stubs;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.melritix.spindle.SpindleActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's start under Robolectric: launches SpindleActivity from the manifest's launcher
 * intent with the stand-ins of this folder. Given a request file and an output path, it makes the
 * buildApk call as the native side does and writes the built APK to the path.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
  public static void main(String[] args) {
    // A request file and output path are used only when at least two arguments are given.
    // Otherwise run only launches the activity.
    System.setProperty("spindle.request", args.length > 1 ? args[0] : "");
    System.setProperty("spindle.apk", args.length > 1 ? args[1] : "");
    Result result = JUnitCore.runClasses(Start.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** Launches the activity the way the launcher does, with the stand-ins in place. */
  @SuppressWarnings("unchecked")
  public static ActivityController<SpindleActivity> launch() throws Exception {
    AndroidKeyStoreProvider.install();
    Application application = RuntimeEnvironment.getApplication();
    ApkBuildHost.install(application);
    Intent launcher = application.getPackageManager()
        .getLaunchIntentForPackage(application.getPackageName());
    Class<SpindleActivity> activity =
        (Class<SpindleActivity>) Class.forName(launcher.getComponent().getClassName());
    // setup runs the whole create-through-resume sequence in one call, instead of the system
    // starting the activity.
    return Robolectric.buildActivity(activity, launcher).setup();
  }

  @Test
  public void run() throws Exception {
    SpindleActivity activity = launch().get();
    System.out.println("Started " + activity.getComponentName().flattenToShortString());
    String request = System.getProperty("spindle.request", "");
    if (request.isEmpty()) {
      return;
    }
    JSONObject reply = new JSONObject(ApkBuildHost.buildApk(activity,
        new String(Files.readAllBytes(Paths.get(request)), "UTF-8")));
    if (reply.has("error")) {
      System.out.println("Build failed: " + reply.getString("error"));
      return;
    }
    byte[] apk = Base64.decode(reply.getString("apk"), Base64.DEFAULT);
    String path = System.getProperty("spindle.apk");
    Files.write(Paths.get(path), apk);
    System.out.println("Wrote " + apk.length + " bytes to " + path);
  }
}
