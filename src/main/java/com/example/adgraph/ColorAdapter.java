/*
 * Each call builds a new plain View as the swatch, sizes it from the screen density and colours it
 * from the hex code at that position. Its click listener passes that same code on.
 */
package com.example.adgraph;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * Gives one colour swatch per hex code; a click on a swatch hands its hex code to the listener.
 */
public class ColorAdapter extends ArrayAdapter<String> {

    public interface OnColorSelectedListener {
        void onColorSelected(String hexCode);
    }

    private final OnColorSelectedListener listener;

    public ColorAdapter(Context context, String[] hexCodes, OnColorSelectedListener listener) {
        super(context, 0, hexCodes);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String hexCode = getItem(position);
        // The swatch is 48 dp converted to pixels, so a density of 2.0 gives a 96 by 96 px square.
        // The margins on the next lines are raw pixels and are not scaled.
        int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(size, size);
        params.setMargins(8, 8, 8, 8);
        View swatch = new View(getContext());
        swatch.setLayoutParams(params);
        // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
        // IllegalArgumentException for any other string.
        swatch.setBackgroundColor(Color.parseColor(hexCode));
        swatch.setOnClickListener(v -> listener.onColorSelected(hexCode));
        return swatch;
    }
}
