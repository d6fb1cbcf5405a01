/*
 * Runs the control screen for one of six numbered circuits: a 0–100 level slider, a mode spinner,
 * a memory switch and, for circuits 4 and 6 in servo mode, hold-to-run forward and reverse
 * buttons. UI handlers never write to the link directly. They store the wanted state in the static
 * DISTIData fields and raise update flags. A 333 ms Timer posts to a Handler, and on each tick
 * checkConnection turns at most one raised flag into a framed command for
 * HomeActivity.writeCharacteristic. onResume loads the circuit number from
 * DISTIData.getSwitchState, rebuilds the screen and starts the compass sensors and the timer;
 * onPause stops the sensors and the timer.
 */
package valdazo.com.neutrinoaurora;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every outgoing frame starts with two sync bytes, then a byte holding the total frame length,
 * then a command byte, then the payload, and ends with EOM. For example, a six-element set-level
 * frame carries 0x6 as its length.
 */
public class CircuitControlActivity extends Activity {

    private static final String TAG = "Neutrino Slider";

    /**
     * Created in startTimer and cancelled and nulled in onPause, so at most one tick source runs
     * while the screen is shown.
     */
    private Timer updateTimer;
    /**
     * Built on the UI thread in onCreate, so the timer thread's empty messages are handled where
     * views may be changed.
     */
    private Handler timeHandler;
    private SensorManager sensorManager;
    private TextView onScreenTimeView;
    private TextView circuitTextView;
    private TextView statusBarVoltageTextView;
    private TextView statusBarHeadingTextView;
    private TextView statusBarElevationTextView;
    private TextView statusBarTemperatureTextView;
    private TextView circuitCurrentTextView;
    private TextView onScreenCktDisabled;
    private TextView onScreenSpeedView;
    private SeekBar circuitSeekBar;
    private Spinner circuitModeSpinner;
    private Switch circuitMemorySwitch;
    private Button forwardButton;
    private Button reverseButton;
    private LinearLayout servoView;
    private LinearLayout sliderView;
    /**
     * One-based circuit number, 1 to 6. Arrays in DISTIData are indexed with ckt - 1. The forward
     * and reverse buttons move it to 4 or 6 while held.
     */
    private int ckt;
    /**
     * The circuit loaded in setNameAndProgress. updateMODE copies it back into ckt, undoing any
     * change the servo buttons made.
     */
    private int cktSave;
    /**
     * Scratch copy of the seek bar position, read just before snapping or stepping it.
     */
    private int progress;
    /**
     * True when the circuit runs as on/off, which means the seek bar only rests at 0 or 100.
     */
    private boolean switched = false;
    /**
     * Set when the mode's low nibble is Servo. It swaps the slider panel for the forward and
     * reverse buttons and changes which current updateCurrent shows.
     */
    private boolean servo = false;
    /**
     * Mode word for this circuit as kept in DISTIData.generalStore1. The low nibble holds one of
     * the mode constants below, and the upper bits are kept as read.
     */
    private short cktMode;
    /**
     * Snapshots of the paired circuit's mode word, taken on resume. updateMODE writes them back
     * when circuit 4 or 6 leaves Servo or Link mode.
     */
    private short cm4Restore;
    private short cm6Restore;
    /**
     * True when DISTIData reports no vstat support. The spinner then uses the shorter arrays, and
     * Servo sits at position 3.
     */
    private boolean shortMenu = false;
    /**
     * Compass azimuth in whole degrees, 0 to 360, written by the sensor listener and read once per
     * tick by updateHeading.
     */
    private double heading;
    /**
     * Momentary-mode state machine. 0 means off and 1 means armed. 2 to 4 count ticks after a
     * level frame was sent, and reaching 5 drops the slider back to 0.
     */
    private byte momentary = 0;
    /**
     * Top nibble of the circuit's temperature index set point. CheckAutoMode maps 1 to 7 onto a
     * label, and 0 hides the label.
     */
    private byte autoMode = 0;
    /**
     * This circuit's single bit in the six-bit auto masks: 0x01 for circuit 1 through 0x20 for
     * circuit 6.
     */
    private byte autoFlagBit;
    /**
     * Static snapshot of all six circuit PWM flags taken on resume. updateMODE uses it to decide
     * whether a restored paired circuit keeps its flag.
     */
    private static boolean[] pwmRestore = {
            false, false, false, false, false, false,
    };

    /**
     * Latest accelerometer and magnetometer readings. Each is overwritten in place by its own
     * sensor, and the pair feeds one rotation matrix.
     */
    private final float[] mGravs = new float[3];
    private final float[] mGeoMags = new float[3];

    private final float[] mRotationM = new float[16];
    private final float[] mInclinationM = new float[16];

    /**
     * getOrientation fills the first three slots. Slot 0 is the azimuth in radians.
     */
    private final float mOrientation[] = new float[4];

    /**
     * Set by breakerCheck when the relevant current limit is zero. While set, slider, button and
     * touch input is ignored or forced to 0.
     */
    private boolean breakerOFF = false;

    /* These values are used to identify the switch state
     * when the switch case statement is executed
     * the values are set when the screen activity is transitioned */
    public static final short Variable = 0;
    /**
     * These numbers are also the spinner positions on the long menu and the value stored in the
     * low nibble of a circuit's mode word.
     */
    public static final short Switched = 1;
    public static final short Momentary = 2;
    public static final short Flash = 3;
    public static final short FlashInv = 4;
    public static final short Brake = 5;
    public static final short Servo = 6;
    public static final short ServoShort = 3; //same as FLASH as on the menu servo is the same pos as flash (skipped)
    public static final short Link = 7;


