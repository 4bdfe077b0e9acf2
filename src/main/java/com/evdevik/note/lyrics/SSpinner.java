package com.evdevik.note.lyrics;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * This spinner reports a selection to its listener even when the chosen position is already
 * selected.
 */
public class SSpinner extends AppCompatSpinner {
    public SSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // if selected item is clicked then for this implementation make it count
    @Override
    public void setSelection(int position, boolean animate) {
        // This must be read before super.setSelection, which changes the selected position.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            // This should notify about each selection even if position is same
            if (getOnItemSelectedListener() != null) {
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            // This should notify about each selection even if position is same
            if (getOnItemSelectedListener() != null) {
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }
}
