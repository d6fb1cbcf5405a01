// Starts the app under Robolectric against the controller stand-in and prints what its screens show (mvn -q test -Dtest=StartApp).
package valdazo.com.neutrinoaurora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        ControllerStandIn controller = ControllerStandIn.attach(RuntimeEnvironment.getApplication());
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        run(15);
        System.out.println("== Home screen");
        System.out.println("link:    " + text(home, R.id.linkStateTextView));
        System.out.println("version: " + text(home, R.id.versionTextView));
        int[] buttons = {R.id.circuit1Button, R.id.circuit2Button, R.id.circuit3Button,
                R.id.circuit4Button, R.id.circuit5Button, R.id.circuit6Button};
        for (int i = 0; i < 6; i++) System.out.println("circuit " + (i + 1) + ": " + text(home, buttons[i]));

        home.findViewById(R.id.circuit1Button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The home screen is left resumed while this screen starts, unlike Android, which pauses
        // the activity that starts another before the new one resumes.
        ActivityController<CircuitControlActivity> controlController =
                Robolectric.buildActivity(CircuitControlActivity.class, intent).setup();
        CircuitControlActivity control = controlController.get();
        run(15);
        System.out.println("== Control screen (circuit 1)");
        System.out.println("name:        " + text(control, R.id.circuitLabelTextView));
        System.out.println("voltage:     " + text(control, R.id.voltageTextView));
        System.out.println("temperature: " + text(control, R.id.temperatureTextView));
        System.out.println("current:     " + text(control, R.id.currentText));
        System.out.println("clock:       " + text(control, R.id.onScreenClockView));
        System.out.println("speed:       " + text(control, R.id.onScreenSpeedView));
        System.out.println("heading:     " + text(control, R.id.headingTextView));
        System.out.println("altitude:    " + text(control, R.id.altitudeTextView));
        System.out.println("slider:      " + ((SeekBar) control.findViewById(R.id.circuitSeekBar)).getProgress());
        System.out.println("mode:        " + ((Spinner) control.findViewById(R.id.cktModeSpinner)).getSelectedItem());
        System.out.println("frames the controller received: " + controller.received.size());

        controlController.pause().stop().destroy();
        homeController.pause().stop().destroy();
    }

    /** Lets the screens' timers tick and runs what they posted to the main looper. */
    private static void run(int cycles) throws InterruptedException {
        for (int i = 0; i < cycles; i++) {
            Thread.sleep(350);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "(no view)" : String.valueOf(view.getText());
    }
}
