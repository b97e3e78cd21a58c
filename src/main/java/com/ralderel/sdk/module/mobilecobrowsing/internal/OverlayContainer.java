/*
 * Holds three registries in ConcurrentHashMaps used as sets: private view ids, fixed private
 * areas, and SDK views to hide. They can be changed while another thread draws or hit-tests. The
 * overlay methods paint a filled, bordered rounded rectangle on a given bitmap over each match,
 * with a marker bitmap at the centre for private content and a text label for the hidden views.
 * The touch methods test a point against the same registries. The with- methods configure the
 * shared paints and colours and return this for chaining, and each change applies to every later
 * draw.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewParent;

import com.ralderel.sdk.core.internal.ui.utils.UiUtil;
import com.ralderel.sdk.module.mobilecobrowsing.PrivateArea;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Masks private view ids, private areas and Ralderel UI views on captured screen bitmaps. It also
 * answers whether a touch point falls on any of them.
 */
public class OverlayContainer {

  public static final String DEFAULT_COBROWSING_TEXT = "Cobrowsing";
  /**
   * Corner radius in pixels on both axes for every drawn mask.
   */
  public static final int SECURE_FIELD_BORDER_RADIUS = 15;
  /**
   * Stroke width applied only by withBorderPaint; without that call the border paint keeps the
   * Paint default.
   */
  public static final int SECURE_FIELD_BORDER_WIDTH = 5;
  private static final int DEFAULT_SECURE_FIELD_BACKGROUND_COLOR = Color.WHITE;
  private static final int DEFAULT_SECURE_FIELD_BORDER_COLOR = Color.RED;
  /**
   * Drawn unscaled at the centre of each private mask and not clipped, so on a mask smaller than
   * the image it extends past the rectangle.
   */
  private final Bitmap privateSelectedImage;
  /**
   * Key and value are always the same object, and only the key set is read.
   */
  private final Map<Integer, Integer> privateViewsIds;
  private final Map<PrivateArea, PrivateArea> privateAreas;
  private final Map<View, View> ralderelUisToHide;
  private String cobrowsingText = DEFAULT_COBROWSING_TEXT;
  private int secureFieldBackgroundColor = DEFAULT_SECURE_FIELD_BACKGROUND_COLOR;
  private int secureFieldBorderColor = DEFAULT_SECURE_FIELD_BORDER_COLOR;

  /**
   * Shared by all masks; the colour is set on each draw, while style, stroke and text settings
   * come only from the with- methods.
   */
  private final Paint fillPaintForSecrets = new Paint();
  private final Paint borderPaintForSecrets = new Paint();
  private final Paint textPaintForSecrets = new Paint();

  public OverlayContainer(Bitmap privateSelectedImage) {
    this.privateSelectedImage = privateSelectedImage;
    privateViewsIds = new ConcurrentHashMap<>();
    privateAreas = new ConcurrentHashMap<>();
    ralderelUisToHide = new ConcurrentHashMap<>();
  }

  public OverlayContainer withFillPaint(Paint.Style style) {
    fillPaintForSecrets.setStyle(style);
    return this;
  }

  public OverlayContainer withBorderPaint(Paint.Style style) {
    borderPaintForSecrets.setStyle(style);
    borderPaintForSecrets.setStrokeWidth(SECURE_FIELD_BORDER_WIDTH);
    return this;
  }

  public OverlayContainer withTextAlign(Paint.Align align) {
    textPaintForSecrets.setTextAlign(align);
    return this;
  }

  public OverlayContainer withTextTypeface(Typeface typeface) {
    textPaintForSecrets.setTypeface(typeface);
    return this;
  }

  public OverlayContainer withTextSize(float textSize) {
    textPaintForSecrets.setTextSize(textSize);
    return this;
  }

  /**
   * Returns the map's live key-set view, not a copy, so it reflects later additions and removals.
   */
  public Set<Integer> getPrivateViewsIds() {
    return privateViewsIds.keySet();
  }

  public void addPrivateView(int viewId) {
    privateViewsIds.put(viewId, viewId);
  }

  public void removePrivateViewId(int viewId) {
    privateViewsIds.remove(viewId);
  }

  public void addPrivateArea(PrivateArea privateArea) {
    privateAreas.put(privateArea, privateArea);
  }

  public void removePrivateArea(PrivateArea privateArea) {
    privateAreas.remove(privateArea);
  }

