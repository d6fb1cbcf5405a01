/*
 * Checks SessionController's automatic circuit rules and the helpers around them against
 * DISTIData's static state. Each test writes its inputs (temperature, speed, sun times, unit
 * flags) straight into DISTIData, calls the code under test and reads the result back from the
 * same statics. The base class's @Before puts the statics back first, and this class's own @Before
 * then runs. The check helper packs one circuit's set point and on/off state and returns both
 * request masks as one int. Later tests cover sun time offsets and strings, the sunrise formula,
 * GPS fixes, the fake speed ramp, and whether the code tables agree with the string array
 * resources.
 */
package valdazo.com.neutrinoaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** checkAutoCircuit rules, sun times, GPS fixes and the tables behind them. */
@RunWith(RobolectricTestRunner.class)
public class AutoRulesTest extends AppTestSupport {

    /**
     * JUnit runs this after the base class's reset, so every test starts with the status-received
     * flag raised on top of the restored statics.
     */
    @Before
    public void statusReceived() {
        DISTIData.setStatusReceivedFlag(true);
    }

    /** checkAutoCircuit on circuit 1 alone, no request pending; returns autoON | autoOFF << 8. */
    private static int check(int mode, int pwm, boolean reverse, int value, boolean on) {
        // Bit 0 alone enables circuit 1, and both request masks are cleared so the result shows
        // only what this one call asked for.
        DISTIData.autoFlags = 0x01;
        DISTIData.autoON = 0;
        DISTIData.autoOFF = 0;
        // Set point word: mode in bits 12 to 15, PWM index in bits 7 to 11, 0x40 for reverse, and
        // the table index in the low six bits. For example, mode 2, PWM 5 and index 10 give 0x2000
        // | 0x280 | 0x0A = 0x228A.
        DISTIData.setTemperatureIndexSetPoint(0, (short) (mode << 12 | pwm << 7 | (reverse ? 0x40 : 0) | value));
        // A slider of 50 stands for a circuit that is on and 0 for one that is off, so a rule that
        // would only repeat the present state gives NONE.
        DISTIData.setSliderValue(0, (byte) (on ? 50 : 0));
        SessionController.checkAutoCircuit();
        // Turn-on requests land in the low byte and turn-off requests in the next byte, so for
        // circuit 1 ON is 0x001 and OFF is 0x100.
        return DISTIData.autoON | DISTIData.autoOFF << 8;
    }

    private static final int ON = 0x001, OFF = 0x100, NONE = 0;

    @Test
    public void temperatureModesSwitchAtThresholdsAndScalePwm() {
        // Index 5 (38 °F): on at or below 0x3800, off at or above 0x4000.
        DISTIData.temperatureBCD = 0x3800;
        // At the on threshold an off circuit is turned on and an on circuit gets no request; the
        // reverse bit makes the same reading a turn-off.
        assertEquals(ON, check(1, 0, false, 5, false));
        assertEquals(NONE, check(1, 0, false, 5, true));
        assertEquals(OFF, check(1, 0, true, 5, true));
        DISTIData.temperatureBCD = 0x4000;
        assertEquals(OFF, check(1, 0, false, 5, true));
        assertEquals(ON, check(1, 0, true, 5, false));
        // 0x3900 lies between the on and off thresholds, so neither state is changed.
        DISTIData.temperatureBCD = 0x3900;
        assertEquals(NONE, check(1, 0, false, 5, false));
        assertEquals(NONE, check(1, 0, false, 5, true));
        DISTIData.settempFahrenheit(false); // index 5 is 4 °C on, 5 °C off
        // The same 0x3900 now reads as 39 °C, well above the 5 °C off point.
        assertEquals(OFF, check(1, 0, false, 5, true));
        DISTIData.temperatureBCD = 0x0400;
        assertEquals(ON, check(1, 0, false, 5, false));
        // A battery fault blocks the turn-on that the line above just produced; the flag is
        // cleared again for the checks that follow.
        DISTIData.setBatteryFaultFlag(true);
        assertEquals(NONE, check(1, 0, false, 5, false));
        DISTIData.setBatteryFaultFlag(false);

        // Mode 2, index 10 (48 °F), start PWM 5, circuit on at 43 °F: three steps down the table.
        DISTIData.settempFahrenheit(true);
        DISTIData.temperatureBCD = 0x4300;
        assertEquals(ON, check(2, 5, false, 10, true));
        // The expected PWM entry rises by two per step, so start index 5 becomes entry 11.
        assertEquals(DISTIData.pwmValuesArray[5 + 2 * 3], DISTIData.getTemperaturePwmSetPoint(0));
        assertEquals(NONE, check(2, 5, false, 10, true)); // same PWM again: no request
        assertEquals(ON, check(2, 14, false, 10, true)); // 14 + 6 is clamped to the last entry
        assertEquals(100, DISTIData.getTemperaturePwmSetPoint(0));
        DISTIData.temperatureBCD = 0x4800;
        assertEquals(NONE, check(2, 5, false, 10, true)); // at the threshold nothing scales
    }

