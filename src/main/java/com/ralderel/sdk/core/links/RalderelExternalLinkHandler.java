package com.ralderel.sdk.core.links;

import android.net.Uri;

/**
 * Handler for intercepting external links.
 */
public interface RalderelExternalLinkHandler {

    /**
     * You will receive this call each time a link is attempted to be opened. You can decide how
     * to handle the link.
     *
     * @param uri The link that was clicked.
     *
     * @return The handling policy for the link.
     */
    RalderelExternalLinkHandlingPolicy decidePolicy(Uri uri);
}
