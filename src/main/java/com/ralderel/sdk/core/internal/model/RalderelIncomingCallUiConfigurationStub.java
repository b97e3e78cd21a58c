package com.ralderel.sdk.core.internal.model;

/**
 * This {@link RalderelIncomingCallUiConfigurationStub} class contains customized UI settings for the incoming call page,
 * the appearance of which can be configured here.
 *
 */
public class RalderelIncomingCallUiConfigurationStub implements IRalderelIncomingCallUiConfigurationStub {

    /**
     * Several key strings differ from the matching field or method names. For example,
     * "backgroundColor" goes with the field background, and "rejectCallButtonColor" goes with
     * getRejectCallColor(). Keep each key and its member paired by meaning, not by spelling.
     */
    public static final String INCOMING_CALL_UI_BACKGROUND_COLOR = "backgroundColor";
    public static final String INCOMING_CALL_UI_CIRCLE_COLOR = "circleColor";
    public static final String INCOMING_CALL_UI_CIRCLE_BORDER_COLOR = "circleBorderColor";
    public static final String INCOMING_CALL_UI_INITIALS_TEXT_COLOR = "initialsTextColor";
    public static final String INCOMING_CALL_UI_TEXT_COLOR = "textColor";
    public static final String INCOMING_CALL_UI_ANSWER_BUTTON_COLOR = "answerCallButtonColor";
    public static final String INCOMING_CALL_UI_ANSWER_BUTTON_ICON_COLOR = "answerCallIconColor";
    public static final String INCOMING_CALL_UI_ANSWER_BUTTON_BORDER_COLOR = "answerCallButtonBorderColor";
    public static final String INCOMING_CALL_UI_REJECT_BUTTON_COLOR = "rejectCallButtonColor";
    public static final String INCOMING_CALL_UI_REJECT_BUTTON_ICON_COLOR = "rejectCallIconColor";
    public static final String INCOMING_CALL_UI_REJECT_BUTTON_BORDER_COLOR = "rejectCallButtonBorderColor";
    /**
     * The two text keys "answerText" and "rejectText" match their field names exactly. The color
     * keys do not follow this pattern.
     */
    public static final String INCOMING_CALL_UI_TEXT_ANSWER_CALL = "answerText";
    public static final String INCOMING_CALL_UI_TEXT_REJECT_CALL = "rejectText";
    public static final String INCOMING_CALL_UI_BADGE_ICON_COLOR = "badgeIconColor";
    public static final String INCOMING_CALL_UI_BADGE_COLOR = "badgeColor";
    public static final String INCOMING_CALL_UI_BADGE_BORDER_COLOR = "badgeBorderColor";


    private DeviceColorStub background;
    private DeviceColorStub circleColor;
    private DeviceColorStub circleBorder;
    private DeviceColorStub initialsTextColor;
    private DeviceColorStub textColor;
    private DeviceColorStub answerCallButtonColor;
    private DeviceColorStub answerCallIconColor;
    private DeviceColorStub answerCallButtonBorderColor;
    private DeviceColorStub rejectCallButtonColor;
    private DeviceColorStub rejectCallIconColor;
    private DeviceColorStub rejectCallButtonBorderColor;
    /**
     * Field initializers run for every instance, so these texts also apply to instances from
     * empty() and from either Builder constructor unless a setter replaces them.
     */
    private String answerText = "Accept";
    private String rejectText = "Decline";
    private DeviceColorStub badgeIconColor;
    private DeviceColorStub badgeColor;
    private DeviceColorStub badgeBorderColor;

    /**
     * Private, so instances come only from empty() or a Builder. The builder can still assign the
     * private fields directly because it is a nested class.
     */
    private RalderelIncomingCallUiConfigurationStub() {}

    /**
     * retrieve the background color.
     */
    @Override
    public DeviceColorStub getBackground() {
        // Every color getter maps an unset (null) field to DeviceColorStub.INVALID, so callers
        // never receive null for a color. A field is null only after empty(), after a setter was
        // given null, or when Builder(stub) copied a null field.
        if (background == null) {
            return DeviceColorStub.INVALID;
        }
        return background;
    }

    /**
     * retrieve the circle color.
     */
    @Override
    public DeviceColorStub getCircleColor() {
        if (circleColor == null) {
            return DeviceColorStub.INVALID;
        }
        return circleColor;
    }

    /**
     * retrieve the circle border color.
     */
    @Override
    public DeviceColorStub getCircleBorder() {
        if (circleBorder == null) {
            return DeviceColorStub.INVALID;
        }
        return circleBorder;
    }

    /**
     * retrieve the initials text color.
     */
    @Override
    public DeviceColorStub getInitialsTextColor() {
        if (initialsTextColor == null) {
            return DeviceColorStub.INVALID;
        }
        return initialsTextColor;
    }

