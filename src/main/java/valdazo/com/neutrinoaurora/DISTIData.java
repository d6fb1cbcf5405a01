/*
 * Keeps every value shared by the BLE link, the screens and SessionController in static fields, so
 * all callers see one copy for the life of the process and never create an instance. The
 * per-circuit arrays have six slots and are reached only through index accessors, which do no
 * range check: an index outside 0 to 5 throws ArrayIndexOutOfBoundsException, so a caller holding
 * the 1-based switchState must subtract one first. The fixed tables turn list positions into
 * packed BCD or numeric values and are read in parallel by index. Screens raise send flags here,
 * and the control screen's loop sends the matching frames.
 */
package valdazo.com.neutrinoaurora;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Static store shared by the parser, the screens and the auto logic. Circuits are indexed 0 to 5.
 * The defaults let every screen open before the controller has sent a frame.
 */
public class DISTIData {

    /* Values the screens and SessionController read and write directly */
    public static double Latitude;
    public static double Longitude;
    public static int SpeedCounter = 0;
    /**
     * Starts as "0.0", the same shape that speedFormat produces, so a speed readout shows a valid
     * number before any fix.
     */
    public static String SpeedString = "0.0";
    /** Speed in the unit isMilesPerHour picks, cut to 8 bits. */
    public static short speedHex = 0;
    /** Last two GPS speeds in m/s. */
    public static float newSpeed = 0;
    public static float oldSpeed = 0;
    /**
     * US symbols fix the decimal separator to a dot whatever the device locale, and the pattern
     * always prints one decimal, so 12.34 gives "12.3" and 5 gives "5.0".
     */
    public static final DecimalFormat speedFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
    public static short SunRiseBCD = 0;
    public static short SunSetBCD = 0;
    public static int allReadySentCnt = 0;
    public static int dbCheckLoop = 0;
    public static int tickCount = 0;
    public static int updateDelayCount = 0;
    /** Bit n is circuit n+1. */
    public static byte autoFlags = 0;
    public static byte autoON = 0;
    public static byte autoOFF = 0;
    public static byte autoMask = 0x01;
    public static byte[] brakeFlags = new byte[6];
    /** Circuit mode words: the low nibble is the mode, bits 8-11 the momentary pulse. */
    public static short[] generalStore1 = new short[6];
    public static short[] generalStore2 = new short[6];
    public static short[] generalStore3 = new short[6];
    /** Temperature as packed digits: "21.50" is 0x2150. */
    public static short temperatureBCD = 0;

