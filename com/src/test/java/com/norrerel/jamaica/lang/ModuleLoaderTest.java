/*
 * Builds JARs that carry a properties file, a library entry and, optionally, a SHA-256 digest for
 * that entry in the manifest. It runs App on a child VM with accelerated JAR loading and debug
 * output on, and checks the text that comes back. run starts the VM and returns its merged output,
 * section cuts out the part for one JAR, and count counts occurrences. appRun runs the release
 * scenario once and caches its output, so the first two tests read the same run. JARs placed in
 * one directory, as under s, share one extracted library file.
 */
package com.norrerel.jamaica.lang;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Accelerated JAR modules: a program run on the stand-in with accelerated loading on, from JARs
 * built here with a library entry for this target.
 */
class ModuleLoaderTest {

    /**
     * Entry name of the library in each JAR. The properties map this target's module name to it,
     * and the manifest digest is keyed by it. Extracted beside app/app.jar, it becomes
     * app/libapp.so.
     */
    private static final String LIB = "lib/libapp.so";

    /**
     * The first test expects the extracted file to hold exactly these bytes.
     */
    private static final byte[] APP_LIB = "library one".getBytes(StandardCharsets.UTF_8);

    /**
     * Static, so one directory serves every test and the cached appRun output stays valid across
     * them. tmp and tmp2 are made with createDirectory, which fails if the name already exists.
     */
    @TempDir
    static Path dir;

    /**
     * Null until appRun first runs; it is only touched inside the synchronized appRun.
     */
    private static String appOut_;

    /**
     * The program: makes its classes load and prints the libraries the VM holds; with the path of
     * its JAR as argument it then releases that module and loads one more class; with "load" it
     * loads Part from each JAR named after it, in a loader of its own.
     */
    public static final class App {
        /**
         * The arguments choose a mode. With none, App prints the libraries once. With a single JAR
         * path, it prints them, releases that module, prints again and loads Later. With "load"
         * followed by paths, it loads Part from each path and then prints.
         */
        public static void main(String[] args) throws Exception {
            // Loads Part through App's own loader, so when App runs from a JAR both classes are
            // registered with that JAR's library.
            new Part();
            if (args.length == 1) {
                printLibraries();
                // The second test expects this call to unload the module, so the next listing is
                // empty.
                ModuleLoader.decreaseUse(args[0]);
                printLibraries();
                new Later();
            }
            // Starts at 1 to skip "load"; when there is a single argument, the loop does not run.
            for (int i = 1; i < args.length; i++) {
                URL url = new File(args[i]).toURI().toURL();
                // Each path gets a fresh loader whose parent, the platform loader, cannot see the
                // test classes, so Part is defined again from each JAR.
                Class.forName(Part.class.getName(), true,
                              new URLClassLoader(new URL[] { url }, ClassLoader.getPlatformClassLoader()));
            }
            printLibraries();
        }

        private static void printLibraries() throws Exception {
            // Looks the VM's ModuleLoader up by name at run time; the tests expect entries of the
            // form "path [class, class]".
            System.out.println("libraries " + String.join(" | ", (String[]) Class.forName(
                "vm.com.norrerel.jamaica.lang.ModuleLoader").getMethod("loadedLibraries").invoke(null)));
        }
    }

    public static final class Part {
    }

    /**
     * Loaded only after the release, to show that the library is loaded again for a class that
     * comes later.
     */
    public static final class Later {
    }

    @Test
    void acceleratedJarIsExtractedNextToItLoadedOnceAndItsClassesRegistered() throws Exception {
        String out = appRun();
        // Keeps only the output before the release; if the marker were missing, element 0 would be
        // the whole output.
        String loading = out.split("decreasing use of module")[0];
        Path extracted = dir.toRealPath().resolve("app/libapp.so");
        assertTrue(loading.contains("extracting library to: " + extracted), out);
        // One load, although both App and Part come from the JAR.
        assertEquals(1, count(loading, "loaded accelerated code library (pointer: "), out);
        assertTrue(loading.contains("libraries " + extracted + " [" + App.class.getName() + ", " + Part.class.getName() + "]\n"), out);
        assertArrayEquals(APP_LIB, Files.readAllBytes(extracted));
    }

    @Test
    void releasingTheLastUserUnloadsAndALaterClassLoadsAgain() throws Exception {
        // Two parts means exactly one unload. After it, the first listing is "libraries " with an
        // empty join, and Later brings the library back once. The repeated appRun calls return the
        // cached text.
        String[] parts = appRun().split("unloading module pointer ");
        assertEquals(2, parts.length, appRun());
        assertTrue(parts[1].contains("libraries \n"), appRun());
        assertEquals(1, count(parts[1], "loaded accelerated code library (pointer: "), appRun());
        Path extracted = dir.toRealPath().resolve("app/libapp.so");
        assertTrue(parts[1].contains("libraries " + extracted + " [" + Later.class.getName() + "]\n"), appRun());
    }

