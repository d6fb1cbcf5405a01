/*
 * Runs the app against a ControllerStandIn through the AppTestSupport helpers, and checks both the
 * screens and DISTIData. The first test sets the controller's state in the link callback, checks
 * the home screen after the first exchange, and then follows a circuit button into
 * CircuitControlActivity. The second test drops the link and counts the controller's received
 * frames to show that no more are written.
 */
package valdazo.com.neutrinoaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valdazo.com.neutrinoaurora.AppTestSupport.text;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: link, first exchange, home screen and opening a circuit. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestSupport {

    @Test
    public void startLinksRunsTheFirstExchangeAndOpensTheChosenCircuit() {
        // Index 2 is the third circuit, so its name is expected on circuit3Button and its gen1
        // word in DISTIData.generalStore1[2].
        AppTestSupport.link(c -> {
            c.names[2] = "Pump";
            c.version = "1.76";
            c.gen1[2] = CircuitControlActivity.Switched;
        });
        assertEquals("Linked", text(R.id.linkStateTextView));
        assertEquals("DISTI 1.76", text(R.id.versionTextView));
        assertEquals("Pump", text(R.id.circuit3Button));
        // Version 1.76 lies between the 1.74 and 2.00 bounds checked in ProcessInputDataTest, so
        // the Aurora flag is expected to be set.
        assertTrue(DISTIData.isVersionAuroraFlag());
        assertEquals(CircuitControlActivity.Switched, DISTIData.generalStore1[2]);

        AppTestSupport.top().findViewById(R.id.circuit3Button).performClick();
        CircuitControlActivity control = AppTestSupport.follow();
        assertEquals(3, DISTIData.getSwitchState());
        assertEquals("Pump", text(R.id.circuitLabelTextView).trim());
        assertEquals("Switched", ((Spinner) control.findViewById(R.id.cktModeSpinner)).getSelectedItem());
    }

    @Test
    public void aLostLinkIsShownAndTheScreensStopSending() {
        ControllerStandIn controller = AppTestSupport.link(null);
        controller.disconnect();
        AppTestSupport.idle();
        assertEquals("Link lost", text(R.id.linkStateTextView));
        assertFalse(DISTIData.isBleReadyFlag());

        // This frame count must not grow after a circuit screen is opened and three ticks pass.
        int frames = controller.received.size();
        AppTestSupport.top().findViewById(R.id.circuit1Button).performClick();
        AppTestSupport.follow();
        AppTestSupport.tick(3);
        assertEquals(frames, controller.received.size());
    }
}