    /**
     * retrieve the text color.
     */
    @Override
    public DeviceColorStub getTextColor() {
        if (textColor == null) {
            return DeviceColorStub.INVALID;
        }
        return textColor;
    }

    /**
     * retrieve the answer call button color.
     */
    @Override
    public DeviceColorStub getAnswerCallButtonColor() {
        if (answerCallButtonColor == null) {
            return DeviceColorStub.INVALID;
        }
        return answerCallButtonColor;
    }

    /**
     * retrieve the answer call icon color.
     */
    @Override
    public DeviceColorStub getAnswerCallIconColor() {
        if (answerCallIconColor == null) {
            return DeviceColorStub.INVALID;
        }
        return answerCallIconColor;
    }

    /**
     * retrieve the answer call button border color.
     */
    @Override
    public DeviceColorStub getAnswerCallButtonBorderColor() {
        if (answerCallButtonBorderColor == null) {
            return DeviceColorStub.INVALID;
        }
        return answerCallButtonBorderColor;
    }

    /**
     * retrieve the rejection call color.
     */
    @Override
    public DeviceColorStub getRejectCallColor() {
        if (rejectCallButtonColor == null) {
            return DeviceColorStub.INVALID;
        }
        return rejectCallButtonColor;
    }

    /**
     * retrieve the rejection call icon color.
     */
    @Override
    public DeviceColorStub getRejectCallIconColor() {
        if (rejectCallIconColor == null) {
            return DeviceColorStub.INVALID;
        }
        return rejectCallIconColor;
    }

    /**
     * retrieve the rejection call border color.
     */
    @Override
    public DeviceColorStub getRejectCallBorderColor() {
        if (rejectCallButtonBorderColor == null) {
            return DeviceColorStub.INVALID;
        }
        return rejectCallButtonBorderColor;
    }

    /**
     * retrieve the badge icon color.
     */
    @Override
    public DeviceColorStub getBadgeIconColor() {
        if (badgeIconColor == null) {
            return DeviceColorStub.INVALID;
        }
        return badgeIconColor;
    }

    /**
     * retrieve the badge color.
     */
    @Override
    public DeviceColorStub getBadgeColor() {
        if (badgeColor == null) {
            return DeviceColorStub.INVALID;
        }
        return badgeColor;
    }

    /**
     * retrieve the badge border color.
     */
    @Override
    public DeviceColorStub getBadgeBorderColor() {
        if (badgeBorderColor == null) {
            return DeviceColorStub.INVALID;
        }
        return badgeBorderColor;
    }

    /**
     * Leaves every color field null, so each color getter of the result returns
     * DeviceColorStub.INVALID, while the two texts keep their field defaults "Accept" and
     * "Decline". Package-private, so only code in this package can create such an instance.
     */
    static RalderelIncomingCallUiConfigurationStub empty() {
        return new RalderelIncomingCallUiConfigurationStub();
    }

    /**
     * retrieve the answer text.
     */
    @Override
    public String getAnswerText() {
        // Unlike the color getters, the text getters have no fallback. After setAnswerText(null)
        // this returns null, not "Accept".
        return answerText;
    }

    /**
     * retrieve the reject text.
     */
    @Override
    public String getRejectText() {
        // Returns null after setRejectText(null), as there is no fallback to "Decline".
        return rejectText;
    }

    /**
     * The {@link Builder} class allows the customization of {@link RalderelIncomingCallUiConfigurationStub}.
     */
    public static class Builder {
        /**
         * The single instance this builder mutates and build() returns. The reference is final,
         * but the object it points to stays mutable through the setters.
         */
        private final RalderelIncomingCallUiConfigurationStub ralderelIncomingCallUiConfigurationStub;

