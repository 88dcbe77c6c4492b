/*
 * Shows each blocked number in a row with a remove button. Removing edits the list it shares with
 * BlockNumbersActivity and rewrites the whole "blockedNumbers" set.
 */
package com.example.adgraph;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;

public class BlockedNumbersAdapter extends ArrayAdapter<String> {

    private final List<String> blockedNumbers;

    public BlockedNumbersAdapter(Context context, List<String> blockedNumbers) {
        super(context, 0, blockedNumbers);
        this.blockedNumbers = blockedNumbers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled row views are reused, and a new row is inflated only when none is supplied.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.blocked_number_item, parent, false);
        }

        String number = getItem(position);
        TextView numberText = convertView.findViewById(R.id.blockedNumberText);
        Button removeButton = convertView.findViewById(R.id.removeButton);

        numberText.setText(number);
        // The position is fixed when the row is bound, but notifyDataSetChanged rebinds the
        // visible rows, so later clicks use the updated positions.
        removeButton.setOnClickListener(v -> {
            blockedNumbers.remove(position);
            notifyDataSetChanged();
            // Saving after each removal keeps the stored set equal to the list.
            saveBlockedNumbers();
        });

        return convertView;
    }

    private void saveBlockedNumbers() {
        SharedPreferences preferences = getContext().getSharedPreferences("AutoSMSPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("blockedNumbers", new HashSet<>(blockedNumbers));
        editor.apply();
    }
}
