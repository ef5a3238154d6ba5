package com.android.tools.r8wrappers.utils;

import com.android.tools.r8.InputDependencyGraphConsumer;
import com.android.tools.r8.origin.Origin;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collector and writer for the deps file in makefile format.
 *
 * <p>The expected output format is:
 *
 * <pre>
 *   dependent: INPUT [INPUT]*
 * </pre>
 *
 * <p>Spaces in filesystem paths are escaped with a backslash.
 */
public class DepsFileWriter implements InputDependencyGraphConsumer {

  /**
   * A set, so a dependency reported several times is written once; the reporting origin is
   * ignored.
   */
  private final Set<Path> dependencies = new HashSet<>();

  private final Path dependentFile;
  private final String dependencyOutput;

  public DepsFileWriter(Path dependent, String output) {
    this.dependentFile = dependent;
    this.dependencyOutput = output;
  }

  @Override
  public void accept(Origin dependent, Path dependency) {
    dependencies.add(dependency);
  }

  @Override
  public void finished() {
    // Sort the dependencies for a stable output order.
    List<Path> depsInOrder = new ArrayList<>(dependencies);
    depsInOrder.sort(Path::compareTo);

    Path deps = Paths.get(dependencyOutput);
    // CREATE plus TRUNCATE_EXISTING replaces any earlier deps file instead of appending to it.
    try (Writer writer =
        Files.newBufferedWriter(
            deps,
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING)) {
      // Example output: "out/a.jar: lib/b\ c.jar lib/d.jar" followed by a newline.
      writer.write(escape(dependentFile.toString()));
      writer.write(":");
      for (Path path : depsInOrder) {
        writer.write(" ");
        writer.write(escape(path.toString()));
      }
      writer.write("\n");
    } catch (IOException e) {
      // Write failures surface as an unchecked exception.
      throw new RuntimeException(e);
    }
  }

  /**
   * Only spaces are escaped; "my lib.jar" becomes "my\ lib.jar". Other characters pass through
   * unchanged.
   */
  private static String escape(String path) {
    return path.replace(" ", "\\ ");
  }
}
