package com.taltaria.voice.changer.forwhatsapp.e;

import android.view.View;

/**
 * Implementations may return the passed view or another one.
 */
public interface ViewTransform {
    /**
     * Transforms the given view for the given position.
     *
     * @param view     The View to transform.
     * @param position The position of the View.
     * @return The resulting View.
     */
    View transformView(View view, int position);
}
