/*
 * Keeps a user-edited list of blocked phone numbers, stored as a string set under "blockedNumbers"
 * in the "AutoSMSPrefs" preferences. Numbers are either typed into a field or picked from the
 * contacts phone list. Each addition updates the in-memory list, refreshes the list view and
 * rewrites the whole set. BlockedNumbersAdapter receives the same list instance and handles
 * removals, writing the same key, so both sides work on one list.
 */
package com.example.adgraph;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BlockNumbersActivity extends AppCompatActivity {

    /**
     * This request code ties the contact picker's result back to onActivityResult, which ignores
     * any other code.
     */
    private static final int PICK_CONTACT_REQUEST = 1;

    private EditText numberInputField;
    private ImageButton selectFromContactsButton;
    private Button addNumberButton;
    private ListView blockedNumbersList;
    private List<String> blockedNumbers;
    private BlockedNumbersAdapter adapter;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_numbers);

        numberInputField = findViewById(R.id.numberInputField);
        selectFromContactsButton = findViewById(R.id.selectFromContactsButton);
        addNumberButton = findViewById(R.id.addNumberButton);
        blockedNumbersList = findViewById(R.id.blockedNumbersList);

        preferences = getSharedPreferences("AutoSMSPrefs", MODE_PRIVATE);
        // The saved set is copied into a list because the adapter needs access by position. A
        // HashSet has no order, so after a restart the list order can differ from the order in
        // which numbers were added.
        blockedNumbers = new ArrayList<>(preferences.getStringSet("blockedNumbers", new HashSet<>()));

        adapter = new BlockedNumbersAdapter(this, blockedNumbers);
        blockedNumbersList.setAdapter(adapter);

        addNumberButton.setOnClickListener(view -> {
            String number = numberInputField.getText().toString().trim();
            // Duplicates are found by exact string match, so the same number written with
            // different spacing or a country prefix is stored twice.
            if (!number.isEmpty() && !blockedNumbers.contains(number)) {
                blockedNumbers.add(number);
                adapter.notifyDataSetChanged();
                // notifyDataSetChanged redraws from the shared list, and saving then stores it so
                // the entry survives a restart.
                saveBlockedNumbers();
                numberInputField.setText("");  // Clear input after adding
                Toast.makeText(this, "Number added to blocked list", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Invalid or duplicate number", Toast.LENGTH_SHORT).show();
            }
        });

        selectFromContactsButton.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            // Picking from the phone data URI returns a URI for one phone row, which
            // getContactNumber then reads.
            startActivityForResult(intent, PICK_CONTACT_REQUEST);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_CONTACT_REQUEST && resultCode == RESULT_OK) {
            // A null result intent adds nothing and shows no toast.
            if (data != null) {
                Uri contactUri = data.getData();
                String number = getContactNumber(this, contactUri);
                if (number != null && !blockedNumbers.contains(number)) {
                    blockedNumbers.add(number);
                    adapter.notifyDataSetChanged();
                    saveBlockedNumbers();
                    Toast.makeText(this, "Number added from contacts", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Invalid or duplicate contact", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Returns the NUMBER column of the first row the URI yields. It returns null when the query
     * gives no cursor or no rows, and it closes the cursor on both paths.
     */
    public static String getContactNumber(Context context, Uri contactUri) {
        ContentResolver contentResolver = context.getContentResolver();
        // A null projection asks for all columns.
        Cursor cursor = contentResolver.query(contactUri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String phoneNumber = cursor.getString(numberIndex);
            cursor.close();
            return phoneNumber;
        }
        if (cursor != null) cursor.close();
        return null;
    }

    private void saveBlockedNumbers() {
        SharedPreferences.Editor editor = preferences.edit();
        // The list is stored as a new set copy, which also collapses any duplicates.
        editor.putStringSet("blockedNumbers", new HashSet<>(blockedNumbers));
        editor.apply();
    }
}