    @Test
    public void speedModesCompareWithTableAndScalePwm() {
        // Index 10 is 30 mph.
        DISTIData.speedHex = DISTIData.getSpeedHex(10);
        // A speed equal to the table entry counts as reached: an off circuit turns on, and with
        // reverse an on circuit turns off.
        assertEquals(ON, check(4, 0, false, 10, false));
        assertEquals(OFF, check(4, 0, true, 10, true));
        // One unit below the entry the rules flip: normal mode turns off and reverse turns on.
        DISTIData.speedHex--;
        assertEquals(OFF, check(4, 0, false, 10, true));
        assertEquals(ON, check(4, 0, true, 10, false));
        DISTIData.speedHex++;
        // Back at the entry, reverse with the circuit already off asks for nothing.
        assertEquals(NONE, check(4, 0, true, 10, false));
        DISTIData.setMilesPerHour(false); // 30 is below 50 km/h
        assertEquals(OFF, check(4, 0, false, 10, true));

        // Mode 5 at 39 mph from 30 mph: above 30, 33 and 36 but not 39, so PWM 4 + 6.
        DISTIData.setMilesPerHour(true);
        DISTIData.speedHex = 39;
        assertEquals(ON, check(5, 4, false, 10, true));
        // Entry 4 + 6 = 10 of the PWM table.
        assertEquals(DISTIData.pwmValuesArray[10], DISTIData.getTemperaturePwmSetPoint(0));
    }

    @Test
    public void brakeModeFollowsSpeedDrop() {
        // Index 4 senses a drop of more than 1.0 m/s.
        DISTIData.oldSpeed = 10f;
        DISTIData.newSpeed = 8.5f;
        assertEquals(ON, check(6, 0, false, 4, false));
        assertEquals(3, DISTIData.brakeFlags[0]);
        assertEquals(OFF, check(6, 0, true, 4, true));
        // A rise in speed turns the circuit off and leaves brakeFlags[0] at 1.
        DISTIData.newSpeed = 11.5f;
        assertEquals(OFF, check(6, 0, false, 4, true));
        assertEquals(1, DISTIData.brakeFlags[0]);
        assertEquals(ON, check(6, 0, true, 4, false));
        DISTIData.newSpeed = 8.5f;
        assertEquals(NONE, check(6, 0, false, 7, false)); // 1.5 m/s is within 3 m/s
        // With newSpeed at 0 no request is made and brakeFlags[0] goes back to 0.
        DISTIData.newSpeed = 0f;
        assertEquals(NONE, check(6, 0, false, 4, false));
        assertEquals(0, DISTIData.brakeFlags[0]);
    }

