package com.ralderel.sdk.core.internal.ui.utils;

import android.content.res.ColorStateList;

import androidx.annotation.ColorInt;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * Styles the round buttons of the camera screens.
 */
public class ShapeableUtil {

    private ShapeableUtil() {
    }

    /**
     * Makes the view a circle filled with fillColor and outlined with strokeColor.
     */
    public static void customizeButton(ShapeableImageView view, @ColorInt int fillColor, @ColorInt int strokeColor, float strokeWidth) {
        view.setShapeAppearanceModel(ShapeAppearanceModel.builder()
                .setAllCornerSizes(new RelativeCornerSize(0.5f))
                .build());
        view.setBackgroundColor(fillColor);
        view.setStrokeColor(ColorStateList.valueOf(strokeColor));
        view.setStrokeWidth(strokeWidth);
    }
}
