/*
 * Holds the Compose state that one video tile reads: name, initials, avatar image and colour,
 * audio, pin and size-mode flags, an optional audio-level View and a size pair in dp. Each field
 * is a separate MutableState, so each write triggers its own recomposition.
 */
package com.ralderel.sdk.core.internal.call.ui

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Every field has a default, giving an empty name and avatar URL, placeholder initials and colour,
 * and a 400 to 300 size.
 */
data class VideoElementStatus(
    val nameState: MutableState<String> = mutableStateOf(""),
    val initials: MutableState<String> = mutableStateOf("DF"),
    val avatarUrl: MutableState<String> = mutableStateOf(""),
    val avatarColor: MutableState<String> = mutableStateOf("#FF8888"),
    val audioEnabled: MutableState<Boolean> = mutableStateOf(false),
    val isBig: MutableState<Boolean> = mutableStateOf(false),
    val showAvatar: MutableState<Boolean> = mutableStateOf(false),
    val audioLevelIndicatorView: MutableState<View?> = mutableStateOf(null),
    val pinVisibleState: MutableState<Boolean> = mutableStateOf(false),
    val dpViewSize: MutableState<Pair<Int, Int>> = mutableStateOf(
        400 to 300
    ),
    val tinyMode: MutableState<Boolean> = mutableStateOf(false),
)
