package valdazo.com.neutrinoaurora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests. Puts the app's static stores back as they were before the first test, starts the app from
 * HomeActivity against the controller stand-in, follows the screens it opens and drives their
 * 333 ms ticks.
 */
abstract class AppTestSupport {
    private static Map<Field, Object> snapshot;
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Before
    public void resetApp() throws IllegalAccessException {
        reset();
    }

    @After
    public void closeScreens() {
        closeAll();
    }

    static void reset() throws IllegalAccessException {
        if (snapshot == null) {
            snapshot = new HashMap<>();
            for (Class<?> type : new Class<?>[] {DISTIData.class, HomeActivity.class}) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        snapshot.put(field, copy(field.get(null)));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> entry : snapshot.entrySet()) {
            Field field = entry.getKey();
            Object value = copy(entry.getValue());
            if (!Modifier.isFinal(field.getModifiers())) {
                field.set(null, value);
            } else if (value != null && value.getClass().isArray()) {
                System.arraycopy(value, 0, field.get(null), 0, Array.getLength(value));
            }
        }
    }

    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        Object copy = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
        System.arraycopy(value, 0, copy, 0, Array.getLength(value));
        return copy;
    }

    /** Attaches the stand-in, starts HomeActivity and lets the link and the first exchange run. */
    static ControllerStandIn link(Consumer<ControllerStandIn> setup) {
        ControllerStandIn controller = ControllerStandIn.attach(RuntimeEnvironment.getApplication());
        if (setup != null) {
            setup.accept(controller);
        }
        screens.push(Robolectric.buildActivity(HomeActivity.class).setup());
        idle();
        return controller;
    }

    static <T extends Activity> T top() {
        @SuppressWarnings("unchecked")
        T activity = (T) screens.peek().get();
        return activity;
    }

    /** Opens the screen the top screen started, as the app does when the user taps through. */
    static <T extends Activity> T follow() {
        Intent intent = shadowOf((Activity) top()).getNextStartedActivity();
        screens.peek().pause();
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            screens.push(Robolectric.buildActivity(type, intent).setup());
            stopTimer();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return top();
    }

    /** Leaves the top screen and resumes the one below it. */
    static <T extends Activity> T back() {
        screens.pop().pause().stop().destroy();
        screens.peek().resume();
        stopTimer();
        return top();
    }

    /** The screens' own timers would add ticks at random moments; tests run the ticks themselves. */
    private static void stopTimer() {
        if (ReflectionHelpers.hasField(top().getClass(), "updateTimer")) {
            Timer timer = ReflectionHelpers.getField(top(), "updateTimer");
            timer.cancel();
        }
    }

    /** Runs n ticks of the top screen's timer handler, letting the stand-in answer after each. */
    static void tick(int n) {
        Handler handler = ReflectionHelpers.getField(top(), "timeHandler");
        for (int i = 0; i < n; i++) {
            handler.handleMessage(Message.obtain(handler, 0));
            idle();
        }
    }

    static String text(int id) {
        return String.valueOf(((TextView) top().findViewById(id)).getText());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void closeAll() {
        while (!screens.isEmpty()) {
            screens.pop().pause().stop().destroy();
        }
    }
}
