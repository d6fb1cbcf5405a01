// Stand-in for the six-circuit controller device (a device, not rebuilt), used by the start class and the tests.
package valdazo.com.neutrinoaurora;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Keeps the controller's state and answers each frame the app writes from that state. Frames both
 * ways are 0xbd 0xdb length command payload... 0xfe. Set frames change the state and get no reply;
 * request frames get one reply, delivered as a notification on the main looper.
 */
public class ControllerStandIn {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String ADDRESS = "00:11:22:33:44:55";

    public String[] names = {"Circuit 1", "Circuit 2", "Circuit 3", "Circuit 4", "Circuit 5", "Circuit 6"};
    public byte[] levels = new byte[6];                        // 0..100
    public short[] limits = {0x1000, 0x1000, 0x1000, 0x1000, 0x1000, 0x1000}; // BCD amps, 60 A in all
    public byte[] delays = new byte[6];
    public byte memFlags = 0;                                  // bits 0-5 memory, 6 = 24 h, 7 = Celsius
    public byte pwmFlags = (byte) 0x80;                        // bits 0-5 switched, 6 = metres, 7 = mph
    public short[] gen1 = new short[6], gen2 = new short[6], gen3 = new short[6];
    public short[] setPoints = new short[6];
    public byte[] relays = new byte[6];
    public short alarm = 0x1180;                               // BCD volts
    public double volts = 12.6;
    public double temperature = 21.5;                          // degrees Celsius
    public String version = "1.80";
    public double[] loads = {2, 3, 4, 5, 1, 6};                // amps at level 100
    public short faults = 0;                                   // bit 2i fault, bit 2i+1 blinking
    /** Every frame the app wrote, copied, oldest first. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    public BluetoothDevice device;
    public BluetoothGatt gatt;

    /** The newest received frame with this command byte, or null. */
    public byte[] last(int command) {
        for (int i = received.size() - 1; i >= 0; i--) {
            byte[] f = received.get(i);
            if (f.length > 3 && f[3] == (byte) command) return f;
        }
        return null;
    }

    /** Applies one frame the app wrote; returns the reply frame for a request, else null. */
    public byte[] handle(byte[] frame) {
        received.add(frame.clone());
        if (frame.length < 4 || frame[0] != SessionController.SYNC_BYTE_1 || frame[1] != SessionController.SYNC_BYTE_2) return null;
        int c = frame[3] & 0xff;
        if (c >= cmd(SessionController.CommandState.P1VSETCMD) && c <= cmd(SessionController.CommandState.P6VSETCMD)) {
            int i = c - cmd(SessionController.CommandState.P1VSETCMD);
            levels[i] = (byte) Math.max(0, Math.min(100, frame[4]));
            faults &= (short) ~(0x3 << 2 * i);
        } else if (c >= cmd(SessionController.CommandState.P1CSETCMD) && c <= cmd(SessionController.CommandState.P6CSETCMD)) {
            limits[c - cmd(SessionController.CommandState.P1CSETCMD)] = word(frame, 4);
        } else if (c >= cmd(SessionController.CommandState.P1TSETCMD) && c <= cmd(SessionController.CommandState.P6TSETCMD)) {
            delays[c - cmd(SessionController.CommandState.P1TSETCMD)] = frame[4];
        } else if (c >= cmd(SessionController.CommandState.CKT1NAMEUPDATECMD) && c <= cmd(SessionController.CommandState.CKT6NAMEUPDATECMD)) {
            int end = 4;
            while (end < Math.min(20, frame.length) && frame[end] != 0) end++;
            names[c - cmd(SessionController.CommandState.CKT1NAMEUPDATECMD)] = new String(frame, 4, end - 4, StandardCharsets.US_ASCII);
        } else if (c == cmd(SessionController.CommandState.CKTMEMFLAGSCMD)) {
            memFlags = frame[4];
        } else if (c == cmd(SessionController.CommandState.CKTPWMFLAGSCMD)) {
            pwmFlags = frame[4];
        } else if (c == cmd(SessionController.CommandState.ALARMUPDATECMD)) {
            alarm = word(frame, 4);
        } else if (c == cmd(SessionController.CommandState.TEMPCTLSAVEREQCMD)) {
            words(frame, setPoints);
        } else if (c == cmd(SessionController.CommandState.GENSAVEREQCMD1)) {
            words(frame, gen1);
        } else if (c == cmd(SessionController.CommandState.GENSAVEREQCMD2)) {
            words(frame, gen2);
        } else if (c == cmd(SessionController.CommandState.GENSAVEREQCMD3)) {
            words(frame, gen3);
        } else if (c == cmd(SessionController.CommandState.PROGRELAYSAVECMD)) {
            System.arraycopy(frame, 4, relays, 0, 6);
        } else if (c == cmd(SessionController.CommandState.STATUSREQCMD)) {
            return status();
        } else if (c == cmd(SessionController.CommandState.CKTNAMESREQCMD)) {
            return namesAndSettings();
        } else if (c == cmd(SessionController.CommandState.VERSIONREQCMD)) {
            return reply(c, Arrays.copyOf(version.getBytes(StandardCharsets.US_ASCII), 4));
        } else if (c == cmd(SessionController.CommandState.TEMPCTLSENDREQCMD)) {
            return reply(c, wordBytes(setPoints));
        } else if (c == cmd(SessionController.CommandState.GENSENDREQCMD1)) {
            return reply(c, wordBytes(gen1));
        } else if (c == cmd(SessionController.CommandState.GENSENDREQCMD2)) {
            return reply(c, wordBytes(gen2));
        } else if (c == cmd(SessionController.CommandState.GENSENDREQCMD3)) {
            return reply(c, wordBytes(gen3));
        } else if (c == cmd(SessionController.CommandState.PROGRELAYSENDCMD)) {
            return reply(c, relays.clone());
        } else if (c == cmd(SessionController.CommandState.CIRCUITVSTATCMD)) {
            return reply(c, levels.clone());
        }
        return null;
    }