    /* Tables */
    /** Slider levels for the 20 PWM choices of pwm_set_array. */
    public static final byte[] pwmValuesArray = {0, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100};
    /** On and off thresholds for the entries of temp_long_array_f and temp_long_array_c, packed as temperatureBCD. */
    public static final short[] tempArrayBCDf = {0x0000, 0x3000, 0x3200, 0x3400, 0x3600, 0x3800, 0x4000, 0x4200, 0x4400, 0x4600, 0x4800, 0x5000, 0x5200, 0x5400, 0x5600, 0x5800, 0x6000, 0x6200, 0x6400, 0x6600, 0x6800, 0x7000, 0x7200, 0x7400, 0x7600};
    /**
     * From index 1 each entry is two whole degrees above the same index of tempArrayBCDf, so
     * 0x3000 becomes 0x3200 and 0x3800 becomes 0x4000 after the BCD carry. Entry 0 is 0 in both
     * tables, and both tables have 25 entries.
     */
    public static final short[] tempArrayBCDof = {0x0000, 0x3200, 0x3400, 0x3600, 0x3800, 0x4000, 0x4200, 0x4400, 0x4600, 0x4800, 0x5000, 0x5200, 0x5400, 0x5600, 0x5800, 0x6000, 0x6200, 0x6400, 0x6600, 0x6800, 0x7000, 0x7200, 0x7400, 0x7600, 0x7800};
    /**
     * Entries 0 and 1 are both 0x0000. After that each step adds one whole degree, up to 0x2300 at
     * index 24.
     */
    public static final short[] tempArrayBCDc = {0x0000, 0x0000, 0x0100, 0x0200, 0x0300, 0x0400, 0x0500, 0x0600, 0x0700, 0x0800, 0x0900, 0x1000, 0x1100, 0x1200, 0x1300, 0x1400, 0x1500, 0x1600, 0x1700, 0x1800, 0x1900, 0x2000, 0x2100, 0x2200, 0x2300};
    /**
     * From index 1 each entry is one degree above the same index of tempArrayBCDc, so 0x0000 at
     * index 1 becomes 0x0100. This pair sits one degree apart, where the f pair sits two apart.
     */
    public static final short[] tempArrayBCDoc = {0x0000, 0x0100, 0x0200, 0x0300, 0x0400, 0x0500, 0x0600, 0x0700, 0x0800, 0x0900, 0x1000, 0x1100, 0x1200, 0x1300, 0x1400, 0x1500, 0x1600, 0x1700, 0x1800, 0x1900, 0x2000, 0x2100, 0x2200, 0x2300, 0x2400};
    /** Speed drop in m/s between two fixes that counts as braking, one per brakeSenseArray entry. */
    public static final float[] brakeArray = {0f, 0.25f, 0.5f, 0.75f, 1.0f, 1.5f, 2.0f, 3.0f};
    /**
     * BCD HHMM offsets from sunset, one per sunTimeArray entry; bit 15 means subtract. adjTime
     * corrects only the minute tens and wraps only into hour 23, so the minute units stay 0 and
     * nothing subtracts more than an hour.
     */
    public static final short[] sunTimesBcdArray = {0x0000, 0x0000, (short) 0x8010, (short) 0x8020, (short) 0x8030, (short) 0x8040, (short) 0x8050, (short) 0x8100,
            0x0010, 0x0020, 0x0030, 0x0040, 0x0050, 0x0100, 0x0130, 0x0200};
    /** Alarm voltages with their shutdown voltages and BCD values, read in parallel. */
    public static final String[] alarmVoltString = {"11.0 V", "11.1 V", "11.2 V", "11.3 V", "11.4 V", "11.5 V", "11.6 V", "11.7 V", "11.8 V", "11.9 V", "12.0 V", "12.1 V", "12.2 V", "12.3 V", "12.4 V", "12.5 V"};
    /**
     * Each shutdown voltage is 0.5 V below the alarm voltage at the same index, so index 8 pairs
     * "11.8 V" with "11.3 V". All three tables have 16 entries, indexes 0 to 15.
     */
    public static final String[] shutDownVoltString = {"10.5 V", "10.6 V", "10.7 V", "10.8 V", "10.9 V", "11.0 V", "11.1 V", "11.2 V", "11.3 V", "11.4 V", "11.5 V", "11.6 V", "11.7 V", "11.8 V", "11.9 V", "12.0 V"};
    /**
     * Packs the alarm voltage's digits two decimals deep, so "11.3 V" at index 3 is 0x1130. It is
     * private, so all reads go through getAlarmValBCD and getAlarmValBCDindex.
     */
    private static final short[] alarmValBCD = {0x1100, 0x1110, 0x1120, 0x1130, 0x1140, 0x1150, 0x1160, 0x1170, 0x1180, 0x1190, 0x1200, 0x1210, 0x1220, 0x1230, 0x1240, 0x1250};

    /* Per-circuit stores */
    private static final String[] circuitNameSettingString = {"Circuit 1", "Circuit 2", "Circuit 3", "Circuit 4", "Circuit 5", "Circuit 6"};
    /**
     * Placeholder text shown for each circuit until a current string is stored through
     * setCircuitCurrentValuesString.
     */
    private static final String[] circuitCurrentValuesString = {"00.00 A", "00.00 A", "00.00 A", "00.00 A", "00.00 A", "00.00 A"};
    /**
     * This array and the ones below are zero-filled by Java, so every circuit starts at 0 or false
     * in each setting until a frame or a screen stores a value.
     */
    private static final byte[] sliderValue = new byte[6];
    private static final short[] currentLimitBCD = new short[6];
    private static final short[] currentBCD = new short[6];
    /**
     * Holds a position in the delay spinner's list. CircuitEditActivity writes the spinner
     * position in with a byte cast and selects that position again in onResume.
     */
    private static final byte[] delayValueIndex = new byte[6];
    private static final boolean[] circuitMemoryFlag = new boolean[6];
    private static final boolean[] circuitPWMFlag = new boolean[6];
    private static final short[] temperatureIndexSetPoint = new short[6];
    private static final byte[] temperaturePwmSetPoint = new byte[6];
    private static final byte[] progRelay = new byte[6];