    /**
     * Only binds views and wires listeners here. Loading circuit data and starting the timer wait
     * for onResume, so returning to the screen re-reads any state that another screen changed.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_control);
        circuitTextView = findViewById(R.id.circuitLabelTextView);
        circuitSeekBar = findViewById(R.id.circuitSeekBar);
        circuitModeSpinner = findViewById(R.id.cktModeSpinner);
        circuitMemorySwitch = findViewById(R.id.circuitMemorySwitch);
        statusBarVoltageTextView = findViewById(R.id.voltageTextView);
        statusBarHeadingTextView = findViewById(R.id.headingTextView);
        statusBarElevationTextView = findViewById(R.id.altitudeTextView);
        statusBarTemperatureTextView = findViewById(R.id.temperatureTextView);
        circuitCurrentTextView = findViewById(R.id.currentText);
        onScreenTimeView = findViewById(R.id.onScreenClockView);
        onScreenSpeedView = findViewById(R.id.onScreenSpeedView);
        onScreenCktDisabled = findViewById(R.id.onScreenCiruitDisabed);
        sliderView = findViewById(R.id.sliderView);
        servoView = findViewById(R.id.servoView);
        forwardButton = findViewById(R.id.forwardButton);
        reverseButton = findViewById(R.id.reverseButton);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        //set the values for the circuit seekbar
        //0 - 100 is used for for the progress range
        circuitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            /* unused but needed to be implemented on interface */
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            }

            /* unused but needed to be implemented on interface */
            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            /* check for switched circuits and turn the circuit on or off based on the
             * amount set on the seek bar.  Propagate the info
             */
            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                // Snapping and saving happen only when the finger lifts, so one drag produces one
                // stored level and one voltage frame, not one per move.
                checkSwitched();
            }

        });

        //when the seekbar or spinner is changed, this action is taken;
        circuitModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Runs when the user picks a mode and when setNameAndProgress selects the stored mode,
            // so a reload also passes through updateMODE.
            @Override
            /* when we select a circuit mode we must do the follows:
             * set the text fields to correct values
             * refresh the seek bars if necessary
             *
             * compare the position of the menu item with
             * the switch values set on class instantiation
             */
            public void onItemSelected(AdapterView<?> parent, View view, int Mode, long id) {
                // On the short menu position 3 holds Servo, so it is mapped to 6 before
                // updateMODE. Otherwise it would be read as Flash.
                if (shortMenu && Mode == 3) {
                    Mode = Servo;
                }
                updateMODE(Mode);
            }

            /* unused but needs to be implemented */
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Stores the per-circuit memory bit and raises the flag that sends all six bits, plus the
        // clock and unit bits, as one byte.
        circuitMemorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton memSwitch, boolean isChecked) {
                if (circuitMemorySwitch.isChecked()) {
                    DISTIData.setCircuitMemoryFlag(ckt - 1, true);
                } else {
                    DISTIData.setCircuitMemoryFlag(ckt - 1, false);
                }
                DISTIData.setCktMemoryUpdateFlag(true);
            }
        });

        // While held, the button forces circuit 4 to level 100, and releasing it sends 0. The next
        // open tick carries each change. Returning false lets the button keep its normal touch
        // handling.
        forwardButton.setOnTouchListener(new View.OnTouchListener() {
            // Setting ckt to 4 makes checkConnection send the P4 set-level frame and makes
            // updateCurrent follow this side.
            public boolean onTouch(View v, MotionEvent m) {
                if (!breakerOFF) {
                    if (m.getAction() == MotionEvent.ACTION_DOWN) {
                        ckt = 4;
                        DISTIData.setSliderValue(3, (byte) 100);
                        DISTIData.setVoltageValueUpdateFlag(true);
                        forwardButton.setTextColor(getResources().getColor(R.color.White));
                    } else if (m.getAction() == MotionEvent.ACTION_UP) {
                        DISTIData.setSliderValue(3, (byte) 0);
                        DISTIData.setVoltageValueUpdateFlag(true);
                        forwardButton.setTextColor(getResources().getColor(R.color.Gold));
                    }
                }
                return false;
            }
        });

        // Mirror of the forward button for circuit 6, slider index 5.
        reverseButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent m) {
                if (!breakerOFF) {
                    if (m.getAction() == MotionEvent.ACTION_DOWN) {
                        ckt = 6;
                        DISTIData.setSliderValue(5, (byte) 100);
                        DISTIData.setVoltageValueUpdateFlag(true);
                        reverseButton.setTextColor(getResources().getColor(R.color.White));
                    } else if (m.getAction() == MotionEvent.ACTION_UP) {
                        DISTIData.setSliderValue(5, (byte) 0);
                        DISTIData.setVoltageValueUpdateFlag(true);
                        reverseButton.setTextColor(getResources().getColor(R.color.Gold));
                    }
                }
                return false;
            }
        });

        //Timed update of LEDs
        timeHandler = new Handler() {
            // Every tick refreshes the clock, compass, current reading and hour counter, then runs
            // the link step. Those views change in step with the 333 ms timer.
            @Override
            public void handleMessage(Message m) {
                //receives a message every 333 mS
                updateClock();
                updateHeading();
                updateCurrent();
                updateTickCount();
                // Only runs while DISTIData reports speed-test mode.
                if (DISTIData.isSpeedTest()) SessionController.fakeSpeedTest();
                checkConnection();
            }
        };
    }

    /**
     * Adds nothing to the platform behaviour. Reloading happens in onResume, which follows a
     * restart.
     */
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Stops compass updates and the tick source together. No commands go out while the screen is
     * hidden.
     */
    protected void onPause() {
        super.onPause();
        // Cancel stops future ticks and purge drops the cancelled task. Nulling the field lets
        // onResume start a fresh Timer, because a cancelled Timer cannot be reused.
        sensorManager.unregisterListener(sensorEventListener);
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
    }

    /**
     * Order matters here. setNameAndProgress sets ckt, servo and the mode that breakerCheck reads,
     * and both must run before the timer's first tick uses them.
     */
    protected void onResume() {
        super.onResume();
        // Starts with the screen allowed to sleep. checkConnection sets the keep-on flag again
        // only while the link is ready.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setNameAndProgress();
        breakerCheck();
        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        startTimer();
        checkFaults();
        // Restarts the speed timeout so a stale speed is not cleared on the first ticks.
        DISTIData.SpeedCounter = 0;
    }

    /**
     * The first tick fires after 333 ms, then every 333 ms. The task itself only posts an empty
     * message; all the work happens on the handler's thread.
     */
    void startTimer() {
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread never touches views. It only queues message 0 for timeHandler.
                timeHandler.sendEmptyMessage(0);
            }
        };
        updateTimer = new Timer();
        //set update rate to 333 mS
        updateTimer.schedule(updateTask, 333, 333);
    }

    /**
     * heading arrives from the sensor listener in the range 0 to 360 degrees. It is turned by 90
     * for ROTATION_270 and by 270 otherwise, then wrapped once. One wrap is enough because the sum
     * is at most 360 + 270 = 630. Example: 300 in any other rotation gives 570, then 210, shown as
     * SW. The turn is made on a copy, so heading stays as the sensor listener set it.
     */
    private void updateHeading() {
        // The copy keeps the field at its raw sensor value.
        double heading = this.heading;
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display.getRotation() == Surface.ROTATION_270) {
            heading += 90;
        } else {
            heading += 270;
        }
        if (heading >= 360) {
            heading -= 360;
        }
        // Eight sectors of 45° centred on the compass points. A heading of exactly 22.5 reads N,
        // 22.6 reads NE, and everything above 337.5 wraps back to N.
        if ((heading > 337.5) || (heading >= 0 && heading <= 22.5)) {
            statusBarHeadingTextView.setText("N");
        } else if (heading > 22.5 && heading <= 67.5) {
            statusBarHeadingTextView.setText("NE");
        } else if (heading > 67.5 && heading <= 112.5) {
            statusBarHeadingTextView.setText("E");
        } else if (heading > 112.5 && heading <= 157.5) {
            statusBarHeadingTextView.setText("SE");
        } else if (heading > 157.5 && heading <= 202.5) {
            statusBarHeadingTextView.setText("S");
        } else if (heading > 202.5 && heading <= 247.5) {
            statusBarHeadingTextView.setText("SW");
        } else if (heading > 247.5 && heading <= 292.5) {
            statusBarHeadingTextView.setText("W");
        } else {
            statusBarHeadingTextView.setText("NW");
        }
    }

    /**
     * Counts every tick, connected or not. 10800 ticks at 333 ms is about 3596 s, so the sunset
     * recalculation is requested roughly once an hour.
     */
    private void updateTickCount() {
        DISTIData.tickCount += 1;
        // every hour check the sunset time
        if (DISTIData.tickCount >= 10800) {
            DISTIData.tickCount = 0;
            DISTIData.setCalculateSunSet(true);
        }
    }

    /**
     * In servo mode circuits 4 and 6 act as a pair. The text shows whichever side has a non-zero
     * level, and otherwise falls back to ckt. For example, with ckt 4 and slider 6 at 100, circuit
     * 6's current is shown.
     */
    private void updateCurrent() {
        if (servo && (ckt == 4)) {
            if(DISTIData.getSliderValue(5)!= 0) {
                circuitCurrentTextView.setText(DISTIData.getCircuitCurrentValuesString(5));
            }
            else {
                circuitCurrentTextView.setText((DISTIData.getCircuitCurrentValuesString(ckt - 1)));
            }
        } else if (servo && (ckt == 6)) {
            if(DISTIData.getSliderValue(3)!=0) {
                circuitCurrentTextView.setText(DISTIData.getCircuitCurrentValuesString(3));
            }
            else {
                circuitCurrentTextView.setText(DISTIData.getCircuitCurrentValuesString(ckt - 1));
            }
        } else {
            circuitCurrentTextView.setText(DISTIData.getCircuitCurrentValuesString(ckt - 1));
        }
    }

    /**
     * One tick of the link loop. Only while the link reports ready and the version is known, and
     * only when the wait counter is zero, does it send at most one frame. It takes the first
     * raised flag in the order of the chain below, so a pending level change always goes before
     * settings.
     */
    private void checkConnection() {
        upDateLocations();

        /* commands sent to the Aurora are sent in this block of code
         * it is critical to allow time for the Aurora to reply
         */

        if (DISTIData.isBleReadyFlag() && DISTIData.isVersionAuroraFlag()) { // see if the Aurora is connected or not
            // Requests that expect a reply set this to 10. Counting down first means the next
            // frame goes out on the tenth tick after the request, roughly 3.3 s later.
            if (DISTIData.allReadySentCnt != 0) {
                DISTIData.allReadySentCnt--;
            }
            // Commands that set no wait leave the counter at 0, so a new frame can go out on the
            // very next tick.
            if (DISTIData.allReadySentCnt == 0) {   // proceed when the time count in zero
                // Sends the stored level for the selected circuit only. If ckt is outside 1 to 6,
                // nothing is sent but the flag is still cleared.
                if (DISTIData.isVoltageValueUpdateFlag()) {
                    switch (ckt) {
                        case 1:
                            byte[] data1 = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P1VSETCMD.getVal(), DISTIData.getSliderValue(0), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data1);
                            break;
                        case 2:
                            byte[] data2 = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P2VSETCMD.getVal(), DISTIData.getSliderValue(1), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data2);
                            break;
                        case 3:
                            byte[] data3 = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P3VSETCMD.getVal(), DISTIData.getSliderValue(2), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data3);
                            break;
                        case 4:
                            byte[] data4 = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P4VSETCMD.getVal(), DISTIData.getSliderValue(3), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data4);
                            break;
                        case 5:
                            byte[] data5 = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P5VSETCMD.getVal(), DISTIData.getSliderValue(4), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data5);
                            break;
                        case 6:
                            byte[] data6 = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P6VSETCMD.getVal(), DISTIData.getSliderValue(5), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data6);
                            break;
                    }

                    // Arms the momentary countdown. The block at the end of this method moves it 2
                    // to 3 on this same tick, 3 to 4 on the next open tick, and to 5 on the one
                    // after that, which zeroes the slider.
                    if (momentary == 1) {
                        momentary = 2;
                    }
                    // Clears the flag even after a level change for another circuit, so only ckt's
                    // level goes out per request.
                    DISTIData.setVoltageValueUpdateFlag(false);
                } else if (DISTIData.isGeneralStore1Flag()) {
                    // 17 bytes: header, command, six 16-bit mode words in bytes 4 to 15, then EOM.
                    byte[] gen_store1 = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x11, SessionController.CommandState.GENSAVEREQCMD1.getVal(), (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, SessionController.EOM};
                    // Circuit i's word lands in bytes 4 + 2i and 5 + 2i. For example, circuit 6
                    // uses bytes 14 and 15.
                    int j = 4; // we start at byte this byte in the array to save data
                    for (int i = 0; i < 6; i++) {
                        // A word of 0x1234 goes out as 0x12 then 0x34.
                        gen_store1[j++] = (byte) ((DISTIData.generalStore1[i] & 0xff00) >> 8);
                        // Masking with 0xff00 before shifting keeps only the high byte even when
                        // the stored value is negative and sign-extends.
                        gen_store1[j++] = (byte) (DISTIData.generalStore1[i] & 0xff);
                    }
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, gen_store1);
                    DISTIData.setGeneralStore1Flag(false);
                } else if (DISTIData.isVstatFlag()) {
                    // Five-byte request with no payload. The ten-tick wait that follows leaves
                    // room for the reply.
                    byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x5, SessionController.CommandState.CIRCUITVSTATCMD.getVal(), SessionController.EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                    DISTIData.setVstatFlag(false);
                    DISTIData.allReadySentCnt = 10;
                } else if (DISTIData.isCurrentLimitFlag()) {
                    // A zero current limit counts as the breaker being off. If the circuit is
                    // still driven, the first open tick only zeroes its level and keeps this flag
                    // raised. With the level now 0, the next open tick sends the limit frame and
                    // clears the flag.
                    switch (ckt) {
                        case 1:
                            // For ckt outside 1 to 6 no case runs, so the flag stays raised and
                            // later flags in the chain stay blocked.
                            if ((DISTIData.getCurrentLimitBCD(0) == 0) && (DISTIData.getSliderValue(0) != 0)) {
                                DISTIData.setSliderValue(0, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(0, (short) 0);
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P1VSETCMD.getVal(), (byte) 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                            } else {
                                // The BCD limit goes out high byte first in a seven-byte frame.
                                // For example, 0x0150 is sent as 0x01 and then 0x50.
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x7, SessionController.CommandState.P1CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(0) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(0) & 0xff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 2:
                            if ((DISTIData.getCurrentLimitBCD(1) == 0) && (DISTIData.getSliderValue(1) != 0)) {
                                DISTIData.setSliderValue(1, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(1, (short) 0);
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P2VSETCMD.getVal(), (byte) 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                            } else {
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x7, SessionController.CommandState.P2CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(1) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(1) & 0xff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 3:
                            if ((DISTIData.getCurrentLimitBCD(2) == 0) && (DISTIData.getSliderValue(2) != 0)) {
                                DISTIData.setSliderValue(2, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(2, (short) 0);
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P3VSETCMD.getVal(), (byte) 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                            } else {
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x7, SessionController.CommandState.P3CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(2) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(2) & 0xff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 4:
                            if ((DISTIData.getCurrentLimitBCD(3) == 0) && (DISTIData.getSliderValue(3) != 0)) {
                                DISTIData.setSliderValue(3, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(3, (short) 0);
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P4VSETCMD.getVal(), (byte) 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                            } else {
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x7, SessionController.CommandState.P4CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(3) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(3) & 0xff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 5:
                            if ((DISTIData.getCurrentLimitBCD(4) == 0) && (DISTIData.getSliderValue(4) != 0)) {
                                DISTIData.setSliderValue(4, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(4, (short) 0);
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P5VSETCMD.getVal(), (byte) 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                            } else {
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x7, SessionController.CommandState.P5CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(4) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(4) & 0xff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 6:
                            if ((DISTIData.getCurrentLimitBCD(5) == 0) && (DISTIData.getSliderValue(5) != 0)) {
                                DISTIData.setSliderValue(5, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(5, (short) 0);
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P6VSETCMD.getVal(), (byte) 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                            } else {
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x7, SessionController.CommandState.P6CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(5) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(5) & 0xff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                    }
                } else if (DISTIData.isCircuitNameFlag()) { // this block sets the names of switches
                    // 22-byte frame. Byte 3 is filled with the per-circuit command below, the name
                    // is copied from byte 4, and EOM is the last byte.
                    byte[] new_name = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x16, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, SessionController.EOM};
                    // Stays 16 zero bytes if ckt matches no case, so an all-zero name is sent with
                    // command byte 0.
                    byte[] returned_name = new byte[16];
                    switch (ckt) {
                        case 1:
                            returned_name = SessionController.circuitNameToByteArray(0);
                            new_name[3] = SessionController.CommandState.CKT1NAMEUPDATECMD.getVal(); // set the command byte
                            break;
                        case 2:
                            returned_name = SessionController.circuitNameToByteArray(1);
                            new_name[3] = SessionController.CommandState.CKT2NAMEUPDATECMD.getVal(); // set the command byte
                            break;
                        case 3:
                            returned_name = SessionController.circuitNameToByteArray(2);
                            new_name[3] = SessionController.CommandState.CKT3NAMEUPDATECMD.getVal(); // set the command byte
                            break;
                        case 4:
                            returned_name = SessionController.circuitNameToByteArray(3);
                            new_name[3] = SessionController.CommandState.CKT4NAMEUPDATECMD.getVal(); // set the command byte
                            break;
                        case 5:
                            returned_name = SessionController.circuitNameToByteArray(4);
                            new_name[3] = SessionController.CommandState.CKT5NAMEUPDATECMD.getVal(); // set the command byte
                            break;
                        case 6:
                            returned_name = SessionController.circuitNameToByteArray(5);
                            new_name[3] = SessionController.CommandState.CKT6NAMEUPDATECMD.getVal(); // set the command byte
                            break;
                    }
                    // Copies as many bytes as the returned name holds. Up to 17 fit between the
                    // command byte and EOM.
                    for (int i = 0; i < returned_name.length; i++) { // fill the array with the circuit name
                        new_name[i + 4] = returned_name[i];
                    }
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, new_name);
                    DISTIData.setCircuitNameFlag(false);

                } else if (DISTIData.isCktMemoryUpdateFlag()) {
                    // Bits 0 to 5 are circuits 1 to 6, bit 6 means 24-hour clock, and bit 7 is set
                    // when the temperature is not Fahrenheit. For example, memory on circuits 1
                    // and 3 with a 24-hour clock in Celsius gives 0x01 | 0x04 | 0x40 | 0x80 =
                    // 0xC5.
                    byte memFlags = 0;
                    byte mask = 0x01;
                    // The mask walks 0x01 to 0x20 and stops before bit 6, which the settings below
                    // own.
                    for (int i = 0; i < 6; i++) {
                        if (DISTIData.isCircuitMemoryFlag(i)) {
                            memFlags |= mask;
                        }
                        mask <<= 1;
                    }
                    if (DISTIData.isClock24mode()) {
                        memFlags |= 0x40;
                    }
                    if (!DISTIData.istempFahrenheit()) {
                        memFlags |= 0x80;
                    }

                    byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.CKTMEMFLAGSCMD.getVal(), memFlags, SessionController.EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                    DISTIData.setCktMemoryUpdateFlag(false);
                } else if (DISTIData.isCktPWMUpdateFlag()) {
                    // Same layout as the memory byte, but with the per-circuit PWM flags,
                    // elevation mode in bit 6 and miles per hour in bit 7.
                    byte pwmFlags = 0;
                    byte mask = 0x01;
                    for (int i = 0; i < 6; i++) {
                        if (DISTIData.isCircuitPWMFlag(i)) {
                            pwmFlags |= mask;
                        }
                        mask <<= 1;
                    }
                    if (DISTIData.isElevationMode()) {
                        pwmFlags |= 0x40;
                    }
                    if (DISTIData.isMilesPerHour()) {
                        pwmFlags |= 0x80;
                    }

                    byte[]data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.CKTPWMFLAGSCMD.getVal(), pwmFlags, SessionController.EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                    DISTIData.setCktPWMUpdateFlag(false);

                } else if (DISTIData.isTemperatureSetPointFlag()) {     // this block sends the temperature/solar/time settings for the circuits
                    // 17 bytes: six 16-bit set points in bytes 4 to 15, high byte first, then EOM
                    // at byte 16.
                    byte[] temp_array = new byte[17];
                    temp_array[0] = SessionController.SYNC_BYTE_1;
                    temp_array[1] = SessionController.SYNC_BYTE_2;
                    temp_array[2] = (byte) 17;
                    temp_array[3] = SessionController.CommandState.TEMPCTLSAVEREQCMD.getVal();
                    temp_array[4] = 0;
                    temp_array[5] = 0;
                    temp_array[6] = 0;
                    temp_array[7] = 0;
                    temp_array[8] = 0;
                    temp_array[9] = 0;
                    temp_array[10] = 0;
                    temp_array[11] = 0;
                    temp_array[12] = 0;
                    temp_array[13] = 0;
                    temp_array[14] = 0;
                    temp_array[15] = 0;
                    temp_array[16] = SessionController.EOM;
                    int j = 4; // start adding to the array at byte 4
                    for (int i = 0; i < 6; i++) {
                        temp_array[j++] = (byte) ((DISTIData.getTemperatureIndexSetPoint(i) >> 8) & 0xff); // send the MSB
                        temp_array[j++] = (byte) (DISTIData.getTemperatureIndexSetPoint(i) & 0xff); // send LSB
                    }
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, temp_array);
                    DISTIData.setTemperatureSetPointFlag(false);

                } else if (DISTIData.isSendTemperatureReqFlag() && DISTIData.isSendNameReceivedFlag()) {
                    // Only goes out once names have been received, so the set points are requested
                    // after the name exchange.
                    byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x5, SessionController.CommandState.TEMPCTLSENDREQCMD.getVal(), SessionController.EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                    // Marking the request as sent lets the ten-minute refresh below know a reply
                    // is outstanding.
                    DISTIData.allReadySentCnt = 10;
                    DISTIData.setSendTemperatureReqFlag(false);
                    DISTIData.setTemperatureSetPointSentFlag(true);
                } else if (DISTIData.isProgRelaySaveFlag()) {
                    // One byte per circuit in bytes 4 to 9 of an 11-byte frame.
                    byte[] relay_array = new byte[11];
                    // Bytes 4 to 9 are overwritten by the loop below. The zeros only fill the
                    // frame until then.
                    relay_array[0] = SessionController.SYNC_BYTE_1;
                    relay_array[1] = SessionController.SYNC_BYTE_2;
                    relay_array[2] = (byte) 11;
                    relay_array[3] = SessionController.CommandState.PROGRELAYSAVECMD.getVal();
                    relay_array[4] = 0;
                    relay_array[5] = 0;
                    relay_array[6] = 0;
                    relay_array[7] = 0;
                    relay_array[8] = 0;
                    relay_array[9] = 0;
                    relay_array[10] = SessionController.EOM;

                    for (int i = 0; i < 6; i++) {
                        relay_array[i + 4] = DISTIData.getProgRelay(i);
                    }

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, relay_array);
                    DISTIData.setProgRelaySaveFlag(false);

                } else if (DISTIData.isSendprogRelayReqFlag() && DISTIData.isSendNameReceivedFlag()) {
                    // Also waits for the names, like the temperature request, and marks the
                    // request sent for the periodic refresh.
                    byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x5, SessionController.CommandState.PROGRELAYSENDCMD.getVal(), SessionController.EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                    DISTIData.allReadySentCnt = 10;
                    DISTIData.setSendprogRelayReqFlag(false);
                    DISTIData.setProgRelaySentFlag(true);

                } else if (DISTIData.isDelayTimeFlag()) {   // this block of code sets the delay for the circuit switches
                    // The delay index goes out only for the selected circuit, and the flag is
                    // cleared even when ckt matches no case.
                    switch (ckt) {
                        case 1:
                            byte[] data1 = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P1TSETCMD.getVal(), DISTIData.getDelayValueIndex(0), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data1);
                            break;
                        case 2:
                            byte[] data2 = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P2TSETCMD.getVal(), DISTIData.getDelayValueIndex(1), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data2);
                            break;
                        case 3:
                            byte[] data3 = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P3TSETCMD.getVal(), DISTIData.getDelayValueIndex(2), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data3);
                            break;
                        case 4:
                            byte[] data4 = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P4TSETCMD.getVal(), DISTIData.getDelayValueIndex(3), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data4);
                            break;
                        case 5:
                            byte[] data5 = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P5TSETCMD.getVal(), DISTIData.getDelayValueIndex(4), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data5);
                            break;
                        case 6:
                            byte[] data6 = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, SessionController.CommandState.P6TSETCMD.getVal(), DISTIData.getDelayValueIndex(5), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data6);
                            break;
                    }
                    DISTIData.setDelayTimeFlag(false);
                } else if (DISTIData.isSendNameFlag()) {
                    // Asks for all circuit names and waits ten ticks.
                    byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x5, SessionController.CommandState.CKTNAMESREQCMD.getVal(), SessionController.EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                    DISTIData.allReadySentCnt = 10;
                    // Queues a version request unless one was already sent or answered, so it goes
                    // out once.
                    if (!(DISTIData.isVersionReqSentFlag() || DISTIData.isVersionReceivedFlag())) {
                        DISTIData.setSendVersionReqFlag(true);
                    }
                    DISTIData.setSendNameFlag(false);
                } else if (DISTIData.autoON >= 1 || DISTIData.autoOFF >= 1) {
                    // Serves one circuit per open tick in round-robin order. autoMask picks the
                    // circuit, and pending bits in autoON and autoOFF decide what is sent.
                    byte command;
                    byte aMask = DISTIData.autoMask;
                    int circuit = 0;
                    command = 0;
                    // A mask that is not one of the six single bits leaves circuit 0 with command
                    // 0.
                    switch (aMask) {
                        case 0x01:
                            circuit = 0;
                            command = SessionController.CommandState.P1VSETCMD.getVal();
                            break;
                        case 0x02:
                            circuit = 1;
                            command = SessionController.CommandState.P2VSETCMD.getVal();
                            break;
                        case 0x04:
                            circuit = 2;
                            command = SessionController.CommandState.P3VSETCMD.getVal();
                            break;
                        case 0x08:
                            circuit = 3;
                            command = SessionController.CommandState.P4VSETCMD.getVal();
                            break;
                        case 0x10:
                            circuit = 4;
                            command = SessionController.CommandState.P5VSETCMD.getVal();
                            break;
                        case 0x20:
                            circuit = 5;
                            command = SessionController.CommandState.P6VSETCMD.getVal();
                            break;
                    }
                    // if either flag is HI, a state change has been set so we don't do a
                    // status request
                    if ((DISTIData.autoON & aMask) != 0 || (DISTIData.autoOFF & aMask) != 0) {
                        if ((DISTIData.autoON & aMask) != 0) {
                            // ON restores the circuit's PWM set point as its level. Only this
                            // circuit's pending bit is cleared, so any other pending circuits wait
                            // for later ticks.
                            DISTIData.setSliderValue(circuit, (DISTIData.getTemperaturePwmSetPoint(circuit)));
                            DISTIData.autoON &= ~aMask;
                        } else {
                            DISTIData.setSliderValue(circuit, (byte) 0);
                            DISTIData.autoOFF &= ~aMask;
                        }
                        // The command and level for the served circuit, sent whether or not it is
                        // the one on screen.
                        byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x6, command, DISTIData.getSliderValue(circuit), SessionController.EOM};
                        HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                        // Keeps the seek bar in step when the automatic change hits the circuit on
                        // screen.
                        if (circuit + 1 == ckt) {
                            circuitSeekBar.setProgress(DISTIData.getSliderValue(circuit));
                        }
                    } else {
                        // Nothing is pending for this circuit, so the tick is spent on a status
                        // poll instead.
                        requestStatusUpdate();
                    }
                    // advance the mask to the next circuit with a pending auto change
                    for (byte i = 0; i < 6; i++) {
                        // Shifts at most six times, wrapping 0x40 back to 0x01. For example, with
                        // the mask at 0x04 and only 0x01 pending, it steps through 0x08, 0x10 and
                        // 0x20, then wraps to 0x01 and stops.
                        if ((DISTIData.autoMask <<= 1) >= 0x40) {
                            DISTIData.autoMask = 0x01;
                        }
                        if ((DISTIData.autoON & DISTIData.autoMask) != 0 || (DISTIData.autoOFF & DISTIData.autoMask) != 0) {
                            // Setting i to 6 ends the loop once a circuit with a pending change is
                            // found, and the mask stays on that circuit.
                            i = 6;
                        }
                    }
                } else {
                    // The idle case. With nothing raised, a status request goes out, and its
                    // ten-tick wait sets the poll rate to about one every 3.3 s.
                    requestStatusUpdate();
                }

                // Counts only ticks that reached this block, so ticks spent waiting add nothing
                // and the ten minutes is a minimum.
                if (++DISTIData.dbCheckLoop >= 1800) {                 // this provides the default count of 10 minutes
                    DISTIData.dbCheckLoop = 0;
                    // Re-requests temperature and relay settings only after both earlier replies
                    // have arrived, so requests never pile up.
                    if (DISTIData.isProgRelayReceivedFlag() && DISTIData.isTemperatureReceivedFlag()) {
                        DISTIData.setTemperatureSetPointSentFlag(false);
                        DISTIData.setTemperatureReceivedFlag(false);
                        DISTIData.setSendTemperatureReqFlag(true);
                        DISTIData.setProgRelaySentFlag(false);
                        DISTIData.setProgRelayReceivedFlag(false);
                        DISTIData.setSendprogRelayReqFlag(true);
                        DISTIData.setDbCheckFlag(true);
                    }
                }

                // Counts only open ticks. Once it reaches 5 the level is zeroed and saved, which
                // raises the voltage flag. The state drops back to 1 so that the next level frame
                // re-arms it.
                if (momentary >= 2) {
                    if (++momentary >= 5) {
                        circuitSeekBar.setProgress(0);
                        saveProgress();
                        momentary = 1;
                    }
                }
            }
            // Refreshes the labels once per received update, whether or not a frame was sent this
            // tick.
            if (DISTIData.isUpdateReceivedFlag()) {
                upDateLabels();
                DISTIData.setUpdateReceivedFlag(false);
            }

            // Runs every connected tick. Each call toggles a blinking label, so faults blink at
            // the 333 ms tick rate.
            checkFaults();

            // The screen is kept on only while the link is ready. The else branch below lets it
            // sleep again.
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // Runs each connected tick after the command step, even on ticks that are waiting for
            // a reply.
            SessionController.checkAutoCircuit();
            // end data packet to the Aurora
        } else {
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Five-byte status poll followed by the ten-tick wait for its reply.
     */
    private void requestStatusUpdate() {
        byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x5, SessionController.CommandState.STATUSREQCMD.getVal(), SessionController.EOM};
        HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
        DISTIData.allReadySentCnt = 10;
    }

    /**
     * Locale.US keeps the digits and the AM/PM marker in a fixed form. Both branches format the
     * current instant, one from a Date and one from epoch milliseconds.
     */
    private void updateClock() {
        String format24 = "HH:mm:ss";
        String format12 = "h:mm:ss a";
        SimpleDateFormat sdf;
        if (DISTIData.isClock24mode()) {
            sdf = new SimpleDateFormat(format24, Locale.US);
            onScreenTimeView.setText(sdf.format(new Date()));
        } else {
            sdf = new SimpleDateFormat(format12, Locale.US);
            onScreenTimeView.setText(sdf.format(System.currentTimeMillis()));
        }
    }

    /**
     * The seek bar uses the same 0 to 100 scale as the stored level, so the value is copied as is.
     */
    private void upDateLabels() {
        //Update the on-screen seek bar positions
        //the seek bars go from 0 to 100
        circuitSeekBar.setProgress(DISTIData.getSliderValue(ckt - 1));
        //Change on screen elements
        statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
        statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
    }

    /**
     * Called from onResume. It loads everything this screen shows or edits for the selected
     * circuit, and it sets the restore snapshots that updateMODE depends on.
     */
    private void setNameAndProgress() {
        //Set name from byte array, seek bar position and switch name
        //the seek bar goes from 0 to 100
        ckt = DISTIData.getSwitchState(); //set ckt to this;
        // Remembered so updateMODE can undo the forward and reverse buttons' changes to ckt.
        cktSave = ckt;
        // The stored level (0 to 100) is the seek bar's position.
        circuitSeekBar.setProgress(DISTIData.getSliderValue(ckt - 1));
        /* check if ckt needs to be treated as a switched
         * item.  switched is used in checkSwitched() and the
         * slider buttons to move the seekbar between two positions
         * depending on its position when the user lets it go
         */
        switched = DISTIData.isCircuitPWMFlag(ckt - 1);
        // Setting the switch fires its listener, which re-stores the same flag and raises the
        // memory update flag.
        circuitMemorySwitch.setChecked(DISTIData.isCircuitMemoryFlag(ckt - 1));
        circuitTextView.setText(DISTIData.getCircuitNameSettingString(ckt - 1));
        //set the buttons
        forwardButton.setText(DISTIData.getCircuitNameSettingString(3));
        reverseButton.setText(DISTIData.getCircuitNameSettingString(5));
        // Clearing the low 12 bits and shifting by 12 leaves the top nibble. For example, 0x3123
        // gives 3, which CheckAutoMode shows as sun-controlled.
        autoMode = (byte) ((DISTIData.getTemperatureIndexSetPoint(ckt - 1) & ~0xfff) >> 12);
        // A raw mode word. Only its low nibble is replaced later; the upper bits are written back
        // as read.
        cktMode = DISTIData.generalStore1[ckt - 1];
        // Snapshot taken before any mode change on this visit, so updateMODE can compare against
        // the flags as they were on entry.
        for(int i=0;i<6;i++){
            pwmRestore[i] = DISTIData.isCircuitPWMFlag(i);
        }

        // Circuit n maps to bit n - 1. Anything outside 1 to 6 falls back to circuit 1's bit.
        switch (ckt) {
            case 1:
                autoFlagBit = 0x01;
                break;
            case 2:
                autoFlagBit = 0x02;
                break;
            case 3:
                autoFlagBit = 0x04;
                break;
            case 4:
                autoFlagBit = 0x08;
                break;
            case 5:
                autoFlagBit = 0x10;
                break;
            case 6:
                autoFlagBit = 0x20;
                break;
            default:
                autoFlagBit = 0x01;
        }

        // Controllers without vstat support get the short menus, and Servo moves to position 3.
        shortMenu = !DISTIData.isVstatSupport();

        // Only ever sets servo. A false value comes from the field's initial value or from
        // updateMODE.
        if ((cktMode & 0x0f) == Servo) {
            servo = true;
        }

        // The momentary countdown is used only on the short menu.
        if ((cktMode & 0x0f) == Momentary && shortMenu) {
            momentary = 1;
        } else {
            momentary = 0;
        }

        // Only circuits 4 and 6 get the arrays that include the paired modes. The other circuits
        // get the shorter lists.
        ArrayAdapter<CharSequence> circuitModeAdapter;
        if (shortMenu) {
            if (ckt == 4 || ckt == 6) {
                // creates an adapter using the array list Mode Array
                circuitModeAdapter = ArrayAdapter.createFromResource(this, R.array.cktModeArray2, R.layout.spinner_item);
            } else {
                circuitModeAdapter = ArrayAdapter.createFromResource(this, R.array.cktModeArrayShort2, R.layout.spinner_item);
            }
        } else {
            if (ckt == 4 || ckt == 6) {
                // creates an adapter using the array list Mode Array
                circuitModeAdapter = ArrayAdapter.createFromResource(this, R.array.cktModeArray, R.layout.spinner_item);
            } else {
                circuitModeAdapter = ArrayAdapter.createFromResource(this, R.array.cktModeArrayShort, R.layout.spinner_item);
            }
        }

        // applies the adapter to the spinner
        circuitModeSpinner.setAdapter(circuitModeAdapter);

        /* on the short menu, servo is shown at position 3;
         * onItemSelected maps that position back to servo
         */
        if (shortMenu && servo) {
            // On the short menu Servo appears at position 3, not at its own value of 6.
            circuitModeSpinner.setSelection(3, true);
        } else {
            // use the bottom nibble of cktMode as the circuit mode selector
            circuitModeSpinner.setSelection((cktMode & 0x0f), true);
        }

        //Change on screen elements
        statusBarHeadingTextView.setText(DISTIData.getHeadingString());
        // Fills the status bar at once, so it is not blank until the first tick or update arrives.
        statusBarElevationTextView.setText(DISTIData.getElevationString());
        statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
        statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
        // Speed starts at zero in the chosen unit. Each tick's upDateLocations replaces it.
        onScreenSpeedView.setText(DISTIData.isMilesPerHour() ? "0.0 MPH" : "0.0 KPH");

        // remember the mode of the paired circuit so it can be restored
        // when a servo or link mode is cleared
        if (ckt == 4) {
            // Snapshot of the partner circuit's word. If the partner is already in Link or Servo
            // mode, only its high byte is kept, so a later restore leaves it with mode nibble 0
            // (Variable). For example, 0x2106 becomes 0x2100.
            cm6Restore = DISTIData.generalStore1[5];
            if ((DISTIData.generalStore1[5] & 0x0f) == Link || (DISTIData.generalStore1[5] & 0x0f) == Servo) {
                cm6Restore &= 0xff00;
            }
        } else if (ckt == 6) {
            cm4Restore = DISTIData.generalStore1[3];
            if ((DISTIData.generalStore1[3] & 0x0f) == Link || (DISTIData.generalStore1[3] & 0x0f) == Servo) {
                cm4Restore &= 0xff00;
            }
        }
    }

    /**
     * Decides whether output is blocked and shows either the red warning or the auto-mode label.
     * It also swaps between the slider and servo panels.
     */
    private void breakerCheck() {
        // Recomputed from scratch on each call, so raising a current limit above zero unblocks the
        // circuit on the next check.
        breakerOFF = false;
        if (servo) {
            servoDisplay(true);
            // In servo mode either side of the pair having a zero limit blocks both buttons.
            if ((DISTIData.getCurrentLimitBCD(3) == 0) || (DISTIData.getCurrentLimitBCD(5) == 0)) {
                breakerOFF = true;
            }
        } else {
            servoDisplay(false);
            if (DISTIData.getCurrentLimitBCD(ckt - 1) == 0) {
                breakerOFF = true;
            }
        }
        // if the breaker is off, alpha in the displays
        if (breakerOFF) {
            // Half alpha only dims the panels. Input is blocked by the breakerOFF checks in the
            // handlers.
            sliderView.setAlpha(0.5f);
            servoView.setAlpha(0.5f);
        } else {
            sliderView.setAlpha(1.0f);
            servoView.setAlpha(1.0f);
        }
        if (breakerOFF) {
            onScreenCktDisabled.setText(getResources().getString(R.string.breaker_off_warning));
            onScreenCktDisabled.setTextColor(getResources().getColor(R.color.Red));
            onScreenCktDisabled.setVisibility(View.VISIBLE);
        } else {
            // With the breaker on, the same label view shows the auto status, or is hidden.
            CheckAutoMode();
        }
    }

    /**
     * Applies a newly chosen mode to ckt and, for circuits 4 and 6, to the paired circuit. It then
     * raises the flags that send the mode words and the switched-circuit bits on later ticks.
     */
    private void updateMODE(int Mode) {
        /* when we select a mode the circuit could be
         * relinked and we don't know where we left it
         * restore it to the original value
         */
        ckt = cktSave;
        // Cleared first so a mode change stops any running momentary countdown. Only Momentary on
        // the short menu arms it again.
        momentary = 0;

        if (Mode == Servo) {
            servo = true;
            servoDisplay(true);
        } else {
            servo = false;
            servoDisplay(false);
        }

        // Only the level-based modes, Variable, Flash and FlashInv, keep a free slider. Every
        // other mode is on/off.
        if ((Mode == Variable) || (Mode == Flash) || (Mode == FlashInv)) {
            switched = false;
        } else {
            switched = true;
        }

        if (Mode == Momentary && shortMenu) {
            momentary = 1;
        }

        /* if it is a switched function (on/off)
         * move the seekbar to either 0 or 100
         * depending which way it is set
         * otherwise don't do anything
         */
        if (switched) {
            // A progress of exactly 50 snaps to 0 here but to 100 in checkSwitched. For example,
            // 50 goes to 0 and 51 goes to 100.
            progress = circuitSeekBar.getProgress();
            circuitSeekBar.setProgress((progress <= 50) ? 0 : 100);
            saveProgress();
            // The PWM flag marks switched circuits. setNameAndProgress reads it back into
            // switched.
            DISTIData.setCircuitPWMFlag(ckt - 1, true);
        } else {
            DISTIData.setCircuitPWMFlag(ckt - 1, false);
        }
        // Circuits 4 and 6 are a pair. Choosing Servo or Link on one copies the mode nibble into
        // the other and marks the other switched.
        if (ckt == 4) {
            if (Mode == Servo || Mode == Link) {
                // Only the low nibble of the partner's word changes, so its upper bits survive.
                DISTIData.generalStore1[5] &= ~0x0f;
                DISTIData.generalStore1[5] |= (Mode & 0x0f);
                DISTIData.setCircuitPWMFlag(5, true);
            } else if ((DISTIData.generalStore1[5] & 0x0f) == Link || (DISTIData.generalStore1[5] & 0x0f) == Servo) {
                // Leaving a paired mode puts back the partner word captured on resume. The partner
                // stays switched only if its restored mode is non-zero and it was switched on
                // entry.
                DISTIData.generalStore1[5] = cm6Restore;
                if((cm6Restore&0x0f) == 0) {
                    DISTIData.setCircuitPWMFlag(5, false);
                }
                else {
                    if(pwmRestore[5] == false){
                        DISTIData.setCircuitPWMFlag(5,false);
                    }
                }

            }
        } else if (ckt == 6) {
            if (Mode == Servo || Mode == Link) {
                DISTIData.generalStore1[3] &= ~0x0f;
                DISTIData.generalStore1[3] |= (Mode & 0x0f);
                DISTIData.setCircuitPWMFlag(3, true);
            } else if ((DISTIData.generalStore1[3] & 0x0f) == Link || (DISTIData.generalStore1[3] & 0x0f) == Servo) {
                DISTIData.generalStore1[3] = cm4Restore;
                if((cm4Restore&0x0f) == 0) {
                    DISTIData.setCircuitPWMFlag(3, false);
                }
                else {
                    if(pwmRestore[3] == false){
                        DISTIData.setCircuitPWMFlag(3,false);
                    }
                }
            }
        }
        // Replaces only the mode nibble of this circuit's word. For example, word 0x2103 with mode
        // 6 becomes 0x2106.
        cktMode &= ~0x0f;
        cktMode |= (Mode & 0x0f);
        DISTIData.generalStore1[ckt - 1] = cktMode;
        // Both flags go out on later ticks as separate frames: the PWM bits first, then the six
        // mode words.
        DISTIData.setCktPWMUpdateFlag(true);
        DISTIData.setGeneralStore1Flag(true);
        // A servo change swaps which limits decide the breaker state, so the check runs again.
        breakerCheck();
    }


    /**
     * Exactly one of the two panels is shown. GONE also frees the hidden panel's layout space.
     */
    private void servoDisplay(boolean servoMode) {
        if (servoMode) {
            sliderView.setVisibility(View.GONE);
            servoView.setVisibility(View.VISIBLE);
        } else {
            servoView.setVisibility(View.GONE);
            sliderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The plus button. It does nothing while the breaker is off.
     */
    public void incrementSlider(View seek) {
        if (!breakerOFF) {
            progress = circuitSeekBar.getProgress();
            if (switched) {
                circuitSeekBar.setProgress(100);
            } else {
                // Steps by 10 and clamps at 100. For example, 85 becomes 95, then 100, then stays
                // at 100.
                circuitSeekBar.setProgress((progress < 90) ? (progress + 10) : 100);
            }
            // Saving raises the voltage flag, so each press sends one level frame on a later tick.
            saveProgress();
        }
    }

    /**
     * Minus button. A switched circuit goes straight to 0, and otherwise the value drops by 10
     * with a floor of 0, so 15 becomes 5 and then 0.
     */
    public void decrementSlider(View seek) {
        if (!breakerOFF) {
            progress = circuitSeekBar.getProgress();
            if (switched) {
                circuitSeekBar.setProgress(0);
            } else {
                circuitSeekBar.setProgress((progress > 10) ? (progress - 10) : 0);
            }
            saveProgress();
        }
    }

    public void goToSettings(View view) {

        Intent intent = new Intent(this, CircuitEditActivity.class);
        startActivity(intent);

    }

    public void goToAppPreferences(View view) {
        Intent intent = new Intent(this, EnvironmentalSettingsActivity.class);
        startActivity(intent);
    }

    /* check to see if we are setting a switched function
     * in one of the circuits
     */
    private void checkSwitched() {
        // With the breaker off, the bar is forced back to 0 and that 0 is saved and sent.
        if (!breakerOFF) {
            progress = circuitSeekBar.getProgress();
            if (switched) {
                //set switched state
                if (progress >= 50) {
                    // At or above 50 snaps on, below 50 snaps off. For example, 49 goes to 0 and
                    // 50 goes to 100.
                    circuitSeekBar.setProgress(100);
                } else {
                    circuitSeekBar.setProgress(0);
                }
            }
        } else {
            circuitSeekBar.setProgress(0);
        }
        // Runs in both branches, so a release always stores the level and queues its frame.
        saveProgress();
    }

    //circuit sliders are set to values from 0 to 100
    private void saveProgress() {
        // save the setting of the current circuit to the general storage object
        DISTIData.setSliderValue(ckt - 1, (byte) circuitSeekBar.getProgress());
        // checkConnection reads this flag as a level change for ckt on its next open tick.
        DISTIData.setVoltageValueUpdateFlag(true);
    }

    /**
     * SpeedCounter is zeroed in onResume and here. Seven ticks, about 2.3 s, at this count reset
     * the speed to 0.0.
     */
    private void upDateLocations() {
        statusBarElevationTextView.setText(DISTIData.getElevationString());
        if (++DISTIData.SpeedCounter >= 7) {
            DISTIData.SpeedCounter = 0;
            DISTIData.SpeedString = "0.0";
            DISTIData.speedHex = 0;
        }

        // Only the unit suffix follows the miles-per-hour setting. The number is shown as stored.
        onScreenSpeedView.setText(DISTIData.isMilesPerHour() ? DISTIData.SpeedString + " MPH" : DISTIData.SpeedString + " KPH");
    }

    /**
     * Toggles this circuit's bit in autoFlags. For example, with the bit 0x04 and flags 0x05, the
     * result is 0x01. The label is then refreshed.
     */
    public void autoEnable(View view) {
        if ((DISTIData.autoFlags & autoFlagBit) == autoFlagBit) {
            DISTIData.autoFlags &= ~autoFlagBit;
        } else {
            DISTIData.autoFlags |= autoFlagBit;
        }
        CheckAutoMode();
    }

    /**
     * Chooses the green status text for autoMode 1 to 7, or the disabled text when this circuit's
     * auto bit is clear. Mode 0 hides the label.
     */
    private void CheckAutoMode() {
        if (autoMode != 0) {
            // autoMode 1 and 2 share a label, as do 4 and 5. Values above 7 leave the previous
            // text showing.
            if ((DISTIData.autoFlags & autoFlagBit) == autoFlagBit) {
                switch (autoMode) {
                    case 1:
                    case 2:
                        onScreenCktDisabled.setText(getResources().getString(R.string.tempControlled));
                        break;
                    case 3:
                        onScreenCktDisabled.setText(getResources().getString(R.string.sunControlled));
                        break;
                    case 4:
                    case 5:
                        onScreenCktDisabled.setText(getResources().getString(R.string.speedControlled));
                        break;
                    case 6:
                        onScreenCktDisabled.setText(getResources().getString(R.string.brakeControlled));
                        break;
                    case 7:
                        onScreenCktDisabled.setText(getResources().getString(R.string.relayControlled));
                        break;
                }
            } else {
                onScreenCktDisabled.setText(getResources().getString(R.string.autoDisabled));
            }
            onScreenCktDisabled.setTextColor(getResources().getColor(R.color.Green));
            onScreenCktDisabled.setVisibility(View.VISIBLE);
            // The circuit name is not clickable in relay mode (7) and is clickable for the other
            // auto modes.
            if (autoMode == 7) {
                circuitTextView.setClickable(false);
            } else {
                circuitTextView.setClickable(true);
            }
        } else {
            // INVISIBLE keeps the label's space in the layout, so the screen does not shift.
            onScreenCktDisabled.setVisibility(View.INVISIBLE);
            circuitTextView.setClickable(false);
        }
    }

    /**
     * Reads two fault bits per circuit from the status word. Either bit turns the name red, and
     * the higher bit also makes it blink. Bits 12 and 13 do the same for the voltage text.
     */
    private void checkFaults() {
        short localFaultStatus = DISTIData.getFaultStatus();
        boolean redFlag = false;
        boolean blinkFlag = false;

        // Circuit n uses bits 2(n-1) and 2(n-1)+1. For example, circuit 3 checks mask 0x30 and
        // blinks on 0x20.
        switch (ckt) {
            case 0x01:
                if ((localFaultStatus & 0x0003) != 0) {
                    redFlag = true;
                    if ((localFaultStatus & 0x0002) != 0) {
                        blinkFlag = true;
                    }
                }
                break;
            case 0x02:
                if ((localFaultStatus & 0x000c) != 0) {
                    redFlag = true;
                    if ((localFaultStatus & 0x0008) != 0) {
                        blinkFlag = true;
                    }
                }
                break;
            case 0x03:
                if ((localFaultStatus & 0x0030) != 0) {
                    redFlag = true;
                    if ((localFaultStatus & 0x0020) != 0) {
                        blinkFlag = true;
                    }
                }
                break;
            case 0x04:
                if ((localFaultStatus & 0x00c0) != 0) {
                    redFlag = true;
                    if ((localFaultStatus & 0x0080) != 0) {
                        blinkFlag = true;
                    }
                }
                break;
            case 0x05:
                if ((localFaultStatus & 0x0300) != 0) {
                    redFlag = true;
                    if ((localFaultStatus & 0x0200) != 0) {
                        blinkFlag = true;
                    }
                }
                break;
            case 0x06:
                if ((localFaultStatus & 0x0c00) != 0) {
                    redFlag = true;
                    if ((localFaultStatus & 0x0800) != 0) {
                        blinkFlag = true;
                    }
                }
                break;
            default:
                break;

        }

        if (redFlag) {
            circuitTextView.setTextColor(getResources().getColor(R.color.Red));
            // Blinking works by toggling visibility once per call. With one call per tick, the
            // text flashes at 333 ms.
            if (blinkFlag) {
                if (circuitTextView.getVisibility() == View.VISIBLE) {
                    circuitTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuitTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (circuitTextView.getVisibility() == View.INVISIBLE) {
                    circuitTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            circuitTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuitTextView.setVisibility(View.VISIBLE);
        }

        // Bits 12 and 13 flag the supply voltage. 0x2000 blinks it the same way as a circuit name.
        if ((localFaultStatus & 0x3000) != 0) {
            statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((localFaultStatus & 0x2000) != 0) {
                if (statusBarVoltageTextView.getVisibility() == View.VISIBLE) {
                    statusBarVoltageTextView.setVisibility(View.INVISIBLE);
                } else {
                    statusBarVoltageTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (statusBarVoltageTextView.getVisibility() == View.INVISIBLE) {
                    statusBarVoltageTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Gold));
            statusBarVoltageTextView.setVisibility(View.VISIBLE);
        }
    }

    public void goToCompositeView(View view) {
        Intent intent = new Intent(this, CircuitStatusActivity.class);
        startActivity(intent);
    }

    /**
     * Keeps heading current from the accelerometer and magnetometer registered in onResume. Only
     * the latest reading is used, once per tick.
     */
    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        public void onSensorChanged(SensorEvent event) {
            // Other sensor types return early and leave the stored readings untouched.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    System.arraycopy(event.values, 0, mGravs, 0, 3);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(event.values, 0, mGeoMags, 0, 3);
                    break;
                default:
                    return;
            }
            // Both arrays are final and non-null. Until each sensor has reported, one of them
            // still holds its initial zeros.
            if (mGravs != null && mGeoMags != null) {
                // A false result leaves heading at its last value.
                boolean success = SensorManager.getRotationMatrix(mRotationM, mInclinationM, mGravs, mGeoMags);
                if (success) {
                    SensorManager.getOrientation(mRotationM, mOrientation);
                    // Azimuth in radians (-π to π) becomes 0 to 360 degrees after adding 180. For
                    // example, -π/2 gives 90.
                    heading = Math.round(Math.toDegrees(mOrientation[0]) + 180);
                }
            }
        }
    };

}
