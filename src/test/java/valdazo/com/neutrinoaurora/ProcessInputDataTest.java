/*
 * Builds controller frames by hand and feeds each one straight to
 * SessionController.processInputData, with no link or screen involved, then reads the results back
 * through DISTIData. frame wraps a payload as 0xbd 0xdb, total length, command byte, payload and
 * 0xfe; status, names and version build the payloads for three kinds of reply on top of it. The
 * tests cover well-formed frames and frames that are cut short or carry a wrong sync byte or
 * command. They also cover value edge cases, such as a negative temperature and low bytes of 0x80
 * and above, and the flags set from the version and the fault word.
 */
package valdazo.com.neutrinoaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valdazo.com.neutrinoaurora.SessionController.CommandState;

/** Frame parsing in SessionController.processInputData and what lands in DISTIData. */
@RunWith(RobolectricTestRunner.class)
public class ProcessInputDataTest extends AppTestSupport {

    /**
     * The length byte counts the whole frame, header and end byte included, and wraps past 127: a
     * 124-byte names payload gives 129, which is stored as 0x81.
     */
    private static byte[] frame(CommandState command, byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) 0xbd;
        frame[1] = (byte) 0xdb;
        frame[2] = (byte) frame.length;
        frame[3] = command.getVal();
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 1] = (byte) 0xfe;
        return frame;
    }

    /**
     * The payload is ASCII fields followed by the 16-bit fault word, high byte first. The voltage
     * and each current end in a comma but the temperature field does not, so callers pass exactly
     * ten characters. With "  21.50 F " the text is 7 + 10 + 6 × 7 = 59 bytes and the frame is 66.
     */
    private static byte[] status(String temperature, int faults) {
        String text = "12.60V," + temperature + "02.50A,13.75A,00.00A,01.00A,20.00A,00.05A,";
        byte[] ascii = text.getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[ascii.length + 2];
        System.arraycopy(ascii, 0, payload, 0, ascii.length);
        payload[ascii.length] = (byte) (faults >> 8);
        payload[ascii.length + 1] = (byte) faults;
        return frame(CommandState.STATUSREQCMD, payload);
    }

    /**
     * The payload is six 20-byte blocks, then the memory flags, the PWM flags and the alarm word
     * at bytes 120 to 123. Each block holds a 16-character space-padded name, a level of 10 × i,
     * the limit 0x1550 high byte first, and a delay index of i.
     */
    private static byte[] names(int memFlags, int pwmFlags, int alarm) {
        byte[] payload = new byte[124];
        for (int i = 0; i < 6; i++) {
            byte[] name = String.format("%-16s", "Lamp " + (i + 1)).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, payload, i * 20, 16);
            payload[i * 20 + 16] = (byte) (10 * i);
            payload[i * 20 + 17] = 0x15;
            payload[i * 20 + 18] = 0x50;
            payload[i * 20 + 19] = (byte) i;
        }
        payload[120] = (byte) memFlags;
        payload[121] = (byte) pwmFlags;
        payload[122] = (byte) (alarm >> 8);
        payload[123] = (byte) alarm;
        return frame(CommandState.CKTNAMESREQCMD, payload);
    }

    private static byte[] version(String text) {
        return frame(CommandState.VERSIONREQCMD, text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void statusAndNamesFramesLandInDISTIData() {
        SessionController.processInputData(status("  21.50 F ", 0x0006));
        assertEquals("12.60V", DISTIData.getVoltageValueString());
        assertEquals("  21.50 F ", DISTIData.getTemperatureValueString());
        // The BCD value holds the reading's four digits, so 21.50 gives 0x2150, without sign or
        // unit.
        assertEquals(0x2150, DISTIData.temperatureBCD);
        // Each "xx.xxA" field is expected back with a space before the unit.
        assertEquals("02.50 A", DISTIData.getCircuitCurrentValuesString(0));
        assertEquals("13.75 A", DISTIData.getCircuitCurrentValuesString(1));
        assertEquals("00.05 A", DISTIData.getCircuitCurrentValuesString(5));
        assertEquals(0x0006, DISTIData.getFaultStatus());
        assertTrue(DISTIData.isStatusReceivedFlag());
        assertTrue(DISTIData.isUpdateReceivedFlag());

        // 0xc1 sets memory bit 0 and bits 6 and 7. 0x42 sets PWM bit 1 and bit 6 and leaves bit 7
        // clear. The asserts below read these as a 24-hour clock, not Fahrenheit, elevation mode
        // and not miles per hour.
        SessionController.processInputData(names(0xc1, 0x42, 0x1230));
        assertEquals("Lamp 3          ", DISTIData.getCircuitNameSettingString(2));
        assertEquals(20, DISTIData.getSliderValue(2));
        assertEquals(0x1550, DISTIData.getCurrentLimitBCD(2));
        assertEquals(5, DISTIData.getDelayValueIndex(5));
        assertTrue(DISTIData.isCircuitMemoryFlag(0));
        assertFalse(DISTIData.isCircuitMemoryFlag(1));
        assertTrue(DISTIData.isCircuitPWMFlag(1));
        assertTrue(DISTIData.isClock24mode());
        assertFalse(DISTIData.istempFahrenheit());
        assertTrue(DISTIData.isElevationMode());
        assertFalse(DISTIData.isMilesPerHour());
        assertEquals("12.3 V", DISTIData.getAlarmVoltageString());
        // Alarm word 0x1230 reads as 12.3 V, and the shutdown level is expected 0.5 V lower.
        assertEquals("11.8 V", DISTIData.getShutdownVoltageString());
        assertEquals(0x1230, DISTIData.getAlarmValueBCD());
        assertTrue(DISTIData.isSendNameReceivedFlag());
    }

    @Test
    public void shortOrForeignFramesChangeNothingOrStopWhereTheyEnd() {
        byte[] full = status("  21.50 F ", 0x0003);
        // Twenty bytes end inside the temperature field.
        byte[] cut = new byte[20];
        System.arraycopy(full, 0, cut, 0, cut.length);
        SessionController.processInputData(cut);
        byte[] wrongSync = full.clone();
        wrongSync[1] = 0;
        SessionController.processInputData(wrongSync);
        byte[] unknown = full.clone();
        // The same status payload under ALARMUPDATECMD is expected to change nothing either.
        unknown[3] = CommandState.ALARMUPDATECMD.getVal();
        SessionController.processInputData(unknown);
        // A 127-byte all-zero array carries no sync bytes.
        SessionController.processInputData(new byte[127]);
        // None of the four frames may replace the "--.--V" voltage string or set the update flag.
        assertEquals("--.--V", DISTIData.getVoltageValueString());
        assertFalse(DISTIData.isUpdateReceivedFlag());

        // Cut inside the third current: the first two are kept, faults and the status flag are not.
        byte[] partial = new byte[21 + 7 * 2 + 3];
        // 21 bytes reach the end of the temperature field (4 header, 7 voltage, 10 temperature);
        // two 7-byte currents and 3 more bytes make 38.
        System.arraycopy(full, 0, partial, 0, partial.length);
        SessionController.processInputData(partial);
        assertEquals("13.75 A", DISTIData.getCircuitCurrentValuesString(1));
        assertEquals(0, DISTIData.getFaultStatus());
        assertFalse(DISTIData.isStatusReceivedFlag());
        assertFalse(DISTIData.isUpdateReceivedFlag());
    }

    @Test
    public void negativeTemperatureReadsZeroAndFaultBitsDriveTheBatteryFlag() {
        // A leading minus is expected to give BCD 0 rather than any signed value.
        SessionController.processInputData(status("  -5.25 C ", 0x2000));
        assertEquals(0, DISTIData.temperatureBCD);
        // Fault bits 13 (0x2000) and 12 (0x1000) each set the battery flag, and a zero word clears
        // it.
        assertTrue(DISTIData.isBatteryFaultFlag());
        SessionController.processInputData(status("  -5.25 C ", 0x1000));
        assertTrue(DISTIData.isBatteryFaultFlag());
        SessionController.processInputData(status("  -5.25 C ", 0));
        assertFalse(DISTIData.isBatteryFaultFlag());
    }

    @Test
    public void versionBoundsSetAuroraAndVstatSupport() {
        // The stored string is "DISTI " plus the version text. The tested points set the Aurora
        // flag from 1.74 to 1.99 but not at 1.73 or 2.00, and set Vstat support at 1.99 but not at
        // 1.74.
        SessionController.processInputData(version("1.73"));
        assertEquals("DISTI 1.73", DISTIData.getDISTIVersion());
        assertFalse(DISTIData.isVersionAuroraFlag());
        SessionController.processInputData(version("1.74"));
        assertTrue(DISTIData.isVersionAuroraFlag());
        assertFalse(DISTIData.isVstatSupport());
        SessionController.processInputData(version("1.99"));
        assertTrue(DISTIData.isVstatSupport());
        SessionController.processInputData(version("2.00"));
        assertFalse(DISTIData.isVersionAuroraFlag());
    }

    @Test
    public void versionUpdateBitAsksForVstatOrForNamesAfterTenStatusFrames() {
        // Bit 15 of the fault word is dropped from the stored status. Without Vstat support, nine
        // such frames leave sendName clear and the tenth sets it.
        for (int i = 0; i < 9; i++) {
            SessionController.processInputData(status("  21.50 F ", 0x8000));
        }
        assertFalse(DISTIData.isSendNameFlag());
        SessionController.processInputData(status("  21.50 F ", 0x8000));
        assertTrue(DISTIData.isSendNameFlag());
        assertEquals(0, DISTIData.getFaultStatus());

        // With Vstat support on, the same bit sets the Vstat flag instead, and only bit 15 is
        // removed from 0x8001, which leaves 0x0001.
        DISTIData.setVstatSupport(true);
        SessionController.processInputData(status("  21.50 F ", 0x8001));
        assertTrue(DISTIData.isVstatFlag());
        assertEquals(0x0001, DISTIData.getFaultStatus());
    }

    @Test
    public void setPointsClampThePwmIndexAndTheRelayCheckZeroesBadPairs() {
        // Circuit 1: relay mode with function 0; circuit 2: temperature mode with a relay byte;
        // circuit 3: a valid relay pair; circuit 4: PWM index 31, past the end of the table.
        byte[] points = {0x70, 0x00, 0x10, 0x01, 0x70, 0x00, 0x1f, (byte) 0x81, 0, 0, 0, 0};
        // Set point words are read high byte first: 0x7000, 0x1001, 0x7000 and 0x1f81. Bits 7 to
        // 11 of 0x1f81 give PWM index 31, which is expected to come back as set point 100.
        SessionController.processInputData(frame(CommandState.TEMPCTLSENDREQCMD, points));
        assertEquals(100, DISTIData.getTemperaturePwmSetPoint(3));
        assertTrue(DISTIData.isTemperatureReceivedFlag());

        // Relay bytes 0x0c, 0x05 and 0x0d pair with circuits 1 to 3. The first pair is expected to
        // lose both its set point and its relay, the second only its relay, and the third keeps
        // both. The DbCheck flag must not be left set afterwards.
        SessionController.processInputData(frame(CommandState.PROGRELAYSENDCMD, new byte[] {0x0c, 0x05, 0x0d, 0, 0, 0}));
        assertEquals(0, DISTIData.getTemperatureIndexSetPoint(0));
        assertEquals(0, DISTIData.getProgRelay(0));
        assertEquals(0, DISTIData.getProgRelay(1));
        assertEquals(0x7000, DISTIData.getTemperatureIndexSetPoint(2));
        assertEquals(0x0d, DISTIData.getProgRelay(2));
        assertTrue(DISTIData.isTemperatureSetPointFlag());
        assertTrue(DISTIData.isProgRelaySaveFlag());
        assertFalse(DISTIData.isDbCheckFlag());
    }

    @Test
    public void generalStorageKeepsALowByteOfHex80AndAbove() {
        byte[] words = {0x02, (byte) 0x80, 0x01, (byte) 0xff, 0, 0, 0, 0, 0, 0, 0, 0};
        SessionController.processInputData(frame(CommandState.GENSENDREQCMD1, words));
        // Low bytes 0x80 and 0xff are negative as Java bytes, and sign extension would fill the
        // high byte. So 0x02, 0x80 must give 0x0280, not 0xff80.
        assertEquals(0x0280, DISTIData.generalStore1[0]);
        assertEquals(0x01ff, DISTIData.generalStore1[1]);
    }
}
