/*
 * Lets the user pick a current limit, held as a BCD word, for the circuit chosen by
 * DISTIData.getSwitchState(). onResume copies all six stored limits into a static working array,
 * builds the circuit's amperage list and selects its current entry. Each selection updates the
 * working copy and sums all six limits. The new limit goes to DISTIData only when that sum is 60
 * or less; otherwise a warning is shown and the limit flag is cleared.
 */
package valdazo.com.neutrinoaurora;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

public class CircuitBreakerSetActivity extends Activity {
    private static final String TAG = "Neutrino Circuit Breaker Set";
    /**
     * Working copy of the six circuit limits, indexed by circuit number minus 1. It is static, so
     * all instances share it.
     */
    private static final short[] localBreakerBCD = new short[6];
    /**
     * BCD limits from 20.00 down to 2.00 in 0.50 steps, then 0 at index 37. Position p in a
     * circuit's spinner maps to entry offset + p.
     */
    public static final short currentValuesBCD[] = {0x2000,0x1950,0x1900,0x1850,0x1800,0x1750,0x1700,0x1650,0x1600,0x1550,0x1500,0x1450,0x1400,0x1350,0x1300,0x1250,0x1200,0x1150,0x1100,0x1050,0x1000,0x0950,0x0900,0x0850,0x0800,0x0750,0x0700,0x0650,0x0600,0x0550,0x0500,0x0450,0x0400,0x0350,0x0300,0x0250,0x0200,0x0000};
    private String[] amperageArray;
    /**
     * Table index of the circuit's first spinner entry.
     */
    private short offset;
    private int ckt;
    private TextView circuitNameTextView;
    private TextView circuitAmperageTextView;
    private TextView overCurrentTV;
    private Spinner circuitBreakerSpinner;
    private ArrayAdapter<CharSequence> spinnerArrayAdapter;
    /**
     * Result of the latest total check.
     */
    boolean overCurrent=false;

    /**
     * Linear search; a value not in the table returns 37, the 0x0000 entry.
     */
    public static int getBreakerValBCDindex(short ValBCD) {
        int index = 37;
        for (int i=0; i<38;i++) {
            if (ValBCD ==currentValuesBCD[i]) {
                index = i;
                break;
            }

        }
        return index;
    }

    /**
     * Each nibble is ORed into an ASCII '0', giving two digits, a point, two digits and " A". For
     * example, 0x1250 gives 12.50 A and 0x0950 gives 09.50 A; zero reads OFF.
     */
    public static String breakerBCD2String(short bcdVal) {
        String s;
        if (bcdVal != 0) {
            byte[] asciiData = {(byte) 0x30, (byte) 0x30, (byte) '.', (byte) 0x30, (byte) 0x30,(byte) ' ', (byte) 'A'};
            asciiData[0] |= (bcdVal >> 12) & 0xF;
            asciiData[1] |= (bcdVal >> 8) & 0xF;
            asciiData[3] |= (bcdVal >> 4) & 0xF;
            asciiData[4] |= (bcdVal) & 0xF;

            s = new String(asciiData, StandardCharsets.US_ASCII);
        }
        else s = "OFF";

        return s;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_breaker_set);
        circuitBreakerSpinner = findViewById(R.id.amperageSpinner);
        circuitNameTextView = findViewById(R.id.circuitNameTextView);
        circuitAmperageTextView = findViewById(R.id.circuitAmperageTextView);
        overCurrentTV = findViewById(R.id.OverCurrentWarningTV);

        circuitBreakerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateLabels(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void populateSpinner() {
        ckt = DISTIData.getSwitchState();
        // Circuits 1, 3 and 5 start at table index 16 (12.00 A), circuit 2 at 0 (20.00 A), and
        // circuits 4 and 6 at 10 (15.00 A). Any other circuit number leaves the adapter and offset
        // unchanged.
        switch (ckt) {
            case 1:
            case 3:
            case 5:
                amperageArray = getResources().getStringArray(R.array.amperage_array12);
                spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.amperage_array12, R.layout.spinner_item);
                offset = 16;
                break;
            case 2:
                amperageArray = getResources().getStringArray(R.array.amperage_array20);
                spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.amperage_array20, R.layout.spinner_item);
                offset = 0;
                break;
            case 4:
            case 6:
                amperageArray = getResources().getStringArray(R.array.amperage_array15);
                spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.amperage_array15, R.layout.spinner_item);
                offset = 10;
                break;
            default:
                break;
        }
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        circuitBreakerSpinner.setAdapter(spinnerArrayAdapter);
    }

    private void setName() {
        circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt - 1));
        circuitAmperageTextView.setText(breakerBCD2String(getLocalBreakerBCD(ckt-1)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // grabBreakerSetting runs first, so setName reads fresh limits. populateSpinner sets ckt
        // and offset, which setName and setSpinner both use.
        grabBreakerSetting();
        populateSpinner();
        setName();
        setSpinner();
    }

    /**
     * Example: circuit 4, position 2 stores table entry 12, 0x1400.
     */
    private void updateLabels(int position) {
        circuitAmperageTextView.setText(amperageArray[position]);
        setLocalBreakerBCD(ckt-1, currentValuesBCD[offset+position]);
        // The total is checked with the new value before it is written. An over-limit choice stays
        // only in the working copy and clears the flag. The flag is raised only when the BLE link
        // is reported ready.
        if (getLocalBreakerBCD(ckt-1) != DISTIData.getCurrentLimitBCD(ckt-1)) {
            calcCurrentTotal();
            if (!overCurrent) {
                DISTIData.setCurrentLimitBCD(ckt - 1, getLocalBreakerBCD(ckt - 1));
                if (DISTIData.isBleReadyFlag()) DISTIData.setCurrentLimitFlag(true);
            }
            else {
                DISTIData.setCurrentLimitFlag(false);
            }
        }
        // Runs for every selection, including unchanged ones, so the color and warning match the
        // working copy.
        calcCurrentTotal();
    }

    private void calcCurrentTotal() {
        // Sums DISTIData.getBreakerVal for the table index of each of the six working limits. A
        // total above 60 turns the label red and shows the warning.
        double maxCurrent=DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(0)))
                +DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(1)))
                +DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(2)))
                +DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(3)))
                +DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(4)))
                +DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(5)));
        if(maxCurrent>60) {
            circuitAmperageTextView.setTextColor(getResources().getColor(R.color.Red));
            overCurrentTV.setVisibility(View.VISIBLE);
            overCurrent=true;
        }
        else {
            circuitAmperageTextView.setTextColor(getResources().getColor(R.color.Gold));
            overCurrentTV.setVisibility(View.INVISIBLE);
            overCurrent=false;
        }
    }

    private void setSpinner(){
        // Example: circuit 1 with a stored 0x1000 (index 20) selects position 20 - 16 = 4.
        circuitBreakerSpinner.setSelection(getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(ckt-1))-offset);
    }

    private static void grabBreakerSetting() {
        for (int i=0; i<6; i++) {
            localBreakerBCD[i] = DISTIData.getCurrentLimitBCD(i);
        }
    }

    private static short getLocalBreakerBCD (int index) {
        return localBreakerBCD[index];
    }

    private static void setLocalBreakerBCD (int index, short arg) {
        localBreakerBCD[index] = arg;
    }

}
