/*
 * Builds APKs by calling SpindleActivity.buildApk through ApkBuildHost, which runs the call off
 * the main looper with the isolated build service bound. The build helper turns path/source pairs
 * into the JSON request and parses the JSON reply, which holds either a Base64 apk or an error.
 * One test unzips a two-class build and checks its dex descriptors, manifest strings and v2
 * signature. The other triggers each error the builder reports, including re-rendering an already
 * rendered manifest template.
 */
package com.melritix.spindle.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.apksig.ApkVerifier;
import com.melritix.spindle.SpindleActivity;
import com.melritix.spindle.stubs.ApkBuildHost;
import com.melritix.spindle.stubs.Start;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BuildApkTest {
  /**
   * Main calls Helper from a lambda and Helper uses a lambda of its own, so the build must compile
   * lambdas and a call across two classes.
   */
  private static final String ACTIVITY = "package app;\n"
      + "public class Main extends android.app.Activity {\n"
      + "  @Override protected void onCreate(android.os.Bundle state) {\n"
      + "    super.onCreate(state);\n"
      + "    android.widget.TextView view = new android.widget.TextView(this);\n"
      + "    view.setOnClickListener(v -> view.setText(Helper.greet(\"again\")));\n"
      + "    view.setText(Helper.greet(\"you\"));\n"
      + "    setContentView(view);\n"
      + "  }\n"
      + "}\n";
  private static final String HELPER = "package app;\n"
      + "final class Helper {\n"
      + "  static String greet(String name) {\n"
      + "    java.util.function.Function<String, String> f = n -> \"Hello, \" + n;\n"
      + "    return f.apply(name);\n"
      + "  }\n"
      + "}\n";

  private SpindleActivity activity;

  @Before
  public void launch() throws Exception {
    activity = Start.launch().get();
  }

  /**
   * Sources come as alternating path and text; an odd count throws ArrayIndexOutOfBoundsException.
   * The request carries package, activity, label and sources.
   */
  private JSONObject build(String activityName, String... sources) throws Exception {
    JSONObject files = new JSONObject();
    for (int index = 0; index < sources.length; index += 2) {
      files.put(sources[index], sources[index + 1]);
    }
    return new JSONObject(ApkBuildHost.buildApk(activity, new JSONObject()
        .put("package", "com.example.built").put("activity", activityName)
        .put("label", "Built App").put("sources", files).toString()));
  }

  @Test
  public void buildsSignedApkFromTwoSources() throws Exception {
    JSONObject reply = build("app.Main", "app/Main.java", ACTIVITY, "app/Helper.java", HELPER);
    byte[] apk = Base64.decode(reply.getString("apk"), Base64.DEFAULT);
    Map<String, byte[]> entries = new HashMap<>();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(apk))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        entries.put(entry.getName(), zip.readAllBytes());
      }
    }
    // ISO-8859-1 maps each byte to one char, so the dex's type descriptors can be searched as
    // text.
    String dex = new String(entries.get("classes.dex"), StandardCharsets.ISO_8859_1);
    assertTrue(dex.contains("Lapp/Main;") && dex.contains("Lapp/Helper;"));
    // Decoding the binary manifest as UTF-16LE makes its strings searchable. The package, activity
    // and label must appear, and the template placeholder must not.
    String manifest = new String(entries.get("AndroidManifest.xml"), StandardCharsets.UTF_16LE);
    assertTrue(manifest.contains("com.example.built"));
    assertTrue(manifest.contains("app.Main"));
    assertTrue(manifest.contains("Built App"));
    assertFalse(manifest.contains("spindleplaceholder"));
    File file = File.createTempFile("built", ".apk");
    Files.write(file.toPath(), apk);
    ApkVerifier.Result verified = new ApkVerifier.Builder(file).build().verify();
    assertTrue(verified.isVerified() && verified.isVerifiedUsingV2Scheme());
  }

  @Test
  public void errorsNameTheirCause() throws Exception {
    String broken = "package app;\npublic class Main extends android.app.Activity {\n  int x = ;\n}\n";
    assertTrue(build("app.Main", "app/Main.java", broken).getString("error")
        .startsWith("app/Main.java:3 "));
    assertEquals("No compiled class matches launcher Activity app.Other",
        build("app.Other", "app/Main.java", ACTIVITY, "app/Helper.java", HELPER)
            .getString("error"));
    assertEquals("Use a Java file name relative to the source root.",
        build("app.Main", "app/Main.txt", ACTIVITY).getString("error"));
    // Setting the uid back to the app's own replaces the isolated uid ApkBuildHost set, so the
    // builder must refuse to compile.
    ShadowProcess.setUid(activity.getApplicationInfo().uid);
    assertEquals("Compiler isolation check failed.",
        build("app.Main", "app/Main.java", ACTIVITY, "app/Helper.java", HELPER)
            .getString("error"));

    byte[] template;
    try (InputStream input = activity.getAssets().open("apk-builder/manifest.bin")) {
      template = input.readAllBytes();
    }
    // A rendered manifest no longer contains the template's placeholder values, so rendering it
    // again throws the missing-values IOException.
    byte[] rendered = ApkManifest.render(template, "com.example.built", "app.Main", "Built");
    assertEquals("Missing APK manifest template values.", assertThrows(IOException.class,
        () -> ApkManifest.render(rendered, "com.example.built", "app.Main", "Built"))
        .getMessage());
  }
}