    @Test
    public void sunsetModeUsesSunTimesOnceKnown() {
        DISTIData.SunRiseBCD = 0x0000;
        DISTIData.SunSetBCD = 0x0000; // every time of day is at or after sunset
        // Until the sun-set flag marks the times as known, the sunset rule makes no request, even
        // though every time counts as past sunset.
        assertEquals(NONE, check(3, 0, false, 1, false)); // no sun times yet
        DISTIData.setSunSetFlag(true);
        assertEquals(ON, check(3, 0, false, 1, false));
        assertEquals(OFF, check(3, 0, true, 1, true));
        DISTIData.SunSetBCD = 0x2400; // never reached: every time is daytime
        assertEquals(OFF, check(3, 0, false, 1, true));
        assertEquals(ON, check(3, 0, true, 1, false));
    }

    private static short adj(int time, int index) {
        return SessionController.adjTime((short) time, (short) index);
    }

    @Test
    public void adjTimeCarriesBorrowsAndWraps() {
        // Times are BCD, with hours in the high byte and minutes in the low byte. Entry 4 takes 30
        // minutes off (18:15 to 17:45, and 00:10 wraps to 23:40) and entry 7 an hour. Entry 2
        // borrows across the hour (10:05 to 09:55). Entries 10 and 8 carry into the hour digits
        // (18:45 to 19:15, 09:50 to 10:00), and entry 13 wraps 23:30 past midnight to 00:30.
        assertEquals(0x1745, adj(0x1815, 4));
        assertEquals(0x2340, adj(0x0010, 4));
        assertEquals(0x2310, adj(0x0010, 7));
        assertEquals(0x0955, adj(0x1005, 2));
        assertEquals(0x1915, adj(0x1845, 10));
        assertEquals(0x1000, adj(0x0950, 8));
        assertEquals(0x0030, adj(0x2330, 13));
        assertEquals(0x1815, adj(0x1815, 0));
        assertEquals(0x1815, adj(0x1815, 0x11)); // only the low nibble picks the entry
    }

    @Test
    public void sunStringsFollowClockMode() {
        // Sun times go in as plain binary hour << 8 | minute; setSunString builds the strings and
        // also turns 6:45 into BCD 0x0645 and 18:30 into 0x1830.
        DISTIData.setSunTime(0, (short) ((6 << 8) | 45));
        DISTIData.setSunTime(1, (short) ((18 << 8) | 30));
        // Date slots are day, month and year: 12-hour mode prints month/day/year and 24-hour mode
        // prints day/month/year.
        DISTIData.setSunDate(0, 17);
        DISTIData.setSunDate(1, 12);
        DISTIData.setSunDate(2, 2026);
        SessionController.setSunString();
        assertEquals("Sunrise 6:45 AM", DISTIData.getSunRiseStrings(0));
        assertEquals("12/17/2026", DISTIData.getSunRiseStrings(1));
        assertEquals("Sunset 6:30 PM", DISTIData.getSunRiseStrings(2));
        assertEquals(0x0645, DISTIData.SunRiseBCD);
        assertEquals(0x1830, DISTIData.SunSetBCD);
        // Switching to 24-hour mode changes only the formatting: hours gain a leading zero and
        // lose AM/PM, and the date order swaps.
        DISTIData.setClock24mode(true);
        SessionController.setSunString();
        assertEquals("Sunrise 06:45", DISTIData.getSunRiseStrings(0));
        assertEquals("17/12/2026", DISTIData.getSunRiseStrings(1));
        assertEquals("Sunset 18:30", DISTIData.getSunRiseStrings(2));
    }

