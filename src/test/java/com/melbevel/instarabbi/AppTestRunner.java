package com.melbevel.instarabbi;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import stubserver.StubServer;

/**
 * Runs a test as the host runs the app: before the app's process starts, a fresh stand-in server is
 * started from its seed and the app's settings (Config, the preferred protocol) are pointed at it; the
 * server stops after the test. The server lives outside the sandbox, so the test and the runner share it.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public static StubServer server;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Both must be loaded outside the sandbox class loader. Otherwise the sandbox gets its own
        // copy of the static server field, and Host.server() sees null there.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(AppTestRunner.class)
                .doNotAcquirePackage("stubserver")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Port 0 lets the system pick a free port; getPort() reads it after start().
        server = new StubServer(0, new File("stubs/server/seed.json"));
        server.start();
        String host = "127.0.0.1:" + server.getPort();
        // Set on the sandbox's copy of Config, before super.beforeTest creates the application, so
        // the app starts with these addresses.
        Class<?> config = sandbox.bootstrappedClass(Class.forName("com.melbevel.instarabbi.data.Config"));
        config.getField("APIEndPoint").set(null, host + "/api/");
        config.getField("serverImageRootPath").set(null, "http://" + host + "/images/");
        super.beforeTest(sandbox, method, bootstrappedMethod);
        // The stand-in serves plain http: the app's stored protocol choice says so from the start.
        Object app = sandbox.bootstrappedClass(RuntimeEnvironment.class).getMethod("getApplication").invoke(null);
        Object settings = app.getClass().getField("mSettings").get(app);
        settings.getClass().getMethod("setPreferredProtocol", String.class).invoke(settings, "http");
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        super.afterTest(method, bootstrappedMethod);
        // Stops only after the sandbox's teardown.
        server.stop();
    }
}
