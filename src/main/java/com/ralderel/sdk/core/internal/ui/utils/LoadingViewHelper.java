/*
 * Builds a loading view with three bubbles whose pulsing animation is staggered by 0, 200 and 400
 * ms and restarts as long as the view has a parent. Colors and texts live in static fields set
 * through the setters, so they apply to every view built afterwards. createLoadingView inflates
 * the layout, applies the colors and texts, and combines one animateBubble set per bubble into a
 * single AnimatorSet, which it starts before returning the view.
 */
package com.ralderel.sdk.core.internal.ui.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.ralderel.sdk.core.R;

public class LoadingViewHelper {

  /**
   * Shared by all later views; the bubble color is read again each time a bubble's cycle ends.
   */
  private static int loadingViewBackgroundColor = Color.parseColor("#edeef1");
  private static int loadingViewBubbleColor = Color.parseColor("#f8781a");
  private static String textLoadingUiTitle = null;
  private static String textLoadingUiMessage = null;

  private LoadingViewHelper() {}

  public static View createLoadingView(Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View loadingView = inflater.inflate(R.layout.loading_view, null);
    loadingView.setBackgroundColor(loadingViewBackgroundColor);

    TextView loadingUiTitle = loadingView.findViewById(R.id.loadingUiText);
    // A null text leaves whatever the layout defines.
    if (textLoadingUiTitle != null) {
      loadingUiTitle.setText(textLoadingUiTitle);
    }
    TextView loadingUiMessage = loadingView.findViewById(R.id.loadingUiMessage);
    if (textLoadingUiMessage != null) {
      loadingUiMessage.setText(textLoadingUiMessage);
    }

    View bubble1 = loadingView.findViewById(R.id.bubble1);
    // Each bubble background must be a GradientDrawable, or the cast fails; it is filled and
    // stroked in the bubble color.
    GradientDrawable bubbleDrawable = (GradientDrawable) bubble1.getBackground();
    bubbleDrawable.setColor(loadingViewBubbleColor);
    // 4 dp in pixels for the screen density, for example 8 px at density 2.0.
    int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, bubble1.getResources().getDisplayMetrics());
    bubbleDrawable.setStroke(strokeWidth, loadingViewBubbleColor);

    View bubble2 = loadingView.findViewById(R.id.bubble2);
    GradientDrawable bubbleDrawable2 = (GradientDrawable) bubble2.getBackground();
    bubbleDrawable2.setColor(loadingViewBubbleColor);
    bubbleDrawable2.setStroke(strokeWidth, loadingViewBubbleColor);

    View bubble3 = loadingView.findViewById(R.id.bubble3);
    GradientDrawable bubbleDrawable3 = (GradientDrawable) bubble3.getBackground();
    bubbleDrawable3.setColor(loadingViewBubbleColor);
    bubbleDrawable3.setStroke(strokeWidth, loadingViewBubbleColor);

