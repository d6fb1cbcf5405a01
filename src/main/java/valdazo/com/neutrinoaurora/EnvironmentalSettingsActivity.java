/*
 * Shows the app-wide unit and clock switches and the sun times, and writes each switch change
 * straight into DISTIData. The switches are loaded from the store first and the listeners attached
 * after, and each listener stores the new value and may raise one update flag. The three sun text
 * views are refreshed on resume and whenever the clock mode changes.
 */
package valdazo.com.neutrinoaurora;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

/**
 * App-wide display settings: clock mode, temperature, elevation and speed units, and the speed
 * test. Unit changes only raise the memory or PWM update flag; the control screen's loop sends
 * the frames.
 */
public class EnvironmentalSettingsActivity extends Activity {

    private Switch clock24Switch;
    private Switch celsiusSwitch;
    private Switch metresSwitch;
    private Switch mphSwitch;
    private Switch speedTestSwitch;
    private TextView sunriseTextView;
    private TextView sunDateTextView;
    private TextView sunsetTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_environmental_settings);
        clock24Switch = findViewById(R.id.clock24Switch);
        celsiusSwitch = findViewById(R.id.celsiusSwitch);
        metresSwitch = findViewById(R.id.metresSwitch);
        mphSwitch = findViewById(R.id.mphSwitch);
        speedTestSwitch = findViewById(R.id.speedTestSwitch);
        sunriseTextView = findViewById(R.id.sunriseTextView);
        sunDateTextView = findViewById(R.id.sunDateTextView);
        sunsetTextView = findViewById(R.id.sunsetTextView);

        // Loaded before the listeners are set, so opening the screen raises no flag.
        clock24Switch.setChecked(DISTIData.isClock24mode());
        // The Celsius switch is checked when the store holds not-Fahrenheit, so its state is the
        // inverse of istempFahrenheit.
        celsiusSwitch.setChecked(!DISTIData.istempFahrenheit());
        metresSwitch.setChecked(DISTIData.isElevationMode());
        mphSwitch.setChecked(DISTIData.isMilesPerHour());
        speedTestSwitch.setChecked(DISTIData.isSpeedTest());

        clock24Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DISTIData.setClock24mode(isChecked);
                // Clock mode shares the memory update flag with the temperature unit.
                DISTIData.setCktMemoryUpdateFlag(true);
                // The sun strings are formatted for the clock mode, so rebuild them.
                SessionController.setSunString();
                // Redraws the three views right away, since onResume does not run again while this
                // screen stays in front.
                updateSunStrings();
            }
        });

        celsiusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the negation, so checking Celsius sets the Fahrenheit flag false.
                DISTIData.settempFahrenheit(!isChecked);
                DISTIData.setCktMemoryUpdateFlag(true);
            }
        });

        metresSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DISTIData.setElevationMode(isChecked);
                // Elevation and speed units raise the PWM update flag instead of the memory flag.
                DISTIData.setCktPWMUpdateFlag(true);
            }
        });

        mphSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DISTIData.setMilesPerHour(isChecked);
                // getSpeedHex reads this unit on every call, so speed thresholds switch unit from
                // the next call on.
                DISTIData.setCktPWMUpdateFlag(true);
            }
        });

        speedTestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The speed test raises no send flag; only the stored value changes.
                DISTIData.setSpeedTest(isChecked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the sun strings each time the screen comes back, since they may have been set
        // while it was hidden.
        updateSunStrings();
    }

    /**
     * Slot 0 is sunrise, 1 the date and 2 sunset; they stay empty until the first GPS fix.
     */
    private void updateSunStrings() {
        sunriseTextView.setText(DISTIData.getSunRiseStrings(0));
        sunDateTextView.setText(DISTIData.getSunRiseStrings(1));
        sunsetTextView.setText(DISTIData.getSunRiseStrings(2));
    }
}