  public void overlayPrivateViews(View rootView, Bitmap bitmap) {
    if (privateViewsIds.isEmpty()) {
      return;
    }

    Rect privateViewRect = new Rect();
    // Each id is looked up afresh under rootView, so an id with no view in this hierarchy, a view
    // that is not VISIBLE, or a view fully clipped off-screen is skipped.
    for (int viewId : privateViewsIds.keySet()) {
      View privateView = rootView.findViewById(viewId);
      if (privateView != null && privateView.getVisibility() == View.VISIBLE) {
        if (privateView.getGlobalVisibleRect(privateViewRect)) {
          int[] location = new int[2];
          privateView.getLocationOnScreen(location);
          // A new Canvas wraps the same bitmap each time, so masks accumulate on it; the bitmap
          // must be mutable for Canvas to accept it.
          Canvas canvas = new Canvas(bitmap);
          overlayByPosition(location, privateViewRect, canvas);
        }
      }
    }
  }

  public void addRalderelUiToHide(View view) {
    ralderelUisToHide.put(view, view);
  }

  public void overlayRalderelUis(View rootView, Bitmap bitmap) {
    if (ralderelUisToHide.isEmpty()) {
      return;
    }

    Canvas canvas = new Canvas(bitmap);
    Rect rect = new Rect();
    for (View view : ralderelUisToHide.keySet()) {
      // Views of height 0 or 1 are skipped, as are views that UiUtil.isVisibleInTree rejects.
      if (view != null && view.getHeight() > 1 && UiUtil.isVisibleInTree(view)) {
        // Check if it is rendered by the same rootView we're re-rendering
        if (isSubviewOf(view, rootView)) {
          if (view.getGlobalVisibleRect(rect)) {
            int[] xy = new int[2];
            view.getLocationOnScreen(xy);
            // Moves the visible rect so its top-left is the view's screen location while keeping
            // its visible size; for example, rect (10,50,110,90) with location (10,20) becomes
            // (10,20,110,60).
            rect.offset(xy[0] - rect.left, xy[1] - rect.top);
            RectF rectF = new RectF(rect);
            // Fill rect with solid background color
            fillPaintForSecrets.setColor(secureFieldBackgroundColor);
            canvas.drawRoundRect(rectF, SECURE_FIELD_BORDER_RADIUS, SECURE_FIELD_BORDER_RADIUS, fillPaintForSecrets);

            // Draw the cobrowsing text in the middle
            String text = cobrowsingText != null ? cobrowsingText : DEFAULT_COBROWSING_TEXT;
            // Horizontally centred only if withTextAlign set CENTER; with Paint's default LEFT
            // alignment the text starts at the midpoint.
            float x = rect.left + rect.width() / 2.0f;
            // Ascent is negative, so subtracting half of descent plus ascent centres the glyphs
            // vertically; with top 100, height 40, ascent -20 and descent 6, y is 120 + 7 = 127.
            float y = rect.top + rect.height() / 2.0f - (textPaintForSecrets.descent() + textPaintForSecrets.ascent()) / 2.0f;
            canvas.drawText(text, x, y, textPaintForSecrets);

            // Add border around rect
            borderPaintForSecrets.setColor(secureFieldBorderColor);
            canvas.drawRoundRect(rectF, SECURE_FIELD_BORDER_RADIUS, SECURE_FIELD_BORDER_RADIUS, borderPaintForSecrets);
          }
        }
      }
    }
  }

  public void overlayPrivateAreas(Bitmap bitmap) {
    if (privateAreas.isEmpty()) {
      return;
    }

    // Area coordinates are taken directly as bitmap positions, with no view lookup or visibility
    // check.
    for (PrivateArea privateArea : privateAreas.keySet()) {
      int[] location = new int[2];
      location[0] = privateArea.getX();
      location[1] = privateArea.getY();
      Rect privateViewRect = new Rect(privateArea.getX(), privateArea.getY(), privateArea.getX() + privateArea.getWidth(), privateArea.getY() + privateArea.getHeight());
      Canvas canvas = new Canvas(bitmap);
      overlayByPosition(location, privateViewRect, canvas);
    }
  }

