package com.ralderel.sdk.module.mobilecobrowsing.internal.cbindicator.dragabble;

import android.view.View;

/**
 * Told when a draggable view was moved to a new place, or tapped without being moved.
 */
public interface DraggableListener {

    void onPositionChanged(View view);

    void onClickListener(View view);
}
