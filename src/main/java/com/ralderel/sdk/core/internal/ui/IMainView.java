package com.ralderel.sdk.core.internal.ui;

import android.view.View;
import android.widget.RelativeLayout;

import com.ralderel.sdk.core.ui.RalderelNav;

import io.reactivex.rxjava3.core.Observable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The Ralderel root view as the core and its modules see it: its visibility, its container and
 * back navigation.
 */
public interface IMainView extends RalderelNav {

    boolean getIsUiVisibleValue();

    View getMainView();

    MainView.UiState getUiState();

    RelativeLayout getRalderelContainer();

    Observable<Boolean> isUiVisible();

    Observable<Function1<Boolean, Unit>> onGoBackRequested();
}
