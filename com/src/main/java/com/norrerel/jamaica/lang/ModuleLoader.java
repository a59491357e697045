package com.norrerel.jamaica.lang;

import com.norrerel.util.Assertions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.Security;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import sun.misc.BASE64Encoder;
import sun.reflect.Reflection;

/**
 * This class is responsible for enabling the loading of classes from accelerated JAR
 * library modules. The static method {@link ModuleLoader#enable()} needs to be called
 * to activate the loader. From that point on all classes loaded are checked for inclusion
 * in an accelerated JAR.<p>
 *
 * Accelerated JAR files have an .jar file extension but contain, at least, the
 * Jamaica VM properties file (META-JARA/jamaicavm.properties) and the corresponding
 * VM library (called module in the JAR context). The VM library can have any name
 * since it is always specified in the properties file.
 * <p>
 * Loading is performed automatically whenever a class is loaded. If the loader allows
 * accelerated loading and the class is in an accelerated JAR module, then the
 * library corresponding to the JAR is loaded.
 * <p>
 * The library is extracted either next to the JAR it belongs to or into a temporary
 * file, as controlled by the property jamaica.jaraccelerator.extraction.dir
 * (accepted values are JAR and TMP).
 */
public class ModuleLoader implements ClassLoaderSharedSecrets.ClassDefinitionHook {

    /**
     * Name of the system property that controls whether
     * loading of classes from accelerated JAR files is
     * allowed.
     */
    public static final String JARA_LOAD_PROPERTY = "jamaica.jaraccelerator.load";

    /**
     * Name of the system property which instructs the accelerated
     * jar loader to output warnings regarding validation of
     * accelerated jars and the files in them.
     */
    private static final String JARA_DEBUG_PROPERTY = "jamaica.jaraccelerator.debug";

    /**
     * Name of the system property which instructs the accelerated
     * jar loader to output information regarding the loading of
     * each class by the ClassLoaderSharedSecrets class loading
     * hook.
     */
    private static final String JARA_DEBUG_CLASS_PROPERTY = "jamaica.jaraccelerator.debug.class";

    /**
     * Name of the system property that controls the extraction
     * directory for the extracted library.
     */
    private static final String JARA_EXTRACTION_DIR_PROPERTY = "jamaica.jaraccelerator.extraction.dir";

    /**
     * Name of the jaraccelerator directory inside every accelerated JAR.
     */
    public final static String JARA_DIR = "META-JARA/";

    /**
     * Name of the properties file that holds configuration information for Jamaica VM.
     */
    public final static String JARA_PROPERTIES_FILE_NAME = JARA_DIR + "jamaicavm.properties";

    /**
     * Property key of interface version entry in the accelerated VM properties file.
     */
    public final static String JARA_INTERFACE_VERSION_PROPERTY = "interface.version";

    /**
     * 1 indicates that accelerated code is generated sequentially.
     */
    private static final int JARA_SEQUENTIAL = 1;

    /**
     * Native <code>NULL</code>.
     */
    private static final long NATIVE_NULL = 0;

    /**
     * All debugging output is prefixed with this.
     */
    private static final String DEBUG_MSG = "** JAR accelerator debug - ";

    /**
     * The singleton instance of the accelerated JAR loader.
     */
    private static ModuleLoader singleton_ = null;

    /**
     * The Jamaica property to output debug information on loading accelerated
     * JAR files is active.
     */
    private final boolean debug_;

    /**
     * The Jamaica property to output information regarding the hook
     * is active.
     */
    private final boolean debugClass_;

    /**
     * Where to (try to) put the extracted library.
     * TMP means a temporary file outside of the JAR's directory.
     * JAR (default) means inside the directory of the JAR.
     */
    private final String extractionDirectory_;

    /**
     * Interface version of this VM's accelerated JAR library interface.
     */
    private final String interfaceVersion_;

    /**
     * Native pointer to the Jamaica VM library for the
     * interface pointer/struct required by the VM.
     * It is set by the native code while a library is loaded and
     * reset after it was stored in the corresponding module.
     */
    private long libraryModulePointer_;