    /* Sun times: binary hour and minute for sunrise (0) and sunset (1); day, month, year */
    private static final short[] sunTime = new short[2];
    private static final int[] sunDate = new int[3];
    /**
     * Empty strings rather than null, so the settings screen's setText calls get a valid value
     * before any sun time is stored.
     */
    private static final String[] sunRiseStrings = {"", "", ""};

    /* Display strings */
    private static String voltageValueString = "--.--V";
    /**
     * Dash placeholders, like voltageValueString, keep the readouts from being empty before the
     * first values are stored.
     */
    private static String temperatureValueString = "--.--";
    private static String elevationString = "--";
    private static String headingString = "N";
    /**
     * Empty until set. HomeActivity shows it unchanged, so the version line stays blank until a
     * version is stored.
     */
    private static String DISTIVersion = "";
    /**
     * The four alarm defaults all use index 8 so they agree: "11.8 V", "11.3 V", 0x1180 and 8.
     * Each setter changes only its own field, so changing the alarm means setting all four to keep
     * them matched.
     */
    private static String alarmVoltageString = alarmVoltString[8];
    private static String shutdownVoltageString = shutDownVoltString[8];
    private static short alarmValueBCD = alarmValBCD[8];
    private static int alarmVoltageIndex = 8;
    private static short faultStatus = 0;
    /** 1-based circuit shown by the control, breaker and auto screens. */
    private static int switchState = 1;

    /* Units and modes */
    private static boolean clock24mode = false;
    /**
     * Defaults to Fahrenheit and miles per hour. The settings screen's Celsius switch is checked
     * when this is false.
     */
    private static boolean tempFahrenheit = true;
    private static boolean elevationMode = false;
    private static boolean milesPerHour = true;
    private static boolean speedTest = false;

    /* Link and exchange flags */
    private static boolean bleReadyFlag = false;
    private static boolean versionAuroraFlag = false;
    private static boolean vstatSupport = false;
    private static boolean vstatFlag = false;
    /**
     * HomeActivity raises this together with the version request in its first exchange.
     */
    private static boolean versionReqSentFlag = false;
    private static boolean versionReceivedFlag = false;
    private static boolean sendVersionReqFlag = false;
    private static boolean sendNameFlag = false;
    private static boolean sendNameReceivedFlag = false;
    private static boolean statusReceivedFlag = false;
    private static boolean updateReceivedFlag = false;
    private static boolean batteryFaultFlag = false;
    private static boolean calculateSunSet = false;
    private static boolean sunSetFlag = false;
    // Set points and relays are asked for, and checked, once the names have arrived.
    private static boolean sendTemperatureReqFlag = true;
    private static boolean temperatureSetPointSentFlag = false;
    private static boolean temperatureReceivedFlag = false;
    private static boolean sendprogRelayReqFlag = true;
    private static boolean progRelaySentFlag = false;
    private static boolean progRelayReceivedFlag = false;
    private static boolean dbCheckFlag = true;

    /* Send flags raised by the screens */
    private static boolean voltageValueUpdateFlag = false;
    /**
     * Each send flag is a plain boolean, not a count, so raising it again before it is cleared
     * changes nothing.
     */
    private static boolean generalStore1Flag = false;
    private static boolean currentLimitFlag = false;
    private static boolean circuitNameFlag = false;
    private static boolean delayTimeFlag = false;
    /**
     * EnvironmentalSettingsActivity raises this one for clock and temperature unit changes, and
     * cktPWMUpdateFlag for elevation and speed unit changes.
     */
    private static boolean cktMemoryUpdateFlag = false;
    private static boolean cktPWMUpdateFlag = false;
    private static boolean temperatureSetPointFlag = false;
    private static boolean progRelaySaveFlag = false;
    private static boolean alarmValueFlag = false;

