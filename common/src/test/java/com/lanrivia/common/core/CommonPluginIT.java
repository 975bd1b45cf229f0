package com.lanrivia.common.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts Equinox with the Eclipse runtime, the stubs and the packaged plug-in, as the README's
 * command does, and reaches the plug-in's classes through its bundle.
 */
class CommonPluginIT {

    /**
     * Installed from target/lib in this order, ahead of the product bundle and the plug-in.
     */
    private static final String[] RUNTIME_BUNDLES = { "org.eclipse.equinox.common", "org.eclipse.core.jobs",
        "org.eclipse.equinox.registry", "org.eclipse.equinox.preferences", "org.osgi.service.prefs",
        "org.eclipse.core.contenttype", "org.eclipse.equinox.app", "org.eclipse.core.runtime", "stubs" };

    // HelpComposer's plug-in id, version file and version key, as their texts stand
    private static final String PRODUCT_PLUGIN_ID = "TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QTQNNTKVHFFCDFBR9H7J5E1H13Z";
    private static final String VERSION_FILE = "AVPS4RRPMM0JUESESCMAK866H4H240YYAW";
    private static final String VERSION_PROPERTY_KEY = "VVRTYRTPYMZJGGSCWCAAN8M684C290";

    /**
     * The framework's install, instance and configuration areas all live under this folder.
     */
    @TempDir
    Path run;

    @Test
    void thePluginStartsInEquinoxAndWarnsOfAnIncompatibleProduct() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put("osgi.install.area", run.resolve("install").toString());
        config.put("osgi.instance.area", run.resolve("workspace").toString());
        config.put("osgi.configuration.area", run.resolve("configuration").toString());
        // Takes the first FrameworkFactory that ServiceLoader finds, so the test class path should
        // offer exactly one framework.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            List<Bundle> bundles = new ArrayList<>();
            for (String name : RUNTIME_BUNDLES)
                bundles.add(context.installBundle(new File("target/lib/" + name + ".jar").toURI().toString()));
            // The product bundle goes in before the plug-in, so its version file is there when
            // checkCompatibility looks.
            bundles.add(context.installBundle(productBundle().toUri().toString()));
            Bundle plugin = context.installBundle(new File("target/common.jar").toURI().toString());
            bundles.add(plugin);
            // START_ACTIVATION_POLICY honours lazy activation: a bundle that declares it stays
            // STARTING until a class is loaded from it.
            for (Bundle bundle : bundles)
                bundle.start(Bundle.START_ACTIVATION_POLICY);

            assertEquals(Bundle.ACTIVE, plugin.getState());
            // Classes are loaded through the plug-in bundle, so they come from its class loader,
            // not from the test's.
            Object commonPlugin = call(plugin, "com.lanrivia.common.core.CommonPlugin", "getDefault");
            assertNotNull(commonPlugin);
            // The instance must belong to the installed bundle and not to a copy on the test class
            // path.
            assertSame(plugin, FrameworkUtil.getBundle(commonPlugin.getClass()));
            assertEquals(Boolean.TRUE, call(plugin, "org.eclipse.core.runtime.Platform", "isRunning"));
            Bundle runtime = (Bundle) call(plugin, "org.eclipse.core.runtime.Platform", "getBundle", "org.eclipse.core.runtime");
            assertEquals(runtime.getVersion().toString(), call(plugin, "com.lanrivia.common.core.PlatformInfo", "getEclipseVersion").toString());
            assertEquals(runtime.getVersion().getQualifier(), call(plugin, "com.lanrivia.common.core.PlatformInfo", "getEclipseBuildName"));
            Object debugPlugin = call(plugin, "com.lanrivia.eclipse.debug.DebugPlugin", "getDefault");
            Object stateLocation = debugPlugin.getClass().getMethod("getStateLocation").invoke(debugPlugin);
            // The state location must lie under the instance area set above.
            assertTrue(stateLocation.toString().startsWith(run.resolve("workspace").toString()), stateLocation.toString());

            // The warning is written to standard error, so that stream is captured while
            // checkCompatibility runs.
            String warning = capturedErr(() -> call(plugin, "com.lanrivia.common.core.PlatformInfo", "checkCompatibility"));
            // The running runtime's major.minor and qualifier are compared with the 4.2 that the
            // product bundle names.
            assertEquals("This version of ZUTTYR0PHHHHTGPEQCMAP866H4 was compiled for Eclipse 4.2 but is running on Eclipse "
                    + runtime.getVersion().getMajor() + "." + runtime.getVersion().getMinor() + " " + runtime.getVersion().getQualifier() + ".",
                    warning.trim());
        } finally {
            framework.stop();
            // Waits up to 10000 ms, so the bundles are stopped before the temporary folder is
            // removed.
            framework.waitForStop(10000);
        }
    }

    /**
     * A bundle under HelpComposer's plug-in id whose version file names Eclipse 4.2.
     */
    private Path productBundle() throws Exception {
        // The bundle holds only a manifest and one version file, with no classes.
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", PRODUCT_PLUGIN_ID);
        attributes.putValue("Bundle-Version", "4.2.0");
        Path jar = run.resolve("product.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry(VERSION_FILE));
            out.write((VERSION_PROPERTY_KEY + "=4.2.0\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        return jar;
    }

    /**
     * Invokes the first public static method with this name and argument count. Argument types are
     * not matched, so an overload with the same count could be picked.
     */
    private static Object call(Bundle bundle, String className, String methodName, Object... args) throws Exception {
        for (Method method : bundle.loadClass(className).getMethods())
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length)
                return method.invoke(null, args);
        throw new NoSuchMethodException(className + "." + methodName);
    }

    private interface Action {
        void run() throws Exception;
    }

    private static String capturedErr(Action action) throws Exception {
        PrintStream err = System.err;
        OutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on, so each println reaches the buffer before err is restored.
        System.setErr(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            // Restored in finally, so a throwing action never leaves System.err redirected.
            System.setErr(err);
        }
        // Uses the default charset, as the PrintStream above does.
        return captured.toString();
    }
}
