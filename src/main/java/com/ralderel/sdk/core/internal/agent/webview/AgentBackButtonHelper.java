package com.ralderel.sdk.core.internal.agent.webview;

import android.net.Uri;

import androidx.core.util.Pair;

import com.ralderel.sdk.core.internal.webview.EBackButtonAction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The helper to handle pressing on back button in app for agent api. */
public class AgentBackButtonHelper {
  /**
   * Root patterns match the whole fragment, so /overview/ or /inbox/x is not treated as a root
   * page.
   */
  private static final String FRAGMENT_OVERVIEW = "/overview";
  private static final Pattern OVERVIEW_PATTERN = Pattern.compile("^" + FRAGMENT_OVERVIEW + "$");
  private static final Pattern MY_CONVERSATIONS_PATTERN =
      Pattern.compile("^" + FRAGMENT_OVERVIEW + "/my-conversations$");
  private static final Pattern SECONDARY_CONVERSATIONS_PATTERN =
      Pattern.compile("^" + FRAGMENT_OVERVIEW + "/secondary-conversations$");

  private static final String FRAGMENT_CONVERSATION = "/conversation";
  /**
   * Conversation ids may be empty and hold only word characters and hyphens. Anything after
   * messaging or files is allowed.
   */
  private static final Pattern CONVERSATION_MESSAGES_PATTERN =
      Pattern.compile("^" + FRAGMENT_CONVERSATION + "/[\\w-]*?/messaging.*");
  private static final Pattern CONVERSATION_FILES_PATTERN =
      Pattern.compile("^" + FRAGMENT_CONVERSATION + "/([\\w-]*?)/files.*");

  private static final String FRAGMENT_INBOX = "/inbox";
  private static final Pattern INBOX_PATTERN = Pattern.compile("^" + FRAGMENT_INBOX + "$");
  private static final Pattern INBOX_MY_CONVERSATIONS_PATTERN =
      Pattern.compile("^" + FRAGMENT_INBOX + "/my-conversations$");
  private static final Pattern INBOX_SECONDARY_CONVERSATIONS_PATTERN =
      Pattern.compile("^" + FRAGMENT_INBOX + "/secondary-conversations$");

  private static final Pattern QUEUE_PATTERN = Pattern.compile("^/queue$");

  private AgentBackButtonHelper() {}

  /**
   * Maps the current agent URI to a back action. The checks run in order: root pages, conversation
   * messages, conversation files, then anything else. NAVIGATE_TO carries the target URI, and the
   * other actions carry null.
   */
  public static Pair<EBackButtonAction, Uri> getBackAction(Uri uri) {
    // Only the URI fragment is used for navigation; without one the stack is treated as empty
    String fragment = uri.getFragment();
    if (fragment == null
        || OVERVIEW_PATTERN.matcher(fragment).matches()
        || MY_CONVERSATIONS_PATTERN.matcher(fragment).matches()
        || SECONDARY_CONVERSATIONS_PATTERN.matcher(fragment).matches()
        || INBOX_PATTERN.matcher(fragment).matches()
        || INBOX_MY_CONVERSATIONS_PATTERN.matcher(fragment).matches()
        || INBOX_SECONDARY_CONVERSATIONS_PATTERN.matcher(fragment).matches()
        || QUEUE_PATTERN.matcher(fragment).matches()) {
      // Root pages (overview, inbox, queue) have nothing to navigate back to
      return new Pair<>(EBackButtonAction.NAVIGATE_STACK_EMPTY, null);
    } else if (CONVERSATION_MESSAGES_PATTERN.matcher(fragment).matches()) {
      // If we're currently on a conversation go to the conversation list
      Uri newUri = uri.buildUpon().encodedFragment(FRAGMENT_OVERVIEW).build();
      return new Pair<>(EBackButtonAction.NAVIGATE_TO, newUri);
    } else {
      Matcher filesMatcher = CONVERSATION_FILES_PATTERN.matcher(fragment);
      if (filesMatcher.matches()) {
        // If we're currently on conversation files go to the conversation messages
        String conversationId = filesMatcher.group(1);
        // Only the fragment is replaced, and scheme, host, path and query are kept. The id needs
        // no encoding, since it holds only word characters and hyphens.
        Uri newUri =
            uri.buildUpon().encodedFragment(FRAGMENT_CONVERSATION + "/" + conversationId).build();
        return new Pair<>(EBackButtonAction.NAVIGATE_TO, newUri);
      } else {
        // Otherwise navigate back
        return new Pair<>(EBackButtonAction.NAVIGATE_BACK, null);
      }
    }
  }
}
