/*
 * Edits the automatic-control settings of one circuit, chosen by DISTIData.getSwitchState(), and
 * writes them back to DISTIData when the activity pauses. onResume loads the circuit's packed
 * setPoint, relay byte and mode word (setView), fills the spinners for the loaded mode
 * (populateSpinners), then selects the stored entries (setSpinner). Spinner listeners route user
 * choices into updateTEMP, updatePWM, updateMODE and updateMOM, which repack the chosen indexes
 * into setPoint, progRelay and cktMode and set saveFlag. The two block flags keep selections made
 * from code from running those update methods again.
 */
package valdazo.com.neutrinoaurora;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class AutoSetActivity extends Activity {
    private static final String TAG = "Auto Circuit";
    /**
     * Mode taken from setPoint bits 12-15. It selects the list shown in autoControlSpinner and
     * which polarity and PWM rules apply. Mode 7 keeps its choices in progRelay instead of
     * setPoint.
     */
    private byte autoMode=0;
    /**
     * Label strings for the current mode's list. autoValueTextView shows altArray[index], and its
     * length bounds temp_ptr in setSpinner.
     */
    private String[] altArray;
    private String[] pwmArray;
    /**
     * Auto-control list index, unpacked from setPoint bits 0-5 or, in mode 7, from progRelay bits
     * 0-1.
     */
    private int temp_ptr;
    /**
     * PWM list index, unpacked from setPoint bits 7-11 or progRelay bits 2-6. updateTEMP reuses it
     * when a nonzero entry is picked.
     */
    private int pwm_ptr;
    /**
     * Entry counts that setSpinner checks stored indexes against before selecting them.
     */
    private int temp_length;
    private int pwm_length;
    private int mom_length;
    private int mode_length;
    /**
     * Circuit mode word from DISTIData.generalStore1. Bits 0-3 equal to 2 mark a momentary
     * circuit, and bits 8-11 hold the momentary spinner index.
     */
    private short cktMode;
    private boolean momentary;
    /**
     * From DISTIData.isCircuitPWMFlag. When set, nonzero selections are forced to the last index
     * of DISTIData.pwmValuesArray.
     */
    private boolean switched;
    /**
     * True only once relay data has been received. It picks the longer mode list and lets mode 7
     * keep a relay selection.
     */
    private boolean relayEnabled;

    /**
     * Packed setting: bits 12-15 mode, bits 7-11 PWM index, bit 6 set when the polarity switch is
     * off, bits 0-5 auto-control index. Example: mode 1, index 5 and PWM 3 give 0x1000 | 0x180 | 5
     * = 0x1185.
     */
    private short setPoint;
    /**
     * Relay byte used in mode 7: bits 0-1 hold the relay selection and bits 2 and up the PWM
     * index.
     */
    private byte progRelay;
    /**
     * Circuit number, 1-based; every DISTIData array access uses ckt - 1.
     */
    private int ckt;
    /**
     * Set by edits and by range errors; onPause writes setPoint and progRelay only when it is set.
     */
    private boolean saveFlag;
    /**
     * Set when code moves the PWM spinner (updateMOM); the PWM listener clears it and skips its
     * own update.
     */
    private boolean blockUpdate; //To prevent update loop
    /** Set by setSpinner; the mode listener clears it and skips its own update. */
    private boolean blockModeUpdate;

    private Spinner autoControlSpinner;
    private Spinner pwmSetSpinner;
    private Spinner momentarySpinner;
    private Spinner modeSetSpinner;
    private TextView circuitNameTextView;
    private TextView autoValueTextView;
    private TextView circuitPWM;
    private Switch circuitPolarity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_set);
        autoControlSpinner = findViewById(R.id.autoSpinner);
        pwmSetSpinner = findViewById(R.id.pwmSpinner);
        momentarySpinner = findViewById(R.id.momSpinner);
        modeSetSpinner = findViewById(R.id.modeSpinner);
        circuitNameTextView = findViewById(R.id.circuitNameTextView);
        autoValueTextView = findViewById(R.id.autoSelectionTextView);
        circuitPWM = findViewById(R.id.PWMsettingTextView);
        circuitPolarity = findViewById(R.id.circuitActivityPolarity);


        autoControlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int Temp, long id) {
               updateTEMP(Temp);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        pwmSetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int Pwm, long id) {
                // Skips one selection made from code (updateMOM), so the PWM index it set is not
                // rewritten by updatePWM.
                if (blockUpdate) {
                    blockUpdate = false;
                }
                else {
                    updatePWM(Pwm);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        modeSetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int Mode, long id) {
                updateMODE(Mode);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        momentarySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int Pulse, long id) {
                updateMOM(Pulse);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The switch mirrors bit 6 inverted: checked clears it, unchecked sets it. In mode 7 the
        // change alone does not mark a save.
        circuitPolarity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (circuitPolarity.isChecked()) {
                    setPoint &= ~0x40;
                } else {
                    setPoint |= 0x40;
                }
                if (autoMode != 7) {
                    saveFlag = true;
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A circuit whose twelve setting bits and relay byte are all zero is stored as plain 0,
        // dropping any leftover mode bits. For example, 0x3000 is saved as 0, even when nothing
        // was edited.
        if ((setPoint & 0xfff) == 0 && progRelay == 0) {
            setPoint = 0;
            saveFlag = true;
        }
        // Both values go to slot ckt - 1, and the flags tell DISTIData that new values are
        // waiting.
        if (saveFlag) {
            DISTIData.setTemperatureIndexSetPoint(ckt - 1, setPoint);
            DISTIData.setTemperatureSetPointFlag(true);
            DISTIData.setProgRelay(ckt - 1, progRelay);
            DISTIData.setProgRelaySaveFlag(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before loading. setView, populateSpinners and setSpinner must run in this order,
        // since each uses fields the one before sets: autoMode and relayEnabled, then the list
        // lengths.
        saveFlag=false;
        setView();
        populateSpinners();
        setSpinner();
    }

    private void setView() {
        ckt = DISTIData.getSwitchState();
        switched = DISTIData.isCircuitPWMFlag(ckt - 1);
        circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt-1));

        setPoint = DISTIData.getTemperatureIndexSetPoint(ckt-1);
        // Example: 0x2045 gives mode 2. The shift works on the sign-extended value, so a setPoint
        // with bit 15 set gives a negative mode, which falls to the default cases below.
        autoMode = (byte) ((setPoint & (~0xfff))>> 12);
        cktMode = DISTIData.generalStore1[ckt-1];
        momentary = ((cktMode&0xf) == 2);

        // Without received relay data, the relay byte is treated as zero instead of read.
        if(DISTIData.isProgRelayReceivedFlag()) {
            relayEnabled = true;
            progRelay = DISTIData.getProgRelay(ckt-1);
        }
        else {
            relayEnabled = false;
            progRelay = 0;
        }
        // Sets the switch's visibility and checked state from the loaded bit 6.
        updateCircuitPolarity();
    }

    private void populateSpinners() {

        ArrayAdapter<CharSequence> modeArrayAdapter;

        // mode_length from the chosen list limits which stored modes setSpinner accepts. A mode
        // past the end of the shorter list is reported as a range error and reset.
        if (relayEnabled) {//Use longer spinner
            modeArrayAdapter = ArrayAdapter.createFromResource(this, R.array.autoModeArray, R.layout.spinner_item);
        }
        else { //smaller spinner
            modeArrayAdapter = ArrayAdapter.createFromResource(this, R.array.autoModeArray2, R.layout.spinner_item);
        }
        modeSetSpinner.setAdapter(modeArrayAdapter);
        mode_length=modeArrayAdapter.getCount();
        // Needs autoMode already loaded; it also sets temp_length.
        updateAutoControlSpinner();
        if (momentary) {
            momentarySpinner.setVisibility(View.VISIBLE);
        }
        else momentarySpinner.setVisibility(View.GONE);

        // The label strings and the adapter come from the same resource, so pwmArray[i] is the
        // text of spinner entry i.
        pwmArray = getResources().getStringArray(R.array.pwm_set_array);
        pwm_length = pwmArray.length;
        ArrayAdapter<CharSequence> pwmArrayAdapter = ArrayAdapter.createFromResource(this, R.array.pwm_set_array, R.layout.spinner_item);
        pwmArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        pwmSetSpinner.setAdapter(pwmArrayAdapter);

        ArrayAdapter<CharSequence> momArrayAdapter = ArrayAdapter.createFromResource(this, R.array.momArray, R.layout.spinner_item);
        mom_length = momArrayAdapter.getCount();
        momArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        momentarySpinner.setAdapter(momArrayAdapter);
    }

    private void updateAutoControlSpinner() {
        ArrayAdapter<CharSequence> autoArrayAdapter;
        // Modes 0 and 1 share one temperature list. Mode 2, modes 8 and above, and negative modes
        // use another. Temperature and speed lists follow the DISTIData unit settings. For modes 3
        // and 7 the label strings come from a different array than the spinner entries.
        switch (autoMode) {
            case 0:
            case 1:
                if (DISTIData.istempFahrenheit()) {
                    altArray = getResources().getStringArray(R.array.temp_long_array_f);
                    autoArrayAdapter = ArrayAdapter.createFromResource(this, R.array.temp_long_array_f, R.layout.spinner_item);
                }
                else {
                    altArray = getResources().getStringArray(R.array.temp_long_array_c);
                    autoArrayAdapter = ArrayAdapter.createFromResource(this, R.array.temp_long_array_c, R.layout.spinner_item);
                }
                break;
            case 2:
                if (DISTIData.istempFahrenheit()) {  //Set insert temperatures
                    altArray = getResources().getStringArray(R.array.temperature_array_f);
                    autoArrayAdapter = ArrayAdapter.createFromResource(this, R.array.temperature_array_f, R.layout.spinner_item);
                }
                else {
                    altArray = getResources().getStringArray(R.array.temperature_array_c);
                    autoArrayAdapter = ArrayAdapter.createFromResource(this, R.array.temperature_array_c, R.layout.spinner_item);
                }
                break;
            case 3:
                altArray = getResources().getStringArray(R.array.sunTimeArrayL);
                autoArrayAdapter = ArrayAdapter.createFromResource(this, R.array.sunTimeArray, R.layout.spinner_item);
                break;
            case 4:
            case 5:
                if (DISTIData.isMilesPerHour()) {
                    altArray = getResources().getStringArray(R.array.speedArrayMPH);
                    autoArrayAdapter = ArrayAdapter.createFromResource(this, R.array.speedArrayMPH, R.layout.spinner_item);
                }
                else {
                    altArray = getResources().getStringArray(R.array.speedArrayKPH);
                    autoArrayAdapter = ArrayAdapter.createFromResource(this, R.array.speedArrayKPH, R.layout.spinner_item);
                }
                break;
            case 6:
                altArray = getResources().getStringArray(R.array.brakeSenseArray);
                autoArrayAdapter = ArrayAdapter.createFromResource(this, R.array.brakeSenseArray, R.layout.spinner_item);
                break;
            case 7:
                altArray = getResources().getStringArray(R.array.relayArrayL);
                autoArrayAdapter = ArrayAdapter.createFromResource(this, R.array.relayArray, R.layout.spinner_item);
                break;
            default:  //set in main temperatures
                if (DISTIData.istempFahrenheit()) {
                    altArray = getResources().getStringArray(R.array.temperature_array_f);
                    autoArrayAdapter = ArrayAdapter.createFromResource(this, R.array.temperature_array_f, R.layout.spinner_item);
                }
                else {
                    altArray = getResources().getStringArray(R.array.temperature_array_c);
                    autoArrayAdapter = ArrayAdapter.createFromResource(this, R.array.temperature_array_c, R.layout.spinner_item);
                }
                break;
        }
        // temp_length comes from the label array, not the adapter count.
        temp_length = altArray.length;
        autoArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        autoControlSpinner.setAdapter(autoArrayAdapter);
    }

    /**
     * Unpacks the stored indexes and selects them, checking each one against its list length.
     * Example: setPoint 0x2045 in mode 2 gives polarity off, temp_ptr 5 and pwm_ptr 0.
     */
    private void setSpinner() {
        boolean index_error = false;
        // setChecked here can fire the polarity listener, which applies the same bit 6 change.
        if ((setPoint & 0x40) == 0x40) {
            setPolarityOff();
        } else setPolarityOn();

        // Example: mode 7 with progRelay 0x0D gives relay selection 1 and PWM index 3.
        if (autoMode==7) {
            temp_ptr = progRelay & 3;
            pwm_ptr = (progRelay & 0x7c) >> 2;
        }
        else {
            temp_ptr = setPoint & 0x3f;
            pwm_ptr = (setPoint & 0xf80) >> 7;
        }

        // Stops the mode selection below from resetting the loaded values.
        blockModeUpdate = autoMode <= (mode_length-1);
        if (autoMode <= (mode_length-1))  modeSetSpinner.setSelection(autoMode, true);
        else {
            index_error = true;
            Toast.makeText(this, "Mode selection range error.", Toast.LENGTH_LONG).show();
        }
        if (temp_ptr <= (temp_length-1)) autoControlSpinner.setSelection(temp_ptr, true);
        else {
            index_error = true;
            Toast.makeText(this, "Temperature selection range error.", Toast.LENGTH_LONG).show();
        }
        if (pwm_ptr <= (pwm_length-1)) pwmSetSpinner.setSelection(pwm_ptr, true);
        else {
            index_error = true;
            Toast.makeText(this, "PWM selection range error.", Toast.LENGTH_LONG).show();
        }
        // The momentary index is cktMode bits 8-11. An out-of-range value clears the whole mode
        // word in DISTIData right away, outside the saveFlag path.
        if (((cktMode&0xf00)>>8) <= (mom_length-1)) momentarySpinner.setSelection((cktMode&0xf00)>>8);
        else {
            cktMode = 0;
            DISTIData.generalStore1[ckt - 1] = cktMode;
            DISTIData.setGeneralStore1Flag(true);
            Toast.makeText(this, "Momentary selection range error.", Toast.LENGTH_LONG).show();
        }
        // Any index out of range resets setPoint and progRelay to zero, and saveFlag makes onPause
        // store that reset.
        if(index_error) {
            temp_ptr = 0;
            pwm_ptr = 0;
            setPoint = 0;
            progRelay = 0;
            saveFlag = true;
        }
    }

    /**
     * setPolarityOn and setPolarityOff keep bit 6 and the switch in step: checked means bit 6 is
     * clear.
     */
    private void setPolarityOn() {
        setPoint &= ~0x40;
        circuitPolarity.setChecked(true);
    }

    private void setPolarityOff() {
        setPoint |= 0x40;
        circuitPolarity.setChecked(false);
    }

    /**
     * Stores a new auto-control index and picks a matching PWM. Mode 0 forces both spinners back
     * to entry 0. A zero index gives PWM 0. Otherwise a switched circuit gets the last PWM index,
     * and a PWM of 0 is raised to 1.
     */
    private void updateTEMP (int temp) {
        if (autoMode == 0) {
            autoControlSpinner.setSelection(0, true);
            pwmSetSpinner.setSelection(0, true);
            setPolarityOn();
        }
        else {
            if (autoMode == 7) {
                if (relayEnabled) {
                    // Mode 7 keeps only the two low bits of the index and leaves progRelay's PWM
                    // bits alone. Without relay data, the choice is undone.
                    progRelay &= 0xfc;
                    progRelay |= (byte) (temp & 3);
                }
                else {
                    progRelay = 0;
                    autoControlSpinner.setSelection(0,true);
                }
            }
            else {
                // Example: index 9 on setPoint 0x1185 gives 0x1189.
                setPoint &= (~0x3f);
                setPoint |= (short) (temp & 0x3f);
            }
            int pwm;
            if (temp == 0) {
                pwm = 0;
                if (autoMode != 7) setPolarityOn();
            }
            else if (switched) pwm = DISTIData.pwmValuesArray.length - 1;
            else if (pwm_ptr == 0) pwm = 1;
            else pwm = pwm_ptr;
            // This selection passes the chosen PWM on to updatePWM through the spinner listener,
            // which fires only when the PWM changes, so the value is marked for saving here.
            pwmSetSpinner.setSelection(pwm, true);
            saveFlag = true;
        }
        autoValueTextView.setText(altArray[temp]);
    }

    /**
     * Corrects a PWM index for the mode and auto-control index, stores it, and pushes the matching
     * DISTIData.pwmValuesArray value to DISTIData at once. If the index was corrected, the
     * reselection below calls this method again with the corrected value, which passes unchanged.
     */
    private void updatePWM (int pwm) {
        if (autoMode == 0) {
            pwmSetSpinner.setSelection(0, true);
        }
        else  {
            if (autoMode == 7) {
                // In mode 7, no relay selection or no relay data means PWM 0.
                if (((progRelay & 3) < 1) || !relayEnabled) pwm = 0;
                else if (switched) {
                    if (pwm != DISTIData.pwmValuesArray.length - 1) pwm = DISTIData.pwmValuesArray.length - 1;
                }
                else if (pwm == 0) pwm = 1;

                // Example: relay selection 1 with PWM 3 gives progRelay 0x0D. The low twelve
                // setPoint bits are cleared, keeping only the mode.
                progRelay &= 3;
                progRelay |= (byte) ((pwm & 0x3f) << 2);
                setPoint &= ~0xfff;
            }
            else {
                // Outside mode 7, a zero auto-control index always ends at PWM 0, overriding the
                // checks before it. Otherwise PWM 0 becomes 1, and switched circuits get the last
                // index.
                if (switched && ((setPoint & 0x3f) >= 1) && (pwm != (DISTIData.pwmValuesArray.length - 1)))
                    pwm = DISTIData.pwmValuesArray.length - 1;
                else if (pwm == 0) pwm = 1;
                if ((setPoint & 0x3f) == 0) pwm = 0;
                setPoint &= ~0xf80;
                // Example: PWM 3 becomes 0x180 in bits 7-11. The relay byte is zeroed outside mode
                // 7.
                setPoint |= (short) ((pwm << 7) & 0xf80);
                progRelay = 0;
            }
            pwm_ptr = pwm;
            DISTIData.setTemperaturePwmSetPoint(ckt-1, DISTIData.pwmValuesArray[pwm]);
            pwmSetSpinner.setSelection(pwm, true);
            saveFlag=true;
        }
        // In mode 0 the label shows the index passed in, even though the spinner is reset to 0.
        circuitPWM.setText(pwmArray[pwm]);
    }

    /**
     * A mode picked by the user starts the circuit over: setPoint keeps only the new mode in bits
     * 12-15 and every index goes to 0. updateTEMP(0) and updatePWM(0) then store PWM 0 and mark a
     * save. Example: mode 3 gives setPoint 0x3000.
     */
    private void updateMODE (int Mode) {
        if (blockModeUpdate == false) {
            progRelay = 0;
            setPoint= 0;
            temp_ptr = 0;
            pwm_ptr = 0;
            autoMode = (byte) (Mode & 0xf);
            setPoint |= autoMode << 12;
            updateAutoControlSpinner();
            updateCircuitPolarity();
            autoControlSpinner.setSelection(0, true);
            pwmSetSpinner.setSelection(0, true);
            updateTEMP(temp_ptr);
            updatePWM(pwm_ptr);
        }
        else blockModeUpdate=false;

    }

    /**
     * Writes the pulse index into cktMode bits 8-11, keeping bits 0-7, and stores the word in
     * DISTIData.generalStore1 at once rather than on pause. For a switched circuit, bits 12 and up
     * get the last momentary index and PWM moves to its last index. Example: low byte 0x02 and
     * pulse 3 give 0x0302.
     */
    private void updateMOM(int Pulse) {
        cktMode &= 0xff;
        if (switched) {
            String[] momChoices = getResources().getStringArray(R.array.momArray);
            cktMode |= ((momChoices.length-1)<<12);
            pwm_ptr = DISTIData.pwmValuesArray.length-1;
        }
        cktMode |= ((Pulse&0xf)<<8);
        circuitPWM.setText(pwmArray[pwm_ptr]);
        // Keeps this PWM selection from running updatePWM. An unchanged selection fires no event,
        // so the flag is set only when the selection moves.
        blockUpdate = pwmSetSpinner.getSelectedItemPosition() != pwm_ptr;
        pwmSetSpinner.setSelection(pwm_ptr, true);
        DISTIData.generalStore1[ckt-1] = cktMode;
        DISTIData.setGeneralStore1Flag(true);

    }

    /**
     * Modes 2, 5 and 7 hide and disable the switch while keeping its space in the layout; every
     * other mode shows it. Either way, the switch is then set from setPoint bit 6.
     */
    private void updateCircuitPolarity() {
        switch (autoMode) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 6:
                circuitPolarity.setEnabled(true);
                circuitPolarity.setVisibility(View.VISIBLE);
                break;
            case 2:
            case 5:
            case 7:
                circuitPolarity.setEnabled(false);
                circuitPolarity.setVisibility(View.INVISIBLE);
                break;
            default:
                circuitPolarity.setEnabled(true);
                circuitPolarity.setVisibility(View.VISIBLE);
                break;
        }
        if ((setPoint & 0x40) == 0x40) setPolarityOff();
        else setPolarityOn();
    }
}