    /** Speed threshold of speedArrayMPH or speedArrayKPH entry i, in the unit shown. */
    public static short getSpeedHex(int i) {
        // Each entry adds 3 in miles per hour and 5 in kilometres per hour, so entry 4 gives 12 or
        // 20. The unit is read at call time, so switching it changes every later result.
        return (short) (i * (milesPerHour ? 3 : 5));
    }

    /** Amps of CircuitBreakerSetActivity.currentValuesBCD[i]: 0x1950 is 19.5. */
    public static double getBreakerVal(int i) {
        // Reads CircuitBreakerSetActivity's public table directly, so i must be a valid index of
        // that array.
        short bcd = CircuitBreakerSetActivity.currentValuesBCD[i];
        // Each nibble is one decimal digit: tens, units, tenths, hundredths. So 0x0675 gives 0 + 6
        // + 0.7 + 0.05 = 6.75. The & 0xf masks undo the sign extension that >> gives a short with
        // bit 15 set.
        return ((bcd >> 12) & 0xf) * 10 + ((bcd >> 8) & 0xf) + ((bcd >> 4) & 0xf) / 10.0 + (bcd & 0xf) / 100.0;
    }

    /**
     * The index runs 0 to 15, the same as in the two voltage string tables.
     */
    public static short getAlarmValBCD(int index) {
        return alarmValBCD[index];
    }

