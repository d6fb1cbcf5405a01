package valdazo.com.neutrinoaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valdazo.com.neutrinoaurora.AppTestSupport.text;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

/** What the control screen does, run from HomeActivity against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CircuitControlActivityTest extends AppTestSupport {

    /**
     * Circuit n uses element n - 1 of this array; the tap starts the control screen, which follow
     * then builds and pushes.
     */
    private static CircuitControlActivity open(int circuit) {
        int[] buttons = {R.id.circuit1Button, R.id.circuit2Button, R.id.circuit3Button,
                R.id.circuit4Button, R.id.circuit5Button, R.id.circuit6Button};
        AppTestSupport.top().findViewById(buttons[circuit - 1]).performClick();
        return AppTestSupport.follow();
    }

    private static void click(CircuitControlActivity control, int id) {
        control.findViewById(id).performClick();
        AppTestSupport.tick(2);
    }

    @Test
    public void sliderStepsAndSwitchedSnappingReachTheController() {
        ControllerStandIn controller = AppTestSupport.link(null);
        CircuitControlActivity control = open(1);
        SeekBar seekBar = control.findViewById(R.id.circuitSeekBar);
        click(control, R.id.incrementButton);
        // Each step moves the level by 10: two increments give 20 and one decrement gives 10.
        click(control, R.id.incrementButton);
        assertEquals(20, controller.levels[0]);
        click(control, R.id.decrementButton);
        assertEquals(10, controller.levels[0]);
        // From 95, one increment stops at 100 rather than 105.
        seekBar.setProgress(95);
        click(control, R.id.incrementButton);
        assertEquals(100, controller.levels[0]);

        seekBar.setProgress(40);
        ((Spinner) control.findViewById(R.id.cktModeSpinner)).setSelection(CircuitControlActivity.Switched);
        // Switched mode sends level 0, though the slider was at 40. It also puts the mode in
        // gen1's low nibble and sets pwmFlags bit 0 for circuit 1.
        AppTestSupport.tick(4);
        assertEquals(0, controller.levels[0]);
        assertEquals(CircuitControlActivity.Switched, controller.gen1[0] & 0x0f);
        assertEquals(0x01, controller.pwmFlags & 0x01);

        // Releasing a switched slider moves it to the nearer end, and that level is sent.
        seekBar.setProgress(30);
        // setProgress fires no tracking callbacks, so the release is delivered to the listener by
        // hand.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        AppTestSupport.tick(2);
        assertEquals(0, seekBar.getProgress());
        assertEquals(0, controller.levels[0]);
        seekBar.setProgress(70);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        AppTestSupport.tick(2);
        assertEquals(100, seekBar.getProgress());
        assertEquals(100, controller.levels[0]);
    }

    @Test
    public void servoPairsCircuitsFourAndSixAndTheHoldButtonsDriveThem() {
        ControllerStandIn controller = AppTestSupport.link(null);
        CircuitControlActivity control = open(4);
        ((Spinner) control.findViewById(R.id.cktModeSpinner)).setSelection(CircuitControlActivity.Servo);
        AppTestSupport.tick(4);
        // Servo mode replaces the slider with the forward and reverse buttons.
        assertEquals(View.VISIBLE, control.findViewById(R.id.servoView).getVisibility());
        assertEquals(View.GONE, control.findViewById(R.id.sliderView).getVisibility());
        // Servo on circuit 4 also sets circuit 6 (index 5) to servo, and pwmFlags bits 3 and 5,
        // mask 0x28, mark both circuits.
        assertEquals(CircuitControlActivity.Servo, controller.gen1[3] & 0x0f);
        assertEquals(CircuitControlActivity.Servo, controller.gen1[5] & 0x0f);
        assertEquals(0x28, controller.pwmFlags & 0x28);

        View forward = control.findViewById(R.id.forwardButton);
        // Forward drives circuit 4 to 100 only while held, and ACTION_UP drops it back to 0;
        // reverse drives circuit 6 instead.
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppTestSupport.tick(2);
        assertEquals(100, controller.levels[3]);
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppTestSupport.tick(2);
        assertEquals(0, controller.levels[3]);
        control.findViewById(R.id.reverseButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppTestSupport.tick(2);
        assertEquals(100, controller.levels[5]);

        // Leaving servo puts circuit 6 back to its own mode and clears its switched flag.
        ((Spinner) control.findViewById(R.id.cktModeSpinner)).setSelection(CircuitControlActivity.Variable);
        AppTestSupport.tick(4);
        assertEquals(CircuitControlActivity.Variable, controller.gen1[5] & 0x0f);
        assertEquals(0, controller.pwmFlags & 0x28);
    }

    @Test
    public void memorySwitchAndAutoControlReachTheController() {
        // Circuit 1: temperature mode, on at or below 72 F (index 22), at PWM index 5 (30 %).
        ControllerStandIn controller = AppTestSupport.link(c -> c.setPoints[0] = 0x1000 | (5 << 7) | 22);
        CircuitControlActivity control = open(1);
        ((Switch) control.findViewById(R.id.circuitMemorySwitch)).setChecked(true);
        AppTestSupport.tick(10);
        // Ten ticks after the switch, memFlags bit 0 is set for circuit 1.
        assertEquals(0x01, controller.memFlags & 0x01);

        // The screen reads the auto mode when it opens, so open it again now the set points are in.
        AppTestSupport.back();
        control = open(1);
        TextView name = control.findViewById(R.id.circuitLabelTextView);
        // With the set points in, the name becomes clickable; a tap turns auto control on, and the
        // message then names the rule.
        assertEquals("Auto control disabled", text(R.id.onScreenCiruitDisabed));
        assertTrue(name.isClickable());
        name.performClick();
        assertEquals("Temperature controlled", text(R.id.onScreenCiruitDisabed));
        AppTestSupport.tick(4);
        assertEquals(30, controller.levels[0]);
        assertEquals(30, ((SeekBar) control.findViewById(R.id.circuitSeekBar)).getProgress());
    }

    @Test
    public void statusBarFaultsBreakerOffAndKeepScreenOn() {
        ControllerStandIn controller = AppTestSupport.link(c -> {
            // Circuit 2 gets load value 30 and circuit 3 limit 0; the screen shows these as a
            // fault and as a breaker that is off.
            c.loads[1] = 30;
            c.limits[2] = 0;
        });
        CircuitControlActivity control = open(2);
        SeekBar seekBar = control.findViewById(R.id.circuitSeekBar);
        seekBar.setProgress(100);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        AppTestSupport.tick(8);
        assertTrue((control.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("12.60V", text(R.id.voltageTextView));
        TextView name = control.findViewById(R.id.circuitLabelTextView);
        // The faulted circuit's name turns red, and its visibility changes on the next tick, so it
        // blinks.
        assertEquals(control.getColor(R.color.Red), name.getCurrentTextColor());
        int visibility = name.getVisibility();
        AppTestSupport.tick(1);
        assertNotEquals(visibility, name.getVisibility());

        AppTestSupport.back();
        control = open(3);
        // With the breaker off, the slider is dimmed to half alpha, and an increment sends
        // nothing, so the level stays at 0.
        assertEquals(0.5f, control.findViewById(R.id.sliderView).getAlpha(), 0);
        assertEquals("Breaker is OFF", text(R.id.onScreenCiruitDisabed));
        click(control, R.id.incrementButton);
        assertEquals(0, controller.levels[2]);
    }

    @Test
    public void currentShowsTheLoadAndSensorsTurnTheHeading() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added to the shadow manager before any screen starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        AppTestSupport.link(c -> c.levels[0] = 50);
        open(1);
        AppTestSupport.tick(8);
        // Level 50 on circuit 1 reads as 01.00 A.
        assertEquals("01.00 A", text(R.id.currentText));

        // Landscape, the screen's top to the device's right: north along x shows N on every tick.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {30, 0, -40}).build());
        for (int i = 0; i < 3; i++) {
            AppTestSupport.tick(1);
            assertEquals("N", text(R.id.headingTextView));
        }
        // Moving the field from x to y turns the heading from N to E.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {0, 30, -40}).build());
        AppTestSupport.tick(1);
        assertEquals("E", text(R.id.headingTextView));
    }
}
