package valdazo.com.neutrinoaurora;

import static org.junit.Assert.assertEquals;
import static valdazo.com.neutrinoaurora.AppTestSupport.text;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The status and breaker screens, reached from HomeActivity through the control screen. */
@RunWith(RobolectricTestRunner.class)
public class CircuitStatusActivityTest extends AppTestSupport {

    /**
     * Opens the control screen first, then its status button; each tap starts a screen that follow
     * builds.
     */
    private static CircuitStatusActivity openStatus(int circuitButton) {
        AppTestSupport.top().findViewById(circuitButton).performClick();
        AppTestSupport.follow();
        AppTestSupport.top().findViewById(R.id.statusButton).performClick();
        return AppTestSupport.follow();
    }

    @Test
    public void statusShowsCurrentsTotalsBreakersFaultsAndSendsAutoLevels() {
        // Circuit 2: temperature mode, on at or below 72 F, at PWM index 5 (30 %).
        ControllerStandIn controller = AppTestSupport.link(c -> {
            c.levels[0] = 50;
            c.levels[3] = 100;
            c.levels[5] = 100;
            c.loads[5] = 30;
            c.setPoints[1] = 0x1000 | (5 << 7) | 22;
        });
        // Set points come with the control screen's requests; the name tap then enables auto.
        AppTestSupport.top().findViewById(R.id.circuit2Button).performClick();
        AppTestSupport.follow();
        AppTestSupport.tick(10);
        AppTestSupport.back();
        AppTestSupport.top().findViewById(R.id.circuit2Button).performClick();
        AppTestSupport.follow();
        AppTestSupport.top().findViewById(R.id.circuitLabelTextView).performClick();
        AppTestSupport.top().findViewById(R.id.statusButton).performClick();
        CircuitStatusActivity status = AppTestSupport.follow();
        // Twelve ticks on the status screen give the auto rule time to send its level.
        AppTestSupport.tick(12);

        assertEquals("01.00 A", text(R.id.circuit1AmperageTextView));
        assertEquals("05.00 A", text(R.id.circuit4AmperageTextView));
        assertEquals("00.00 A", text(R.id.circuit6AmperageTextView));
        assertEquals("00.90 A", text(R.id.circuit2AmperageTextView));
        // The total is 1.00 + 5.00 + 0.00 + 0.90 = 6.90 A. Circuit 6, at full level with load 30,
        // reads 00.00 A and its name is red.
        assertEquals("06.90 A", text(R.id.totalCurrentTextView));
        assertEquals(status.getColor(R.color.Red), ((TextView) status.findViewById(R.id.circuit6NameTextView)).getCurrentTextColor());
        assertEquals("10.00 A", text(R.id.circuit1BreakerButton));
        // The 60.00 A total fits six breakers of 10.00 A each, which the later 70 A and 56 A
        // totals also bear out.
        assertEquals("60.00 A", text(R.id.totalBreakerTextView));
        assertEquals("11.8 V", text(R.id.alarmVoltageButton));
        assertEquals("11.3 V", text(R.id.shutDownVoltage));
        // Auto's PWM entry 5, 30 %, reaches circuit 2 and its progress bar.
        assertEquals(30, controller.levels[1]);
        assertEquals(30, ((ProgressBar) status.findViewById(R.id.circuit2ProgressBar)).getProgress());
    }

    @Test
    public void breakerScreenWarnsPastSixtyAmpsAndSendsTheNewLimit() {
        ControllerStandIn controller = AppTestSupport.link(null);
        openStatus(R.id.circuit1Button);
        AppTestSupport.top().findViewById(R.id.circuit2BreakerButton).performClick();
        Activity breaker = AppTestSupport.follow();
        Spinner amperage = breaker.findViewById(R.id.amperageSpinner);

        amperage.setSelection(0); // 20.00 A: 70 A in all
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, breaker.findViewById(R.id.OverCurrentWarningTV).getVisibility());
        assertEquals(0x1000, DISTIData.getCurrentLimitBCD(1));

        amperage.setSelection(28); // 06.00 A: 56 A in all
        AppTestSupport.idle();
        assertEquals(View.INVISIBLE, breaker.findViewById(R.id.OverCurrentWarningTV).getVisibility());
        AppTestSupport.back();
        assertEquals("06.00 A", text(R.id.circuit2BreakerButton));
        assertEquals("56.00 A", text(R.id.totalBreakerTextView));
        AppTestSupport.tick(2);
        assertEquals(0x0600, controller.limits[1]);
    }
}
