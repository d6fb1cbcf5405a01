/*
 * Works through the settings screens as a user would. Each test links a ControllerStandIn and taps
 * from HomeActivity into a circuit's control screen and onward. It then changes spinners, switches
 * or text, backs out, and ticks the clock so that the app's frames reach the controller. The
 * asserts read the controller's fields, which hold what the app wrote, and the screens left on
 * top. Some tests first set the controller's state in the link callback, so the edit screens start
 * from loaded values.
 */
package valdazo.com.neutrinoaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Circuit edit, auto set, environmental settings and voltage alarm screens, driven from HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends AppTestSupport {

    /** Taps a button on the top screen and opens the screen it starts. */
    private static <T extends Activity> T open(int button) {
        AppTestSupport.top().findViewById(button).performClick();
        return AppTestSupport.follow();
    }

    /**
     * The second argument asks for an animated selection. idle then runs the main looper, so work
     * posted by the selection is done before the next step.
     */
    private static void select(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position, true);
        AppTestSupport.idle();
    }

    /**
     * No idle is needed here, because a Switch calls its checked-change listener inside
     * setChecked.
     */
    private static void check(Activity screen, int toggle, boolean on) {
        ((Switch) screen.findViewById(toggle)).setChecked(on);
    }

    private static String text(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private static double speed(Activity screen) {
        // Takes the number before the first space of the speed text, so "12.5 KPH" gives 12.5.
        return Double.parseDouble(text(screen, R.id.onScreenSpeedView).split(" ")[0]);
    }

    @Test
    public void circuitEdit() {
        ControllerStandIn controller = AppTestSupport.link(null);
        // circuit2Button is circuit index 1 in the controller's arrays.
        open(R.id.circuit2Button);
        Activity edit = open(R.id.settingsButton);
        ((EditText) edit.findViewById(R.id.circuitNameEditText)).setText("Porch Lights");
        edit.findViewById(R.id.saveNameButton).performClick();
        select(edit, R.id.delaySpinner, 3);
        Activity control = AppTestSupport.back();
        // The checks below expect the name and the delay to have reached the controller within
        // these thirty ticks.
        AppTestSupport.tick(30);
        assertEquals("Porch Lights", controller.names[1]);
        assertEquals(3, controller.delays[1]);
        assertEquals("Porch Lights", text(control, R.id.circuitLabelTextView).trim());

        open(R.id.settingsButton);
        Activity auto = open(R.id.autoSetButton);
        select(auto, R.id.modeSpinner, 1);
        select(auto, R.id.autoSpinner, 5);
        // Two backs leave the auto set and edit screens and return to the control screen.
        AppTestSupport.back();
        AppTestSupport.back();
        AppTestSupport.tick(15);
        // Mode 1 sits in bits 12 to 15 of the set point word and the auto value in bits 0 to 5.
        assertEquals(1, (controller.setPoints[1] >> 12) & 0xf);
        assertEquals(5, controller.setPoints[1] & 0x3f);
    }

    @Test
    public void autoSetKeepsTheLoadedSetPointAndTheChosenPwm() {
        // Circuit 1: temperature mode, value index 5, PWM index 3.
        ControllerStandIn controller = AppTestSupport.link(c -> c.setPoints[0] = 0x1000 | (3 << 7) | 5);
        open(R.id.circuit1Button);
        // These ticks are expected to load the set point before the edit screens open.
        AppTestSupport.tick(10);
        open(R.id.settingsButton);
        Activity auto = open(R.id.autoSetButton);
        select(auto, R.id.pwmSpinner, 6);
        select(auto, R.id.autoSpinner, 8);
        AppTestSupport.back();
        AppTestSupport.back();
        AppTestSupport.tick(15);
        // The loaded word is 0x1000 | 3 << 7 | 5 = 0x1185. After PWM 6 and value 8 it must be
        // 0x1308, so the mode bits survive and only the chosen fields change.
        assertEquals(0x1000 | (6 << 7) | 8, controller.setPoints[0]);
    }

    @Test
    public void autoSetRelayModePwmAndMomentaryPulse() {
        ControllerStandIn controller = AppTestSupport.link(c -> c.gen1[0] = CircuitControlActivity.Momentary);
        open(R.id.circuit1Button);
        AppTestSupport.tick(10); // set points and relays arrive, so the relay mode is offered
        open(R.id.settingsButton);
        Activity auto = open(R.id.autoSetButton);
        select(auto, R.id.momSpinner, 3);
        select(auto, R.id.modeSpinner, 7);
        select(auto, R.id.autoSpinner, 2);
        select(auto, R.id.pwmSpinner, 4);
        AppTestSupport.back();
        AppTestSupport.back();
        AppTestSupport.tick(15);
        // Momentary pulse index 3 lands in bits 8 to 11 of gen1[0]. Relay mode 7 leaves 0x7000 in
        // the set point, and the auto value 2 goes to the relay byte's low bits instead.
        assertEquals(0x0300, controller.gen1[0] & 0x0f00);
        assertEquals(0x7000, controller.setPoints[0]);
        // Momentary is an on/off mode, so the relay's PWM index is pinned to the last entry.
        assertEquals(2 | ((DISTIData.pwmValuesArray.length - 1) << 2), controller.relays[0]);
    }

    @Test
    public void environmentalSettings() {
        ControllerStandIn controller = AppTestSupport.link(null);
        open(R.id.circuit1Button);
        Activity prefs = open(R.id.preferencesButton);
        // The 24-hour and Celsius switches map to memory flag bits 6 and 7, checked as 0xc0 after
        // the ticks.
        check(prefs, R.id.clock24Switch, true);
        check(prefs, R.id.celsiusSwitch, true);
        Activity control = AppTestSupport.back();
        AppTestSupport.tick(15);
        assertEquals(0xc0, controller.memFlags & 0xc0);
        // The 24-hour clock shows hours, minutes and seconds, two digits each, with no AM or PM.
        assertTrue(text(control, R.id.onScreenClockView).matches("\\d{2}:\\d{2}:\\d{2}"));

        check(open(R.id.preferencesButton), R.id.mphSwitch, false);
        // The PWM update flag is expected to be set as soon as the switch changes, before backing
        // out. Clearing mph clears bit 7 of the PWM flags.
        assertTrue(DISTIData.isCktPWMUpdateFlag());
        AppTestSupport.back();
        AppTestSupport.tick(15);
        assertEquals(0, controller.pwmFlags & 0x80);
        assertTrue(text(control, R.id.onScreenSpeedView).endsWith("KPH"));

        check(open(R.id.preferencesButton), R.id.speedTestSwitch, true);
        AppTestSupport.back();
        AppTestSupport.tick(1);
        // The first tick sets the baseline, and each of the next three must raise the shown speed.
        double before = speed(control);
        for (int i = 0; i < 3; i++) {
            AppTestSupport.tick(1);
            double now = speed(control);
            assertTrue(now + " after " + before, now > before);
            before = now;
        }

        LocationManager locations = (LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4);
        fix.setLongitude(-3.7);
        fix.setAltitude(650);
        fix.setTime(System.currentTimeMillis());
        // Robolectric's location manager shadow delivers this GPS fix to the registered listeners.
        // The preferences screen opened next is expected to show sunrise, date and sunset.
        shadowOf(locations).simulateLocation(fix);
        AppTestSupport.idle();
        prefs = open(R.id.preferencesButton);
        // The sunrise text also serves as the failure message.
        assertTrue(text(prefs, R.id.sunriseTextView), text(prefs, R.id.sunriseTextView).matches("Sunrise \\d{2}:\\d{2}"));
        assertTrue(text(prefs, R.id.sunDateTextView).matches("\\d+/\\d+/\\d{4}"));
        assertTrue(text(prefs, R.id.sunsetTextView).startsWith("Sunset"));
    }

    @Test
    public void voltageAlarm() {
        ControllerStandIn controller = AppTestSupport.link(null);
        open(R.id.circuit1Button);
        open(R.id.statusButton);
        Activity alarm = open(R.id.alarmVoltageButton);
        // Index 12 selects alarmVoltString[12] and shutDownVoltString[12], and the shutdown text
        // is expected on the alarm screen right after the selection.
        select(alarm, R.id.alarmSpinner, 12);
        assertEquals(DISTIData.shutDownVoltString[12], text(alarm, R.id.shutDownTextView));
        Activity status = AppTestSupport.back();
        AppTestSupport.tick(15);
        // The controller must hold the BCD word that DISTIData.getAlarmValBCD gives for the same
        // index, and the status screen must show both strings.
        assertEquals(DISTIData.getAlarmValBCD(12), controller.alarm);
        assertEquals(DISTIData.alarmVoltString[12], text(status, R.id.alarmVoltageButton));
        assertEquals(DISTIData.shutDownVoltString[12], text(status, R.id.shutDownVoltage));
    }
}
