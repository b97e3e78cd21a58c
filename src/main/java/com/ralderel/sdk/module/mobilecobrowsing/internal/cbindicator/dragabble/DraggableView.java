/*
 * Wraps a view so a finger can drag it within its parent, and reports a drop or a tap to an
 * optional listener. The builder collects the listener and the animation flag, and building
 * installs the touch listener on the view, replacing any listener set before. parsePosition places
 * the view in a corner of the display after layout, animated if so built, while finger drags
 * always move it without animation. A touch records its start on down, becomes a drag once it
 * passes the touch slop, and is reported on up.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal.cbindicator.dragabble;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.ralderel.sdk.core.internal.model.MobileCobrowsingIndicatorPosition;

/**
 * Lets a view be dragged with a finger inside its parent. A touch that moves less than the touch
 * slop counts as a tap and goes to the listener's onClickListener.
 */
public class DraggableView<V extends View> {

    /**
     * NON_STICKY: the view stays where it is dropped.
     */
    public enum Mode {
        NON_STICKY
    }

    private final V view;
    private final DraggableListener listener;
    private final boolean animated;

    private DraggableView(V view, DraggableListener listener, boolean animated) {
        this.view = view;
        this.listener = listener;
        this.animated = animated;
        view.setOnTouchListener(new DragTouchListener());
    }

    public V getView() {
        return view;
    }

    /**
     * Places the view in the given corner of the display, margins (px) away from its edges, once
     * the view has been measured.
     */
    public void parsePosition(Point displaySize, MobileCobrowsingIndicatorPosition position, int verticalMargin, int horizontalMargin) {
        // Posting defers the placement until after layout, when getWidth and getHeight are known;
        // for example, a 1080 px display, a 200 px view and a 16 px margin put a right-corner view
        // at x = 864.
        view.post(() -> {
            boolean left = position == MobileCobrowsingIndicatorPosition.TOP_LEFT || position == MobileCobrowsingIndicatorPosition.BOTTOM_LEFT;
            boolean top = position == MobileCobrowsingIndicatorPosition.TOP_LEFT || position == MobileCobrowsingIndicatorPosition.TOP_RIGHT;
            float x = left ? horizontalMargin : displaySize.x - view.getWidth() - horizontalMargin;
            float y = top ? verticalMargin : displaySize.y - view.getHeight() - verticalMargin;
            moveTo(x, y, animated);
        });
    }

    private void moveTo(float x, float y, boolean animate) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            // Keeps the view inside its parent: with a 1080 px parent and a 200 px view, x = 1000
            // becomes 880 and x = -40 becomes 0. With no parent, the view is not clamped.
            x = Math.max(0, Math.min(x, parent.getWidth() - view.getWidth()));
            y = Math.max(0, Math.min(y, parent.getHeight() - view.getHeight()));
        }
        if (animate) {
            // Glides to the target over 200 ms instead of jumping there.
            view.animate().x(x).y(y).setDuration(200).start();
        } else {
            view.setX(x);
            view.setY(y);
        }
    }

    private class DragTouchListener implements View.OnTouchListener {
        private float downRawX;
        private float downRawY;
        private float offsetX;
        private float offsetY;
        private boolean dragging;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    // The offset keeps the point under the finger fixed on the view: a view at x =
                    // 100 touched at raw x = 150 gives -50, so a finger at 300 puts the view at
                    // 250.
                    offsetX = v.getX() - downRawX;
                    offsetY = v.getY() - downRawY;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    // Once the slop is passed, dragging stays true until up or cancel, so later
                    // small moves still move the view.
                    if (!dragging && Math.hypot(event.getRawX() - downRawX, event.getRawY() - downRawY) > slop) {
                        dragging = true;
                    }
                    if (dragging) {
                        moveTo(event.getRawX() + offsetX, event.getRawY() + offsetY, false);
                    }
                    return true;
                // Only a touch that never passed the slop counts as a tap.
                case MotionEvent.ACTION_UP:
                    if (listener != null) {
                        if (dragging) {
                            listener.onPositionChanged(v);
                        } else {
                            listener.onClickListener(v);
                        }
                    }
                    dragging = false;
                    return true;
                // A cancelled gesture ends without calling the listener.
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    return true;
                // Other actions, such as a second finger going down, are left unconsumed.
                default:
                    return false;
            }
        }
    }

    public static class Builder<V extends View> {
        private final V view;
        private DraggableListener listener;
        private boolean animated;

        public Builder(V view) {
            this.view = view;
        }

        /**
         * Only NON_STICKY exists, so the view always stays where it is dropped.
         */
        public Builder<V> setStickyMode(Mode stickyMode) {
            return this;
        }

        public Builder<V> setListener(DraggableListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder<V> setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public DraggableView<V> build() {
            return new DraggableView<>(view, listener, animated);
        }
    }
}
