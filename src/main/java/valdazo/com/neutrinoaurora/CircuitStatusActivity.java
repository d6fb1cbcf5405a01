/*
 * Runs a live status screen for six circuits, polling shared state in DISTIData and sending framed
 * command bytes through HomeActivity.writeCharacteristic. onResume reads the selected circuit and
 * starts a Timer that posts to a main-thread Handler every 333 ms, then refreshes breaker labels,
 * names, slider progress and fault colours; onPause cancels the timer. Each tick refreshes the
 * displayed currents, advances a shared tick count and runs checkConnection. checkConnection picks
 * at most one frame of its own to write per tick, choosing from a priority chain of DISTIData
 * flags paced by the allReadySentCnt countdown. Breaker and alarm views open their settings
 * screens, and onResume refreshes this screen when it returns to the front.
 */
package valdazo.com.neutrinoaurora;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CircuitStatusActivity extends Activity {

    private static final String TAG = "Neutrino";

    /**
     * Non-null only between startTimer in onResume and the cancel in onPause; onPause sets it to
     * null so a repeated pause does nothing.
     */
    private Timer updateTimer;
    /**
     * Created in onCreate with the no-argument Handler constructor, so it is bound to the main
     * thread's Looper and every tick's view updates run on the UI thread.
     */
    private Handler timeHandler;
    /**
     * One-based circuit number (1 to 6) read from DISTIData on each resume; checkConnection uses
     * it to decide which circuit's current limit to send.
     */
    private int ckt;


    /**
     * Each circuitN group of four views shows the data that DISTIData keeps at index N-1.
     */
    private TextView circuit1CurrentTV;
    private TextView circuit1NameTextView;
    private ProgressBar circuit1ProgressBar;
    private Button circuit1BreakerButton;

    private TextView circuit2CurrentTV;
    private TextView circuit2NameTextView;
    private ProgressBar circuit2ProgressBar;
    private Button circuit2BreakerButton;

    private TextView circuit3CurrentTV;
    private TextView circuit3NameTextView;
    private ProgressBar circuit3ProgressBar;
    private Button circuit3BreakerButton;

    private TextView circuit4CurrentTV;
    private TextView circuit4NameTextView;
    private ProgressBar circuit4ProgressBar;
    private Button circuit4BreakerButton;

    private TextView circuit5CurrentTV;
    private TextView circuit5NameTextView;
    private ProgressBar circuit5ProgressBar;
    private Button circuit5BreakerButton;

    private TextView circuit6CurrentTV;
    private TextView circuit6NameTextView;
    private ProgressBar circuit6ProgressBar;
    private Button circuit6BreakerButton;


    /**
     * Labelled from getAlarmVoltageString, only in populateBreakerButtons.
     */
    private Button alarmVoltageButton;

    private TextView shutDownVoltageTextView;

    /**
     * Shows the sum of the six breaker ratings and turns red above 60; the measured-current total
     * below is rebuilt on every tick.
     */
    private TextView totalBreakerTextView;
    private TextView totalCurrentTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The layout must be inflated before the findViewById calls below, or they find no views.
        setContentView(R.layout.activity_circuit_status);

        circuit1NameTextView = findViewById(R.id.circuit1NameTextView);
        circuit2NameTextView = findViewById(R.id.circuit2NameTextView);
        circuit3NameTextView = findViewById(R.id.circuit3NameTextView);
        circuit4NameTextView = findViewById(R.id.circuit4NameTextView);
        circuit5NameTextView = findViewById(R.id.circuit5NameTextView);
        circuit6NameTextView = findViewById(R.id.circuit6NameTextView);

        circuit1CurrentTV = findViewById(R.id.circuit1AmperageTextView);
        circuit2CurrentTV = findViewById(R.id.circuit2AmperageTextView);
        circuit3CurrentTV = findViewById(R.id.circuit3AmperageTextView);
        circuit4CurrentTV = findViewById(R.id.circuit4AmperageTextView);
        circuit5CurrentTV = findViewById(R.id.circuit5AmperageTextView);
        circuit6CurrentTV = findViewById(R.id.circuit6AmperageTextView);

        circuit1ProgressBar = findViewById(R.id.circuit1ProgressBar);
        circuit2ProgressBar = findViewById(R.id.circuit2ProgressBar);
        circuit3ProgressBar = findViewById(R.id.circuit3ProgressBar);
        circuit4ProgressBar = findViewById(R.id.circuit4ProgressBar);
        circuit5ProgressBar = findViewById(R.id.circuit5ProgressBar);
        circuit6ProgressBar = findViewById(R.id.circuit6ProgressBar);

        circuit1BreakerButton = findViewById(R.id.circuit1BreakerButton);
        circuit2BreakerButton = findViewById(R.id.circuit2BreakerButton);
        circuit3BreakerButton = findViewById(R.id.circuit3BreakerButton);
        circuit4BreakerButton = findViewById(R.id.circuit4BreakerButton);
        circuit5BreakerButton = findViewById(R.id.circuit5BreakerButton);
        circuit6BreakerButton = findViewById(R.id.circuit6BreakerButton);

        shutDownVoltageTextView = findViewById(R.id.shutDownVoltage);
        totalBreakerTextView = findViewById(R.id.totalBreakerTextView);
        totalCurrentTextView = findViewById(R.id.totalCurrentTextView);

        alarmVoltageButton = findViewById(R.id.alarmVoltageButton);

        // The message content is ignored: any message, whatever its what value, runs one full
        // refresh tick, in this order.
        timeHandler = new Handler() {
            @Override
            public void handleMessage(Message m) {
                updateClock();
                updateCurrent();
                updateTickCount();
                // Runs only while DISTIData reports speed-test mode, and always before
                // checkConnection in the same tick.
                if (DISTIData.isSpeedTest()) SessionController.fakeSpeedTest();
                checkConnection();
            }
        };





    }


    @Override
    protected void onPause() {
        super.onPause();
        // cancel stops further TimerTask runs, but a message already posted to timeHandler is
        // still delivered, so one last tick can run after the pause.
        if (updateTimer != null) {
            updateTimer.cancel();
            // purge drops the cancelled task from the timer's queue before the reference is
            // released.
            updateTimer.purge();
            updateTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again on every resume because goToBreakerSet changes the switch state just before
        // another screen opens.
        ckt = DISTIData.getSwitchState();

        // Starts each visit with the keep-screen-on flag cleared; checkConnection sets it again
        // only once both connection flags are true.
        if(((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0))
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The timer's first message cannot be handled until onResume returns on the main thread,
        // so the three refreshes below always run before the first tick.
        startTimer();
        // Breaker labels and the breaker total are refreshed only here, so new limits show when
        // the screen resumes, not on each tick.
        populateBreakerButtons();
        setNamesAndProgress();
        checkFaults();
    }


    /**
     * Creates a new Timer on every call, so it must be paired with the cancel in onPause; a second
     * call without it would leave the first Timer running with no reference to it.
     */
    private void startTimer(){
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer's background thread, so it only posts an
                // empty message and timeHandler does the view work on the main thread.
                timeHandler.sendEmptyMessage(0);
            }};
        updateTimer = new Timer();
        // First run after 333 ms, then 333 ms between runs, about three ticks a second; the tick
        // counts used elsewhere are based on this period.
        updateTimer.schedule(updateTask, 333, 333);
    }


    private void updateClock()
    {
            // "HHmm" gives the 24-hour hour and minute with no separator, e.g. 2:05 pm becomes
            // "1405", four ASCII bytes in clockBuff.
            String formatSimple = "HHmm";

            // Locale.US keeps the formatted digits in plain ASCII whatever the device's locale.
            SimpleDateFormat sdf = new SimpleDateFormat(formatSimple, Locale.US);

            byte[] clockBuff = sdf.format(System.currentTimeMillis()).getBytes(Charset.forName("US-ASCII"));

    }


    // Frames sent to the controller: 0xBD 0xDB, total length, command, payload..., 0xFE
    private void checkConnection()
    {

        // SpeedCounter counts ticks: on the seventh tick, about 2.3 s, the speed text and value
        // are reset to "0.0" and 0 and the count starts over.
        DISTIData.SpeedCounter++;
        if (DISTIData.SpeedCounter >= 7) {
            DISTIData.SpeedCounter = 0;
            DISTIData.SpeedString = "0.0";
            DISTIData.speedHex = 0;
        }

        // Nothing is sent unless both flags are set; otherwise control goes to the final else,
        // which lets the screen turn off again.
        if (DISTIData.isBleReadyFlag() && DISTIData.isVersionAuroraFlag())
        {
            // Requests that expect a reply set allReadySentCnt to 10; each tick lowers it by one,
            // so the next frame goes out on the tenth tick, about 3.3 s later. Example: set to 10
            // on one tick, it falls 9, 8, ... and reaches 0 and sends ten ticks later.
            if (DISTIData.allReadySentCnt != 0)
            {
                DISTIData.allReadySentCnt--;
            }

            if (DISTIData.allReadySentCnt == 0)
            {
                // The if-else chain sets priority: alarm value, then current limit, then Vstat,
                // then names, then status or automatic switching. Only the first pending item is
                // served on a tick; the others wait for later ticks.
                if (DISTIData.isAlarmValueFlag()) {
                    // The length byte counts the whole frame, sync bytes and EOM included. The
                    // 16-bit BCD value goes high byte first: 0x1250 gives bytes 0x12 and 0x50.
                    byte[] setCommand = new byte[7];
                    setCommand[0] = SessionController.SYNC_BYTE_1;
                    setCommand[1] = SessionController.SYNC_BYTE_2;
                    setCommand[2] = 7;
                    setCommand[3] = SessionController.CommandState.ALARMUPDATECMD.getVal();
                    setCommand[4] = (byte) ((DISTIData.getAlarmValueBCD() >> 8) & 0xFF);
                    setCommand[5] = (byte) (DISTIData.getAlarmValueBCD() & 0xFF);
                    setCommand[6] = SessionController.EOM;
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, setCommand);
                    // Cleared right after the write so the value is sent once; allReadySentCnt is
                    // not set here, so another frame can follow on the next tick.
                    DISTIData.setAlarmValueFlag(false);
                } else if (DISTIData.isCurrentLimitFlag()) {
                    // Only the circuit chosen by ckt is sent. If ckt is outside 1 to 6 no case
                    // matches and the flag stays set, so this branch is taken again on every tick
                    // and the later branches are not reached.
                    switch (ckt) {
                        case 1:
                            // A zero limit on a circuit whose slider is not zero takes two ticks.
                            // The first tick sends a slider-zero frame and leaves the limit flag
                            // set. On the next tick the slider reads 0, so the else branch sends
                            // the zero limit and clears the flag. Example: slider 0x40 gives
                            // P1VSET 0x00 on tick one, then P1CSET 0x00 0x00 on tick two.
                            if (DISTIData.getCurrentLimitBCD(0) == 0 && DISTIData.getSliderValue(0) != 0) {
                                DISTIData.setSliderValue(0, (byte) 0);
                                circuit1ProgressBar.setProgress(DISTIData.getSliderValue(0));
                                // The temperature index set point is zeroed together with the
                                // slider for the same circuit.
                                DISTIData.setTemperatureIndexSetPoint(0, (short) 0);
                                // Six-byte frame with one payload byte, the new slider level, here
                                // 0.
                                byte[] setZeroSlider = new byte[6];
                                setZeroSlider[0] = SessionController.SYNC_BYTE_1;
                                setZeroSlider[1] = SessionController.SYNC_BYTE_2;
                                setZeroSlider[2] = 6;
                                setZeroSlider[3] = SessionController.CommandState.P1VSETCMD.getVal();
                                setZeroSlider[4] = 0x00;
                                setZeroSlider[5] = SessionController.EOM;
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, setZeroSlider);

                             } else {
                                // Seven-byte frame with the 16-bit BCD limit, high byte first,
                                // like the alarm frame.
                                byte[] setCurrentCommand = new byte[7];

                                setCurrentCommand[0] = SessionController.SYNC_BYTE_1;
                                setCurrentCommand[1] = SessionController.SYNC_BYTE_2;
                                setCurrentCommand[2] = 7;
                                setCurrentCommand[3] = SessionController.CommandState.P1CSETCMD.getVal();
                                setCurrentCommand[4] = (byte) ((DISTIData.getCurrentLimitBCD(0) >> 8) & 0xFF);
                                setCurrentCommand[5] = (byte) (DISTIData.getCurrentLimitBCD(0) & 0xFF);
                                setCurrentCommand[6] = SessionController.EOM;

                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, setCurrentCommand);

                                // The flag is cleared only after the limit frame itself is sent,
                                // never after the slider-zero frame.
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;

                        // Same two-step sequence as circuit 1, using index 1 and the P2 commands.
                        case 2:
                            if (DISTIData.getCurrentLimitBCD(1) == 0 && DISTIData.getSliderValue(1) != 0) {
                                DISTIData.setSliderValue(1, (byte) 0);
                                circuit2ProgressBar.setProgress(DISTIData.getSliderValue(1));
                                DISTIData.setTemperatureIndexSetPoint(1, (short) 0);
                                byte[] setZeroSlider = new byte[6];
                                setZeroSlider[0] = SessionController.SYNC_BYTE_1;
                                setZeroSlider[1] = SessionController.SYNC_BYTE_2;
                                setZeroSlider[2] = 6;
                                setZeroSlider[3] = SessionController.CommandState.P2VSETCMD.getVal();
                                setZeroSlider[4] = 0x00;
                                setZeroSlider[5] = SessionController.EOM;
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, setZeroSlider);

                            } else {
                            byte[] setCurrentCommand = new byte[7];

                            setCurrentCommand[0] = SessionController.SYNC_BYTE_1;
                            setCurrentCommand[1] = SessionController.SYNC_BYTE_2;
                            setCurrentCommand[2] = 7;
                            setCurrentCommand[3] = SessionController.CommandState.P2CSETCMD.getVal();
                            setCurrentCommand[4] = (byte) ((DISTIData.getCurrentLimitBCD(1) >> 8) & 0xFF);
                            setCurrentCommand[5] = (byte) (DISTIData.getCurrentLimitBCD(1) & 0xFF);
                            setCurrentCommand[6] = SessionController.EOM;

                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, setCurrentCommand);

                            DISTIData.setCurrentLimitFlag(false);
                            }
                            break;

                        // Same sequence for circuit 3, index 2, P3 commands.
                        case 3:
                            if (DISTIData.getCurrentLimitBCD(2) == 0 && DISTIData.getSliderValue(2) != 0) {
                                DISTIData.setSliderValue(2, (byte) 0);
                                circuit3ProgressBar.setProgress(DISTIData.getSliderValue(2));
                                DISTIData.setTemperatureIndexSetPoint(2, (short) 0);
                                byte[] setZeroSlider = new byte[6];
                                setZeroSlider[0] = SessionController.SYNC_BYTE_1;
                                setZeroSlider[1] = SessionController.SYNC_BYTE_2;
                                setZeroSlider[2] = 6;
                                setZeroSlider[3] = SessionController.CommandState.P3VSETCMD.getVal();
                                setZeroSlider[4] = 0x00;
                                setZeroSlider[5] = SessionController.EOM;
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, setZeroSlider);

                            } else {
                                byte[] setCurrentCommand = new byte[7];

                                setCurrentCommand[0] = SessionController.SYNC_BYTE_1;
                                setCurrentCommand[1] = SessionController.SYNC_BYTE_2;
                                setCurrentCommand[2] = 7;
                                setCurrentCommand[3] = SessionController.CommandState.P3CSETCMD.getVal();
                                setCurrentCommand[4] = (byte) ((DISTIData.getCurrentLimitBCD(2) >> 8) & 0xFF);
                                setCurrentCommand[5] = (byte) (DISTIData.getCurrentLimitBCD(2) & 0xFF);
                                setCurrentCommand[6] = SessionController.EOM;

                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, setCurrentCommand);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;

                        // Same sequence for circuit 4, index 3, P4 commands.
                        case 4:
                            if (DISTIData.getCurrentLimitBCD(3) == 0 && DISTIData.getSliderValue(3) != 0) {
                                DISTIData.setSliderValue(3, (byte) 0);
                                circuit4ProgressBar.setProgress(DISTIData.getSliderValue(3));
                                DISTIData.setTemperatureIndexSetPoint(3, (short) 0);
                                byte[] setZeroSlider = new byte[6];
                                setZeroSlider[0] = SessionController.SYNC_BYTE_1;
                                setZeroSlider[1] = SessionController.SYNC_BYTE_2;
                                setZeroSlider[2] = 6;
                                setZeroSlider[3] = SessionController.CommandState.P4VSETCMD.getVal();
                                setZeroSlider[4] = 0x00;
                                setZeroSlider[5] = SessionController.EOM;
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, setZeroSlider);

                            } else {
                                byte[] setCurrentCommand = new byte[7];

                                setCurrentCommand[0] = SessionController.SYNC_BYTE_1;
                                setCurrentCommand[1] = SessionController.SYNC_BYTE_2;
                                setCurrentCommand[2] = 7;
                                setCurrentCommand[3] = SessionController.CommandState.P4CSETCMD.getVal();
                                setCurrentCommand[4] = (byte) ((DISTIData.getCurrentLimitBCD(3) >> 8) & 0xFF);
                                setCurrentCommand[5] = (byte) (DISTIData.getCurrentLimitBCD(3) & 0xFF);
                                setCurrentCommand[6] = SessionController.EOM;

                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, setCurrentCommand);

                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;

                        // Same sequence for circuit 5, index 4, P5 commands.
                        case 5:
                            if (DISTIData.getCurrentLimitBCD(4) == 0 && DISTIData.getSliderValue(4) != 0) {
                                DISTIData.setSliderValue(4, (byte) 0);
                                circuit5ProgressBar.setProgress(DISTIData.getSliderValue(4));
                                DISTIData.setTemperatureIndexSetPoint(4, (short) 0);
                                byte[] setZeroSlider = new byte[6];
                                setZeroSlider[0] = SessionController.SYNC_BYTE_1;
                                setZeroSlider[1] = SessionController.SYNC_BYTE_2;
                                setZeroSlider[2] = 6;
                                setZeroSlider[3] = SessionController.CommandState.P5VSETCMD.getVal();
                                setZeroSlider[4] = 0x00;
                                setZeroSlider[5] = SessionController.EOM;
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, setZeroSlider);

                            } else {
                                byte[] setCurrentCommand = new byte[7];

                                setCurrentCommand[0] = SessionController.SYNC_BYTE_1;
                                setCurrentCommand[1] = SessionController.SYNC_BYTE_2;
                                setCurrentCommand[2] = 7;
                                setCurrentCommand[3] = SessionController.CommandState.P5CSETCMD.getVal();
                                setCurrentCommand[4] = (byte) ((DISTIData.getCurrentLimitBCD(4) >> 8) & 0xFF);
                                setCurrentCommand[5] = (byte) (DISTIData.getCurrentLimitBCD(4) & 0xFF);
                                setCurrentCommand[6] = SessionController.EOM;

                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, setCurrentCommand);

                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;

                        // Same sequence for circuit 6, index 5, P6 commands.
                        case 6:
                            if (DISTIData.getCurrentLimitBCD(5) == 0 && DISTIData.getSliderValue(5) != 0) {
                                DISTIData.setSliderValue(5, (byte) 0);
                                circuit6ProgressBar.setProgress(DISTIData.getSliderValue(5));
                                DISTIData.setTemperatureIndexSetPoint(5, (short) 0);
                                byte[] setZeroSlider = new byte[6];
                                setZeroSlider[0] = SessionController.SYNC_BYTE_1;
                                setZeroSlider[1] = SessionController.SYNC_BYTE_2;
                                setZeroSlider[2] = 6;
                                setZeroSlider[3] = SessionController.CommandState.P6VSETCMD.getVal();
                                setZeroSlider[4] = 0x00;
                                setZeroSlider[5] = SessionController.EOM;
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, setZeroSlider);

                            } else {
                                byte[] setCurrentCommand = new byte[7];

                                setCurrentCommand[0] = SessionController.SYNC_BYTE_1;
                                setCurrentCommand[1] = SessionController.SYNC_BYTE_2;
                                setCurrentCommand[2] = 7;
                                setCurrentCommand[3] = SessionController.CommandState.P6CSETCMD.getVal();
                                setCurrentCommand[4] = (byte) ((DISTIData.getCurrentLimitBCD(5) >> 8) & 0xFF);
                                setCurrentCommand[5] = (byte) (DISTIData.getCurrentLimitBCD(5) & 0xFF);
                                setCurrentCommand[6] = SessionController.EOM;

                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, setCurrentCommand);

                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;

                    }

                } else if (DISTIData.isVstatFlag())
                {
                    // Five-byte frame with no payload. Setting allReadySentCnt to 10 holds back
                    // further frames for ten ticks while the reply is awaited.
                    byte[] setCommand = new byte[5];

                    setCommand[0] = SessionController.SYNC_BYTE_1;
                    setCommand[1] = SessionController.SYNC_BYTE_2;
                    setCommand[2] = 5;
                    setCommand[3] = SessionController.CommandState.CIRCUITVSTATCMD.getVal();
                    setCommand[4] = SessionController.EOM;
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, setCommand);
                    DISTIData.setVstatFlag(false);
                    DISTIData.allReadySentCnt = 10;

                } else if (DISTIData.isSendNameFlag())  {
                    // Same empty-payload request shape, asking for the circuit names, followed by
                    // the same ten-tick wait.
                    byte[] setCommand = new byte[5];

                    setCommand[0] = SessionController.SYNC_BYTE_1;
                    setCommand[1] = SessionController.SYNC_BYTE_2;
                    setCommand[2] = 5;
                    setCommand[3] = SessionController.CommandState.CKTNAMESREQCMD.getVal();
                    setCommand[4] = SessionController.EOM;
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, setCommand);
                    DISTIData.allReadySentCnt = 10;
                    // Raises the version request flag only when no version request has been sent
                    // and no version has been received.
                    if(!DISTIData.isVersionReqSentFlag() && !DISTIData.isVersionReceivedFlag())
                        DISTIData.setSendVersionReqFlag(true);

                    DISTIData.setSendNameFlag(false);

                } else if ((DISTIData.autoON < 1) && (DISTIData.autoOFF < 1))
                {
                    requestStatusUpdate();
                }
                else
                {
                    byte[] setCommand;
                    byte val;
                    byte channel = 0;
                    // autoMask selects one circuit: 0x01 is channel 0 with P1VSET, up to 0x20,
                    // which is channel 5 with P6VSET. Any other value leaves val at 0 and channel
                    // at 0.
                    switch (DISTIData.autoMask) {
                        case 0x01:
                            val = SessionController.CommandState.P1VSETCMD.getVal();
                            channel = 0;
                            break;
                        case 0x02:
                            val = SessionController.CommandState.P2VSETCMD.getVal();
                            channel = 1;
                            break;
                        case 0x04:
                            val = SessionController.CommandState.P3VSETCMD.getVal();
                            channel = 2;
                            break;
                        case 0x08:
                            val = SessionController.CommandState.P4VSETCMD.getVal();
                            channel = 3;
                            break;
                        case 0x10:
                            val = SessionController.CommandState.P5VSETCMD.getVal();
                            channel = 4;
                            break;
                        case 0x20:
                            val = SessionController.CommandState.P6VSETCMD.getVal();
                            channel = 5;
                            break;

                        default:
                            val = 0;
                    }
                    // If the masked circuit has nothing pending, this tick polls status instead,
                    // and the loop below moves the mask on. Example: autoON 0x04 with autoMask
                    // 0x01 sends a status request now and leaves the mask at 0x04 for the next
                    // turn.
                    if (((DISTIData.autoON & DISTIData.autoMask) == 0) && ((DISTIData.autoOFF & DISTIData.autoMask) == 0))
                    {
                            requestStatusUpdate();
                    } else
                    {
                        // On takes precedence when both bits are set. On restores the stored PWM
                        // set point and off sets the slider to 0. Only the bit that was served is
                        // cleared, so a pending off stays for a later pass.
                        if ((DISTIData.autoON & DISTIData.autoMask) != 0) {
                            DISTIData.setSliderValue(channel, DISTIData.getTemperaturePwmSetPoint(channel));
                            DISTIData.autoON &= ~DISTIData.autoMask;
                        } else {
                            DISTIData.setSliderValue(channel, (byte) 0);
                            DISTIData.autoOFF &= ~DISTIData.autoMask;
                        }
                        // Six-byte slider frame for the selected channel. No wait count is set, so
                        // the next tick can send again.
                        setCommand = new byte[6];
                        setCommand[0] = SessionController.SYNC_BYTE_1;
                        setCommand[1] = SessionController.SYNC_BYTE_2;
                        setCommand[2] = 6;
                        setCommand[3] = val;
                        setCommand[4] = DISTIData.getSliderValue(channel);
                        setCommand[5] = SessionController.EOM;
                        HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, setCommand);

                        // Mirrors the new slider value onto that circuit's progress bar.
                        switch(channel)
                        {
                            case 0:
                                circuit1ProgressBar.setProgress(DISTIData.getSliderValue(channel));
                                break;
                            case 1:
                                circuit2ProgressBar.setProgress(DISTIData.getSliderValue(channel));
                                break;
                            case 2:
                                circuit3ProgressBar.setProgress(DISTIData.getSliderValue(channel));
                                break;
                            case 3:
                                circuit4ProgressBar.setProgress(DISTIData.getSliderValue(channel));
                                break;
                            case 4:
                                circuit5ProgressBar.setProgress(DISTIData.getSliderValue(channel));
                                break;
                            case 5:
                                circuit6ProgressBar.setProgress(DISTIData.getSliderValue(channel));
                                break;
                            default:
                                break;
                        }
                    }

                    // Advance the mask to the next circuit with a pending auto on/off, checking at most six
                    byte i = 0;
                    do
                    {
                        // Shifting 0x20 gives 64, which wraps back to 1, so the mask cycles
                        // through 0x01 to 0x20. Example: mask 0x20 with only circuit 2 pending
                        // becomes 1 (nothing pending, i=1), then 2 (pending, stop). With nothing
                        // pending anywhere, six shifts bring the mask back to its start.
                        DISTIData.autoMask <<= 1;
                        if (DISTIData.autoMask >= 64) {
                            DISTIData.autoMask = 1;
                        }
                        if ((DISTIData.autoON & DISTIData.autoMask) == 0 && (DISTIData.autoOFF & DISTIData.autoMask) == 0) {
                            i++;
                        } else {
                            i = 6;
                        }
                    } while (i < 6);
                }

            }

           // The flag is cleared before the refresh, so each received update repaints names and
           // sliders once.
           if (DISTIData.isUpdateReceivedFlag()) {
                DISTIData.setUpdateReceivedFlag(false);
                setNamesAndProgress();
            }

            // Runs on every connected tick, and this is what makes faulted names blink. Each call
            // toggles visibility once, so a name is shown for 333 ms and hidden for 333 ms.
            checkFaults();

            // Keeps the display awake only while the connection flags are true.
            if(((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0))
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // Called on every connected tick, after this tick's frame has been chosen.
            SessionController.checkAutoCircuit();
        } else {
            // When not connected, the per-tick fault check is skipped, so a name hidden mid-blink
            // stays hidden until a later connected tick or onResume calls checkFaults.
            if(((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0))
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Sends the five-byte status request and starts the ten-tick wait, about 3.3 s, before
     * checkConnection sends anything else. Both the idle path and the auto path use it.
     */
    private void requestStatusUpdate()
    {
        byte[] statusRequest = new byte[5];
        statusRequest[0] = SessionController.SYNC_BYTE_1;
        statusRequest[1] = SessionController.SYNC_BYTE_2;
        statusRequest[2] = 5;
        statusRequest[3] = SessionController.CommandState.STATUSREQCMD.getVal();
        statusRequest[4] = SessionController.EOM;
        HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, statusRequest);
        DISTIData.allReadySentCnt = 10;

    }
    /**
     * Expects each current string in the form "DD.DD": characters 0, 1, 3 and 4 are digits and
     * index 2 is skipped. A string shorter than five characters would throw
     * StringIndexOutOfBoundsException from charAt.
     */
    private void updateCurrent()
    {

        short currentBCD;
        int results_temp= 0;
        String current_string;

        byte i;

        for (i = 0; i < 6; i++) {
            current_string = DISTIData.getCircuitCurrentValuesString(i);

            // Pack the digits of "DD.DD" into BCD nibbles
            currentBCD = (short)((current_string.charAt(0) << 12) & 0xF000);
            currentBCD |= (short)((current_string.charAt(1) << 8) & 0x0F00);
            currentBCD |= (short)((current_string.charAt(3) << 4) & 0x00F0);
            currentBCD |= (short)(((current_string.charAt(4)) & 0x000F));

            // Adds the circuit's value in hundredths of an amp: 0x1234 gives 4 + 3*10 + 2*100 +
            // 1*1000 = 1234, meaning 12.34 A. The masks are int-wide, so a short that is negative
            // after sign extension still decodes correctly.
            results_temp += (( (currentBCD) & 0x000F) + ((( (currentBCD) & 0x00F0)  >>> 4) * 10))
                    + ((((currentBCD) & 0x0F00) >>> 8) * 100)
                    + ((((currentBCD) & 0xF000) >>> 12) * 1000) ;

            // Stores the packed value for each circuit in DISTIData on every tick.
            DISTIData.setCurrentBCD(i, currentBCD);

            switch (i) {
                case 0:
                    circuit1CurrentTV.setText(current_string);
                    break;
                case 1:
                    circuit2CurrentTV.setText(current_string);
                    break;
                case 2:
                    circuit3CurrentTV.setText(current_string);
                    break;
                case 3:
                    circuit4CurrentTV.setText(current_string);
                    break;
                case 4:
                    circuit5CurrentTV.setText(current_string);
                    break;
                case 5:
                    circuit6CurrentTV.setText(current_string);
                    break;
                default:
                    break;
            }
        }

        String totalCstring = Integer.toString(results_temp);

        // Pads with leading zeros to a multiple of four digits. Example: total 735 gives "0" +
        // "735" = "0735", shown as "07.35 A". A total of 10000 hundredths or more pads to eight
        // digits, and only the first four are shown.
        if((totalCstring.length()%4) != 0)
        {
            totalCstring = "0000".substring(totalCstring.length() % 4) + totalCstring;
        }

        char c;
        char d;
        char e;
        char f;

        c = totalCstring.charAt(0);
        d = totalCstring.charAt(1);
        e = totalCstring.charAt(2);
        f = totalCstring.charAt(3);
        // The point goes two digits from the right because the sum is in hundredths.
        totalCstring = Character.toString(c) + Character.toString(d) + "." + Character.toString(e) + Character.toString(f)+ " A";
        totalCurrentTextView.setText(totalCstring);
    }

    /**
     * Copies names and slider levels from DISTIData. Runs on resume and whenever checkConnection
     * sees the update-received flag.
     */
    private void setNamesAndProgress()
    {
        circuit1NameTextView.setText(DISTIData.getCircuitNameSettingString(0));
        circuit1ProgressBar.setProgress(DISTIData.getSliderValue(0));

        circuit2NameTextView.setText(DISTIData.getCircuitNameSettingString(1));
        circuit2ProgressBar.setProgress(DISTIData.getSliderValue(1));

        circuit3NameTextView.setText(DISTIData.getCircuitNameSettingString(2));
        circuit3ProgressBar.setProgress(DISTIData.getSliderValue(2));

        circuit4NameTextView.setText(DISTIData.getCircuitNameSettingString(3));
        circuit4ProgressBar.setProgress(DISTIData.getSliderValue(3));

        circuit5NameTextView.setText(DISTIData.getCircuitNameSettingString(4));
        circuit5ProgressBar.setProgress(DISTIData.getSliderValue(4));

        circuit6NameTextView.setText(DISTIData.getCircuitNameSettingString(5));
        circuit6ProgressBar.setProgress(DISTIData.getSliderValue(5));

        // The shutdown voltage string is set here with the names, not on each tick.
        shutDownVoltageTextView.setText(DISTIData.getShutdownVoltageString());

    }

    private void updateTickCount()
    {
        // tickCount is a static field in DISTIData, so its value outlives this activity instance.
        DISTIData.tickCount += 1;
        // 10800 ticks at 333 ms is about 3596 s, roughly an hour. The count then restarts and the
        // sunset calculation flag is raised.
        if(DISTIData.tickCount >= 10800)
        {
            DISTIData.tickCount = 0;
            DISTIData.setCalculateSunSet(true);
        }
    }

    // Two fault bits per circuit: any set shows red, the upper one also blinks the name
    private void checkFaults() {

        // Circuit n (1 to 6) uses bits 2(n-1) and 2(n-1)+1, giving masks 0x0003, 0x000C and so on
        // up to 0x0C00. Example: 0x0008 makes circuit 2 red and blinking, while 0x0004 makes it
        // red and steady.
        short localFaultStatus = DISTIData.getFaultStatus();

        if((localFaultStatus & 0x0003) != 0)
        {
            circuit1NameTextView.setTextColor(getResources().getColor(R.color.Red));
            // With the upper bit set, visibility flips on each call. With only the lower bit set,
            // a name that blinking left hidden is made visible again.
            if((localFaultStatus & 0x0002) != 0)
            {
                if (circuit1NameTextView.getVisibility() == View.VISIBLE) {
                    circuit1NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit1NameTextView.setVisibility(View.VISIBLE);
                }
            } else if (circuit1NameTextView.getVisibility() == View.INVISIBLE)
            {
                circuit1NameTextView.setVisibility(View.VISIBLE);
            }
        } else
            {
                // A cleared fault restores gold text and forces the name visible, even if it was
                // hidden mid-blink.
                circuit1NameTextView.setTextColor(getResources().getColor(R.color.Gold));
                circuit1NameTextView.setVisibility(View.VISIBLE);
            }

        if((localFaultStatus & 0x000C) != 0)
        {
            circuit2NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if((localFaultStatus & 0x0008) != 0)
            {
                if (circuit2NameTextView.getVisibility() == View.VISIBLE) {
                    circuit2NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit2NameTextView.setVisibility(View.VISIBLE);
                }
            } else if (circuit2NameTextView.getVisibility() == View.INVISIBLE)
            {
                circuit2NameTextView.setVisibility(View.VISIBLE);
            }
        } else
        {
            circuit2NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit2NameTextView.setVisibility(View.VISIBLE);
        }

        if((localFaultStatus & 0x0030) != 0)
        {
            circuit3NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if((localFaultStatus & 0x0020) != 0)
            {
                if (circuit3NameTextView.getVisibility() == View.VISIBLE) {
                    circuit3NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit3NameTextView.setVisibility(View.VISIBLE);
                }
            } else if (circuit3NameTextView.getVisibility() == View.INVISIBLE)
            {
                circuit3NameTextView.setVisibility(View.VISIBLE);
            }
        } else
        {
            circuit3NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit3NameTextView.setVisibility(View.VISIBLE);
        }

        if((localFaultStatus & 0x00C0) != 0)
        {
            circuit4NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if((localFaultStatus & 0x0080) != 0)
            {
                if (circuit4NameTextView.getVisibility() == View.VISIBLE) {
                    circuit4NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit4NameTextView.setVisibility(View.VISIBLE);
                }
            } else if (circuit4NameTextView.getVisibility() == View.INVISIBLE)
            {
                circuit4NameTextView.setVisibility(View.VISIBLE);
            }
        } else
        {
            circuit4NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit4NameTextView.setVisibility(View.VISIBLE);
        }

        if((localFaultStatus & 0x0300) != 0)
        {
            circuit5NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if((localFaultStatus & 0x0200) != 0)
            {
                if (circuit5NameTextView.getVisibility() == View.VISIBLE) {
                    circuit5NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit5NameTextView.setVisibility(View.VISIBLE);
                }
            } else if (circuit5NameTextView.getVisibility() == View.INVISIBLE)
            {
                circuit5NameTextView.setVisibility(View.VISIBLE);
            }
        } else
        {
            circuit5NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit5NameTextView.setVisibility(View.VISIBLE);
        }

        if((localFaultStatus & 0x0C00) != 0)
        {
            circuit6NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if((localFaultStatus & 0x0800) != 0)
            {
                if (circuit6NameTextView.getVisibility() == View.VISIBLE) {
                    circuit6NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit6NameTextView.setVisibility(View.VISIBLE);
                }
            } else if (circuit6NameTextView.getVisibility() == View.INVISIBLE)
            {
                circuit6NameTextView.setVisibility(View.VISIBLE);
            }
        } else
        {
            circuit6NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit6NameTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each circuit's BCD limit is turned into a table index by
     * CircuitBreakerSetActivity.getBreakerValBCDindex, and DISTIData.getBreakerVal turns that
     * index into a rating. The six ratings are summed as a double.
     */
    private void populateBreakerButtons()
    {
        double TotalCurrent = DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(0)));
        TotalCurrent += DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(1)));
        TotalCurrent += DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(2)));
        TotalCurrent += DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(3)));
        TotalCurrent += DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(4)));
        TotalCurrent += DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(5)));

        // The loop sets one label per pass; each button shows its own circuit's BCD limit
        // formatted by breakerBCD2String.
        for (byte i = 0; i < 6; i++) {
            switch (i) {
                case 0:
                    circuit1BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(0)));
                    break;
                case 1:
                    circuit2BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(1)));
                    break;
                case 2:
                    circuit3BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(2)));
                    break;
                case 3:
                    circuit4BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(3)));
                    break;
                case 4:
                    circuit5BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(4)));
                    break;
                case 5:
                    circuit6BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(5)));
                    break;
                default:
                    break;
            }
        }

        alarmVoltageButton.setText(DISTIData.getAlarmVoltageString());


        // "%4.2f A" gives two decimals, e.g. 45.5 becomes "45.50 A". String.format uses the
        // default locale, so the decimal separator follows the device's settings.
        totalBreakerTextView.setText(String.format("%4.2f A", TotalCurrent));
        // Strictly above 60 turns red; exactly 60.00 stays gold.
        if(TotalCurrent > 60)
                totalBreakerTextView.setTextColor(getResources().getColor(R.color.Red));
        else totalBreakerTextView.setTextColor(getResources().getColor(R.color.Gold));
    }

    /**
     * The view's tag must be a String holding an integer; otherwise the cast or parse throws
     * before the switch state is changed. The stored number is read back into ckt when this screen
     * resumes.
     */
    public void goToBreakerSet(View v) {
        int tag = Integer.parseInt((String) v.getTag());
        DISTIData.setSwitchState(tag);
        Intent intent = new Intent(this, CircuitBreakerSetActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the alarm voltage screen. onPause stops this screen's timer while the other screen is
     * on top.
     */
    public void goToAlarmSet(View v) {
        Intent intent = new Intent(this, VoltageAlarmSetActivity.class);
        startActivity(intent);
    }

}
