package com.lanviza;

import android.app.Activity;
import android.os.Looper;

import com.lanviza.crashhandler.CrashHelper;
import com.lanviza.engine.Engine;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reaches the engine the start made, and puts the SDK's static state back between tests.
 */
public class TestSupport {

    public static Engine engine() {
        return LanviZa.engine;
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting");
    }

    public static void waitForSession() throws Exception {
        waitFor(() -> engine().isValidSession());
    }

    /**
     * Begins the SDK in a new activity's onCreate, as an app does, then shows the activity. The
     * consumer runs in onCreate after begin, to set up content.
     */
    public static ActivityController<Activity> beginInActivity(DeveloperOptions options, Consumer<Activity> onCreate) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        LanviZa.begin(controller.get(), "app-token", options);
        onCreate.accept(controller.get());
        return controller.start().resume().visible();
    }

    public static void stopSession() throws Exception {
        Method stop = Engine.class.getDeclaredMethod("stopSession");
        stop.setAccessible(true);
        stop.invoke(engine());
    }

    /**
     * Stops the running SDK and forgets it, its crash handler and any crash seen.
     */
    public static void reset() throws Exception {
        if (LanviZa.engine != null) {
            stopSession();
            LanviZa.engine = null;
        }
        Field previous = CrashHelper.class.getDeclaredField("exceptionHandler");
        previous.setAccessible(true);
        Field delegate = CrashHelper.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        if (delegate.get(null) != null) {
            CrashHelper.uninstall();
            Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) previous.get(null));
        }
        for (String name : new String[]{"appCrashed", "delegate", "exceptionHandler", "defaultExceptionHandler"}) {
            Field field = CrashHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("appCrashed") ? (Object) false : null);
        }
    }
}