    /**
     * Keeps track of the modules that have been processed
     * and those which are in the process of loading
     * (mapped to <code>null</code>).
     */
    private final HashMap<String, Module> loadedModules_;

    /**
     * Represents an accelerated library module extracted from a JAR. The usage
     * count {@link #users_} determines when the library can be unloaded.
     */
    private static class Module {
        /**
         * Number of users of this library that are loaded into the VM.
         */
        int users_ = 0;

        /**
         * Path where the JAR that contains this module lives.
         */
        final String jarPath_;

        /**
         * File name as prepared by {@link ModuleLoader#extractEntryFromJAR(JarFile, JarEntry, File)}
         * to be loaded (can be in the Java tmp directory or in a writable location).
         */
        final String fileName_;

        /**
         * Library handle returned by {@link ModuleLoader#load(String)}.
         */
        long libraryHandle_ = NATIVE_NULL;

        /**
         * Native pointer to the C ModuleStruct of this library/module.
         */
        long moduleStructPointer_ = NATIVE_NULL;

        Module(String jarPath, String fileName) {
            jarPath_ = jarPath;
            fileName_ = fileName;
        }
    }

    /**
     * Instantiates a new JAR loader.
     */
    private ModuleLoader() {
        debug_ = Boolean.getBoolean(JARA_DEBUG_PROPERTY);
        debugClass_ = Boolean.getBoolean(JARA_DEBUG_CLASS_PROPERTY);

        // figure out if we need to worry about the extraction dir
        String extractionDirPropertyString =
            System.getProperty(JARA_EXTRACTION_DIR_PROPERTY,"JAR");
        // Upper-casing makes the property case-insensitive, so "tmp" and "Tmp" are accepted like
        // "TMP".
        String extractionDirectory = extractionDirPropertyString.toUpperCase();
        if ( ! (extractionDirectory.equals("JAR") || extractionDirectory.equals("TMP")) ) {
            if (debug_) {
                System.out.println(DEBUG_MSG + "invalid value for property " + JARA_EXTRACTION_DIR_PROPERTY
                                   + ": " + extractionDirPropertyString);
                System.out.println(DEBUG_MSG + "(accepted values are JAR|TMP) using JAR.");
            }
            // Any unrecognised value falls back to JAR rather than failing, so a typo silently
            // selects extraction next to the JAR.
            extractionDirectory = "JAR";
        }
        extractionDirectory_ = extractionDirectory;

        // For a major version of 8 this yields "8.1"; a JAR's interface.version must equal this
        // string exactly to be used.
        interfaceVersion_ = getAcceleratorInterfaceVersion(VMInterface.getMajorVersion());
        libraryModulePointer_ = NATIVE_NULL;
        loadedModules_ = new HashMap<String, Module>();
    }

    /**
     * Enables the loading of accelerated code. Only classes loaded by the
     * bootstrap class loader may call this.
     */
    public static void enable() {
        // Depth 2 skips this method's own frame, so the class checked is the one that called
        // enable().
        final Class<?> clazz = Reflection.getCallerClass(2);
        final ClassLoader cl = clazz.getClassLoader();
        // A null class loader marks the bootstrap loader; any other caller is rejected before the
        // singleton is created.
        if (cl != null) {
            throw new SecurityException("ModuleLoader initialization.");
        }
        // A second call only logs; the first instance and its settings stay in place.
        if (ModuleLoader.singleton_ != null) {
            ModuleLoader.singleton_.printDebug("spurious enabling of loading accelerated JAR files.");
            return;
        }
        ModuleLoader.singleton_ = new ModuleLoader();
        ModuleLoader.singleton_.printDebug("enabling loading accelerated JAR files.");
        // The singleton is kept even when the VM is unsupported, but the hook is never registered,
        // so process() is never called.
        if (! ModuleLoader.singleton_.validVM()) {
            ModuleLoader.singleton_.printDebug("loading accelerated JAR files not enabled: VM not supported");
            return;
        }
        ClassLoaderSharedSecrets.getSharedSecrets().register(ModuleLoader.singleton_);
        ModuleLoader.singleton_.printDebug("required JAR accelerator interface version: " +
                ModuleLoader.singleton_.interfaceVersion_);
    }