    /** Table index of an alarm BCD value; an unknown value gives the lowest alarm. */
    public static int getAlarmValBCDindex(short bcd) {
        // A linear scan over the 16 entries. The values are all distinct, so at most one entry can
        // match.
        for (int i = 0; i < alarmValBCD.length; i++) {
            if (alarmValBCD[i] == bcd) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Names default to "Circuit 1" to "Circuit 6". CircuitEditActivity and HomeActivity trim what
     * they read, so leading and trailing spaces in a stored name never show.
     */
    public static String getCircuitNameSettingString(int i) { return circuitNameSettingString[i]; }
    /**
     * Stores the string as given, with no length check.
     */
    public static void setCircuitNameSettingString(int i, String s) { circuitNameSettingString[i] = s; }
    public static String getCircuitCurrentValuesString(int i) { return circuitCurrentValuesString[i]; }
    public static void setCircuitCurrentValuesString(int i, String s) { circuitCurrentValuesString[i] = s; }
    public static byte getSliderValue(int i) { return sliderValue[i]; }
    public static void setSliderValue(int i, byte v) { sliderValue[i] = v; }
    public static short getCurrentLimitBCD(int i) { return currentLimitBCD[i]; }
    public static void setCurrentLimitBCD(int i, short v) { currentLimitBCD[i] = v; }
    public static void setCurrentBCD(int i, short v) { currentBCD[i] = v; }
    public static byte getDelayValueIndex(int i) { return delayValueIndex[i]; }
    public static void setDelayValueIndex(int i, byte v) { delayValueIndex[i] = v; }
    public static boolean isCircuitMemoryFlag(int i) { return circuitMemoryFlag[i]; }
    public static void setCircuitMemoryFlag(int i, boolean b) { circuitMemoryFlag[i] = b; }
    public static boolean isCircuitPWMFlag(int i) { return circuitPWMFlag[i]; }
    public static void setCircuitPWMFlag(int i, boolean b) { circuitPWMFlag[i] = b; }
    public static short getTemperatureIndexSetPoint(int i) { return temperatureIndexSetPoint[i]; }
    public static void setTemperatureIndexSetPoint(int i, short v) { temperatureIndexSetPoint[i] = v; }
    public static byte getTemperaturePwmSetPoint(int i) { return temperaturePwmSetPoint[i]; }
    public static void setTemperaturePwmSetPoint(int i, byte v) { temperaturePwmSetPoint[i] = v; }
    public static byte getProgRelay(int i) { return progRelay[i]; }
    public static void setProgRelay(int i, byte v) { progRelay[i] = v; }

    public static short getSunTime(int i) { return sunTime[i]; }
    public static void setSunTime(int i, short v) { sunTime[i] = v; }
    public static int getSunDate(int i) { return sunDate[i]; }
    public static void setSunDate(int i, int v) { sunDate[i] = v; }
    public static String getSunRiseStrings(int i) { return sunRiseStrings[i]; }
    public static void setSunRiseStrings(int i, String s) { sunRiseStrings[i] = s; }

    public static String getVoltageValueString() { return voltageValueString; }
    public static void setVoltageValueString(String s) { voltageValueString = s; }
    public static String getTemperatureValueString() { return temperatureValueString; }
    public static void setTemperatureValueString(String s) { temperatureValueString = s; }
    public static String getElevationString() { return elevationString; }
    public static void setElevationString(String s) { elevationString = s; }
    public static String getHeadingString() { return headingString; }
    public static String getDISTIVersion() { return DISTIVersion; }
    public static void setDISTIVersion(String s) { DISTIVersion = s; }
    public static String getAlarmVoltageString() { return alarmVoltageString; }
    public static void setAlarmVoltageString(String s) { alarmVoltageString = s; }
    public static String getShutdownVoltageString() { return shutdownVoltageString; }
    public static void setShutdownVoltageString(String s) { shutdownVoltageString = s; }
    public static short getAlarmValueBCD() { return alarmValueBCD; }
    public static void setAlarmValueBCD(short v) { alarmValueBCD = v; }
    public static int getalarmVoltageIndex() { return alarmVoltageIndex; }
    public static void setalarmVoltageIndex(int i) { alarmVoltageIndex = i; }
    public static short getFaultStatus() { return faultStatus; }
    public static void setFaultStatus(short v) { faultStatus = v; }
    /**
     * Returns the 1-based circuit number, so per-circuit lookups need switchState - 1.
     * HomeActivity sets it from a button's tag before it opens the control screen.
     */
    public static int getSwitchState() { return switchState; }
    public static void setSwitchState(int i) { switchState = i; }

    public static boolean isClock24mode() { return clock24mode; }
    public static void setClock24mode(boolean b) { clock24mode = b; }
    public static boolean istempFahrenheit() { return tempFahrenheit; }
    public static void settempFahrenheit(boolean b) { tempFahrenheit = b; }
    public static boolean isElevationMode() { return elevationMode; }
    public static void setElevationMode(boolean b) { elevationMode = b; }
    public static boolean isMilesPerHour() { return milesPerHour; }
    public static void setMilesPerHour(boolean b) { milesPerHour = b; }
    public static boolean isSpeedTest() { return speedTest; }
    public static void setSpeedTest(boolean b) { speedTest = b; }

    /**
     * HomeActivity sets this once the characteristic is in hand and clears it on disconnect.
     * firstExchange does nothing while it is false.
     */
    public static boolean isBleReadyFlag() { return bleReadyFlag; }
    public static void setBleReadyFlag(boolean b) { bleReadyFlag = b; }
    public static boolean isVersionAuroraFlag() { return versionAuroraFlag; }
    public static void setVersionAuroraFlag(boolean b) { versionAuroraFlag = b; }
    public static boolean isVstatSupport() { return vstatSupport; }
    public static void setVstatSupport(boolean b) { vstatSupport = b; }
    public static boolean isVstatFlag() { return vstatFlag; }
    public static void setVstatFlag(boolean b) { vstatFlag = b; }
    public static boolean isVersionReqSentFlag() { return versionReqSentFlag; }
    public static void setVersionReqSentFlag(boolean b) { versionReqSentFlag = b; }
    /**
     * HomeActivity waits for this before it asks for the circuit modes.
     */
    public static boolean isVersionReceivedFlag() { return versionReceivedFlag; }
    public static void setVersionReceivedFlag(boolean b) { versionReceivedFlag = b; }
    public static void setSendVersionReqFlag(boolean b) { sendVersionReqFlag = b; }
    public static boolean isSendNameFlag() { return sendNameFlag; }
    public static void setSendNameFlag(boolean b) { sendNameFlag = b; }
    /**
     * HomeActivity waits for this before it asks for the version.
     */
    public static boolean isSendNameReceivedFlag() { return sendNameReceivedFlag; }
    public static void setSendNameReceivedFlag(boolean b) { sendNameReceivedFlag = b; }
    public static boolean isStatusReceivedFlag() { return statusReceivedFlag; }
    public static void setStatusReceivedFlag(boolean b) { statusReceivedFlag = b; }
    public static boolean isUpdateReceivedFlag() { return updateReceivedFlag; }
    public static void setUpdateReceivedFlag(boolean b) { updateReceivedFlag = b; }
    public static boolean isBatteryFaultFlag() { return batteryFaultFlag; }
    public static void setBatteryFaultFlag(boolean b) { batteryFaultFlag = b; }
    public static boolean isCalculateSunSet() { return calculateSunSet; }
    public static void setCalculateSunSet(boolean b) { calculateSunSet = b; }
    public static boolean isSunSetFlag() { return sunSetFlag; }
    public static void setSunSetFlag(boolean b) { sunSetFlag = b; }
    public static boolean isSendTemperatureReqFlag() { return sendTemperatureReqFlag; }
    public static void setSendTemperatureReqFlag(boolean b) { sendTemperatureReqFlag = b; }
    public static void setTemperatureSetPointSentFlag(boolean b) { temperatureSetPointSentFlag = b; }
    public static boolean isTemperatureReceivedFlag() { return temperatureReceivedFlag; }
    public static void setTemperatureReceivedFlag(boolean b) { temperatureReceivedFlag = b; }
    public static boolean isSendprogRelayReqFlag() { return sendprogRelayReqFlag; }
    public static void setSendprogRelayReqFlag(boolean b) { sendprogRelayReqFlag = b; }
    public static void setProgRelaySentFlag(boolean b) { progRelaySentFlag = b; }
    public static boolean isProgRelayReceivedFlag() { return progRelayReceivedFlag; }
    public static void setProgRelayReceivedFlag(boolean b) { progRelayReceivedFlag = b; }
    public static boolean isDbCheckFlag() { return dbCheckFlag; }
    public static void setDbCheckFlag(boolean b) { dbCheckFlag = b; }

    public static boolean isVoltageValueUpdateFlag() { return voltageValueUpdateFlag; }
    public static void setVoltageValueUpdateFlag(boolean b) { voltageValueUpdateFlag = b; }
    public static boolean isGeneralStore1Flag() { return generalStore1Flag; }
    public static void setGeneralStore1Flag(boolean b) { generalStore1Flag = b; }
    public static boolean isCurrentLimitFlag() { return currentLimitFlag; }
    public static void setCurrentLimitFlag(boolean b) { currentLimitFlag = b; }
    public static boolean isCircuitNameFlag() { return circuitNameFlag; }
    public static void setCircuitNameFlag(boolean b) { circuitNameFlag = b; }
    public static boolean isDelayTimeFlag() { return delayTimeFlag; }
    public static void setDelayTimeFlag(boolean b) { delayTimeFlag = b; }
    public static boolean isCktMemoryUpdateFlag() { return cktMemoryUpdateFlag; }
    public static void setCktMemoryUpdateFlag(boolean b) { cktMemoryUpdateFlag = b; }
    public static boolean isCktPWMUpdateFlag() { return cktPWMUpdateFlag; }
    public static void setCktPWMUpdateFlag(boolean b) { cktPWMUpdateFlag = b; }
    public static boolean isTemperatureSetPointFlag() { return temperatureSetPointFlag; }
    public static void setTemperatureSetPointFlag(boolean b) { temperatureSetPointFlag = b; }
    public static boolean isProgRelaySaveFlag() { return progRelaySaveFlag; }
    public static void setProgRelaySaveFlag(boolean b) { progRelaySaveFlag = b; }
    public static boolean isAlarmValueFlag() { return alarmValueFlag; }
    public static void setAlarmValueFlag(boolean b) { alarmValueFlag = b; }
}
