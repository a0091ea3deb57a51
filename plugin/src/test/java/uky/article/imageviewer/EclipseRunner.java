/*
 * JUnit runner that works across two class loaders. The public constructor, which JUnit calls,
 * boots the platform, then builds a second instance of this runner from the plug-in's bundle, over
 * the test class as that bundle loads it, and run delegates to that instance. The inner instance,
 * made through the boolean constructor, runs tests normally, except that each method block is
 * wrapped to run on the display thread.
 */
package uky.article.imageviewer;

import java.lang.reflect.Method;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.swt.widgets.Display;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.osgi.framework.Bundle;

/**
 * Runs a test class inside the real IDE: starts Eclipse once with the plug-in and this test
 * fragment (the surefire argLine in pom.xml), then runs the class as the plug-in loads it, each
 * test on the UI thread.
 */
public class EclipseRunner extends BlockJUnit4ClassRunner {

    /**
     * Static, so the platform is started only once per JVM, however many test classes use this
     * runner.
     */
    private static Bundle plugin;

    private Runner inside;

    public EclipseRunner(Class<?> testClass) throws Exception {
        super(testClass);
        inside = (Runner) load(EclipseRunner.class.getName()).getConstructor(Class.class, boolean.class)
                .newInstance(load(testClass.getName()), true);
    }

    public EclipseRunner(Class<?> testClass, boolean insideEclipse) throws InitializationError {
        super(testClass);
    }

    private static Class<?> load(String name) throws Exception {
        if (plugin == null) {
            // If no bundle has this symbolic name, plugin stays null and the loadClass call below
            // throws a NullPointerException.
            for (Bundle bundle : EclipseStarter.startup(new String[0], null).getBundles()) {
                if ("uky.article.imageviewer".equals(bundle.getSymbolicName())) {
                    plugin = bundle;
                }
            }
            // The workbench loop blocks its thread, so it runs on a separate thread while this one
            // waits.
            new Thread() {
                public void run() {
                    try {
                        EclipseStarter.run((Object) null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            Method running = plugin.loadClass("org.eclipse.ui.PlatformUI").getMethod("isWorkbenchRunning");
            // Polls every 100 ms, at most 600 times (about 60 seconds); if the workbench isn't up
            // by then, loading carries on anyway.
            for (int i = 0; i < 600 && !Boolean.TRUE.equals(running.invoke(null)); i++) {
                Thread.sleep(100);
            }
        }
        return plugin.loadClass(name);
    }

    public void run(RunNotifier notifier) {
        if (inside != null) {
            inside.run(notifier);
        } else {
            super.run(notifier);
        }
    }

    protected Statement methodBlock(FrameworkMethod method) {
        final Statement statement = super.methodBlock(method);
        return new Statement() {
            public void evaluate() throws Throwable {
                // The array carries the failure out of the Runnable, so the original Throwable,
                // assertion errors included, is rethrown unchanged on the calling thread.
                final Throwable[] thrown = new Throwable[1];
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        try {
                            statement.evaluate();
                        } catch (Throwable t) {
                            thrown[0] = t;
                        }
                    }
                });
                if (thrown[0] != null) {
                    throw thrown[0];
                }
            }
        };
    }
}
