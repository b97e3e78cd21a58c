/*
 * Decides whether an external link may open by testing it against a list of regular expressions:
 * the first full match yields OPEN, and no match yields BLOCK.
 */
package com.ralderel.sdk.core.links;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class RalderelPatternMatchingExternalLinkHandler implements RalderelExternalLinkHandler {

    private final List<Pattern> patternList;

    public RalderelPatternMatchingExternalLinkHandler() {
        // Each default pattern anchors a quoted literal prefix and accepts any rest, so https,
        // mailto and tel links open, while a plain http link matches none and is blocked.
        patternList = Arrays.asList(
                Pattern.compile("^" + Pattern.quote("https://") + ".*"),
                Pattern.compile("^" + Pattern.quote("mailto:") + ".*"),
                Pattern.compile("^" + Pattern.quote("tel:") + ".*")
        );
    }

    public RalderelPatternMatchingExternalLinkHandler(final List<Pattern> patternList) {
        this.patternList = patternList;
    }

    @Override
    public RalderelExternalLinkHandlingPolicy decidePolicy(final Uri uri) {
        // The fragment is cleared before matching against the patterns
        String uriString = uri.buildUpon().fragment("").toString();
        for (Pattern pattern : patternList) {
            // matches() needs the whole string to match, so a custom pattern without a trailing
            // wildcard must cover the full link.
            if (pattern.matcher(uriString).matches()) {
                return RalderelExternalLinkHandlingPolicy.OPEN;
            }
        }
        return RalderelExternalLinkHandlingPolicy.BLOCK;
    }
}
