/*
 * Checks that the R8 dependency-graph consumer writes a make-style depfile for ProGuard includes.
 * The configuration includes the same file twice. Two builds run one after the other and must
 * leave the same single-entry file.
 */
package com.android.tools.r8wrappers.utils;

import static org.junit.Assert.assertEquals;

import com.android.tools.r8.DexIndexedConsumer;
import com.android.tools.r8.R8Command;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class DepsFileWriterTest {
  @Test
  public void writesEachIncludedFileOnceAndReplacesEarlierOutput() throws Exception {
    Path directory = Files.createTempDirectory("deps");
    Path included = Files.writeString(directory.resolve("keep rules.pro"), "-dontobfuscate\n");
    Path configuration = Files.writeString(directory.resolve("proguard.pro"),
        "-include '" + included + "'\n-include '" + included + "'\n");
    Path deps = directory.resolve("out.d");
    Path dependent = directory.resolve("out.jar");
    for (int run = 0; run < 2; run++) {
      // The command is only built, never run. The depfile checked below is written by that build
      // step alone.
      R8Command.builder()
          .addProguardConfigurationFiles(configuration)
          .setProgramConsumer(DexIndexedConsumer.emptyConsumer())
          .setInputDependencyGraphConsumer(new DepsFileWriter(dependent, deps.toString()))
          .build();
      // Only the included file is listed, not proguard.pro itself, and it appears once despite two
      // includes. Its space is escaped as backslash-space. The second pass would see a doubled
      // line if the writer appended instead of replacing.
      assertEquals(dependent + ": " + included.toString().replace(" ", "\\ ") + "\n",
          new String(Files.readAllBytes(deps), StandardCharsets.UTF_8));
    }
  }
}
