package com.melritix.spindle.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.melritix.spindle.SpindleActivity;
import com.melritix.spindle.builder.ApkBuildService;

import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

/**
 * Stand-in for Android's part in an APK build: the host starts ApkBuildService and hands its binder
 * to bindService calls for its intent, runs it under an isolated uid as android:isolatedProcess
 * does, and the native side calls buildApk on a thread of its own while the main looper runs.
 */
public final class ApkBuildHost {
  public static void install(Application application) {
    Intent intent = new Intent(application, ApkBuildService.class);
    ApkBuildService service = Robolectric.setupService(ApkBuildService.class);
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
        intent, intent.getComponent(), service.onBind(intent));
    // This sets the uid for the whole test process, activity included, whereas a device gives the
    // isolated uid only to the service's process.
    ShadowProcess.setUid(Process.FIRST_ISOLATED_UID);
  }

  /** Calls buildApk off the main looper and idles the main looper until the call returns. */
  public static String buildApk(SpindleActivity activity, String request) throws Exception {
    FutureTask<String> call = new FutureTask<>(() -> activity.buildApk(request));
    new Thread(call, "spindle-native").start();
    while (!call.isDone()) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    return call.get();
  }

  private ApkBuildHost() {}
}
