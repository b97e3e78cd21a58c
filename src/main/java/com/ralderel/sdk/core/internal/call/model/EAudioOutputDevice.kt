/*
 * Enumerates three audio output device choices: earpiece, speaker and Bluetooth.
 */
package com.ralderel.sdk.core.internal.call.model

enum class EAudioOutputDevice {
    EARPIECE, SPEAKER, BLUETOOTH
}