        /**
         * Constructs a {@link Builder} with default values initialized for the incoming call page.
         */
        public Builder() {
            // Each new Builder starts from its own fresh instance, so two builders never share
            // state through this field.
            ralderelIncomingCallUiConfigurationStub = new RalderelIncomingCallUiConfigurationStub();

            // Every color gets a non-null default here, so an instance built from this constructor
            // returns DeviceColorStub.INVALID for a color only if that color was later set to
            // null.
            ralderelIncomingCallUiConfigurationStub.background = new DeviceColorStub(240, 240, 240, 1.0f);
            ralderelIncomingCallUiConfigurationStub.circleColor = new DeviceColorStub(220, 220, 220, 1.0f);
            ralderelIncomingCallUiConfigurationStub.circleBorder = new DeviceColorStub(180, 180, 180, 1.0f);
            ralderelIncomingCallUiConfigurationStub.initialsTextColor = new DeviceColorStub(0, 0, 0, 1.0f);
            ralderelIncomingCallUiConfigurationStub.textColor = new DeviceColorStub(0, 0, 0, 1.0f);
            ralderelIncomingCallUiConfigurationStub.answerCallButtonColor = new DeviceColorStub(0, 150, 0, 1.0f);
            ralderelIncomingCallUiConfigurationStub.answerCallIconColor = new DeviceColorStub(255, 255, 255, 1.0f);
            ralderelIncomingCallUiConfigurationStub.answerCallButtonBorderColor = new DeviceColorStub(0, 100, 0, 1.0f);
            ralderelIncomingCallUiConfigurationStub.rejectCallButtonColor = new DeviceColorStub(200, 0, 0, 1.0f);
            ralderelIncomingCallUiConfigurationStub.rejectCallIconColor = new DeviceColorStub(255, 255, 255, 1.0f);
            ralderelIncomingCallUiConfigurationStub.rejectCallButtonBorderColor = new DeviceColorStub(150, 0, 0, 1.0f);
            ralderelIncomingCallUiConfigurationStub.badgeIconColor = new DeviceColorStub(255, 255, 255, 1.0f);
            ralderelIncomingCallUiConfigurationStub.badgeColor = new DeviceColorStub(0, 0, 255, 1.0f);
            ralderelIncomingCallUiConfigurationStub.badgeBorderColor = new DeviceColorStub(0, 0, 100, 1.0f);
        }

        /**
         * Constructs a {@link Builder} with initial colors from an existing {@link RalderelIncomingCallUiConfigurationStub}.
         *
         * @param stub The existing {@link RalderelIncomingCallUiConfigurationStub} to initialize the builder with.
         */
        public Builder(RalderelIncomingCallUiConfigurationStub stub) {
            // Copies only the color references, so the new instance shares its color objects with
            // stub. A color that is null in stub stays null here and is read back as
            // DeviceColorStub.INVALID, not as one of the defaults set by the no-argument
            // constructor. Passing a null stub throws NullPointerException.
            this.ralderelIncomingCallUiConfigurationStub = new RalderelIncomingCallUiConfigurationStub();
            this.ralderelIncomingCallUiConfigurationStub.background = stub.background;
            this.ralderelIncomingCallUiConfigurationStub.circleColor = stub.circleColor;
            this.ralderelIncomingCallUiConfigurationStub.circleBorder = stub.circleBorder;
            this.ralderelIncomingCallUiConfigurationStub.initialsTextColor = stub.initialsTextColor;
            this.ralderelIncomingCallUiConfigurationStub.textColor = stub.textColor;
            this.ralderelIncomingCallUiConfigurationStub.answerCallButtonColor = stub.answerCallButtonColor;
            this.ralderelIncomingCallUiConfigurationStub.answerCallIconColor = stub.answerCallIconColor;
            this.ralderelIncomingCallUiConfigurationStub.answerCallButtonBorderColor = stub.answerCallButtonBorderColor;
            this.ralderelIncomingCallUiConfigurationStub.rejectCallButtonColor = stub.rejectCallButtonColor;
            this.ralderelIncomingCallUiConfigurationStub.rejectCallIconColor = stub.rejectCallIconColor;
            this.ralderelIncomingCallUiConfigurationStub.rejectCallButtonBorderColor = stub.rejectCallButtonBorderColor;
            this.ralderelIncomingCallUiConfigurationStub.badgeIconColor = stub.badgeIconColor;
            this.ralderelIncomingCallUiConfigurationStub.badgeColor = stub.badgeColor;
            this.ralderelIncomingCallUiConfigurationStub.badgeBorderColor = stub.badgeBorderColor;
        }

        /**
         * set the background color for the incoming call page.
         *
         * @param backgroundColor The color to set as the background.
         */
        public Builder setBackground(DeviceColorStub backgroundColor) {
            // Any setter accepts null. For a color this makes the getter return
            // DeviceColorStub.INVALID instead of the builder's default. Each setter returns this
            // so calls can be chained.
            ralderelIncomingCallUiConfigurationStub.background = backgroundColor;
            return this;
        }

        /**
         * set the circle color for the incoming call page.
         *
         * @param circleColor The color for the circle.
         */
        public Builder setCircleColor(DeviceColorStub circleColor) {
            ralderelIncomingCallUiConfigurationStub.circleColor = circleColor;
            return this;
        }

        /**
         * set the circle border color for the incoming call page.
         *
         * @param circleBorderColor The color to set for the circle border.
         */
        public Builder setCircleBorder(DeviceColorStub circleBorderColor) {
            ralderelIncomingCallUiConfigurationStub.circleBorder = circleBorderColor;
            return this;
        }

        /**
         * set the initials text color for the incoming call page.
         *
         * @param initialsColor The color for the initials text within the circle.
         */
        public Builder setInitialsColor(DeviceColorStub initialsColor) {
            // Writes the field initialsTextColor, which getInitialsTextColor() reads. Only this
            // setter's name drops "Text".
            ralderelIncomingCallUiConfigurationStub.initialsTextColor = initialsColor;
            return this;
        }

