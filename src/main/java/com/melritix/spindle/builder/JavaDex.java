/*
 * Compiles a small set of Java sources into a single DEX file. Sources are first checked for
 * count, file names and total length. They are then compiled to class files by the Eclipse
 * compiler at Java 8 level against a platform library read from a jar stream, and finally
 * converted by D8 with minimum API 26. The platform jar is loaded fully into memory as the
 * compiler's name environment, and all compiler errors are gathered into one
 * IllegalArgumentException message.
 */
package com.melritix.spindle.builder;

import com.android.tools.r8.ByteDataView;
import com.android.tools.r8.D8;
import com.android.tools.r8.D8Command;
import com.android.tools.r8.DexIndexedConsumer;
import com.android.tools.r8.DiagnosticsHandler;
import com.android.tools.r8.origin.Origin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.Compiler;
import org.eclipse.jdt.internal.compiler.DefaultErrorHandlingPolicies;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFileReader;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFormatException;
import org.eclipse.jdt.internal.compiler.env.INameEnvironment;
import org.eclipse.jdt.internal.compiler.env.NameEnvironmentAnswer;
import org.eclipse.jdt.internal.compiler.impl.CompilerOptions;
import org.eclipse.jdt.internal.compiler.problem.DefaultProblemFactory;

final class JavaDex {
    private static final int MAX_SOURCE_SIZE = 128 * 1024;
    private static final int MAX_CLASS_SIZE = 1024 * 1024;
    private static final int MAX_PLATFORM_SIZE = 64 * 1024 * 1024;

    /**
     * Same compilation, but without checking that a launcher class exists.
     */
    static byte[] compile(
            Map<String, String> sources, InputStream platform) throws Exception {
        return compileActivity(sources, platform, null);
    }

