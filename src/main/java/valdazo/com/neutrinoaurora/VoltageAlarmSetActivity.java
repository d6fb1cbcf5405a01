package valdazo.com.neutrinoaurora;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Picks the low-voltage alarm. A new pick updates the alarm tables through
 * SessionController.setAlarm and raises the alarm flag; the status screen's loop sends the frame.
 */
public class VoltageAlarmSetActivity extends Activity {

    private Spinner alarmSpinner;
    private TextView shutDownTextView;
    /**
     * Position last put on the spinner, by code or by the user. A callback for this position is
     * not a change, so the selection made in onResume raises no flag.
     */
    private int shownAlarm = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voltage_alarm_set);
        alarmSpinner = findViewById(R.id.alarmSpinner);
        shutDownTextView = findViewById(R.id.shutDownTextView);

        ArrayAdapter<String> alarmAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, DISTIData.alarmVoltString);
        alarmAdapter.setDropDownViewResource(R.layout.spinner_item);
        alarmSpinner.setAdapter(alarmAdapter);

        alarmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == shownAlarm) {
                    return;
                }
                shownAlarm = position;
                SessionController.setAlarm(position);
                DISTIData.setAlarmValueFlag(true);
                shutDownTextView.setText(DISTIData.getShutdownVoltageString());
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        int index = DISTIData.getalarmVoltageIndex();
        shownAlarm = index;
        alarmSpinner.setSelection(index);
        shutDownTextView.setText(DISTIData.getShutdownVoltageString());
    }
}