    /**
     * Static method used in native code to register a new module pointer.
     * @param modulePointer Newly loaded pointer, in the form of an interface struct.
     */
    static void registerModulePointer(long modulePointer) {
        // Native code calls this during load(), so the singleton must exist before any library is
        // loaded.
        ModuleLoader instance = ModuleLoader.singleton_;
        if (instance == null) {
            throw new InternalError("Loading accelerated code without activating accelerated JAR loading.");
        }
        instance.setModulePointer(modulePointer);
    }

    /**
     * Decreases the use count of a loaded library. Whenever the use count
     * becomes 0, the library is unloaded.
     *
     * @param jarPath Path of the accelerated library to unload. It corresponds to a JAR library.
     */
    public static void decreaseUse(String jarPath) {
        Assertions.require(jarPath != null);
        final ModuleLoader instance = ModuleLoader.singleton_;
        if (instance == null) {
            throw new InternalError("Releasing library without activating accelerated JAR loading.");
        }
        instance.releaseModule(jarPath);
    }

    /**
     * The full JAR library name.
     *
     * @param prefix Prefix of the library name.
     * @param target Deployment platform target.
     * @param multicore <tt>true</tt> if multicore support is compiled into C code.
     * @return The complete JAR library name.
     */
    public static String getFullModuleName(String prefix, String target, boolean multicore) {
        // Example: prefix "library", target "linux-x86", multicore false gives
        // "library_linux-x86_"; multicore true gives "library_linux-x86_m".
        return prefix + "_" + target + (multicore ? "_m" : "_");
    }

    /**
     * Gives the Accelerator Interface version for this VM.
     * @param majorVersion Major version of this VM.
     * @return Accelerator interface version of this VM.
     */
    public static String getAcceleratorInterfaceVersion(int majorVersion) {
        // Versions below 6 violate the precondition; the result is the major version, a dot, then
        // JARA_SEQUENTIAL.
        Assertions.require(majorVersion >= 6);
        return majorVersion + "." + JARA_SEQUENTIAL;
    }

    /**
     * Regex that tests a Jamaica-supported deployment platform target.
     * @param target Deployment platform target to be tested.
     * @return <tt>true</tt> if target is supported for accelerated JAR.
     */
    public static boolean validTarget(String target) {
        // Only the start of the string is tested, so "linux-arm" and "qnx-x86" match but "linux"
        // alone or "mylinux-x86" do not.
        return Pattern.compile("^((linux)|(qnx))-").matcher(target).find();
    }

    /**
     * Entry point for the checking and loading of classes from accelerated JAR files.
     * @param clazz The class that is being defined.
     */
    @Override
    public void process(Class<?> clazz) {
        // Primitive and array classes have no JAR of their own and are skipped.
        if (!clazz.isPrimitive() && !clazz.isArray()) {
            Module module = null;
            try {
                module = findLibrary(clazz);
            } catch (IOException ioe) {
                // I/O and URI failures are swallowed so class definition goes on without
                // acceleration; they are printed only in debug mode.
                if (debug_) { ioe.printStackTrace(); }
            } catch (URISyntaxException e) {
                if (debug_) { e.printStackTrace(); }
            }
            if (module != null) {
                ModuleLoader.registerLoadedClass(module.moduleStructPointer_, clazz);
            }
        }
    }

    /**
     * Native callback for caching the last module pointer set.
     * @param modulePointer The pointer to the newly loaded  module
     * (in the form of an interface pointer/struct).
     */
    public void setModulePointer(long modulePointer) {
        // Exactly one pointer may be pending: it must be non-null and the previous one must
        // already have been consumed by loadModule.
        Assertions.require(modulePointer != NATIVE_NULL, libraryModulePointer_ == NATIVE_NULL);
        libraryModulePointer_ = modulePointer;
        printDebug("loaded accelerated code library (pointer: " + modulePointer + ")");
    }

