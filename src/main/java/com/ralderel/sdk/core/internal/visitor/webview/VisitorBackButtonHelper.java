/*
 * Decides what a back press in the visitor web view should do by matching the URL fragment, the
 * part after '#', against fixed route patterns. The first matching rule wins: the conversations
 * root or no fragment reports an empty stack, the pin and messaging routes go to the root, a files
 * route goes to its conversation, and anything else goes back. A target URL is returned only with
 * NAVIGATE_TO; otherwise the pair's second element is null.
 */
package com.ralderel.sdk.core.internal.visitor.webview;

import android.net.Uri;

import androidx.core.util.Pair;

import com.ralderel.sdk.core.internal.utils.Logger;
import com.ralderel.sdk.core.internal.webview.EBackButtonAction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VisitorBackButtonHelper {

    private static final String FRAGMENT_CONVERSATIONS = "/conversations";

    private static final Pattern CONVERSATIONS_PATTERN = Pattern.compile("^" + FRAGMENT_CONVERSATIONS + "$");
    private static final Pattern PIN_PATTERN = Pattern.compile("^" + FRAGMENT_CONVERSATIONS + "/pin$");
    /**
     * The lazy [\w-]*? also accepts an empty id, so "/conversations//messaging" matches, and the
     * trailing .* accepts any suffix such as "/messaging/42".
     */
    private static final Pattern CONVERSATION_MESSAGES_PATTERN = Pattern.compile("^" + FRAGMENT_CONVERSATIONS + "/[\\w-]*?/messaging.*");
    /**
     * Group 1 captures the conversation id, letters, digits, underscore or hyphen only, which is
     * then copied into the fragment without further encoding.
     */
    private static final Pattern CONVERSATION_FILES_PATTERN = Pattern.compile("^" + FRAGMENT_CONVERSATIONS + "/([\\w-]*?)/files.*");


    public static Pair<EBackButtonAction, Uri> getBackAction(Uri url) {
        Logger.d("VisitorBackButtonHelper", "getBackAction triggered.", " Url: " + url);
        String urlFragment = url.getFragment();

        // Stack is empty when there is no fragment or when on "/conversations" route:
        if (urlFragment == null || CONVERSATIONS_PATTERN.matcher(urlFragment).matches()) {
            return new Pair<>(EBackButtonAction.NAVIGATE_STACK_EMPTY, null);
        }

        // Navigate back to "/conversations" route, when on "/conversations/pin" OR "/conversations/{id}/messaging" route:
        if (PIN_PATTERN.matcher(urlFragment).matches() || CONVERSATION_MESSAGES_PATTERN.matcher(urlFragment).matches()) {
            Uri modifiedUrl = url.buildUpon().encodedFragment(FRAGMENT_CONVERSATIONS).build();
            return new Pair<>(EBackButtonAction.NAVIGATE_TO, modifiedUrl);
        }

        // Navigate to "/conversations/{id}" route, when on "/conversations/{id}/files" route:
        Matcher filesMatcher = CONVERSATION_FILES_PATTERN.matcher(urlFragment);
        if (filesMatcher.matches()) {
            String conversationId = filesMatcher.group(1);
            // Example: fragment "/conversations/abc-1/files/2" yields group "abc-1" and the new
            // fragment "/conversations/abc-1".
            Uri modifiedUrl = url.buildUpon().encodedFragment(FRAGMENT_CONVERSATIONS + "/" + conversationId).build();
            return new Pair<>(EBackButtonAction.NAVIGATE_TO, modifiedUrl);
        }

        // NAVIGATE_BACK, when NO MATCH
        return new Pair<>(EBackButtonAction.NAVIGATE_BACK, null);
    }
}
