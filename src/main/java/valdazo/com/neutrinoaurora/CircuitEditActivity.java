package valdazo.com.neutrinoaurora;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Edits the name and switch delay of the circuit chosen by DISTIData.getSwitchState() and opens
 * its automatic control. ckt numbers circuits 1 to 6, so every DISTIData lookup uses ckt - 1.
 * Only flags are raised here; the control screen's loop sends the name and delay frames.
 */
public class CircuitEditActivity extends Activity {

    private EditText circuitNameEditText;
    private Button saveNameButton;
    private Spinner delaySpinner;
    private Button autoSetButton;
    private int ckt;
    /**
     * Position last put on the delay spinner, by code or by the user. A callback for this
     * position is not a change, so the selection made in onResume raises no flag.
     */
    private int shownDelay = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_edit);
        circuitNameEditText = findViewById(R.id.circuitNameEditText);
        saveNameButton = findViewById(R.id.saveNameButton);
        delaySpinner = findViewById(R.id.delaySpinner);
        autoSetButton = findViewById(R.id.autoSetButton);

        ArrayAdapter<CharSequence> delayAdapter = ArrayAdapter.createFromResource(this, R.array.delayArray, R.layout.spinner_item);
        delayAdapter.setDropDownViewResource(R.layout.spinner_item);
        delaySpinner.setAdapter(delayAdapter);

        saveNameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveName();
            }
        });

        delaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == shownDelay) {
                    return;
                }
                shownDelay = position;
                DISTIData.setDelayValueIndex(ckt - 1, (byte) position);
                DISTIData.setDelayTimeFlag(true);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        autoSetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same circuit: the switch state is left as it is.
                Intent intent = new Intent(CircuitEditActivity.this, AutoSetActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ckt = DISTIData.getSwitchState();

        String name = DISTIData.getCircuitNameSettingString(ckt - 1);
        circuitNameEditText.setText(name.trim());

        int index = DISTIData.getDelayValueIndex(ckt - 1);
        shownDelay = index;
        delaySpinner.setSelection(index);
    }

    /**
     * Stores the typed name (the layout keeps it to the 16 bytes of the names frame) and raises
     * the name flag.
     */
    private void saveName() {
        String text = circuitNameEditText.getText().toString();
        DISTIData.setCircuitNameSettingString(ckt - 1, text);
        DISTIData.setCircuitNameFlag(true);
    }
}