    /** Amps drawn by circuit i now; a draw over the limit trips it (level 0, fault bits set). */
    public double current(int i) {
        if (limits[i] == 0) return 0;
        double amps = loads[i] * levels[i] / 100.0;
        if (amps > bcdAmps(limits[i])) {
            levels[i] = 0;
            faults |= (short) (0x3 << 2 * i);
            return 0;
        }
        return amps;
    }

    /** 0x1550 → 15.50. */
    public static double bcdAmps(short bcd) {
        int b = bcd & 0xffff;
        return ((b >> 12) & 0xf) * 10 + ((b >> 8) & 0xf) + ((b >> 4) & 0xf) / 10.0 + (b & 0xf) / 100.0;
    }

    private byte[] status() {
        boolean celsius = (memFlags & 0x80) != 0;
        double t = celsius ? temperature : temperature * 9 / 5 + 32;
        StringBuilder s = new StringBuilder();
        s.append(fixed(String.format(Locale.US, "%5.2fV", volts), 6)).append(',');
        s.append(fixed(String.format(Locale.US, "%6.2f %c", t, celsius ? 'C' : 'F'), 10));
        for (int i = 0; i < 6; i++)
            s.append(String.format(Locale.US, "%05.2fA", Math.min(99.99, current(i)))).append(',');
        byte[] text = s.toString().getBytes(StandardCharsets.US_ASCII);
        byte[] body = Arrays.copyOf(text, text.length + 2);
        body[text.length] = (byte) (faults >> 8);
        body[text.length + 1] = (byte) faults;
        return reply(cmd(SessionController.CommandState.STATUSREQCMD), body);
    }

    private byte[] namesAndSettings() {
        byte[] body = new byte[6 * 20 + 4];
        for (int i = 0; i < 6; i++) {
            byte[] n = fixed(names[i], 16).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(n, 0, body, i * 20, 16);
            body[i * 20 + 16] = levels[i];
            body[i * 20 + 17] = (byte) (limits[i] >> 8);
            body[i * 20 + 18] = (byte) limits[i];
            body[i * 20 + 19] = delays[i];
        }
        body[120] = memFlags;
        body[121] = pwmFlags;
        body[122] = (byte) (alarm >> 8);
        body[123] = (byte) alarm;
        return reply(cmd(SessionController.CommandState.CKTNAMESREQCMD), body);
    }

    private static byte[] reply(int command, byte[] body) {
        byte[] f = new byte[body.length + 5];
        f[0] = SessionController.SYNC_BYTE_1;
        f[1] = SessionController.SYNC_BYTE_2;
        f[2] = (byte) f.length;
        f[3] = (byte) command;
        System.arraycopy(body, 0, f, 4, body.length);
        f[f.length - 1] = SessionController.EOM;
        return f;
    }

    private static int cmd(SessionController.CommandState s) { return s.getVal() & 0xff; }

    private static short word(byte[] f, int at) { return (short) ((f[at] & 0xff) << 8 | (f[at + 1] & 0xff)); }

    private static void words(byte[] f, short[] into) {
        for (int i = 0; i < 6; i++) into[i] = word(f, 4 + 2 * i);
    }

    private static byte[] wordBytes(short[] w) {
        byte[] b = new byte[12];
        for (int i = 0; i < 6; i++) { b[2 * i] = (byte) (w[i] >> 8); b[2 * i + 1] = (byte) w[i]; }
        return b;
    }

    /** Pads with spaces or cuts to exactly n ASCII characters. */
    private static String fixed(String s, int n) {
        StringBuilder b = new StringBuilder(s.length() > n ? s.substring(0, n) : s);
        while (b.length() < n) b.append(' ');
        return b.toString();
    }

    /** Drops the link, as when the controller is switched off. */
    public void disconnect() {
        if (gatt != null) ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(ADDRESS);
    }

    /**
     * Pairs a powered controller named "DISTI-6" with the Robolectric Bluetooth adapter; when the
     * app connects it offers service ffe0 / characteristic ffe1 and answers the app's writes.
     */
    public static ControllerStandIn attach(Context context) {
        ControllerStandIn controller = new ControllerStandIn();
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        controller.device = device;
        shadowOf(device).setName("DISTI-6");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(device).setGattConnectionInterceptor(gatt -> controller.connected(gatt));
        return controller;
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt sg = Shadow.extract(newGatt);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(characteristic);
        BluetoothGattCallback app = sg.getGattCallback();
        Handler main = new Handler(Looper.getMainLooper());
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                byte[] value = ch.getValue();
                byte[] reply = value == null ? null : handle(value);
                // Replies go straight to the app's callback whether or not the app called
                // setCharacteristicNotification for this characteristic. On Android, a
                // notification reaches onCharacteristicChanged only after that call has registered
                // the characteristic.
                if (reply != null) {
                    main.post(() -> {
                        // One notification carries the whole reply, for example 129 bytes for the
                        // names frame (124 body plus 5). Over BLE a notification holds at most the
                        // ATT MTU minus 3 bytes, which is 20 at the default MTU of 23, so a reply
                        // this long fits in one notification only if a larger MTU was agreed.
                        ch.setValue(reply);
                        // The 3-argument form; its default hands over to the 2-argument one.
                        app.onCharacteristicChanged(g, ch, reply.clone());
                    });
                }
                app.onCharacteristicWrite(g, ch, status);
            }
        });
        main.post(() -> sg.notifyConnection(device.getAddress()));
    }
}
