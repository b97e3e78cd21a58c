package com.ralderel.sdk.module.mobilecobrowsing;

import com.ralderel.sdk.core.RalderelModule;

/**
 * Module providing the mobile co-browsing feature.
 */
public interface MobileCoBrowsingModule extends RalderelModule {

    /**
     * Set a private area on an activity during a mobile co-browsing session
     * @param name the area name, used for identification when
     *         removing a private area by its name
     * @param left the left coordinate of the private area
     * @param top the top coordinate of the private area
     * @param right the right coordinate of the private area
     * @param bottom the bottom coordinate of the private area
     * @return the {@link PrivateArea} instance
     */
    PrivateArea setPrivateArea(String name, int left, int top, int right, int bottom);

    /**
     * Remove a previously set private area by its name.
     *
     * @param name the area name
     */
    void removePrivateArea(String name);

    /**
     * Set a private view during a mobile co-browsing session.
     *
     * @param viewId the viewId that will be treated as private. Note that you should call
     *         {@link #removePrivateView(int)} when this view is no
     *         longer needed
     */
    void addPrivateView(int viewId);

    /**
     * Remove a previously set private view.
     *
     * @param viewId the ID of the private view
     */
    void removePrivateView(int viewId);
}