    /**
     * Checks if this VM supports accelerated modules.
     * @return true if this VM supports accelerated modules.
     */
    private boolean validVM() {
        if (VMInterface.isDebug() || VMInterface.isProfile() || VMInterface.hasJVMTI()) {
            printDebug("unsupported VM variant");
            return false;
        }
        final String target = VMInterface.getTarget();
        if (!validTarget(target)) {
            printDebug("unsupported target: " + target);
            return false;
        }
        return true;
    }

    /**
     * Looks whether the given JarEntry is trusted w.r.t. the extracted File
     * it was inflated into. A entry is trusted if the JarFile manifest records at
     * least one digest for it and all message digest algorithms available in the
     * security context of the current VM yield the same digests for the File as
     * for the JarEntry (as recorded in the JarFile manifest).
     *
     * @param f The file to be checked against the entry.
     * @param jar The JAR where it came from.
     * @param entryName The name of the JarEntry inflated into f.
     * @return True if the entry and its extracted version have the same digest, false otherwise.
     */
    private boolean canBeTrusted(File f, JarFile jar, String entryName) {
        boolean ok = true;
        boolean digestFound = false;

        try {
            Manifest manifest = jar.getManifest();
            if (manifest != null) {
                Attributes attr = manifest.getAttributes(entryName);
                if (attr != null) {
                    // Every message digest algorithm the installed security providers offer is
                    // tried, not only those named in the manifest, except names with a '/' (such as
                    // SHA-512/256), which can not name a manifest attribute.
                    Iterator it = Security.getAlgorithms("messagedigest").iterator();
                    while (ok && it.hasNext()) {
                        String algName = (String)it.next();
                        printDebug("checking file with digest algorithm " + algName);
                        // SHA and SHA1 yield the same digest but have different names.
                        if (algName.equals("SHA")) { algName = "SHA1"; }
                        if (algName.indexOf('/') >= 0) { continue; }
                        if (attr.getValue(algName + "-Digest") != null) {
                            digestFound = true;
                        }
                        // Algorithms with no recorded attribute return true and do not end the
                        // loop; any single mismatch ends it with false.
                        ok = verifyExternalDigest(f, attr, algName);
                    }
                }
            }
        } catch (Exception e) {
            printDebug("error checking extracted file " + f + ":");
            printDebug(e.toString());
            ok = false;
        }

        if (ok && !digestFound) {
            printDebug("no digest recorded in manifest for " + entryName);
        }
        // Trust requires both that every recorded digest matched and that at least one digest was
        // recorded; a manifest with no digests yields false.
        return ok && digestFound;
    }

    /**
     * Verifies if the digest of the JarEntry corresponding to the 'Algorithm-Digest'
     * attribute matches the file it was extracted into. No attempt is made to verify
     * missing attributes.
     *
     * @param extractedEntry The extracted entry.
     * @param manifestEntries Attributes for the entry as recorded in the manifest.
     * @param algName The digest algorithm.
     * @return true if the digests match.
     */
    private boolean verifyExternalDigest(File extractedEntry,
                                         Attributes manifestEntries, String algName)
                    throws NoSuchAlgorithmException, IOException {
        boolean digestsMatch = true;
        final String digestEntry = algName + "-Digest";
        final String digest = manifestEntries.getValue(digestEntry);
        if (digest != null) {
            printDebug("checking " + digestEntry + " for file " + extractedEntry);
            final String extractedDigest = createExternalDigest(extractedEntry, algName);
            digestsMatch = digest.equals(extractedDigest);
        }
        return digestsMatch;
    }


