package com.ralderel.sdk.core.internal.module.ui;

import io.reactivex.rxjava3.core.Observable;

public interface IUiApiModule extends INativeToJsFunctionUiApiModule, INativeToJsEventUiApiModule {

    /**
     * In UiApiModule this replays the latest value to each new subscriber, starting at false.
     */
    Observable<Boolean> isCallUiOpen();

    /**
     * Returns the cached current state.
     *
     * Unless you want to display UI changes (based on the visibillity) you should use {@link #isCallUiOpen()} instead.
     * This function is for cases where you only want to check the current state (e.g. before destroying the sdk / sending events to it / changing the ui)
     */
    boolean isCallUiOpenValue();

    class NativeToJsFunctionApiConstants {

        static final String FUNCTION_IS_CALL_UI_OPEN = "isCallUiOpen";

        private NativeToJsFunctionApiConstants() {
        }
    }

    class NativeToJsEventApiConstants {
        static final String EVENT_VISIBILITY_CHANGED = "visibilityChanged";

        private NativeToJsEventApiConstants() {
        }
    }

    /**
     * Event names accepted by UiApiModule.handleEvent; any other name throws there.
     */
    class JsToNativeEventApiUiConstants {

        static final String EVENT_CALL_UI_OPEN_CHANGED = "callUiOpenChanged";

        /**
         * Same string as the conversation module's RequestHideUi.NAME.
         */
        static final String REQUEST_HIDE_UI = "requestHideUI";

        private JsToNativeEventApiUiConstants() {
        }
    }

    public interface IJsToNativeEventApiModule {

        void emitCallUiOpen(boolean open);
    }
}
