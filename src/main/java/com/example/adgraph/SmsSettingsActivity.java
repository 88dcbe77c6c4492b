/*
 * Shows and edits the auto-SMS settings kept in the "AutoSmsPreferences" store. onCreate reads
 * each stored value with a default, fills the switches, text fields and duration spinner from
 * them, and then attaches listeners that write the values back. The three switches save their
 * state as soon as they change, while the two messages and the duration are saved only when the
 * save button is pressed. The keys used here are shared with other code that uses this store;
 * SplashActivity, for example, clears "smsEnabled".
 */
package com.example.adgraph;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SmsSettingsActivity extends AppCompatActivity {
    private Switch smsToggle;
    private EditText customSmsField1;
    private EditText customSmsField2;
    private Button saveSmsButton;
    private Switch sim1Toggle;
    private Switch sim2Toggle;
    private Spinner durationSpinner;
    SharedPreferences preferences ;
    boolean isSmsEnabled;
    boolean issim1Enable;
    boolean issim2Enable;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_settings_activity);

        smsToggle = findViewById(R.id.smsToggle);
        customSmsField1 = findViewById(R.id.customSmsField1);
        customSmsField2 = findViewById(R.id.customSmsField2);
        sim1Toggle = findViewById(R.id.sim1Toggle);
        sim2Toggle = findViewById(R.id.sim2Toggle);
        saveSmsButton = findViewById(R.id.saveSmsButton);
        durationSpinner = findViewById(R.id.durationSpinner);
        preferences = getSharedPreferences("AutoSmsPreferences", MODE_PRIVATE);

        String message1 ;
        String message2 ;
        // The defaults apply only when a key has never been written: SMS on, SIM 1 on, SIM 2 off
        // and a duration of "48 hrs".
        isSmsEnabled = preferences.getBoolean("smsEnabled",true);
        issim1Enable = preferences.getBoolean("sim1Toggle", true);
        issim2Enable = preferences.getBoolean("sim2Toggle", false);
        String savedDuration = preferences.getString("smsDuration", "48 hrs");

        // A stored duration is restored only if it matches one of these labels exactly, so a value
        // saved under a label no longer in this array will not be found.
        String[] smsDurationOptions = {"48 hrs", "1 week"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, smsDurationOptions);
        durationSpinner.setAdapter(adapter);

        // Set Spinner Selection
        int position = adapter.getPosition(savedDuration);
        // getPosition returns -1 when the saved string is not among the adapter's items.
        durationSpinner.setSelection(position);
        message1 = preferences.getString("customMessage1","");
        message2 = preferences.getString("customMessage2","");
        // The switches are set before their listeners are attached, so setting the starting state
        // does not write anything back to the store.
        smsToggle.setChecked(isSmsEnabled);
        sim1Toggle.setChecked(issim1Enable);
        sim2Toggle.setChecked(issim2Enable);
        customSmsField1.setText(message1);
        customSmsField2.setText(message2);

        saveSmsButton.setOnClickListener(v -> {
            String selectedDuration = durationSpinner.getSelectedItem().toString();
            String custommessage1 = customSmsField1.getText().toString().trim();
            SharedPreferences.Editor editor = preferences.edit();
            // A blank or whitespace-only field leaves the stored message as it was instead of
            // clearing it. For example, saving with field 1 blank keeps the old "customMessage1".
            if (!custommessage1.isEmpty()) {
                editor.putString("customMessage1", custommessage1);
                editor.apply();
            }
            String custommessage2 = customSmsField2.getText().toString().trim();
            if (!custommessage2.isEmpty()) {
                editor.putString("customMessage2", custommessage2);
                editor.apply();
            }

            // The duration is stored on every save as the spinner's label text, for example "1
            // week".
            editor.putString("smsDuration", selectedDuration).apply();

            Toast.makeText(this, "SMS saved", Toast.LENGTH_SHORT).show();
        });
        // Each switch writes its own key immediately, whether or not the save button is pressed.
        smsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("smsEnabled", isChecked);
            editor.apply();
        });
        sim1Toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("sim1Toggle", isChecked);
            editor.apply();
        });

        sim2Toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("sim2Toggle", isChecked);
            editor.apply();
        });
    }
}