    /**
     * Creates the digest (for the algorithm specified and using a Base64 encoding)
     * for the file passed as parameter.
     *
     * @param f Origin of the digest (must be a file).
     * @param algName Name of the algorithm used to compute the hash.
     * @return The Base64 encoded hash.
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    private String createExternalDigest(File f, String algName)
                          throws IOException, NoSuchAlgorithmException {
        MessageDigest dg = MessageDigest.getInstance(algName);
        byte[] temp = new byte[8192];

        InputStream stream = null;
        try {
            stream = new FileInputStream(f);
            long fileLength = f.length();
            int read = 0;
            // Reading stops at the recorded file length as well as at end of stream, so bytes
            // appended during hashing are not included.
            while (fileLength > 0 &&
                   ((read = stream.read(temp, 0, temp.length)) != -1)) {
                dg.update(temp, 0, read);
                fileLength -= read;
            }
        } finally {
            // If the stream's own constructor threw, stream is null here and there is nothing to
            // close.
            if (stream != null) { stream.close(); }
        }

        // Base64 output is compared with the manifest value as a plain string, which has no line
        // breaks, so those the encoder puts after every 76 characters are taken out.
        return new BASE64Encoder().encode(dg.digest()).replaceAll("\\s", "");
    }

    /**
     * Unloads the library associated to this module if no other classes use it.
     * @param jarPath Jar holding the module
     */
    private synchronized void releaseModule(String jarPath) {
        // Runs under the same lock as loadModule, so a release cannot interleave with a load of
        // the same JAR.
        Assertions.require(jarPath != null);
        Module module = loadedModules_.get(jarPath);
        Assertions.check(module != null);
        Assertions.check(module.users_ > 0);
        printDebug("decreasing use of module " + module.moduleStructPointer_);
        module.users_--;
        // The Module stays in loadedModules_ with a null handle, so a later class from the same
        // JAR makes loadModule load the library again.
        if (module.users_ == 0) {
            printDebug("unloading module pointer " + module.moduleStructPointer_);
            unload(module.libraryHandle_);
            module.libraryHandle_ = NATIVE_NULL;
            module.moduleStructPointer_ = NATIVE_NULL;
        }
    }

    /**
     * Searches for the library corresponding to the class loaded, and add it into the
     * control list of libraries if necessary.
     *
     * @param clazz The newly loaded class.
     * @return The loaded module if there is one; otherwise null.
     * @throws URISyntaxException
     * @throws IOException
     */
    private synchronized Module findLibrary(Class<?> clazz) throws IOException, URISyntaxException {
        Module module = null;
        String jarFile = getJarPath(clazz);
        if (jarFile != null) {
            // Interning gives one canonical String per path, matching the keys in loadedModules_
            // and the value passed to addModule.
            jarFile = jarFile.intern();
            module = loadModule(jarFile);
            // the use count is only increased if the class loader accepted the module
            if (module != null && JamaicaSharedSecrets.getSharedSecrets().
                    getClassLoaderSecrets().addModule(clazz.getClassLoader(), jarFile)) {
                // The count is changed under the loader's lock, as in releaseModule, so the module
                // cannot be released between its loading and this count.
                module.users_++;
            }
        }
        return module;
    }

    /**
     * Ensures that the indicated library is loaded from the JAR it belongs to.
     * After calling load(), we are guaranteed that the interface pointer is
     * properly set (though not necessarily the pointer to the library).
     *
     * @param jarPath The loaded class belongs to this library.
     * @return The module, which might be <code>null</code>.
     * @throws IOException
     */
    private synchronized Module loadModule(String jarPath) throws IOException {
        Module module = null;
        // A key mapped to null means the JAR is being loaded or was found unusable; either way no
        // module is returned and no retry is made.
        if (loadedModules_.containsKey(jarPath)) {
            module = loadedModules_.get(jarPath);
        } else {
            // Putting null first marks the JAR as in progress, so a class defined from it during
            // extraction or loading returns null rather than recursing.
            loadedModules_.put(jarPath, module); // signal currently being loaded
            // No pointer may be left over from an earlier load, or the next check would attribute
            // it to the wrong module.
            Assertions.check(libraryModulePointer_ == NATIVE_NULL);
            final String libFile = searchAndExtractLibrary(jarPath);
            if (libFile != null) {
                module = new Module(jarPath, libFile);
                loadedModules_.put(jarPath, module);
            }
        }

        // A null handle means either a new Module or one whose library was unloaded after its last
        // user was released.
        if (module != null && module.libraryHandle_ == NATIVE_NULL) {
            try {
                // The native load is expected to call registerModulePointer, which sets
                // libraryModulePointer_ before this line reads it.
                final long libraryHandle = load(module.fileName_);
                final long modulePointer = libraryModulePointer_;
                Assertions.check(libraryHandle != NATIVE_NULL);
                Assertions.check(modulePointer != NATIVE_NULL);
                module.libraryHandle_ = libraryHandle;
                module.moduleStructPointer_ = modulePointer;
            } catch (UnsatisfiedLinkError e) {
                if (debug_) {
                    System.out.println(DEBUG_MSG + "library not found/loaded: " + e);
                }
                // A failed link marks the JAR as unusable so it is not tried again, and no module
                // is returned.
                loadedModules_.put(jarPath, null);
                module = null;
            }
            // Reset in every case, including after a failed load, so the precondition in
            // setModulePointer holds for the next library.
            libraryModulePointer_ = NATIVE_NULL; // get ready for the next load
        }

        return module;
    }

