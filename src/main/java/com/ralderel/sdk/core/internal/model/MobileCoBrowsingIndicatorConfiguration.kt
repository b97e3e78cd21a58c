/*
 * Describes how the cobrowsing indicator button, its pop-up menu and the surrounding frame look.
 * It is one mutable data class of colors, sizes, margins, an initial corner position and a
 * stop-action string, and each field has a default. The nested Builder owns one instance of that
 * class, created either fresh or seeded from an existing configuration. Its setters overwrite
 * single fields on that instance and return the builder so calls can be chained, and build hands
 * the same instance back, so builder and result stay linked.
 */
package com.ralderel.sdk.core.internal.model

/**
 * Configuration which can be used inside the SDK to decorate the mobile cobrowsing indicator button.
 */
data class MobileCoBrowsingIndicatorConfiguration(
  var mobileCoBrowsingIndicatorButtonBackgroundColor: DeviceColorStub = DeviceColorStub(255, 255, 255, 1.0f),
  var mobileCoBrowsingIndicatorButtonBorderColor: DeviceColorStub = DeviceColorStub(0, 204, 102, 1.0f),
  var mobileCoBrowsingIndicatorButtonIconColor: DeviceColorStub = DeviceColorStub(54, 54, 77, 1.0f),
  var mobileCoBrowsingFrameColor: DeviceColorStub = DeviceColorStub(0, 204, 102, 1.0f),
  var mobileCoBrowsingPopUpMenuBackgroundColor: DeviceColorStub = DeviceColorStub(255, 255, 255, 1.0f),
  var mobileCoBrowsingIndicatorButtonShadowColor: DeviceColorStub = DeviceColorStub(0, 204, 102, 1.0f),
  var mobileCoBrowsingShadowSize: Int = 2,
  var mobileCoBrowsingFrameWidth: Int = 10,
  var mobileCoBrowsingIndicatorButtonInitialPosition: MobileCobrowsingIndicatorPosition = MobileCobrowsingIndicatorPosition.TOP_RIGHT,
  var mobileCoBrowsingIndicatorButtonInitialVerticalMargin: Int = 300,
  var mobileCoBrowsingIndicatorButtonInitialHorizontalMargin: Int = 300,
  var actionStop: String = "",
  var mobileCoBrowsingPopUpMenuTextColor: DeviceColorStub = DeviceColorStub(0, 0, 0, 1.0f),
  var mobileCoBrowsingFrameShadowSize: Int = 0,
  var mobileCoBrowsingFrameShadowColor: DeviceColorStub = DeviceColorStub(0, 0, 0, 1.0f)
) {

  class Builder {
    /**
     * The one object every setter writes to and build returns; it is fixed at construction, so a
     * builder never produces a second, independent configuration.
     */
    private val mobileCoBrowsingIndicatorConfiguration: MobileCoBrowsingIndicatorConfiguration

    /**
     * Starts from all defaults, for example a frame width of 10, margins of 300 on both axes and
     * the TOP_RIGHT start position.
     */
    constructor() {
      mobileCoBrowsingIndicatorConfiguration = MobileCoBrowsingIndicatorConfiguration()
    }

    // Shadow size, stop action and frame shadow values are not taken over and keep their defaults.
    constructor(configuration: MobileCoBrowsingIndicatorConfiguration) {
      // A new configuration object is created here rather than keeping the argument, so setters
      // called on this builder leave the passed-in configuration untouched; values are passed by
      // name, so their order in this call has no effect.
      mobileCoBrowsingIndicatorConfiguration = MobileCoBrowsingIndicatorConfiguration(
        mobileCoBrowsingFrameColor = configuration.mobileCoBrowsingFrameColor,
        mobileCoBrowsingFrameWidth = configuration.mobileCoBrowsingFrameWidth,
        mobileCoBrowsingIndicatorButtonBorderColor = configuration.mobileCoBrowsingIndicatorButtonBorderColor,
        mobileCoBrowsingIndicatorButtonIconColor = configuration.mobileCoBrowsingIndicatorButtonIconColor,
        mobileCoBrowsingIndicatorButtonBackgroundColor = configuration.mobileCoBrowsingIndicatorButtonBackgroundColor,
        mobileCoBrowsingIndicatorButtonInitialHorizontalMargin = configuration.mobileCoBrowsingIndicatorButtonInitialHorizontalMargin,
        mobileCoBrowsingIndicatorButtonInitialPosition = configuration.mobileCoBrowsingIndicatorButtonInitialPosition,
        mobileCoBrowsingIndicatorButtonShadowColor = configuration.mobileCoBrowsingIndicatorButtonShadowColor,
        mobileCoBrowsingIndicatorButtonInitialVerticalMargin = configuration.mobileCoBrowsingIndicatorButtonInitialVerticalMargin,
        mobileCoBrowsingPopUpMenuBackgroundColor = configuration.mobileCoBrowsingPopUpMenuBackgroundColor,
        mobileCoBrowsingPopUpMenuTextColor = configuration.mobileCoBrowsingPopUpMenuTextColor
      )
    }

    /**
     * Each setter replaces one field on the shared instance and returns this builder through
     * apply, so calls chain; a later call for the same field overwrites an earlier one.
     */
    fun setMobileCoBrowsingFrameColor(mobileCoBrowsingFrameColor: DeviceColorStub): Builder = apply {
      this.mobileCoBrowsingIndicatorConfiguration.mobileCoBrowsingFrameColor = mobileCoBrowsingFrameColor
    }

    /**
     * Stored without any range check, so a zero or negative width is kept exactly as passed.
     */
    fun setMobileCoBrowsingFrameWidth(mobileCoBrowsingFrameWidth: Int): Builder = apply {
      this.mobileCoBrowsingIndicatorConfiguration.mobileCoBrowsingFrameWidth = mobileCoBrowsingFrameWidth
    }

    fun setMobileCoBrowsingIndicatorButtonBorderColor(mobileCoBrowsingIndicatorButtonBorderColor: DeviceColorStub): Builder = apply {
      this.mobileCoBrowsingIndicatorConfiguration.mobileCoBrowsingIndicatorButtonBorderColor = mobileCoBrowsingIndicatorButtonBorderColor
    }

    fun setMobileCoBrowsingIndicatorButtonBackgroundColor(mobileCoBrowsingIndicatorButtonBackgroundColor: DeviceColorStub): Builder = apply {
      this.mobileCoBrowsingIndicatorConfiguration.mobileCoBrowsingIndicatorButtonBackgroundColor = mobileCoBrowsingIndicatorButtonBackgroundColor
    }

    fun setMobileCoBrowsingIndicatorButtonIconColor(mobileCoBrowsingIndicatorButtonIconColor: DeviceColorStub): Builder = apply {
      this.mobileCoBrowsingIndicatorConfiguration.mobileCoBrowsingIndicatorButtonIconColor = mobileCoBrowsingIndicatorButtonIconColor
    }

    /**
     * Not carried over by the seeding constructor, so a builder started from an existing
     * configuration keeps the default of 2 unless this is called again.
     */
    fun setMobileCoBrowsingShadowSize(mobileCoBrowsingShadowSize: Int): Builder = apply {
      this.mobileCoBrowsingIndicatorConfiguration.mobileCoBrowsingShadowSize = mobileCoBrowsingShadowSize
    }

    /**
     * Margins, like the other sizes, are stored unchecked; any Int, including negative values, is
     * accepted.
     */
    fun setMobileCoBrowsingIndicatorButtonInitialHorizontalMargin(mobileCoBrowsingIndicatorButtonInitialHorizontalMargin: Int): Builder = apply {
      this.mobileCoBrowsingIndicatorConfiguration.mobileCoBrowsingIndicatorButtonInitialHorizontalMargin = mobileCoBrowsingIndicatorButtonInitialHorizontalMargin
    }

    fun setMobileCoBrowsingIndicatorButtonInitialVerticalMargin(mobileCoBrowsingIndicatorButtonInitialVerticalMargin: Int): Builder = apply {
      this.mobileCoBrowsingIndicatorConfiguration.mobileCoBrowsingIndicatorButtonInitialVerticalMargin = mobileCoBrowsingIndicatorButtonInitialVerticalMargin
    }

    fun setMobileCoBrowsingPopUpMenuBackgroundColor(mobileCoBrowsingPopUpMenuBackgroundColor: DeviceColorStub): Builder = apply {
      this.mobileCoBrowsingIndicatorConfiguration.mobileCoBrowsingPopUpMenuBackgroundColor = mobileCoBrowsingPopUpMenuBackgroundColor
    }

    fun setMobileCoBrowsingPopUpMenuTextColor(mobileCoBrowsingPopUpMenuTextColor: DeviceColorStub): Builder = apply {
      this.mobileCoBrowsingIndicatorConfiguration.mobileCoBrowsingPopUpMenuTextColor = mobileCoBrowsingPopUpMenuTextColor
    }

    fun setMobileCoBrowsingIndicatorButtonInitialPosition(mobileCoBrowsingIndicatorButtonInitialPosition: MobileCobrowsingIndicatorPosition): Builder = apply {
      this.mobileCoBrowsingIndicatorConfiguration.mobileCoBrowsingIndicatorButtonInitialPosition = mobileCoBrowsingIndicatorButtonInitialPosition
    }

    /**
     * Despite the general name, this writes the button's shadow color field, not the frame shadow
     * color, which has its own setter below.
     */
    fun setMobileCoBrowsingShadowColor(mobileCobrowsingShadowColor: DeviceColorStub): Builder = apply {
      this.mobileCoBrowsingIndicatorConfiguration.mobileCoBrowsingIndicatorButtonShadowColor = mobileCobrowsingShadowColor
    }

    /**
     * Frame shadow color and size are left at their defaults by the seeding constructor, so these
     * two setters are the only way to bring other values into a seeded builder.
     */
    fun setMobileCoBrowsingFrameShadowColor(frameShadowColor: DeviceColorStub): Builder = apply {
      this.mobileCoBrowsingIndicatorConfiguration.mobileCoBrowsingFrameShadowColor = frameShadowColor
    }

    fun setMobileCoBrowsingFrameShadowSize(frameShadowSize: Int): Builder = apply {
      this.mobileCoBrowsingIndicatorConfiguration.mobileCoBrowsingFrameShadowSize = frameShadowSize
    }


    /**
     * Returns the builder's own instance, not a copy: calling build twice yields the same object,
     * and setters called after build change the configuration already handed out, including its
     * equals and hashCode results, since the data class fields are var.
     */
    fun build(): MobileCoBrowsingIndicatorConfiguration {
      return this.mobileCoBrowsingIndicatorConfiguration
    }
  }
}
