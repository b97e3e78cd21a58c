/*
 * Read-only set of texts and colors for an incoming-call screen, with a static helper that
 * serializes an implementation to a JSON string through Gson.
 */
package com.ralderel.sdk.core.internal.model;

import com.google.gson.Gson;

public interface IRalderelIncomingCallUiConfigurationStub {
    static String toJson(IRalderelIncomingCallUiConfigurationStub incomingCallUiConfigurationStub) {
        // Gson serializes the fields of the object's runtime class, not these getter methods, so
        // the JSON shape follows the implementing class.
        return new Gson().toJson(incomingCallUiConfigurationStub);
    }

    String getRejectText();
    String getAnswerText();

    // Text name
    DeviceColorStub getTextColor();
    DeviceColorStub getCircleBorder();

    // Initials name
    DeviceColorStub getCircleColor();
    DeviceColorStub getInitialsTextColor();

    // Background
    DeviceColorStub getBackground();

    // Phone Icons
    DeviceColorStub getAnswerCallButtonBorderColor();
    DeviceColorStub getAnswerCallButtonColor();
    DeviceColorStub getAnswerCallIconColor();
    DeviceColorStub getRejectCallBorderColor();
    DeviceColorStub getRejectCallColor();
    DeviceColorStub getRejectCallIconColor();

    // Badge
    DeviceColorStub getBadgeColor();
    DeviceColorStub getBadgeBorderColor();
    DeviceColorStub getBadgeIconColor();
}