    /**
     * Checks that the JAR loaded actually has an available library that
     * will be acceptable (it must have been generated with
     * the same VM interface version as this VM). If it does, the VM
     * library/module is extracted and the path to it returned;
     * otherwise null is returned.
     *
     * @param jarPath Path to the JAR file.
     * @return The extracted library path if extracted; null otherwise.
     * @throws IOException
     */
    private String searchAndExtractLibrary(String jarPath) throws IOException {
        Assertions.require(jarPath != null);
        // Only names ending in lower-case ".jar" are considered.
        if (!jarPath.endsWith(".jar")) {
            printDebug("invalid JAR name: " + jarPath);
            return null;
        }
        String libFile = null;
        printDebug("processing JAR " + jarPath);
        File jar = new File(jarPath);
        JarFile jf = null;
        try {
            jf = new JarFile(jar.getCanonicalPath());
            final JarEntry libraryEntry = getLibraryEntry(jf);
            if (libraryEntry != null) {
                File location = null; // null means a temporary file
                if (extractionDirectory_.equals("JAR")) {
                    location = jar.getParentFile();
                    // Extraction next to the JAR falls back to a temporary file when the parent
                    // directory is missing or not writable.
                    if (location == null || !location.isDirectory() || !location.canWrite()) {
                        location = null;
                    }
                }
                libFile = getExtractedLibrary(jf, libraryEntry, location).getCanonicalPath();
            }
        } finally {
            if (jf != null) { jf.close(); }
        }
        return libFile;
    }

    /**
     * Searches for the library name corresponding to the VM properties which specifies the
     * VM interface version, target and multicore support.
     *
     * @param jar JAR where the library may reside.
     * @return The library entry.
     * @throws IOException
     */
    private JarEntry getLibraryEntry(JarFile jar) throws IOException {
        JarEntry libraryEntry = null;
        final Properties jaraProps = loadJaraPropertiesFile(jar);
        if (jaraProps != null) {
            final String accVersion = jaraProps.getProperty(JARA_INTERFACE_VERSION_PROPERTY);
            // Libraries built for a different accelerator interface version are ignored, as is a
            // JAR whose properties file has no version.
            if (accVersion != null && accVersion.equals(interfaceVersion_)) {
                final String fullLibraryName =
                        getFullModuleName("library", VMInterface.getTarget(), VMInterface.isMulticore());
                printDebug("searching for " + fullLibraryName);
                // The property value is the name of the library entry inside the JAR, so the
                // library may have any name.
                final String entryName = jaraProps.getProperty(fullLibraryName);
                if (entryName == null) {
                    printDebug("no library found");
                } else {
                    printDebug("found in JARA properties file " + entryName);
                    libraryEntry = jar.getJarEntry(entryName);
                    if (libraryEntry == null) {
                        printDebug("Library <" + entryName + "> not found in JAR.");
                    }
                }
            } else {
                printDebug("required accelerator interface version " + interfaceVersion_ +
                    " but got version " + accVersion);
            }
        }
        return libraryEntry;
    }