    static byte[] compileActivity(
            Map<String, String> sources, InputStream platform,
            String launcher) throws Exception {
        // Count, name and length checks all run before compilation, so an invalid request never
        // reaches the compiler.
        if (sources.isEmpty() || sources.size() > 64) {
            throw new IllegalArgumentException(
                    "Provide between 1 and 64 Java source files.");
        }
        int totalLength = 0;
        for (Map.Entry<String, String> source : sources.entrySet()) {
            String path = source.getKey();
            String content = source.getValue();
            // Paths must be slash-separated Java identifiers ending in .java and at most 240 chars
            // long; "com/app/Main.java" passes, while "../Main.java" and "Main.txt" fail.
            if (path.length() > 240
                    || !path.matches("([a-zA-Z_$][a-zA-Z0-9_$]*/)*"
                            + "[a-zA-Z_$][a-zA-Z0-9_$]*[.]java")) {
                throw new IllegalArgumentException(
                        "Use a Java file name relative to the source root.");
            }
            // Comparing against the remaining budget rather than a running sum avoids int
            // overflow. With 100,000 chars already counted, 31,072 remain, so a 30,000-char file
            // passes and a 40,000-char file fails.
            if (content.length() > MAX_SOURCE_SIZE - totalLength) {
                throw new IllegalArgumentException(
                        "Java sources exceed the total length limit.");
            }
            totalLength += content.length();
        }
        Map<String, byte[]> classes =
                compileClasses(sources, new Platform(platform));
        // Class keys are internal names such as "com/app/MainActivity", so a launcher named
        // "com.app.MainActivity" matches once its dots become slashes.
        if (launcher != null
                && !classes.containsKey(launcher.replace('.', '/'))) {
            throw new IllegalArgumentException(
                    "No compiled class matches launcher Activity " + launcher);
        }
        DexOutput output = new DexOutput();
        D8Command.Builder command = D8Command.builder()
                .setMinApiLevel(26)
                .setProgramConsumer(output);
        for (byte[] classBytes : classes.values()) {
            command.addClassProgramData(classBytes, Origin.unknown());
        }
        // D8 runs on its own single-thread executor, which is stopped in finally whether or not D8
        // succeeds.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            D8.run(command.build(), executor);
        } finally {
            executor.shutdownNow();
        }
        // Only output index 0 is accepted, so input large enough to split into several DEX files
        // fails here.
        if (output.files.size() != 1 || !output.files.containsKey(0)) {
            throw new IOException(
                    "This build profile requires a single DEX output.");
        }
        return output.files.get(0);
    }

    private static Map<String, byte[]> compileClasses(
            Map<String, String> sources, Platform platform) {
        CompilationUnit[] units = sources.entrySet().stream().map(source ->
                new CompilationUnit(source.getValue().toCharArray(),
                        source.getKey(), "UTF-8"))
                .toArray(CompilationUnit[]::new);
        // Source, compliance and target are all 1.8, annotation processing is off, and each unit
        // reports at most 10 problems.
        Map<String, String> settings = new HashMap<>();
        settings.put(CompilerOptions.OPTION_Source,
                CompilerOptions.VERSION_1_8);
        settings.put(CompilerOptions.OPTION_Compliance,
                CompilerOptions.VERSION_1_8);
        settings.put(CompilerOptions.OPTION_TargetPlatform,
                CompilerOptions.VERSION_1_8);
        settings.put(CompilerOptions.OPTION_Process_Annotations,
                CompilerOptions.DISABLED);
        settings.put(CompilerOptions.OPTION_MaxProblemPerUnit, "10");
        Map<String, byte[]> classes = new LinkedHashMap<>();
        StringBuilder errors = new StringBuilder();
        // For a unit with errors, the requestor adds one "file:line message" line per problem and
        // keeps none of its classes. The error text stops growing once it reaches 4096 chars,
        // though the last line may push it past that. Classes from error-free units are keyed by
        // internal name.
        Compiler compiler = new Compiler(platform,
                DefaultErrorHandlingPolicies.exitAfterAllProblems(),
                new CompilerOptions(settings),
                result -> {
                    if (result.hasErrors()) {
                        for (CategorizedProblem problem : result.getErrors()) {
                            if (errors.length() < 4096) {
                                errors.append(problem.getOriginatingFileName())
                                        .append(':')
                                        .append(problem.getSourceLineNumber())
                                        .append(' ')
                                        .append(problem.getMessage())
                                        .append('\n');
                            }
                        }
                        return;
                    }
                    for (ClassFile file : result.getClassFiles()) {
                        classes.put(new String(file.fileName()), file.getBytes());
                    }
                }, new DefaultProblemFactory(Locale.ROOT));
        // Keeps ECJ on one thread; the requestor writes to a plain LinkedHashMap and StringBuilder
        // without locking.
        compiler.useSingleThread = true;
        compiler.compile(units);
        // Fails if any unit had errors, even when other units produced classes, and also fails if
        // nothing was generated at all.
        if (errors.length() > 0 || classes.isEmpty()) {
            throw new IllegalArgumentException(errors.length() > 0
                    ? errors.toString() : "No Java classes were generated.");
        }
        return classes;
    }

    /**
     * Joins name segments with '/', so {"java","lang"} becomes "java/lang"; a null array gives "",
     * the default package.
     */
    private static String path(char[][] name) {
        StringBuilder path = new StringBuilder();
        if (name != null) {
            for (char[] part : name) {
                if (path.length() > 0) {
                    path.append('/');
                }
                path.append(part);
            }
        }
        return path.toString();
    }

    /**
     * Appends a simple name to a package path, with no leading slash in the default package.
     */
    private static String child(String parent, char[] name) {
        return parent.isEmpty() ? new String(name)
                : parent + "/" + new String(name);
    }

    /**
     * Name environment that answers type and package lookups from the platform jar only; project
     * sources reach the compiler through the compilation units.
     */
    private static final class Platform implements INameEnvironment {
        private final Map<String, byte[]> classes = new HashMap<>();
        private final Set<String> packages = new HashSet<>();

        Platform(InputStream jar) throws IOException {
            try (ZipInputStream input = new ZipInputStream(jar)) {
                ZipEntry entry;
                byte[] buffer = new byte[8192];
                int totalSize = 0;
                // Non-class entries are skipped. Each class is capped at 1 MiB, and the jar's
                // class bytes are capped at 64 MiB in total, counted as they are read.
                while ((entry = input.getNextEntry()) != null) {
                    String name = entry.getName();
                    if (!name.endsWith(".class")) {
                        continue;
                    }
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        totalSize += read;
                        if (totalSize > MAX_PLATFORM_SIZE
                                || output.size() + read > MAX_CLASS_SIZE) {
                            throw new IOException(
                                    "Platform class library exceeds the build limits.");
                        }
                        output.write(buffer, 0, read);
                    }
                    classes.put(name, output.toByteArray());
                    // Registers every enclosing package of the class, so "java/lang/Object.class"
                    // adds "java/lang" and then "java".
                    for (int slash = name.lastIndexOf('/');
                            slash > 0; slash = name.lastIndexOf('/', slash - 1)) {
                        packages.add(name.substring(0, slash));
                    }
                }
            }
            // java/lang/Object must be present, or no source could compile against this library.
            if (!classes.containsKey("java/lang/Object.class")) {
                throw new IOException(
                        "The platform class library is missing Java core types.");
            }
        }

        /**
         * Returns null for an unknown type so the compiler treats it as missing, but turns
         * malformed platform class bytes into a hard failure.
         */
        private NameEnvironmentAnswer type(String name) {
            String classFile = name + ".class";
            byte[] bytes = classes.get(classFile);
            if (bytes == null) {
                return null;
            }
            try {
                return new NameEnvironmentAnswer(
                        new ClassFileReader(bytes, classFile.toCharArray()), null);
            } catch (ClassFormatException error) {
                throw new IllegalStateException(
                        "Invalid platform class " + classFile, error);
            }
        }

        @Override
        public NameEnvironmentAnswer findType(char[][] compoundName) {
            return type(path(compoundName));
        }

        @Override
        public NameEnvironmentAnswer findType(char[] name, char[][] packages) {
            return type(child(path(packages), name));
        }

        /**
         * A name counts as a package only if some class lives under it and no class has that exact
         * name.
         */
        @Override
        public boolean isPackage(char[][] parent, char[] name) {
            String packageName = child(path(parent), name);
            return this.packages.contains(packageName)
                    && !classes.containsKey(packageName + ".class");
        }

        @Override
        public void cleanup() {
        }
    }

    /**
     * Holds each DEX file D8 emits under its file index; compileActivity reads the map after
     * D8.run returns.
     */
    private static final class DexOutput implements DexIndexedConsumer {
        private final Map<Integer, byte[]> files = new HashMap<>();

        @Override
        public synchronized void accept(
                int fileIndex, ByteDataView data, Set<String> descriptors,
                DiagnosticsHandler diagnostics) {
            files.put(fileIndex, data.copyByteData());
        }

        @Override
        public void finished(DiagnosticsHandler diagnostics) {
        }
    }
}