    @Test
    public void calculateSunriseAtEquinoxAndPolarNight() {
        // calculateSunrise is an instance method, so a SessionController is built directly here.
        SessionController app = new SessionController();
        // At the March equinox on the equator and prime meridian, sunrise is about 6.07 h and
        // sunset (last argument true) about 18.18 h, within 0.2 h. A 1 in the sixth argument moves
        // the result one hour later.
        assertEquals(6.07, app.calculateSunrise(2026, 3, 20, 0.0, 0.0, 0, 0, false), 0.2);
        assertEquals(18.18, app.calculateSunrise(2026, 3, 20, 0.0, 0.0, 0, 0, true), 0.2);
        assertEquals(7.07, app.calculateSunrise(2026, 3, 20, 0.0, 0.0, 1, 0, false), 0.2);
        // At 80° north on the December solstice the sun does not rise, and the result is NaN.
        assertTrue(Double.isNaN(app.calculateSunrise(2026, 12, 21, 80.0, 0.0, 0, 0, false)));
    }

    @Test
    public void gpsFixReachesTheAppListener() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.0);
        fix.setLongitude(-105.0);
        fix.setAltitude(100.0);
        fix.setSpeed(10f);
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands the fix to the registered listener; idling the main
        // looper lets that delivery run.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // 100 m shows as 328.0 FT and 10 m/s as 22.4 mph. speedHex is truncated to 22, while
        // newSpeed keeps the raw m/s. The same fix also fills the sun strings and raises the
        // sun-set flag.
        assertEquals("328.0 FT", DISTIData.getElevationString());
        assertEquals("22.4", DISTIData.SpeedString);
        assertEquals(22, DISTIData.speedHex);
        assertEquals(10f, DISTIData.newSpeed, 0f);
        assertTrue(DISTIData.getSunRiseStrings(0).startsWith("Sunrise"));
        assertTrue(DISTIData.isSunSetFlag());
    }

    @Test
    public void gpsSetupWithLocationOffStartsTheApp() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With every provider disabled, setupGps must return without throwing; the test checks
        // nothing beyond that.
        for (String provider : locations.getAllProviders())
            shadowOf(locations).setProviderEnabled(provider, false);
        ((SessionController) RuntimeEnvironment.getApplication()).setupGps();
    }

    @Test
    public void fakeSpeedTestRampsUpThenDown() {
        // The ramp's private state is reset so the count starts at 0 and goes up.
        ReflectionHelpers.setStaticField(SessionController.class, "dummySpeed", 0f);
        ReflectionHelpers.setStaticField(SessionController.class, "countDown", false);
        // Seventy calls at 0.5 m/s each reach 35 m/s, shown as 78.3 mph with speedHex 78.
        for (int i = 0; i < 70; i++)
            SessionController.fakeSpeedTest();
        assertEquals(35f, DISTIData.newSpeed, 0f);
        assertEquals(78, DISTIData.speedHex);
        assertEquals("78.3", DISTIData.SpeedString);
        DISTIData.setMilesPerHour(false);
        // The next call turns back down to 34.5 m/s and keeps 35 in oldSpeed; in km/h that gives
        // speedHex 124.
        SessionController.fakeSpeedTest();
        assertEquals(34.5f, DISTIData.newSpeed, 0f);
        assertEquals(35f, DISTIData.oldSpeed, 0f);
        assertEquals(124, DISTIData.speedHex);
    }

    private static String[] array(int id) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(id);
    }

    private static double number(String label) {
        // Reads the leading number of a label, the part before the first space.
        return Double.parseDouble(label.split(" ")[0]);
    }

    @Test
    public void tablesAgreeWithTheirArrays() {
        byte[] pwm = DISTIData.pwmValuesArray;
        String[] pwmLabels = array(R.array.pwm_set_array);
        // There are twenty PWM entries from 0 to 100, strictly rising, each labelled with its
        // value and a percent sign. Values up to 100 fit a signed byte, so the byte comparison
        // holds.
        assertEquals(20, pwm.length);
        assertEquals(pwm.length, pwmLabels.length);
        assertEquals(0, pwm[0]);
        assertEquals(100, pwm[19]);
        for (int i = 1; i < pwm.length; i++) {
            assertTrue(pwm[i] > pwm[i - 1]);
            assertEquals(pwm[i] + "%", pwmLabels[i]);
        }
        // Each of the four temperature tables must be as long as the longer of the Fahrenheit and
        // Celsius label arrays.
        int temps = Math.max(array(R.array.temp_long_array_f).length, array(R.array.temp_long_array_c).length);
        for (short[] t : new short[][] {DISTIData.tempArrayBCDf, DISTIData.tempArrayBCDc, DISTIData.tempArrayBCDof, DISTIData.tempArrayBCDoc})
            assertEquals(temps, t.length);
        String[] mph = array(R.array.speedArrayMPH);
        String[] kph = array(R.array.speedArrayKPH);
        assertEquals(30, mph.length);
        assertEquals(30, kph.length);
        // Entry 0 is not compared; from entry 1 on, each label's number must equal getSpeedHex in
        // the matching unit.
        for (int i = 1; i < 30; i++) {
            DISTIData.setMilesPerHour(true);
            assertEquals(number(mph[i]), DISTIData.getSpeedHex(i), 0);
            DISTIData.setMilesPerHour(false);
            assertEquals(number(kph[i]), DISTIData.getSpeedHex(i), 0);
        }
        String[] brake = array(R.array.brakeSenseArray);
        assertEquals(brake.length, DISTIData.brakeArray.length);
        for (int i = 1; i < brake.length; i++)
            assertEquals(number(brake[i]), DISTIData.brakeArray[i], 0);
        String[] sun = array(R.array.sunTimeArray);
        assertEquals(16, DISTIData.sunTimesBcdArray.length);
        assertEquals(16, sun.length);
        assertEquals(16, array(R.array.sunTimeArrayL).length);
        for (int i = 2; i < sun.length; i++) { // "-0:10" is 0x8010, "+1:30" is 0x0130
            // Sign and digits are parsed in base 16, so decimal digits land as BCD digits. The
            // cast to short makes the 0x8000 sign bit match the table's negative entries.
            String[] hm = sun[i].substring(1).split(":");
            int bcd = Integer.parseInt(hm[0], 16) << 8 | Integer.parseInt(hm[1], 16) | (sun[i].startsWith("-") ? 0x8000 : 0);
            assertEquals(sun[i], (short) bcd, DISTIData.sunTimesBcdArray[i]);
        }
        assertEquals(4, array(R.array.relayArray).length);
        assertEquals(4, array(R.array.relayArrayL).length);
        assertEquals(8, array(R.array.autoModeArray).length);
        assertEquals(7, array(R.array.autoModeArray2).length);
        assertEquals(8, array(R.array.cktModeArray).length);

        // The 20, 15 and 12 amp spinners start at table entries 0, 10 and 16 and run to the end,
        // so each array is that much shorter than currentValuesBCD.
        int[][] amps = {{R.array.amperage_array20, 0}, {R.array.amperage_array15, 10}, {R.array.amperage_array12, 16}};
        for (int[] a : amps) { // spinner entry i is table entry offset + i
            String[] labels = array(a[0]);
            assertEquals(CircuitBreakerSetActivity.currentValuesBCD.length - a[1], labels.length);
            for (int i = 0; i < labels.length; i++)
                assertEquals(labels[i], CircuitBreakerSetActivity.breakerBCD2String(CircuitBreakerSetActivity.currentValuesBCD[a[1] + i]));
        }
        // getBreakerVal(1) is 19.5, and index 37 gives 0.
        assertEquals(19.5, DISTIData.getBreakerVal(1), 0);
        assertEquals(0, DISTIData.getBreakerVal(37), 0);

        // Alarm and shutdown label arrays must be the same length, and every alarm index must
        // survive the trip to BCD and back.
        assertEquals(DISTIData.alarmVoltString.length, DISTIData.shutDownVoltString.length);
        for (int i = 0; i < DISTIData.alarmVoltString.length; i++) // each value maps back to its own entry
            assertEquals(i, DISTIData.getAlarmValBCDindex(DISTIData.getAlarmValBCD(i)));
    }
}