        /**
         * set the text color for the incoming call page.
         *
         * @param textColor The color for the text.
         */
        public Builder setTextColor(DeviceColorStub textColor) {
            ralderelIncomingCallUiConfigurationStub.textColor = textColor;
            return this;
        }

        /**
         * set the answer call button color for the incoming call page.
         *
         * @param answerCallButtonColor The color for the answer call button.
         */
        public Builder setAnswerCallButtonColor(DeviceColorStub answerCallButtonColor) {
            ralderelIncomingCallUiConfigurationStub.answerCallButtonColor = answerCallButtonColor;
            return this;
        }

        /**
         * set the answer call button icon color for the incoming call page.
         *
         * @param answerCallIconColor The color for the answer call button icon.
         */
        public Builder setAnswerCallIconColor(DeviceColorStub answerCallIconColor) {
            ralderelIncomingCallUiConfigurationStub.answerCallIconColor = answerCallIconColor;
            return this;
        }

        /**
         * set the answer call button border color for the incoming call page.
         *
         * @param answerCallButtonBorderColor The color for the answer call button border.
         */
        public Builder setAnswerCallButtonBorderColor(DeviceColorStub answerCallButtonBorderColor) {
            ralderelIncomingCallUiConfigurationStub.answerCallButtonBorderColor = answerCallButtonBorderColor;
            return this;
        }

        /**
         * set the reject call button color for the incoming call page.
         *
         * @param rejectCallButtonColor The color for the reject call button.
         */
        public Builder setRejectCallColor(DeviceColorStub rejectCallButtonColor) {
            // Sets the field rejectCallButtonColor even though the method is named
            // setRejectCallColor. The matching getter is getRejectCallColor().
            ralderelIncomingCallUiConfigurationStub.rejectCallButtonColor = rejectCallButtonColor;
            return this;
        }

        /**
         * set the reject call button icon color for the incoming call page.
         *
         * @param rejectCallIconColor The color for the reject call button icon.
         */
        public Builder setRejectCallIconColor(DeviceColorStub rejectCallIconColor) {
            ralderelIncomingCallUiConfigurationStub.rejectCallIconColor = rejectCallIconColor;
            return this;
        }

        /**
         * set the reject call button border color for the incoming call page.
         *
         * @param rejectCallBorderColor The color for the reject call button border.
         */
        public Builder setRejectCallBorderColor(DeviceColorStub rejectCallBorderColor) {
            // Sets the field rejectCallButtonBorderColor. The setter and its getter both use the
            // shorter name RejectCallBorderColor.
            ralderelIncomingCallUiConfigurationStub.rejectCallButtonBorderColor = rejectCallBorderColor;
            return this;
        }

        /**
         * set the answer call button text for the incoming call page.
         *
         * @param answerText The text to display on the answer call button.
         */
        public Builder setAnswerText(String answerText) {
            ralderelIncomingCallUiConfigurationStub.answerText = answerText;
            return this;
        }

        /**
         * set the reject call button text for the incoming call page.
         *
         * @param rejectText The text to display on the reject call button.
         */
        public Builder setRejectText(String rejectText) {
            ralderelIncomingCallUiConfigurationStub.rejectText = rejectText;
            return this;
        }

        /**
         * set the badge icon color for the incoming call page.
         *
         * @param badgeIconColor The color for the badge icon.
         */
        public Builder setBadgeIconColor(DeviceColorStub badgeIconColor) {
            ralderelIncomingCallUiConfigurationStub.badgeIconColor = badgeIconColor;
            return this;
        }

        /**
         * set the badge color for the incoming call page.
         *
         * @param badgeColor The color for the badge.
         */
        public Builder setBadgeColor(DeviceColorStub badgeColor) {
            ralderelIncomingCallUiConfigurationStub.badgeColor = badgeColor;
            return this;
        }

        /**
         * set the badge border color for the incoming call page.
         *
         * @param badgeBorderColor The color for the badge border.
         */
        public Builder setBadgeBorderColor(DeviceColorStub badgeBorderColor) {
            ralderelIncomingCallUiConfigurationStub.badgeBorderColor = badgeBorderColor;
            return this;
        }

        /**
         * Builds the {@link RalderelIncomingCallUiConfigurationStub} instance with the specified configurations.
         *
         * @return The {@link RalderelIncomingCallUiConfigurationStub} instance held by this builder.
         */
        public RalderelIncomingCallUiConfigurationStub build() {
            // The builder hands out the same instance it keeps configuring, so setter calls made
            // on this builder after build() also change the object already returned, and repeated
            // build() calls return one shared object.
            return ralderelIncomingCallUiConfigurationStub;
        }
    }
}
