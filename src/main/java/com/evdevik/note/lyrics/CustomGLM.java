/*
 * Grid layout manager with the given span count that opts out of RecyclerView's predictive item
 * animations; layout otherwise follows GridLayoutManager.
 */
package com.evdevik.note.lyrics;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public class CustomGLM extends GridLayoutManager {
    public CustomGLM(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
