/*
 * Names the ways a visitor engagement can start; from maps a ConversationType to the constant with
 * the identical name, so each ConversationType needs a same-named constant here or from throws
 * IllegalArgumentException.
 */
package com.ralderel.sdk.core.internal.visitor.model;

import com.ralderel.sdk.core.internal.visitor.ConversationType;

public enum EInitialEngagementType {
    UNIVERSAL_COBROWSING,

    CHAT_REQUEST,
    OFFLINE_CHAT_REQUEST,

    VIDEO_REQUEST,
    AUDIO_REQUEST,

    HEADLESS_BROWSER_REQUEST,
    DOMCAP_BROWSER_REQUEST,
    MOBILE_COBROWSING_REQUEST,
    SCREEN_SHARING_REQUEST,

    VISITOR_COBROWSING,
    HEADLESS_PIN,
    DOMCAP_PIN,
    MOBILE_PIN,
    SCREEN_SHARING_PIN,

    CHAT_INVITE,
    HEADLESS_INVITE,
    SCREEN_SHARING_INVITE,

    SCHEDULED_CONVERSATION;

    public static EInitialEngagementType from(ConversationType conversationType) {
        return EInitialEngagementType.valueOf(conversationType.name());
    }
}