    final AnimatorSet animators = new AnimatorSet();
    // Together the three sets last as long as the longest, bubble3's: 400 + 1500 + 1500 = 3400 ms.
    animators.playTogether(animateBubble(bubble1, 0), animateBubble(bubble2, 200), animateBubble(bubble3, 400));
    animators.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // The loop stops once the view has no parent, and this check also runs after the first
        // run, so a view not attached within about 3400 ms never animates again.
        if (loadingView.getParent() != null) {
          animators.start();
        }
      }
    });
    animators.start();

    return loadingView;
  }

  private static final String PROPERTY_SCALE_X = "scaleX";
  private static final String PROPERTY_SCALE_Y = "scaleY";
  private static final String PROPERTY_COLOR = "color";

  /**
   * Per bubble, counted from its delay: shrink from 0.9 to 0.5 over 0–1000 ms, grow back to 0.9
   * and fade to transparent over 1500–2500 ms, then hold until 3000 ms. For bubble2 that gives
   * 200–1200, 1700–2700 and an end at 3200 ms.
   */
  private static AnimatorSet animateBubble(final View bubble, long startDelay) {
    bubble.setScaleX(0.9f);
    bubble.setScaleY(0.9f);
    GradientDrawable bubbleDrawable = (GradientDrawable) bubble.getBackground();

    int opaqueColor = loadingViewBubbleColor;
    final int transparentColor = Color.argb(
        0,
        Color.red(opaqueColor),
        Color.green(opaqueColor),
        Color.blue(opaqueColor)
    );

    ObjectAnimator growAnim = ObjectAnimator.ofPropertyValuesHolder(
        bubble,
        PropertyValuesHolder.ofFloat(PROPERTY_SCALE_X, 0.5f),
        PropertyValuesHolder.ofFloat(PROPERTY_SCALE_Y, 0.5f))
        .setDuration(1000);
    // Spans the stagger delay only, and does nothing for bubble1 whose delay is 0. On the first
    // run it holds the opaque color; after that the end listener makes it hold transparent, so the
    // bubble stays hidden until its turn.
    final ObjectAnimator keepBackgroundTransparentAnim = ObjectAnimator.ofObject(bubbleDrawable, PROPERTY_COLOR, new ArgbEvaluator(), opaqueColor, opaqueColor)
        .setDuration(startDelay);
    // On the first run this goes opaque to opaque, because the bubble starts out filled; later
    // runs fade in from transparent.
    final ObjectAnimator backgroundFullAnim = ObjectAnimator.ofObject(bubbleDrawable, PROPERTY_COLOR, new ArgbEvaluator(), opaqueColor, opaqueColor)
        .setDuration(1000);

    growAnim.setStartDelay(startDelay);
    backgroundFullAnim.setStartDelay(startDelay);

    growAnim.setInterpolator(new AccelerateInterpolator());
    backgroundFullAnim.setInterpolator(new AccelerateInterpolator());

    ObjectAnimator scaleBackDown = ObjectAnimator.ofPropertyValuesHolder(
        bubble,
        PropertyValuesHolder.ofFloat(PROPERTY_SCALE_X, 0.9f),
        PropertyValuesHolder.ofFloat(PROPERTY_SCALE_Y, 0.9f)
    ).setDuration(1000);

    ObjectAnimator backgroundTransparentAnim = ObjectAnimator.ofObject(bubbleDrawable, PROPERTY_COLOR, new ArgbEvaluator(), opaqueColor, transparentColor)
        .setDuration(1000);

    // Carries no values and serves only to stretch the set to startDelay + 3000, leaving 500 ms
    // transparent after the fade, which ends at startDelay + 2500.
    ValueAnimator delay = ValueAnimator.ofInt(0).setDuration(1500);

    // For example bubble3 starts fading at 400 + 1500 = 1900 ms.
    long fadeDelay = startDelay + 1500;
    scaleBackDown.setStartDelay(fadeDelay);
    backgroundTransparentAnim.setStartDelay(fadeDelay);
    delay.setStartDelay(fadeDelay);

    scaleBackDown.setInterpolator(new AccelerateInterpolator());
    backgroundTransparentAnim.setInterpolator(new AccelerateInterpolator());

    final AnimatorSet animatorSet = new AnimatorSet();

    animatorSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Changes the color values for all later runs, and takes the current static bubble color
        // as the fade-in target.
        backgroundFullAnim.setIntValues(transparentColor, loadingViewBubbleColor);
        keepBackgroundTransparentAnim.setIntValues(transparentColor, transparentColor);
      }
    });

    animatorSet.playTogether(keepBackgroundTransparentAnim, growAnim, backgroundFullAnim, scaleBackDown, backgroundTransparentAnim, delay);
    return animatorSet;
  }

  public static int getLoadingViewBackgroundColor() {
    return loadingViewBackgroundColor;
  }

  public static int getLoadingViewBubbleColor() {
    return loadingViewBubbleColor;
  }

  /**
   * Applied only in createLoadingView, so views already built keep their background.
   */
  public static void setLoadingViewBackgroundColor(int loadingViewBackgroundColor) {
    LoadingViewHelper.loadingViewBackgroundColor = loadingViewBackgroundColor;
  }

  public static void setLoadingViewBubbleColor(int loadingViewBubbleColor) {
    LoadingViewHelper.loadingViewBubbleColor = loadingViewBubbleColor;
  }

  /**
   * Null restores the layout's own text in views built afterwards; the title setter below works
   * the same way.
   */
  public static void setTextLoadingUiMessage(String textLoadingUiMessage) {
    LoadingViewHelper.textLoadingUiMessage = textLoadingUiMessage;
  }

  public static void setTextLoadingUiTitle(String textLoadingUiTitle) {
    LoadingViewHelper.textLoadingUiTitle = textLoadingUiTitle;
  }

}
