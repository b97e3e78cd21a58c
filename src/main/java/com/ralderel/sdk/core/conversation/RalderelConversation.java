/*
 * Contract for one conversation, with its state and actions. Each state (open, call UI open, call
 * active, mobile co-browsing active) comes two ways: a ...Value method that returns the current
 * snapshot, and an RxJava Observable that emits its changes. Each action reports success through a
 * SuccessVoidCallback and failure through an error callback of its own type.
 */
package com.ralderel.sdk.core.conversation;

import com.ralderel.sdk.core.callback.MobileCoBrowsingExceptionCallback;
import com.ralderel.sdk.core.callback.OpenConversationExceptionCallback;
import com.ralderel.sdk.core.callback.OpenConversationOverviewExceptionCallback;
import com.ralderel.sdk.core.callback.StartAudioCallExceptionCallback;
import com.ralderel.sdk.core.callback.StartVideoCallExceptionCallback;
import com.ralderel.sdk.core.callback.SuccessVoidCallback;

import io.reactivex.rxjava3.core.Observable;

public interface RalderelConversation {

    Boolean isOpenValue();

    String getId();

    Observable<Boolean> isOpen();

    boolean isCallUiOpenValue();

    Observable<Boolean> isCallUiOpen();

    boolean isCallActiveValue();

    Observable<Boolean> isCallActive();

    boolean isMobileCoBrowsingActiveValue();

    Observable<Boolean> isMobileCoBrowsingActive();

    /**
     * Closing reports failures through the overview exception callback type, not the
     * open-conversation one used by open.
     */
    void close(SuccessVoidCallback onSuccess, OpenConversationOverviewExceptionCallback onError);

    void open(SuccessVoidCallback onSuccess, OpenConversationExceptionCallback onError);

    void startAudioCall(SuccessVoidCallback onSuccess, StartAudioCallExceptionCallback onError);

    void startVideoCall(SuccessVoidCallback onSuccess, StartVideoCallExceptionCallback onError);

    /**
     * Starting and stopping co-browsing share the same error callback type.
     */
    void startMobileCoBrowsing(SuccessVoidCallback onSuccess, MobileCoBrowsingExceptionCallback onError);

    void stopMobileCoBrowsing(SuccessVoidCallback onSuccess, MobileCoBrowsingExceptionCallback onError);
}