  public void overlayByPosition(int[] location, Rect rectangle, Canvas canvas) {
    // Modifies the passed rect in place so its left and top equal location while keeping its size;
    // for private areas location already equals the corner, so the offset is zero.
    rectangle.offset(location[0] - rectangle.left, location[1] - rectangle.top);
    RectF rectF = new RectF(rectangle);


    // Fill rect with solid background color
    fillPaintForSecrets.setColor(secureFieldBackgroundColor);
    canvas.drawRoundRect(rectF, SECURE_FIELD_BORDER_RADIUS, SECURE_FIELD_BORDER_RADIUS, fillPaintForSecrets);

    // Draw the private marker image in the middle
    float eyeX = rectangle.left + rectangle.width() / 2.0f - privateSelectedImage.getWidth() / 2.0f;
    float eyeY = rectangle.top + rectangle.height() / 2.0f - privateSelectedImage.getHeight() / 2.0f;
    canvas.drawBitmap(privateSelectedImage, eyeX, eyeY, null);

    // Add border around rect
    borderPaintForSecrets.setColor(secureFieldBorderColor);
    canvas.drawRoundRect(rectF, SECURE_FIELD_BORDER_RADIUS, SECURE_FIELD_BORDER_RADIUS, borderPaintForSecrets);
  }

  /**
   * True when view is superView, has it as its root view, or has it anywhere in its parent chain;
   * null on either side gives false.
   */
  private static boolean isSubviewOf(final View view, final View superView) {
    if (view == null || superView == null) {
      return false;
    } else if (view == superView) {
      return true;
    } else if (view.getRootView() == superView) {
      return true;
    } else {
      ViewParent parentView = view.getParent();
      while (parentView != null) {
        if (parentView == superView) {
          return true;
        }
        parentView = parentView.getParent();
      }
      return false;
    }
  }

  /**
   * Areas are checked first, then private views, then Ralderel UI, and the first hit returns.
   */
  public boolean isPrivateTouch(View rootView, int x, int y) {
    return touchesPrivateAreas(x, y) || touchesPrivateViews(rootView, x, y) || touchesRalderelViews(rootView, x, y);
  }

  private boolean touchesRalderelViews(View rootView, int x, int y) {
    Rect privateViewRect = new Rect();
    for (View view : ralderelUisToHide.keySet()) {
      // Unlike overlayRalderelUis, this requires the view and its direct parent to be VISIBLE
      // instead of calling UiUtil.isVisibleInTree, and it has no height check.
      if (view != null && view.getVisibility() == View.VISIBLE && view.getParent() != null && view.getParent() instanceof View &&
          ((View) view.getParent()).getVisibility() == View.VISIBLE && isSubviewOf(view, rootView)) {
        if (view.getGlobalVisibleRect(privateViewRect)) {
          // Rect.contains includes the left and top edges but not the right and bottom ones, and
          // is false for an empty rect.
          if (privateViewRect.contains(x, y)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private boolean touchesPrivateViews(View rootView, int x, int y) {
    if (rootView == null) {
      return false;
    }
    Rect privateViewRect = new Rect();
    for (int viewId : privateViewsIds.keySet()) {
      View privateView = rootView.findViewById(viewId);
      if (privateView != null && privateView.getVisibility() == View.VISIBLE) {
        if (privateView.getGlobalVisibleRect(privateViewRect)) {
          if (privateViewRect.contains(x, y)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private boolean touchesPrivateAreas(int x, int y) {
    for (Map.Entry<PrivateArea, PrivateArea> privateAreaEntry : privateAreas.entrySet()) {
      // Builds a fresh rect from the area's current fields on every test, so in-place updates to a
      // PrivateArea take effect at once.
      Rect privateViewRect = new Rect(privateAreaEntry.getValue().getX(), privateAreaEntry.getValue().getY(), privateAreaEntry.getValue().getX() + privateAreaEntry.getValue().getWidth(),
          privateAreaEntry.getValue().getY() + privateAreaEntry.getValue().getHeight());
      if (privateViewRect.contains(x, y)) {
        return true;
      }
    }
    return false;
  }

  public int getSecureFieldBackgroundColor() {
    return secureFieldBackgroundColor;
  }

  public int getSecureFieldBorderColor() {
    return secureFieldBorderColor;
  }

  /**
   * A null text is accepted; drawing then falls back to DEFAULT_COBROWSING_TEXT.
   */
  public OverlayContainer withCobrowsingText(String cobrowsingText) {
    this.cobrowsingText = cobrowsingText;
    return this;
  }

  public OverlayContainer withSecureFieldBackgroundColor(int secureFieldBackgroundColor) {
    this.secureFieldBackgroundColor = secureFieldBackgroundColor;
    return this;
  }

  public OverlayContainer withSecureFieldBorderColor(int secureFieldBorderColor) {
    this.secureFieldBorderColor = secureFieldBorderColor;
    return this;
  }

}
