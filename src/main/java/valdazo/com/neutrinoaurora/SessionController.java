/*
 * Acts as the Android application object for a controller of six powered circuits. It starts GPS
 * updates when the app is created and decodes framed byte messages from the device into the shared
 * static DISTIData store. Every accepted message starts with SYNC_BYTE_1 and SYNC_BYTE_2, carries
 * its command code at index 3 and its payload from index 4. The location listener keeps speed,
 * elevation and position current and, on request, computes sunrise and sunset, which sunSet2String
 * turns into BCD times and display strings. checkAutoCircuit then reads each circuit's packed set
 * point and raises autoON or autoOFF bits from temperature, time of day, speed or braking, using
 * the status, sun and speed data the other methods stored.
 */
package valdazo.com.neutrinoaurora;

import android.app.Application;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SessionController extends Application
    {
    private static final String TAG = "Neutrino Session";
    /**
     * Set in onCreate before anything else runs, so context() must not be called before the
     * application has been created or it will dereference null.
     */
    private static SessionController sessionController;
    /**
     * These two bytes must open every message; processInputData drops any buffer that does not
     * start with them.
     */
    public static final byte SYNC_BYTE_1 = (byte)0xbd;
    public static final byte SYNC_BYTE_2 = (byte)0xdb;
    public static final byte EOM = (byte)0xfe;  //End Of Message
    /**
     * Values written to DISTIData.brakeFlags by the braking mode in checkAutoCircuit, classified
     * from the last two GPS speeds.
     */
    public static final byte stopped = (byte)0x00;
    public static final byte accelerating = (byte)0x01;
    public static final byte cruising = (byte)0x02;
    public static final byte braking = (byte)0x03;
    /**
     * Scratch buffer of four ASCII digits (HHmm), overwritten both by sunSet2String and by the
     * time-of-day mode in checkAutoCircuit; each use rebuilds it before reading it.
     */
    private static byte[] asciiTime = new byte[]{0,0,0,0};
    /**
     * Counts location fixes so the sun times are recomputed periodically. It is an instance field,
     * reached by the inner listener class.
     */
    private int locationCount = 0;
    /**
     * State of the simulated speed wave in fakeSpeedTest, in metres per second, plus its current
     * direction.
     */
    private static float dummySpeed = 0;
    private static boolean countDown = false;
    /**
     * Formats the current local time as four digits (for example 18:45 becomes "1845"), which
     * checkAutoCircuit packs into a BCD short.
     */
    final private static SimpleDateFormat sdfBCD = new SimpleDateFormat("HHmm", Locale.US);


    @Override
    public void onCreate()
        {
        super.onCreate();
        // Assigned before setupGps so that context() already works for anything the listener
        // triggers.
        sessionController = this;
        setupGps();
        // Forces the first location fix to compute sun times; without it the first calculation
        // would wait for the 2500-update counter.
        DISTIData.setCalculateSunSet(true);
        }

    /**
     * Returns the application context of the stored instance, for static code that has no Context
     * of its own.
     */
    public static Context context()
        {
        return sessionController.getApplicationContext();
        }

    /**
     * Command codes carried in byte 3 of each message. Only the codes listed in getCommandState
     * can be decoded from input.
     */
    public enum CommandState
        {
        //From DISTI: CIRCUIT STATUS COMMANDS
        CIRCUITVSTATCMD(         (byte)0xa0),   //Update Circuit VSTAT State (Send 6 Byte Data Array) (from DISTI)
        STATUSREQCMD(         (byte)0xa1),   //Request Voltage, Temperature, Circuit Status
        CKTNAMESREQCMD(      (byte)0xa2),   //Request Circuit Names, On/Off State and PWM state
        CKTMEMFLAGSCMD(           (byte)0xa3),
        TEMPCFLAGCMD(             (byte)0xa4),
        CKTPWMFLAGSCMD(           (byte)0xa5),
        ALARMUPDATECMD(           (byte)0xa6),
        VERSIONREQCMD(            (byte)0xa7),   //Request Software version from DISTI device
        TEMPCTLSAVEREQCMD(        (byte)0xa8),
        TEMPCTLSENDREQCMD(        (byte)0xa9),   //Request Temperature Controllers VSetpoint and PWM data Array
        GENSAVEREQCMD1(           (byte)0xaa),
        GENSENDREQCMD1(           (byte)0xab),   //Request Circuitry general storage locations 1
        GENSAVEREQCMD2(           (byte)0xac),
        GENSENDREQCMD2(           (byte)0xad),   //Request Circuitry general storage locations 2
        GENSAVEREQCMD3(           (byte)0xae),
        GENSENDREQCMD3(           (byte)0xaf),   //Request Circuitry general storage locations 3
        CKT1NAMEUPDATECMD(        (byte)0xb0),
        CKT2NAMEUPDATECMD(        (byte)0xb1),
        CKT3NAMEUPDATECMD(        (byte)0xb2),
        CKT4NAMEUPDATECMD(        (byte)0xb3),
        CKT5NAMEUPDATECMD(        (byte)0xb4),
        CKT6NAMEUPDATECMD(        (byte)0xb5),
        PROGRELAYSAVECMD(         (byte)0xb6),
        PROGRELAYSENDCMD(         (byte)0xb7),   //Request Programmable Realays database array
        P1TSETCMD(                (byte)0xb8),
        P2TSETCMD(                (byte)0xb9),
        P3TSETCMD(                (byte)0xba),
        P4TSETCMD(                (byte)0xbb),
        P5TSETCMD(                (byte)0xbc),
        P6TSETCMD(                (byte)0xbd),
        P1VSETCMD(                (byte)0xc0),
        P2VSETCMD(                (byte)0xc1),
        P3VSETCMD(                (byte)0xc2),
        P4VSETCMD(                (byte)0xc3),
        P5VSETCMD(                (byte)0xc4),
        P6VSETCMD(                (byte)0xc5),
        P1CSETCMD(                (byte)0xc8),
        P2CSETCMD(                (byte)0xc9),
        P3CSETCMD(                (byte)0xca),
        P4CSETCMD(                (byte)0xcb),
        P5CSETCMD(                (byte)0xcc),
        P6CSETCMD(                (byte)0xcd);

        private final byte value;

        CommandState(byte value)
            {
            this.value = value;
            }

        public byte getVal()
            {
            return value;
            }

        /**
         * Maps a received command byte to its constant. Only nine codes are accepted (0xa0, 0xa1,
         * 0xa2, 0xa7, 0xa9, 0xab, 0xad, 0xaf, 0xb7). Any other byte, including codes of other
         * constants such as 0xa3, throws RuntimeException, which processInputData catches and
         * logs.
         */
        public static CommandState getCommandState(byte value)
            {
            CommandState val;
            switch(value)
                {
                case (byte)0xa0:
                    val = CIRCUITVSTATCMD;
                    break;
                case (byte)0xa1:
                    val = STATUSREQCMD;
                    break;
                case (byte)0xa2:
                    val = CKTNAMESREQCMD;
                    break;
                case (byte)0xa7:
                    val = VERSIONREQCMD;
                    break;
                case (byte)0xa9:
                    val = TEMPCTLSENDREQCMD;
                    break;
                case (byte)0xab:
                    val = GENSENDREQCMD1;
                    break;
                case (byte)0xad:
                    val = GENSENDREQCMD2;
                    break;
                case (byte)0xaf:
                    val = GENSENDREQCMD3;
                    break;
                case (byte)0xb7:
                    val = PROGRELAYSENDCMD;
                    break;
                default:
                    throw new RuntimeException("Unknown value:"+value);
                }
            return val;
            }
        }

    /**
     * Inner (non-static) class so it can reach getApplicationContext for toasts and the instance
     * field locationCount.
     */
    public class MyLocationListener implements LocationListener
        {
        public void onLocationChanged(Location loc)
            {
            // Altitude is rounded to whole metres, or to whole feet via 3.28084. Because
            // Math.round returns a long that Double.toString widens, 100.4 m is shown as "100.0 M"
            // and as "329.0 FT".
            if (DISTIData.isElevationMode())
                DISTIData.setElevationString(Double.toString(Math.round(loc.getAltitude())) + " M");
            else
                DISTIData.setElevationString(Double.toString(Math.round(loc.getAltitude()*3.28084)) + " FT");
            // In speed-test mode GPS speed is ignored, so the values written by fakeSpeedTest are
            // not overwritten here.
            if (!DISTIData.isSpeedTest())
                {
                if (DISTIData.isMilesPerHour())
                    {
                    // getSpeed is in m/s; 2.236936 converts it to mph and 3.6 to km/h. speedHex
                    // keeps the rounded value's low 8 bits (0 to 255), so 30 m/s gives 67 in mph
                    // mode.
                    DISTIData.SpeedString = DISTIData.speedFormat.format(loc.getSpeed() * 2.236936);
                    DISTIData.speedHex = (short)(Math.round(loc.getSpeed()*2.236936) & 0xff);
                    }
                else
                    {
                    DISTIData.SpeedString = DISTIData.speedFormat.format(loc.getSpeed() * 3.6);
                    DISTIData.speedHex = (short)(Math.round(loc.getSpeed()*3.6) & 0xff);
                    }
                // Keeps the previous and current speed in m/s, in that order, for the braking
                // classification in checkAutoCircuit.
                DISTIData.oldSpeed = DISTIData.newSpeed;
                DISTIData.newSpeed = loc.getSpeed();
                DISTIData.SpeedCounter = 0;
                }
            DISTIData.Latitude = loc.getLatitude();
            DISTIData.Longitude = loc.getLongitude();
            //Update our sunset sunrise data once every 2500 location updates
            if (locationCount++ >= 2500)
                {
                locationCount = 0;
                DISTIData.setCalculateSunSet(true);
                }
            if (DISTIData.isCalculateSunSet())
                {
                //do sunrise sunset calculations here
                Calendar now = Calendar.getInstance();
                // Cleared before computing so one request causes exactly one calculation, even if
                // another update follows.
                DISTIData.setCalculateSunSet(false);
                int year = now.get(Calendar.YEAR);
                int month = now.get(Calendar.MONTH) + 1;
                int day = now.get(Calendar.DAY_OF_MONTH);
                // Zone and DST offsets arrive in milliseconds and are cut to whole hours by
                // integer division, so a +5:30 zone counts as +5.
                int localOffset = now.get(Calendar.ZONE_OFFSET)/(60*60*1000);
                int daylightSavings = now.get(Calendar.DST_OFFSET)/(60*60*1000);
                // Adding 24 and taking fmod by 24 maps results between -24 and 24 into 0 to 24;
                // for example -1.5 becomes 22.5, meaning 22:30.
                double localT = fmod(calculateSunrise(year,month,day,DISTIData.Latitude,DISTIData.Longitude,localOffset,daylightSavings,false)+24,24);
                // Hours go in the high byte and minutes in the low byte: 6.75 gives hours 6 and
                // minutes 45, stored as 0x062D.
                int hours = (int)localT;
                int minutes = (int)((localT-hours)*60);
                short tempTime = (short)((hours << 8)&0xff00);
                tempTime = (short)((minutes & 0xff) | tempTime);
                // Slot 0 holds sunrise (sunset argument false) and slot 1 sunset; sunSet2String
                // reads the same slots.
                DISTIData.setSunTime(0,tempTime);
                localT = fmod(calculateSunrise(year,month,day,DISTIData.Latitude,DISTIData.Longitude,localOffset,daylightSavings,true)+24,24);
                hours = (int)localT;
                minutes = (int)((localT-hours)*60);
                tempTime = (short)((hours << 8)&0xff00);
                tempTime = (short)((minutes & 0xff) | tempTime);
                DISTIData.setSunTime(1,tempTime);
                // Date slots 0, 1 and 2 hold day, month and year; sunSet2String orders them by
                // clock mode.
                DISTIData.setSunDate(0, day);
                DISTIData.setSunDate(1, month);
                DISTIData.setSunDate(2, year);
                // Enables the time-of-day auto mode in checkAutoCircuit, which does nothing until
                // this has been set once.
                DISTIData.setSunSetFlag(true);
                DISTIData.tickCount = 0;
                // Rebuilds the BCD times and strings from the values just stored.
                sunSet2String();
                }
            }

        public void onProviderDisabled(String provider)
            {
            Toast.makeText(getApplicationContext(),"GPS Disabled",Toast.LENGTH_SHORT).show();
            }

        public void onProviderEnabled(String provider)
            {
            Toast.makeText(getApplicationContext(),"GPS Enabled",Toast.LENGTH_SHORT).show();
            }

        public void onStatusChanged(String provider , int status, Bundle extras)
            {
            }

        }/* End of Class MyLocationListener */


    /**
     * Decodes all bytes as US-ASCII and stores them as circuit index's name; any padding bytes
     * stay in the string.
     */
    public static void grabCircuitName(byte ckName[], int index)
        {
        String val = new String(ckName, StandardCharsets.US_ASCII);
        DISTIData.setCircuitNameSettingString(index, val);
        }

    /**
     * Encodes the stored name as US-ASCII; the length follows the string, not a fixed field width,
     * and characters outside ASCII are replaced by the charset's substitute.
     */
    public static byte[] circuitNameToByteArray(int index)
        {
        return DISTIData.getCircuitNameSettingString(index).getBytes(Charset.forName("US-ASCII"));
        }

    /**
     * Decodes one complete message. Byte 2 is not read. Each case first checks that the buffer
     * reaches its last field and returns if not, so short messages change nothing further and do
     * not set the update flag. Buffers shorter than 4 bytes or without the sync pair are ignored
     * silently.
     */
    public static void processInputData(byte[] inputData)
        {
        int buffPtr;
        int index;
        byte circuitMemoryFlags = 0;
        byte circuitPWMFlags = 0;
        byte val1;
        byte val2;
        if (inputData.length >= 4 && inputData[0] == SYNC_BYTE_1 && inputData[1] == SYNC_BYTE_2)
            {
            CommandState cmd;
            try
                {
                // Unknown codes are logged and dropped here, before any state changes.
                cmd = CommandState.getCommandState(inputData[3]);
                }
            catch (RuntimeException e)
                {
                Log.i(TAG,"Command not recognized");
                return;
                }
            switch (cmd)
                {
                case CIRCUITVSTATCMD:      //From DISTI: Update Circuit VSTAT State (Send 6 Byte Data Array) (from DISTI)
                    // Four header bytes plus six slider bytes: 10 bytes minimum.
                    if (inputData.length < 10)
                        return;
                    for (int row = 0; row < 6; row++)
                        DISTIData.setSliderValue(row, inputData[row+4]);
                    break;
                case STATUSREQCMD:      //Request Voltage, Temperature, Circuit Status
                    //get the voltage
                    if (inputData.length < 21)
                        return;
                    // Voltage is six ASCII bytes at indexes 4 to 9; byte 10 is skipped because the
                    // temperature field begins at 11.
                    buffPtr = 4;
                    byte[] voltage = new byte[6];
                    for (index=0; index < voltage.length; index++)
                        voltage[index] = inputData[buffPtr++];
                    DISTIData.setVoltageValueString(new String(voltage, StandardCharsets.US_ASCII));
                    //get the temperature
                    buffPtr = 11;
                    // The ten ASCII temperature bytes at 11 to 20 (hence the 21-byte minimum) are
                    // kept as text, while their digits are packed one per nibble into tempBCD.
                    // "21.50" gives 0x2150, with the dot skipped. A minus sign resets the value to
                    // 0 and stops further digits, so any negative reading is stored as 0.
                    boolean belowZero = false;
                    short tempBCD = 0;
                    byte[] temp = new byte[10];
                    for (index=0; index < temp.length; index++)
                        {
                        //Parse the result of the temperature conversion (sign value, tenths and hundredths: 1.75 or -12.00)
                        if (inputData[buffPtr] == 0x2D)
                            {
                            belowZero = true;
                            tempBCD = 0;
                            }
                        else if (inputData[buffPtr] >= 0x30 && inputData[buffPtr] <= 0x39  && !belowZero)
                            {
                            tempBCD <<= 4;
                            tempBCD |= (inputData[buffPtr] - 0x30);
                            }
                        temp[index] = inputData[buffPtr++];
                        }
                    DISTIData.temperatureBCD = tempBCD;
                    DISTIData.setTemperatureValueString(new String(temp));
                    //get the circuit currents
                    buffPtr = 21;
                    byte[] current = new byte[7];
                    for (int circuit = 0; circuit < 6; circuit++)
                        {
                        for (index=0; index < current.length; index++)
                            {
                            if (buffPtr >= inputData.length)
                                return;
                            current[index] = inputData[buffPtr++];
                            if (index + 1 < current.length && buffPtr < inputData.length && inputData[buffPtr] == 0x41)
                                {
                                current[++index] = 0x20;    //A
                                }
                            }
                        buffPtr++;
                        DISTIData.setCircuitCurrentValuesString(circuit, new String(current, StandardCharsets.US_ASCII));
                        }
                    //Get the circuit fault and status flags
                    if (buffPtr + 1 >= inputData.length)
                        return;
                    // The fault/status word is the two bytes after the current fields, most
                    // significant byte first.
                    short tempFS = (short)((inputData[buffPtr] & 0xff)<<8 | (inputData[buffPtr+1] & 0xff));
                    // Bit 0x2000 sets the battery fault. The fault clears only when both 0x2000
                    // and 0x1000 are clear; with 0x1000 set alone the flag keeps its previous
                    // value.
                    if ((tempFS & 0x2000) == 0x2000)
                        DISTIData.setBatteryFaultFlag(true);
                    else if ((tempFS & 0x3000) == 0)
                        DISTIData.setBatteryFaultFlag(false);
                    if ((tempFS & 0x8000) == 0x8000 && !DISTIData.isVstatFlag())
                        {
                        //New version signalled: without VSTAT support, request the names again after 10 status updates
                        tempFS = (short)(tempFS & 0x7fff);  //Clear version update signal bit
                        // With VSTAT support the flag is set once, after which this whole block is
                        // skipped. Without it, every tenth signalled status message raises the
                        // send-name flag.
                        if (DISTIData.isVstatSupport())
                            {
                            DISTIData.setVstatFlag(true);
                            }
                        else
                            {
                            DISTIData.updateDelayCount++;
                            if (DISTIData.updateDelayCount >= 10)
                                {
                                DISTIData.updateDelayCount = 0;
                                if (!DISTIData.isSendNameFlag())
                                    DISTIData.setSendNameFlag(true);
                                }
                            }
                        }
                    //store the full collection
                    DISTIData.setFaultStatus(tempFS);
                    //set flag so that main loop knows new status processed and ready to update
                    DISTIData.setStatusReceivedFlag(true);
                    break;
                case CKTNAMESREQCMD:      //Request Circuit Names, On/Off State and PWM state and all the minutiae and menu driven settings
                    // Exact layout: 4 header bytes, six circuits of 20 bytes, two flag bytes and
                    // two alarm bytes, which makes 128.
                    if (inputData.length < 128)
                        return;
                    buffPtr = 4;
                    byte[] cktName = new byte[16];
                    byte[] cktSet = new byte[4];
                    // Each circuit takes a 16-byte name, then slider value, current-limit MSB and
                    // LSB, and delay index. The buffers are reused, which works because
                    // grabCircuitName builds a new String each time.
                    for (int i = 0; i < 6; i++)
                        {
                        for (int j = 0; j < cktName.length; j++)
                            cktName[j] = inputData[buffPtr++];
                        for (int j = 0; j < cktSet.length; j++)
                            cktSet[j] = inputData[buffPtr++];
                        grabCircuitName(cktName, i);
                        DISTIData.setSliderValue(i, cktSet[0]);
                        DISTIData.setCurrentLimitBCD(i, (short)((cktSet[1]&0xff)<<8 | (cktSet[2]&0xff)));
                        DISTIData.setDelayValueIndex(i, cktSet[3]);
                        }
                    // Bit i (0x01 to 0x20) of each flag byte belongs to circuit i; the two top
                    // bits of each byte carry the global unit and clock settings tested below.
                    circuitMemoryFlags = inputData[buffPtr++];   //SliderOn Memories array
                    circuitPWMFlags = inputData[buffPtr++];   //PWM Flags
                    for (int i = 0, flg=0x01; i < 6; i++, flg<<=1)
                        {
                        if ((circuitMemoryFlags & flg) == flg)
                            DISTIData.setCircuitMemoryFlag(i, true);
                        else
                            DISTIData.setCircuitMemoryFlag(i, false);
                        if ((circuitPWMFlags & flg) == flg)
                            DISTIData.setCircuitPWMFlag(i, true);
                        else
                            DISTIData.setCircuitPWMFlag(i, false);
                        }
                    if ((circuitMemoryFlags & 0x40) == 0x40) //this is the 24 hour flag
                        DISTIData.setClock24mode(true);
                    else
                        DISTIData.setClock24mode(false);
                    // A set bit means Celsius, so Fahrenheit is turned off.
                    if ((circuitMemoryFlags & 0x80) == 0x80) //this is the temperature unit flag
                        DISTIData.settempFahrenheit(false);
                    else
                        DISTIData.settempFahrenheit(true);
                    if ((circuitPWMFlags & 0x40) == 0x40) //this is the elevation unit flag
                        DISTIData.setElevationMode(true);
                    else
                        DISTIData.setElevationMode(false);
                    if ((circuitPWMFlags & 0x80) == 0x80) //this is the speed unit flag
                        DISTIData.setMilesPerHour(true);
                    else
                        DISTIData.setMilesPerHour(false);
                    //Alarm setting (setting the alarm voltage sets the shutdown voltage)
                    val1 = inputData[buffPtr++];        //Alarm MSB
                    val2 = inputData[buffPtr++];        //Alarm LSB
                    // The 16-bit BCD alarm value is turned into a table index, and setAlarm sets
                    // every alarm-related setting from that index.
                    setAlarm(DISTIData.getAlarmValBCDindex((short)(((val1 & 0xff) << 8) |(val2 & 0xff))));
                    DISTIData.setSendNameReceivedFlag(true);
                    break;
                case VERSIONREQCMD:      //Get version Software version from the DISTI. (Version is already ASCII)
                    if (inputData.length < 8)
                        return;
                    // The device sends four ASCII characters (for example "1.76") that replace the
                    // last four characters of this template.
                    byte[] ascii_ver = {0x44,0x49,0x53,0x54,0x49,0x20,0x30,0x2e,0x30,0x30};  //DISTI 0.00
                    for (int i = 0; i < 4; i++)
                        ascii_ver[i+6] = inputData[i+4];
                    DISTIData.setDISTIVersion(new String(ascii_ver, StandardCharsets.US_ASCII));
                    DISTIData.setVersionReceivedFlag(true);
                    // Packs the digits at positions 6, 8 and 9, skipping the dot, into BCD: "1.76"
                    // becomes 0x176, which allows plain numeric range checks.
                    short SWVersionBCD = (short)(((ascii_ver[6]&0xf)<<8) | ((ascii_ver[8]&0xf)<<4) | ascii_ver[9]&0xf);
                    // Versions 1.74 through 1.99 set the Aurora flag, and VSTAT support starts at
                    // 1.76.
                    if ((SWVersionBCD & 0xfff) >= 0x174 && (SWVersionBCD & 0xfff) <= 0x199)
                        {
                        DISTIData.setVersionAuroraFlag(true);
                        if ((SWVersionBCD & 0xfff) >= 0x176)
                            DISTIData.setVstatSupport(true);
                        else
                            DISTIData.setVstatSupport(false);
                        }
                    else
                        DISTIData.setVersionAuroraFlag(false);
                    break;
                case TEMPCTLSENDREQCMD: //Request Temperature Controllers VSetpoint and PWM data Array
                    if (inputData.length < 16)
                        return;
                    // Six 16-bit set points, most significant byte first, at bytes 4 to 15. Layout
                    // as decoded in checkAutoCircuit: bits 12-15 auto mode, 7-11 PWM index, bit 6
                    // polarity reversal, bits 0-5 table index. For example 0x2345 is mode 2, PWM
                    // index 6, reversed, table index 5. The PWM index is clamped to the last entry
                    // of pwmValuesArray.
                    for (int i=0, j=4; i < 6; i++,j+=2)
                        {
                        DISTIData.setTemperatureIndexSetPoint(i,(short)(((inputData[j] & 0xff) << 8) | (inputData[j+1]& 0xff)));
                        int pwmIndex = Math.min((DISTIData.getTemperatureIndexSetPoint(i)&0xf80) >> 7, DISTIData.pwmValuesArray.length - 1);
                        DISTIData.setTemperaturePwmSetPoint(i,DISTIData.pwmValuesArray[pwmIndex]);
                        }
                    DISTIData.setTemperatureReceivedFlag(true);
                    break;
                case GENSENDREQCMD1:    //Get general storage
                    if (inputData.length < 16)
                        return;
                    for (int i=0, j=4; i < 6; i++, j+=2)
                        DISTIData.generalStore1[i] = (short)(((inputData[j] << 8) | (inputData[j+1] & 0xff)));
                    break;
                case GENSENDREQCMD2:    //Get general storage
                    if (inputData.length < 16)
                        return;
                    for (int i=0, j=4; i < 6; i++, j+=2)
                        DISTIData.generalStore2[i] = (short)(((inputData[j] << 8) | (inputData[j+1] & 0xff)));
                    break;
                case GENSENDREQCMD3:    //Get general storage
                    if (inputData.length < 16)
                        return;
                    for (int i=0, j=4; i < 6; i++, j+=2)
                        DISTIData.generalStore3[i] = (short)(((inputData[j] << 8) | (inputData[j+1] & 0xff)));
                    break;
                case PROGRELAYSENDCMD:  //Request Programmable Realays database array
                    if (inputData.length < 10)
                        return;
                    // One relay byte per circuit at indexes 4 to 9.
                    for (int i=0; i < 6; i++)
                        DISTIData.setProgRelay(i, inputData[i+4]);
                    DISTIData.setProgRelayReceivedFlag(true);
                    // The database check runs only once both set points and relays have arrived
                    // and a check was requested. The request flag is cleared first, so each
                    // request is checked once.
                    if (DISTIData.isTemperatureReceivedFlag() && DISTIData.isDbCheckFlag())
                        {
                        DISTIData.setDbCheckFlag(false);
                        boolean dbError = false;
                        byte autoMode,progRelay,progFun,pwm;
                        for (int i=0; i < 6; i++)
                            {
                            //Data has been recieved so start checking for database errors
                            autoMode = (byte)((DISTIData.getTemperatureIndexSetPoint(i)&0xf000)>>12);
                            progRelay = (DISTIData.getProgRelay(i));
                            if (autoMode == 7)
                                {
                                //Scheme Auto mode therfore Programmable Relay must be programmed properly
                                progFun = (byte)(progRelay&3);
                                pwm = (byte)((progRelay>>2)&0x1f);
                                if (progFun == 0 || pwm > (DISTIData.pwmValuesArray.length-1))
                                    dbError = true;
                                }
                            else
                                {
                                //Auto mode is not being used therefore the programmable relay must be unused
                                if (progRelay != 0)
                                    dbError = true;
                                }
                            // A bad circuit has its set point and relay zeroed, and
                            // TemperatureSetPointFlag and ProgRelaySaveFlag are raised. dbError is
                            // reset so the next circuit is judged on its own.
                            if (dbError)
                                {
                                dbError = false;
                                DISTIData.setTemperatureIndexSetPoint(i, (short)0);
                                DISTIData.setTemperatureSetPointFlag(true);
                                DISTIData.setProgRelay(i, (byte)0);
                                DISTIData.setProgRelaySaveFlag(true);
                                Log.i(TAG,"Relay Database Error: Circuit "+Integer.toString((i+1)));
                                }
                            }
                        }
                    break;
                default:
                    Log.i(TAG,"Command not recognized");
                }
            // Reached only when the buffer passed the sync check and either decoded into a handled
            // command whose length check passed, or matched no case.
            DISTIData.allReadySentCnt = 0;
            DISTIData.setUpdateReceivedFlag(true);
            }
        }

    /**
     * The index selects matching entries from the parallel alarm tables, so it must be valid for
     * each of them. Setting the alarm also sets the shutdown voltage from the same index.
     */
    public static void setAlarm(int index)
        {
        DISTIData.setAlarmVoltageString(DISTIData.alarmVoltString[index]);
        DISTIData.setShutdownVoltageString(DISTIData.shutDownVoltString[index]);
        DISTIData.setAlarmValueBCD(DISTIData.getAlarmValBCD(index));
        DISTIData.setalarmVoltageIndex(index);
        }

    /**
     * Called once from onCreate. The criteria ask for altitude because onLocationChanged displays
     * it, and only enabled providers are considered. With none enabled, no updates are requested.
     */
    public void setupGps()
        {
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        LocationListener locationListener  = new MyLocationListener();
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(true);
        // Passing true makes getBestProvider consider only enabled providers, which is why it can
        // return null.
        String provider = lm.getBestProvider(criteria,true);
        //Minimum time (ms) between updates, minimum distance (m) between updates, and locationlistener.
        if (provider != null)
            lm.requestLocationUpdates(provider, 1000, 3, locationListener);
        }

    /**
     * Runs only without a battery fault and after at least one status message. For each circuit
     * whose bit is set in autoFlags, it decodes the set point and may raise that circuit's bit in
     * autoON or autoOFF. It never clears those bits. A flag is raised only when it is not already
     * pending and the slider shows the opposite state. Modes outside 1 to 6 do nothing.
     */
    public static void checkAutoCircuit()
        {
        boolean polarityReverse;
        byte initialPWMindex;
        byte newPWMindex;
        byte autoMode;
        byte index;
        short speedON;
        short tempBCDon;
        short tempBCDoff;
        short temp_ptr;
        float brakeSense;
        if (!DISTIData.isBatteryFaultFlag() && DISTIData.isStatusReceivedFlag())
            {
            //set auto on auto off switch activation flags as per menu set parameters
            for (int circuit = 0, row=0b00000001; circuit < 6; circuit++, row<<=1)
                {
                if ((DISTIData.autoFlags & row) == row) //if the auto check box is checked for this circuit
                    {
                    temp_ptr = DISTIData.getTemperatureIndexSetPoint(circuit);
                    autoMode = (byte)((temp_ptr&0xf000)>>12);
                    polarityReverse = ((temp_ptr & 0x40) == 0x40);
                    initialPWMindex = (byte)((temp_ptr&0xf80)>>7);
                    // From here temp_ptr holds only the 6-bit table index (0 to 63) used to look
                    // up thresholds.
                    temp_ptr &= 0x3f;
                    switch (autoMode)
                        {
                        case 1:
                        case 2:
                            // On and off thresholds come from separate tables so that on and off
                            // levels can differ. Comparisons are on BCD shorts, where a higher
                            // value means a higher temperature; for example 0x2150 (21.50) is
                            // above an 0x1800 threshold.
                            if (DISTIData.istempFahrenheit())
                                tempBCDon = DISTIData.tempArrayBCDf[temp_ptr];
                            else
                                tempBCDon = DISTIData.tempArrayBCDc[temp_ptr];
                            if (DISTIData.istempFahrenheit())
                                tempBCDoff = DISTIData.tempArrayBCDof[temp_ptr];
                            else
                                tempBCDoff = DISTIData.tempArrayBCDoc[temp_ptr];
                            // Normal polarity switches on at or below the on threshold while the
                            // circuit is off, and off at or above the off threshold while it is
                            // on. Reversed polarity swaps the two actions.
                            if (!polarityReverse)
                                {
                                if (DISTIData.temperatureBCD <= tempBCDon  && (DISTIData.autoON & row) == 0 && DISTIData.getSliderValue(circuit) == 0)
                                    DISTIData.autoON |= row;  //set turn on flag
                                else if (DISTIData.temperatureBCD >= tempBCDoff && (DISTIData.autoOFF & row) == 0 && DISTIData.getSliderValue(circuit) != 0)
                                    DISTIData.autoOFF |= row; //set turn off flag
                                }
                            else //Hi-Lo with Polarity reversal
                                {
                                if (DISTIData.temperatureBCD <= tempBCDon  && (DISTIData.autoOFF & row) == 0 && DISTIData.getSliderValue(circuit) != 0)
                                    DISTIData.autoOFF |= row;  //set turn off flag
                                else if (DISTIData.temperatureBCD >= tempBCDoff && (DISTIData.autoON & row) == 0 && DISTIData.getSliderValue(circuit) == 0)
                                    DISTIData.autoON |= row; //set turn on flag
                                }
                            // Mode 2 also scales power while the circuit is on and nothing is
                            // pending. Each lower table entry the temperature is still below adds
                            // 2 to the PWM index. With two such steps, index 4 becomes 8. The walk
                            // stops at table index 0 or at a zero threshold.
                            if (autoMode == 2 && (DISTIData.autoON & row) == 0 && (DISTIData.autoOFF & row) == 0 && DISTIData.getSliderValue(circuit) != 0 )
                                {
                                index=0;
                                while (DISTIData.temperatureBCD < tempBCDon && tempBCDon != 0)
                                    {
                                    if (temp_ptr > 0)
                                        {
                                        index +=2;
                                        temp_ptr--;
                                        if (DISTIData.istempFahrenheit())
                                            tempBCDon = DISTIData.tempArrayBCDf[temp_ptr];
                                        else
                                            tempBCDon = DISTIData.tempArrayBCDc[temp_ptr];
                                        }
                                    else
                                        tempBCDon = 0;
                                    }
                                newPWMindex = (byte)(initialPWMindex+index);
                                if (newPWMindex != initialPWMindex)
                                    {
                                    // The new index is capped at 19. autoON is raised only when
                                    // the PWM value actually changes, so an unchanged result is
                                    // not signalled again.
                                    if (newPWMindex >= 20)
                                        newPWMindex = 19;
                                    if (DISTIData.getTemperaturePwmSetPoint(circuit) != (DISTIData.pwmValuesArray[newPWMindex]))
                                        {
                                        DISTIData.setTemperaturePwmSetPoint(circuit, DISTIData.pwmValuesArray[newPWMindex]);
                                        DISTIData.autoON |= row;
                                        }
                                    }
                                }
                            break;
                        case 3:
                            // Waits until a sun calculation has stored sunrise and sunset, because
                            // SunRiseBCD and SunSetBCD are only set by sunSet2String.
                            if (DISTIData.isSunSetFlag())
                                {
                                asciiTime = sdfBCD.format(System.currentTimeMillis()).getBytes(Charset.forName("US-ASCII"));
                                // The sunset time is shifted by the table offset selected by the
                                // set point's low bits. The current time is packed the same way,
                                // so 18:45 becomes 0x1845.
                                short adjTime = adjTime(DISTIData.SunSetBCD,temp_ptr);
                                short currentTimeBCD = (short)((asciiTime[0]-0x30) << 12 | (asciiTime[1]-0x30) << 8 | (asciiTime[2]-0x30) << 4 | (asciiTime[3]-0x30));
                                if (!polarityReverse)
                                    {
                                    // "Night" runs from the adjusted sunset, through midnight, to
                                    // sunrise; the OR handles the wrap past midnight. With sunrise
                                    // 0x0612 and sunset 0x1948, 20:10 and 05:00 count as night and
                                    // 12:00 as day. Normal polarity switches on at night and off
                                    // by day; reversed polarity does the opposite.
                                    if (currentTimeBCD >= adjTime || currentTimeBCD < DISTIData.SunRiseBCD)
                                        {
                                        if ((DISTIData.autoON & row) == 0 && DISTIData.getSliderValue(circuit) == 0)
                                            DISTIData.autoON |= row;  //set turn on flag
                                        }
                                    else if (currentTimeBCD >= DISTIData.SunRiseBCD && (DISTIData.autoOFF & row) == 0 && DISTIData.getSliderValue(circuit) != 0)
                                        DISTIData.autoOFF |= row; //set turn off flag
                                    }
                                else //polarity reverse
                                    {
                                    if (currentTimeBCD >= adjTime || currentTimeBCD < DISTIData.SunRiseBCD)
                                        {
                                        if ((DISTIData.autoOFF & row) == 0 && DISTIData.getSliderValue(circuit) != 0)
                                            DISTIData.autoOFF |= row;  //set turn off flag
                                        }
                                    else if (currentTimeBCD >= DISTIData.SunRiseBCD && (DISTIData.autoON & row) == 0 && DISTIData.getSliderValue(circuit) == 0)
                                        DISTIData.autoON |= row; //set turn on flag
                                    }

                                }
                            break;
                        case 4:
                        case 5:
                            // speedHex is in mph or km/h depending on the unit setting, so the
                            // threshold from getSpeedHex is compared in that same unit.
                            speedON = DISTIData.getSpeedHex(temp_ptr);
                            if (!polarityReverse)
                                {
                                if (DISTIData.speedHex >= speedON && (DISTIData.autoON & row) == 0 && DISTIData.getSliderValue(circuit) == 0)
                                    DISTIData.autoON |= row;  //set turn on flag
                                else if (DISTIData.speedHex < speedON && (DISTIData.autoOFF & row) == 0 && DISTIData.getSliderValue(circuit) != 0)
                                    DISTIData.autoOFF |= row; //set turn off flag
                                }
                            else //Speedsense with Polarity reversal
                                {
                                if (DISTIData.speedHex >= speedON && (DISTIData.autoOFF & row) == 0 && DISTIData.getSliderValue(circuit) != 0)
                                    DISTIData.autoOFF |= row;  //set turn off flag
                                else if (DISTIData.speedHex < speedON && (DISTIData.autoON & row) == 0 && DISTIData.getSliderValue(circuit) == 0)
                                    DISTIData.autoON |= row; //set turn on flag
                                }
                            // Mode 5 raises power with speed while the circuit is on and nothing
                            // is pending. Each higher threshold the speed still exceeds adds 2 to
                            // the PWM index, and the walk stops at table index 29. If speed is 50
                            // and the next thresholds were 40 and 55, the index would rise by 4.
                            if (autoMode == 5 && (DISTIData.autoON & row) == 0 && (DISTIData.autoOFF & row) == 0 && DISTIData.getSliderValue(circuit) != 0 )
                                {
                                index=0;
                                while (DISTIData.speedHex > speedON && temp_ptr <= 28)
                                    {
                                    if (temp_ptr <= 28)
                                        {
                                        index +=2;
                                        temp_ptr++;
                                        speedON = DISTIData.getSpeedHex(temp_ptr);
                                        }
                                    else
                                        speedON = 0;
                                    }
                                newPWMindex = (byte)(initialPWMindex+index);
                                if (newPWMindex != initialPWMindex)
                                    {
                                    if (newPWMindex >= 20)
                                        newPWMindex = 19;
                                    if (DISTIData.getTemperaturePwmSetPoint(circuit) != (DISTIData.pwmValuesArray[newPWMindex]))
                                        {
                                        DISTIData.setTemperaturePwmSetPoint(circuit, DISTIData.pwmValuesArray[newPWMindex]);
                                        DISTIData.autoON |= row;
                                        }
                                    }
                                }
                            break;
                        case 6:
                            // brakeSense is compared with newSpeed and oldSpeed, which are in m/s.
                            // A drop of more than brakeSense between the last two speeds counts as
                            // braking (3), a rise of more than brakeSense as accelerating (1), and
                            // anything between as cruising (2).
                            brakeSense = DISTIData.brakeArray[temp_ptr];
                            // Example with brakeSense 0.5 and oldSpeed 10: a new speed of 9.2 (a
                            // drop of 0.8) is braking, 10.7 is accelerating, 9.8 is cruising. Zero
                            // or negative speed counts as stopped.
                            if (DISTIData.newSpeed <= 0)
                                DISTIData.brakeFlags[circuit] = stopped;
                            else if ((DISTIData.newSpeed - brakeSense) > DISTIData.oldSpeed)
                                DISTIData.brakeFlags[circuit] = accelerating;
                            else if ((DISTIData.oldSpeed - DISTIData.newSpeed) <= brakeSense)
                                DISTIData.brakeFlags[circuit] = cruising;
                            else
                                DISTIData.brakeFlags[circuit] = braking;
                            // Normal polarity switches on when braking and off when accelerating;
                            // cruising and stopped change nothing. Reversed polarity swaps the
                            // actions.
                            if (!polarityReverse)
                                {
                                if (DISTIData.brakeFlags[circuit] == braking && (DISTIData.autoON & row) == 0 && DISTIData.getSliderValue(circuit) == 0)
                                    DISTIData.autoON |= row;
                                else if (DISTIData.brakeFlags[circuit] == accelerating && (DISTIData.autoOFF & row) == 0 && DISTIData.getSliderValue(circuit) != 0)
                                    DISTIData.autoOFF |= row;
                                }
                            else //polarity reverse
                                {
                                if (DISTIData.brakeFlags[circuit] == braking && (DISTIData.autoOFF & row) == 0 && DISTIData.getSliderValue(circuit) != 0)
                                    DISTIData.autoOFF |= row;
                                else if (DISTIData.brakeFlags[circuit] == accelerating && (DISTIData.autoON & row) == 0 && DISTIData.getSliderValue(circuit) == 0)
                                    DISTIData.autoON |= row;
                                }
                            break;
                        }
                    }
                }
            }
        }

    /**
     * Public entry so other code can rebuild the sun strings and BCD times from the stored sun
     * times without a new calculation.
     */
    public static void setSunString()
        {
        sunSet2String();
        }


    /**
     * Turns the two packed sun times into BCD shorts for checkAutoCircuit and into display
     * strings. 6:05 becomes "0605" and then 0x0605. String slot 0 holds sunrise, 1 the date and 2
     * sunset.
     */
    private static void sunSet2String()
        {
        int hours,minutes;
        String argString;
        hours = (DISTIData.getSunTime(0)>>8)&0xff;
        minutes = (DISTIData.getSunTime(0))&0xff;
        argString = String.format(Locale.US,"%02d%02d",hours,minutes);
        asciiTime = (argString).getBytes(Charset.forName("US-ASCII"));
        DISTIData.SunRiseBCD = (short)((asciiTime[0]-0x30) << 12 | (asciiTime[1]-0x30) << 8 | (asciiTime[2]-0x30) << 4 | (asciiTime[3]-0x30));
        if (DISTIData.isClock24mode())
            argString = String.format(Locale.US,"Sunrise %02d:%02d",hours,minutes);
        else
            {
            boolean pm = false;
            // In 12-hour form, 12 stays 12 PM, 13 to 23 become 1 to 11 PM, and hour 0 is shown as
            // "0:xx AM".
            if (hours >= 12)
                {
                pm = true;
                if (hours >= 13)hours-=12;
                }
            argString = String.format(Locale.US,"Sunrise %d:%02d %s",hours,minutes,pm?"PM":"AM");
            }
        DISTIData.setSunRiseStrings(0,argString);
        hours = (DISTIData.getSunTime(1)>>8)&0xff;
        minutes = (DISTIData.getSunTime(1))&0xff;
        argString = String.format(Locale.US,"%02d%02d",hours,minutes);
        asciiTime = (argString).getBytes(Charset.forName("US-ASCII"));
        DISTIData.SunSetBCD = (short)((asciiTime[0]-0x30) << 12 | (asciiTime[1]-0x30) << 8 | (asciiTime[2]-0x30) << 4 | (asciiTime[3]-0x30));
        if (DISTIData.isClock24mode())
            argString = String.format(Locale.US,"Sunset %02d:%02d",hours,minutes);
        else
            {
            boolean pm = false;
            if (hours >= 12)
                {
                pm = true;
                if (hours >= 13)hours-=12;
                }
            argString = String.format(Locale.US,"Sunset %d:%02d %s",hours,minutes,pm?"PM":"AM");
            }
        DISTIData.setSunRiseStrings(2,argString);
        // 24-hour mode shows day/month/year; otherwise month/day/year.
        if (DISTIData.isClock24mode())
            argString = String.format("%s/%s/%s",
                    Integer.toString(DISTIData.getSunDate(0)),
                    Integer.toString(DISTIData.getSunDate(1)),
                    Integer.toString(DISTIData.getSunDate(2)));
        else
            argString = String.format("%s/%s/%s",
                    Integer.toString(DISTIData.getSunDate(1)),
                    Integer.toString(DISTIData.getSunDate(0)),
                    Integer.toString(DISTIData.getSunDate(2)));
            // This store runs for both date formats, since only the preceding statement belongs to
            // the else.
            DISTIData.setSunRiseStrings(1,argString);
        }

    /**
     * Returns the local hour of sunrise, or of sunset when sunset is true, as a fractional value
     * that may fall outside 0 to 24; the caller wraps it. All angles are in degrees and converted
     * to radians for the trig calls.
     */
    double calculateSunrise(int year, int month, int day, double lat, double lng, int localOffset, int daylightSavings,boolean sunset)
        {
        //1. first calculate the day of the year
        double N1 = Math.floor(((month) * 275 / 9));
        // The month terms use integer division before Math.floor. For 1 March 2023: N1 = 825/9 =
        // 91, N2 = 1, N3 = 2, so N = 91 - 2 + 1 - 30 = 60, the sixtieth day.
        double N2 = Math.floor((((month) + 9) / 12));
        double N3 = (1 + Math.floor(((year - 4 * Math.floor(year / 4) + 2) / 3)));
        double N = (N1 - (N2 * N3) + day - 30);

        //2. convert the longitude to hour value and calculate an approximate time
        double lngHour = lng / 15;
        double t;
        if (sunset)
            t = (N + ((18 - lngHour) / 24));     //computing sunset vs sunrise
        else
            t = N + ((6 - lngHour) / 24);       //if you want sunrise just substitute 6 for the hour value above

        //3. calculate the sun's mean anomaly
        double M = (0.9856 * t) - 3.289;

        //4. calculate the sun's true longitude
        double L = fmod(M + (1.916 * Math.sin((Math.PI / 180)*(M))) + (0.020 * Math.sin((2*Math.PI / 180)*M)) + 282.634, 360);

        //5a. calculate the sun's right ascension
        double RA = fmod(180/Math.PI*Math.atan(0.91764 * Math.tan((Math.PI / 180)*L)), 360);

        //5b. right ascension value needs to be in the same qua as L
        double Lquadrant = (Math.floor((L / 90))) * 90;
        // atan only returns -90 to 90 degrees, so RA is moved into the same 90-degree quadrant as
        // L.
        double RAquadrant = (Math.floor((RA / 90))) * 90;
        RA = RA + (Lquadrant - RAquadrant);

        //5c. right ascension value needs to be converted into hours
        RA = RA / 15;

        //6. calculate the sun's declination
        double sinDec = 0.39782 * Math.sin((Math.PI / 180)*L);

        double cosDec = Math.cos(Math.asin(sinDec));

        //7a. calculate the sun's local hour angle (zenith of 90.83 degrees: cos(zenith) = sin(-0.83 degrees))
        double cosH = (Math.sin((Math.PI / 180)*(-0.83)) - (sinDec * Math.sin((Math.PI / 180)*(lat)))) / (cosDec * Math.cos((Math.PI / 180)* lat));

        // When the sun never rises or sets at this latitude and date, cosH lies outside -1 to 1
        // and acos returns NaN. The caller's int casts then turn that into 00:00.
        double H;
        if (sunset) //if we want sunset time
           H = (180/Math.PI*Math.acos(cosH));
        else
           H = (360 - 180/Math.PI*Math.acos(cosH)); //if we want sunrise time

        //7b. finish calculating H and convert into hours
        H = H / 15;

        //8. calculate local mean time of rising/setting
        double T = (H + RA - (0.06571 * t) - 6.622);

        //9. adjust back to adjusted mean
        double UT = fmod((T - lngHour),24);

        //10 convert UT value to local time zone of latitude/longitude
        return localOffset + UT + daylightSavings;
        }

    /**
     * Remainder with truncation toward zero, so the result takes the sign of x: fmod(25.5, 24) is
     * 1.5 but fmod(-1.5, 24) stays -1.5. The callers add 24 where needed.
     */
    private static double fmod(double x, double y)
        {
        int It; double Yt;
        double t = x/y;
        It = (int)t;
        Yt = It*y;
        return x - Yt;
        }

    /**
     * Shifts a BCD HHMM time by the table entry chosen by the low 4 bits of index; bit 15 of the
     * entry means subtract. Example: 0x1945 + 0x0030 = 0x1975; the tens-of-minutes fix gives
     * 0x1A15, the hours fix 0x2015 (20:15). Past midnight, 0x2350 + 0x0020 becomes 0x2410 and then
     * 0x0010.
     */
    public static short adjTime(short sunTime, short index)
        {
        short bcdAdj = DISTIData.sunTimesBcdArray[index & 0xf];
        short localBcd;
        //If value is zero no need to do nothin'
        if (bcdAdj != 0)
            {
            if ((bcdAdj & 0x8000) == 0x8000)
                {
                bcdAdj &= 0x7fff;
                // Borrowing works the same way: 0x0010 - 0x0020 gives 0xFFF0. The three
                // corrections, on the sign-extended short, turn that into 0x2350 (23:50), and
                // 0x2015 - 0x0030 returns to 0x1945.
                localBcd = (short)(sunTime - bcdAdj);
                if ((localBcd & 0xf0) >= 0x60)
                    localBcd -= 0xa0;
                if ((localBcd & 0xf00) >= 0xa00)
                    localBcd -= 0x600;
                if ((localBcd & 0xff00) >= 0xf900)
                    localBcd -= 0xd600;
                sunTime = localBcd;
                }
            else
                {
                localBcd = (short)(sunTime + bcdAdj);
                if ((localBcd & 0xf0) >= 0x60)
                    localBcd += 0xa0;
                if ((localBcd & 0xf00) >= 0xa00)
                    localBcd += 0x600;
                if ((localBcd & 0xff00) >= 0x2400)
                    localBcd -= 0x2400;
                sunTime = localBcd;
                }

            }
        return sunTime;
        }

    /**
     * Steps a simulated speed by 0.5 m/s per call, up to 35 and back down to 0, in a triangle
     * wave. It writes the same speed fields that onLocationChanged skips in speed-test mode. At 35
     * m/s speedHex is 78 in mph or 126 in km/h.
     */
    public static void fakeSpeedTest()
        {
        if (countDown)
            dummySpeed -= 0.5;
        else
            dummySpeed += 0.5;
        // The direction flips only after the value reaches a limit, so each call after 35.0
        // returns 34.5 and each call after 0.0 returns 0.5.
        if (dummySpeed >= 35.0)
            countDown = true;
        else if (dummySpeed <= 0.0)
            countDown = false;

        if (DISTIData.isMilesPerHour())
            {
            DISTIData.SpeedString = DISTIData.speedFormat.format(dummySpeed * 2.236936);
            DISTIData.speedHex = (short)(Math.round(dummySpeed*2.236936) & 0xff); //this is in miles/hour
            }
        else
            {
            DISTIData.SpeedString = DISTIData.speedFormat.format(dummySpeed * 3.6);
            DISTIData.speedHex = (short)(Math.round(dummySpeed*3.6) & 0xff); //this is in km/hour
            }
        DISTIData.oldSpeed = DISTIData.newSpeed;
        DISTIData.newSpeed = dummySpeed;
        DISTIData.SpeedCounter = 0;
        }

    }/* End of Application Class */
