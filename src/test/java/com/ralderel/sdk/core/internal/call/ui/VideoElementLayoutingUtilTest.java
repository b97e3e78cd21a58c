package com.ralderel.sdk.core.internal.call.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralderel.sdk.core.internal.call.model.Bounds;
import com.ralderel.sdk.core.internal.call.model.Size;
import com.ralderel.sdk.core.internal.call.model.VideoLayoutElement;

import java.util.List;

import org.junit.Test;

public class VideoElementLayoutingUtilTest {

    /** The options MultiVideoElementLayout builds for a container of that size. */
    private static VideoContainerLayoutOptions options(float width, float height) {
        return new VideoContainerLayoutOptions.Builder().setMinRatio(0.4f).setMaxRatio(0.7f).setBigMinRatio(0.4f)
                .setBigMaxRatio(0.7f).setContainerWidth(width).setContainerHeight(height).build();
    }

    private static List<Bounds> layout(VideoContainerLayoutOptions options, boolean... big) {
        VideoLayoutElement[] elements = new VideoLayoutElement[big.length];
        for (int i = 0; i < big.length; i++) {
            elements[i] = new VideoLayoutElement(new Size(160, 240), big[i], "p" + i);
        }
        return VideoElementLayoutingUtil.INSTANCE.calculateBounds(options, elements);
    }

    private static void assertBounds(float x, float y, float width, float height, Bounds bounds) {
        assertEquals(x, bounds.getX(), 0.01f);
        assertEquals(y, bounds.getY(), 0.01f);
        assertEquals(width, bounds.getWidth(), 0.01f);
        assertEquals(height, bounds.getHeight(), 0.01f);
    }

    @Test
    public void elementsTakeTheGridOfLargestAreaWithinTheRatioLimits() {
        VideoContainerLayoutOptions portrait = options(360, 640);
        // one element within the ratios fills the container
        assertBounds(0, 0, 360, 640, layout(portrait, false).get(0));
        // two: side by side (stacked they would be too wide), at the least ratio, centred
        List<Bounds> two = layout(portrait, false, false);
        assertBounds(0, 95, 180, 450, two.get(0));
        assertBounds(180, 95, 180, 450, two.get(1));
        // five: three columns of two rows; the short second row grows into the spare height, centred
        List<Bounds> five = layout(portrait, false, false, false, false, false);
        assertBounds(0, 0, 120, 300, five.get(0));
        assertBounds(240, 0, 120, 300, five.get(2));
        assertBounds(44, 300, 136, 340, five.get(3));
        assertBounds(180, 300, 136, 340, five.get(4));
    }

    @Test
    public void aBigElementTakesItsShareBesideTheSmallOnes() {
        // the container is wider than the big element: the big one first on the left 80%, the small ones on the right
        List<Bounds> bounds = layout(options(640, 360), false, true, false, false);
        assertBounds(130, 0, 252, 360, bounds.get(1));
        for (int i : new int[] {0, 2, 3}) {
            assertTrue(bounds.get(i).getX() >= 512 && bounds.get(i).getRight() <= 640.01f);
            assertTrue(bounds.get(i).getWidth() * bounds.get(i).getHeight() < 252 * 360 / 4f);
        }
        assertBounds(512, 0, 64, 160, bounds.get(0));
        assertBounds(536, 160, 80, 200, bounds.get(3));
    }
}
