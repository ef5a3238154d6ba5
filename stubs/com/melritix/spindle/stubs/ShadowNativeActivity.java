package com.melritix.spindle.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the native library that NativeActivity loads on a device, which draws the UI. Under
 * Robolectric the library cannot load, so onCreate sets a plain View as the native content view in
 * its place and then runs Activity.onCreate.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
  @RealObject private NativeActivity nativeActivity;

  @Implementation
  protected void onCreate(Bundle savedInstanceState) {
    // Skips NativeActivity's own onCreate and its native library load; a plain View stands in for
    // the content that library would draw.
    reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
    nativeActivity.setContentView(new View(nativeActivity));
  }

  @ForType(Activity.class)
  interface ActivityReflector {
    @Direct
    void onCreate(Bundle savedInstanceState);
  }
}
