/*
 * Opens the BLE link from the start screen and shows its state, the controller version and the six
 * circuit names. connect picks a bonded device, and the GATT callbacks then discover the service,
 * turn notifications on and mark the link ready. Each incoming notification goes to
 * SessionController.processInputData and then redraws the screen through showState. Every redraw
 * also calls firstExchange, so each reply can move the three-step request sequence on.
 * writeCharacteristic is static, so other screens can send through the same link.
 */
package valdazo.com.neutrinoaurora;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.UUID;

/**
 * Start screen. Links over BLE to the first paired controller whose name starts with "DISTI",
 * hands every notification to SessionController.processInputData and runs the first exchange
 * (names, version, circuit modes) that the other screens wait for before they send anything.
 */
public class HomeActivity extends Activity {

    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, which a client writes
     * to turn notifications on.
     */
    private static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The one characteristic used for writes and notifications; null while there is no link.
     */
    public static BluetoothGattCharacteristic BleGattCharacteristic;
    /**
     * Static so that the static writeCharacteristic can reach the link from any screen.
     */
    private static BluetoothGatt bluetoothGatt;
    /**
     * First exchange: 0 nothing sent, 1 names asked, 2 version asked, 3 circuit modes asked.
     */
    private static int requestStep = 0;

    private TextView linkStateTextView;
    private TextView versionTextView;
    private final Button[] circuitButtons = new Button[6];
    /**
     * Kept so that onResume and each notification can redraw with the last state shown.
     */
    private int linkState = R.string.link_connecting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        linkStateTextView = findViewById(R.id.linkStateTextView);
        versionTextView = findViewById(R.id.versionTextView);
        circuitButtons[0] = findViewById(R.id.circuit1Button);
        circuitButtons[1] = findViewById(R.id.circuit2Button);
        circuitButtons[2] = findViewById(R.id.circuit3Button);
        circuitButtons[3] = findViewById(R.id.circuit4Button);
        circuitButtons[4] = findViewById(R.id.circuit5Button);
        circuitButtons[5] = findViewById(R.id.circuit6Button);
        connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Names may have been edited on another screen.
        showState(linkState);
    }

    private void connect() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (manager == null) ? null : manager.getAdapter();
        if (adapter != null) {
            // Only bonded devices are searched, with no scan. The first name match, in the order
            // getBondedDevices returns them, is used.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (device.getName() != null && device.getName().startsWith("DISTI")) {
                    // With autoConnect false this asks for a direct connection. The result arrives
                    // later through gattCallback.
                    bluetoothGatt = device.connectGatt(this, false, gattCallback);
                    return;
                }
            }
        }
        // Reached when there is no manager, no adapter or no matching device. Only the field
        // changes here; onResume then shows it.
        linkState = R.string.link_no_device;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services must be discovered before the characteristic can be fetched, so being
                // connected does not yet make the link ready.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                DISTIData.setBleReadyFlag(false);
                // Clearing the characteristic makes writeCharacteristic drop every write.
                // Resetting requestStep makes the first exchange start again from the names
                // request once the link is ready again.
                BleGattCharacteristic = null;
                requestStep = 0;
                showState(R.string.link_lost);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                // A failed discovery or a missing service returns here, which leaves bleReadyFlag
                // false.
                return;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
            if (characteristic == null) {
                return;
            }
            // This only routes notifications to this app on the phone. The descriptor write below
            // asks the remote side to send them.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFY_DESCRIPTOR_UUID);
            if (descriptor != null) {
                // The link is ready once the controller has taken the notification switch.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            } else {
                // Without the descriptor there is nothing to wait for, so the link is marked ready
                // at once.
                linkReady(characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Runs when the descriptor write from onServicesDiscovered completes, whatever its
            // status value.
            linkReady(descriptor.getCharacteristic());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Runs on a binder thread, not the UI thread. showState moves the redraw to the UI
            // thread and may advance the first exchange, since a reply can set the flag that the
            // next step waits for.
            SessionController.processInputData(characteristic.getValue());
            showState(linkState);
        }
    };

    private void linkReady(BluetoothGattCharacteristic characteristic) {
        // Set before the ready flag is raised, so firstExchange, which checks only the flag,
        // writes to this characteristic.
        BleGattCharacteristic = characteristic;
        DISTIData.setBleReadyFlag(true);
        showState(R.string.link_ready);
    }

    private void showState(final int state) {
        // GATT callbacks call this from outside the main thread, so all view work and
        // firstExchange are posted to the UI thread. This also keeps the requestStep changes on
        // that one thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                linkState = state;
                linkStateTextView.setText(getResources().getString(state));
                versionTextView.setText(DISTIData.getDISTIVersion());
                for (int i = 0; i < 6; i++) {
                    circuitButtons[i].setText(DISTIData.getCircuitNameSettingString(i).trim());
                }
                firstExchange();
            }
        });
    }

    /**
     * The screens' loops send nothing until the version is known, so this asks for the names, then
     * the version, then the circuit modes (general storage 1), each once the previous reply is in.
     * Set points and relays follow through the screens' own request flags.
     */
    private void firstExchange() {
        if (!DISTIData.isBleReadyFlag()) {
            return;
        }
        // Each branch advances requestStep before it sends. A redraw that runs again before the
        // reply arrives therefore cannot send the same request twice.
        if (requestStep == 0) {
            requestStep = 1;
            sendRequest(SessionController.CommandState.CKTNAMESREQCMD);
        } else if (requestStep == 1 && DISTIData.isSendNameReceivedFlag()) {
            requestStep = 2;
            DISTIData.setVersionReqSentFlag(true);
            sendRequest(SessionController.CommandState.VERSIONREQCMD);
        } else if (requestStep == 2 && DISTIData.isVersionReceivedFlag()) {
            requestStep = 3;
            // Step 3 is the last one: later calls match no branch and send nothing.
            sendRequest(SessionController.CommandState.GENSENDREQCMD1);
        }
    }

    private static void sendRequest(SessionController.CommandState command) {
        // Five bytes: two sync bytes, 0x5, the command code and the end marker. The 0x5 equals the
        // frame's byte count.
        byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x5, command.getVal(), SessionController.EOM};
        writeCharacteristic(BleGattCharacteristic, data);
    }

    public static void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        // Drops the data without telling the caller when there is no characteristic or no GATT
        // link.
        if (characteristic == null || bluetoothGatt == null) {
            return;
        }
        characteristic.setValue(data);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Circuit buttons carry their circuit number (1 to 6) as a tag.
     */
    public void openCircuit(View view) {
        // The tag must be a String holding an integer, or the cast or parseInt throws. The number
        // becomes switchState, which the next screen reads.
        DISTIData.setSwitchState(Integer.parseInt((String) view.getTag()));
        startActivity(new Intent(this, CircuitControlActivity.class));
    }
}