    /**
     * Loads the META-JARA/jamaicavm.properties file, if present, and returns
     * the properties it contains.
     *
     * @param jar The JAR to load the file from.
     * @return The properties loaded or null if there was no properties file.
     * @throws IOException
     */
    private Properties loadJaraPropertiesFile(JarFile jar) throws IOException {
        Properties props = null;
        // A JAR without the properties file yields null, which getLibraryEntry treats as not
        // accelerated.
        final JarEntry jamaicaPropsEntry = jar.getJarEntry(JARA_PROPERTIES_FILE_NAME);
        if (jamaicaPropsEntry != null) {
            InputStream is = null;
            props = new Properties();
            try {
                is = jar.getInputStream(jamaicaPropsEntry);
                props.load(is);
            } finally {
                if (is != null) { is.close(); }
            }
        }
        return props;
    }

    /**
     * Extracts a library entry from the JAR file. If the library was already extracted
     * there, the already extracted version will be reused; otherwise, it will be extracted.
     *
     * @param jar The Jar of interest.
     * @param libraryEntry The library to be extracted.
     * @param location Where to extract the library to (<null> -> anywhere).
     * @return The path to the extracted library.
     * @throws IOException
     */
    private File getExtractedLibrary(JarFile jar, JarEntry libraryEntry, File location)
          throws IOException {
        boolean writeNeeded = true;
        File extractedFile = null;
        String fullName = libraryEntry.getName();
        // Only the last path segment is kept; entries with no separator keep the whole name since
        // lastIndexOf returns -1.
        final String libName = fullName.substring(fullName.lastIndexOf(File.separatorChar) + 1);
        if (location != null) {
            extractedFile = new File(location, libName);
            // An already extracted file is only reused if its digests match the manifest;
            // otherwise it is deleted and extracted again.
            if (extractedFile.exists()) {
                printDebug("found already extracted library: " + extractedFile);
                if (canBeTrusted(extractedFile, jar, fullName)) {
                    printDebug("reusing extracted library");
                    writeNeeded = false;
                } else {
                    printDebug("extracted library is not the same and can not be reused.");
                    if (extractedFile.delete()) {
                        printDebug("extracted library was deleted and will be reextracted.");
                    } else {
                        // If the stale file cannot be removed, a temporary file is used instead so
                        // the untrusted copy is never loaded.
                        extractedFile = null;
                        printDebug("extracted library could not be deleted.");
                    }
                }
            }
        }

        if (extractedFile == null) {
            // A null file here always means nothing was reused, so extraction must follow.
            Assertions.check(writeNeeded);
            extractedFile = createTemporaryFile(libName);
        }

        if (writeNeeded) {
            extractEntryFromJAR(jar, libraryEntry, extractedFile);
        }

        return extractedFile;
    }