    @Test
    void onlyJarsForThisInterfaceAreAcceleratedAndOnlyTrustedCopiesReused() throws Exception {
        byte[] lib = "library three".getBytes(StandardCharsets.UTF_8);
        byte[] other = "library three, rebuilt".getBytes(StandardCharsets.UTF_8);
        String good = properties(version());
        Path[] jars = {
            jar(dir.resolve("v/a.jar"), properties("1.1"), lib, digest(lib), Part.class),
            jar(dir.resolve("p/a.jar"), null, lib, digest(lib), Part.class),
            jar(dir.resolve("n/a.jar"), good, lib, null, Part.class),
            jar(dir.resolve("s/a.jar"), good, lib, digest(lib), Part.class),
            jar(dir.resolve("s/b.jar"), good, lib, digest(lib), Part.class),
            jar(dir.resolve("s/c.jar"), good, other, digest(other), Part.class),
        };
        // A copy already lies beside n/a.jar. With no digest to check it against, the loader is
        // expected to delete it and extract the library again.
        Files.write(dir.resolve("n/libapp.so"), lib);
        List<String> args = new ArrayList<>(List.of("load"));
        for (Path jar : jars) {
            args.add(jar.toString());
        }
        // The class path is the test classes' location rather than a JAR, so only the JARs named
        // after "load" bring libraries.
        String out = run(Path.of(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                         List.of(), args.toArray(new String[0]));
        assertTrue(section(out, jars[0]).contains("required accelerator interface version " + version() + " but got version 1.1"), out);
        String noProperties = section(out, jars[1]); // processed, but no library is looked for
        assertTrue(noProperties.startsWith("processing JAR") && !noProperties.contains("searching for "), out);
        assertTrue(section(out, jars[2]).contains("no digest recorded in manifest for " + LIB), out);
        assertTrue(section(out, jars[2]).contains("extracted library was deleted and will be reextracted."), out);
        // s/b.jar finds the copy that s/a.jar extracted with the same digest. s/c.jar's digest
        // differs, so its copy is replaced.
        assertTrue(section(out, jars[4]).contains("reusing extracted library"), out);
        assertTrue(section(out, jars[5]).contains("extracted library was deleted and will be reextracted."), out);
        // Neither the wrong-version JAR nor the JAR without properties gets a library loaded.
        for (int i = 0; i < 2; i++) {
            assertFalse(section(out, jars[i]).contains("loaded accelerated code library"), out);
        }
        // All three JARs in s map to one file, so the final listing names it three times, each
        // time with Part.
        Path shared = jars[3].toRealPath().resolveSibling("libapp.so");
        assertEquals(3, count(out, shared + " [" + Part.class.getName() + "]"), out);
        // The file holds c.jar's bytes, so the last JAR rewrote it.
        assertArrayEquals(other, Files.readAllBytes(shared));
    }

    /**
     * With the extraction directory set to tmp, the library goes to a file in java.io.tmpdir whose
     * name begins with libapp, and nothing is written beside the JAR.
     */
    @Test
    void tmpExtractionDirectoryPutsTheLibraryInATemporaryFile() throws Exception {
        byte[] lib = "library two".getBytes(StandardCharsets.UTF_8);
        Path jar = jar(dir.resolve("t/app.jar"), properties(version()), lib, digest(lib), App.class, Part.class);
        Path tmp = Files.createDirectory(dir.resolve("tmp")).toRealPath();
        String out = run(jar.toString(), List.of("-Djamaica.jaraccelerator.extraction.dir=tmp", "-Djava.io.tmpdir=" + tmp));
        assertTrue(out.contains("extracting library to: " + tmp + File.separator + "libapp"), out);
        assertTrue(out.contains("libraries " + tmp + File.separator + "libapp"), out);
        assertFalse(Files.exists(dir.resolve("t/libapp.so")));
    }

    @Test
    void aLibraryNamedWithoutADotIsExtractedAndOneThatDoesNotLinkIsLeftOut() throws Exception {
        Path tmp = Files.createDirectory(dir.resolve("tmp2")).toRealPath();
        // The property value becomes lib/libapp, and the overload that takes an entry name stores
        // the library under that same name, with no digest.
        Path bare = jar(dir.resolve("d/a.jar"), properties(version()).replace(LIB, "lib/libapp"), "lib/libapp", APP_LIB, null, Part.class);
        Path empty = jar(dir.resolve("e/a.jar"), properties(version()), new byte[0], null, Part.class);
        String out = run(Path.of(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                         List.of("-Djamaica.jaraccelerator.extraction.dir=tmp", "-Djava.io.tmpdir=" + tmp), "load", bare.toString(), empty.toString());
        // The zero-byte library is reported as not loaded, so the listing holds one libapp file in
        // tmp, and Part appears once, from the bare JAR.
        assertTrue(section(out, empty).contains("library not found/loaded: "), out);
        assertEquals(1, count(out, "libraries " + tmp + File.separator + "libapp"), out);
        assertEquals(1, count(out, "[" + Part.class.getName() + "]"), out);
    }

    @Test
    void onlyTheVmMayEnableAndTargetsAndModuleNamesFollowTheirPattern() {
        // Called from test code rather than by the VM, enable must refuse.
        assertThrows(SecurityException.class, ModuleLoader::enable);
        assertTrue(ModuleLoader.validTarget("linux-arm"));
        assertTrue(ModuleLoader.validTarget("qnx-x86"));
        assertFalse(ModuleLoader.validTarget("linux"));
        assertFalse(ModuleLoader.validTarget("mylinux-x86"));
        // Full names are built as name_target_, with m appended when multicore is true.
        assertEquals("library_linux-x86_", ModuleLoader.getFullModuleName("library", "linux-x86", false));
        assertEquals("library_linux-x86_m", ModuleLoader.getFullModuleName("library", "linux-x86", true));
    }

    /** The output of App run from app.jar that releases its module once App and Part are loaded. */
    private static synchronized String appRun() throws Exception {
        if (appOut_ == null) {
            Path jar = jar(dir.resolve("app/app.jar"), properties(version()), APP_LIB, digest(APP_LIB), App.class, Part.class, Later.class);
            // The JAR's real path as the single argument selects App's release mode.
            appOut_ = run(jar.toString(), List.of(), jar.toRealPath().toString());
        }
        return appOut_;
    }

    private static String version() {
        return ModuleLoader.getAcceleratorInterfaceVersion(VMInterface.getMajorVersion());
    }

    /** A jamaicavm.properties naming LIB for this VM's target. */
    private static String properties(String version) {
        // Two lines: the interface version, then this target's full module name for its multicore
        // setting, mapped to LIB.
        return ModuleLoader.JARA_INTERFACE_VERSION_PROPERTY + "=" + version + "\n"
            + ModuleLoader.getFullModuleName("library", VMInterface.getTarget(), VMInterface.isMulticore()) + "=" + LIB + "\n";
    }

    private static String digest(byte[] bytes) throws Exception {
        // Base64 of the SHA-256 of the bytes, the form a manifest SHA-256-Digest value takes.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** Writes a JAR with the given properties file (none if null), library LIB and its manifest digest (none if null). */
    private static Path jar(Path jar, String properties, byte[] lib, String digest, Class<?>... classes) throws Exception {
        return jar(jar, properties, LIB, lib, digest, classes);
    }

    private static Path jar(Path jar, String properties, String entry, byte[] lib, String digest, Class<?>... classes) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // With a digest, the manifest gets a section named after the library entry; with null, the
        // entry has no digest.
        if (digest != null) {
            Attributes attributes = new Attributes();
            attributes.putValue("SHA-256-Digest", digest);
            manifest.getEntries().put(entry, attributes);
        }
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            if (properties != null) {
                // Written as ISO-8859-1, the encoding that Properties streams use.
                put(out, ModuleLoader.JARA_PROPERTIES_FILE_NAME, properties.getBytes(StandardCharsets.ISO_8859_1));
            }
            put(out, entry, lib);
            for (Class<?> c : classes) {
                // Binary names map to entries, so the nested App becomes
                // ModuleLoaderTest$App.class in its package directory.
                String name = c.getName().replace('.', '/') + ".class";
                put(out, name, c.getClassLoader().getResourceAsStream(name).readAllBytes());
            }
        }
        return jar;
    }

    private static void put(JarOutputStream out, String name, byte[] bytes) throws Exception {
        out.putNextEntry(new JarEntry(name));
        out.write(bytes);
        out.closeEntry();
    }

    /** Runs App on the stand-in with accelerated loading and its debug output on; answers that output. */
    private static String run(String classPath, List<String> options, String... args) throws Exception {
        // The load and debug flags and the options come before -cp, so they are VM options; args
        // follow the main class.
        List<String> command = new ArrayList<>(List.of(Path.of("../stubs/vm/vm").toAbsolutePath().toString(),
            "-Djamaica.jaraccelerator.load=true", "-Djamaica.jaraccelerator.debug=true"));
        command.addAll(options);
        command.addAll(List.of("-cp", classPath, App.class.getName()));
        command.addAll(List.of(args));
        // Errors are merged into the output. The output is read to its end before waitFor, so the
        // child does not stall on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String text = OnStandIn.read(process.getInputStream());
        assertEquals(0, process.waitFor(), text);
        return text;
    }

    /** The debug lines from the processing of that JAR to the processing of the next. */
    private static String section(String out, Path jar) throws Exception {
        // The search for the next header starts at start + 1 so it skips this JAR's own header.
        // With no later header, the section runs to the end, and a JAR that was never processed
        // yields "".
        int start = out.indexOf("processing JAR " + jar.toRealPath());
        int end = out.indexOf("processing JAR ", start + 1);
        return start < 0 ? "" : out.substring(start, end < 0 ? out.length() : end);
    }

    private static int count(String text, String part) {
        int n = 0;
        // Advancing by one from each match also counts overlapping occurrences.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }
}