    /**
     * Extracts a JAR entry out of a JarFile into the given File.
     * @param jar JAR holding the entry.
     * @param libraryEntry Entry to be extracted.
     * @param extractedFile OutputFile.
     * @throws IOException
     * @throws FileNotFoundException
     */
    private void extractEntryFromJAR(JarFile jar, JarEntry libraryEntry, File extractedFile)
     throws IOException, FileNotFoundException {
        printDebug("extracting library to: " + extractedFile);
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = jar.getInputStream(libraryEntry);
            byte[] buf = new byte[8192];
            int len = 0;
            out = new FileOutputStream(extractedFile);
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) { in.close(); }
            if (out != null) { out.close(); }
        }
    }

    /**
     * Creates a temporary file that is deleted on exit.
     * @param libName Name that the file must have ("<node>.<extension>").
     * @return The temporary File object.
     * @throws IOException
     */
    private File createTemporaryFile(final String libName) throws IOException {
        File extractedFile = null;
        try {
            extractedFile =
                AccessController.doPrivileged(new PrivilegedExceptionAction<File>() {
                    // The name is split at its last dot, so "libfoo.so" becomes prefix "libfoo"
                    // and suffix ".so"; a name without a dot is all prefix, with an empty suffix.
                    final int dot = libName.lastIndexOf('.') < 0 ? libName.length() : libName.lastIndexOf('.');
                    @Override
                    public File run() throws IOException {
                        // The privileged block lets the temp file be created even when the calling
                        // context lacks file permission.
                        return File.createTempFile(libName.substring(0, dot),
                                                   libName.substring(dot));
                    }
                });
        } catch (PrivilegedActionException e) {
            // run() only throws IOException, so the wrapped cause is always an IOException.
            throw (IOException)e.getException();
        }
        // Temporary copies are removed when the VM exits, so each run extracts the library again.
        extractedFile.deleteOnExit();
        return extractedFile;
    }

    /**
     * Gets the full path to the JAR file the given class belongs to.
     *
     * @param c The class whose JAR file we want to check,
     * @return The full path to the accelerated JAR library, or null if it does not exist.
     * @throws URISyntaxException
     * @throws IOException
     */
    private String getJarPath(final Class<?> c) throws IOException, URISyntaxException {
        final ClassLoader cl = c.getClassLoader();
        String jarPath = null;
        // Classes from the bootstrap loader have no JAR to inspect and are never accelerated.
        if (cl != null) {
            final CodeSource srcCodeBase =
                AccessController.doPrivileged(new PrivilegedAction<ProtectionDomain>() {
                    @Override
                    public ProtectionDomain run() {
                        return c.getProtectionDomain();
                    }
                }).getCodeSource();
            if (srcCodeBase != null) {
                final URL classUrl = srcCodeBase.getLocation();
                printDebugClass("loaded class: " + c);
                printDebugClass("location: " + classUrl);
                // Only local file URLs ending in ".jar" qualify; directories and remote code
                // sources are skipped.
                if (classUrl != null && "file".equals(classUrl.getProtocol()) &&
                    classUrl.getPath().endsWith(".jar")) {
                    // Converting through a URI decodes escapes such as %20 in the path.
                    final File checkFile = new File(new URI(classUrl.toString()));
                    jarPath = checkFile.getCanonicalPath();
                    // A path that does not name an existing regular file gives null, so no module
                    // is looked up.
                    if (!checkFile.isFile() || !checkFile.exists()) {
                        jarPath = null;
                    }
                }
            } else {
                printDebugClass("codeSource is null!");
            }
        } else {
            printDebugClass("class loader is null!");
        }
        return jarPath;
    }

    /**
     * Only checks whether this is a ".jar" file.
     *
     * @param file The name of the jar file to check.
     * @return false if the file is not a JAR.
     */
    private boolean validJarName(File file) {
        if (file.getName().endsWith(".jar")) {
            return true;
        }
        printDebug("invalid JAR name: " + file);
        return false;
    }

    /**
     * Prints a debug message to System.out if debugging information is requested.
     *
     * @param msg Message to display.
     */
    private void printDebug(final String msg) {
        if (debug_) {
            System.out.println(DEBUG_MSG + msg);
        }
    }

    /**
     * Prints class loading information if class loading debug information is requested.
     *
     * @param msg Message to display.
     */
    private void printDebugClass(final String msg) {
        if (debugClass_) {
            System.out.println(DEBUG_MSG + msg);
        }
    }

    /**
     * Registers in the VM the given class and associates it with the corresponding
     * VM library which moduleStructPointer points to.
     *
     * @param moduleStructPointer Native pointer to the VM library that holds the
     * native module (integer cast to a long).
     * @param clazz The loaded class.
     */
    private static native void registerLoadedClass(long moduleStructPointer, Class<?> clazz);

    /**
     * Loads the indicated library and associates a native structure with it.
     *
     * @param libName Fully qualified path to the library.
     * @return The library handle.
     */
    private static native long load(String libName);

    /**
     * Effectively unloads a library. The implementation is allowed to ignore this
     * call.
     *
     * @param libHandle Native pointer to the VM library that corresponds to the
     * accelerated JAR.
     */
    private static native void unload(long libHandle);

}
