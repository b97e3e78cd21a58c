package com.ralderel.sdk.core.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.ralderel.sdk.core.R;
import com.ralderel.sdk.core.internal.ui.utils.UiUtil;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.internal.utils.Logger;
import com.ralderel.sdk.core.ui.ICustomLoadingViewCreator;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Root view holding the loading container and the Ralderel container. It tracks whether it is
 * attached and whether it is visible in the view tree, and publishes that visibility both locally
 * and through ApplicationProviderUtil.
 */
public class MainView extends RelativeLayout implements IMainView, View.OnAttachStateChangeListener {

    private static final String TAG = MainView.class.getSimpleName();

    /**
     * Attach changes are not replayed, so use getUiState for the current value. uiVisible$ starts
     * at false, so its value is never null.
     */
    private final PublishSubject<Boolean> uiAttached$ = PublishSubject.create();
    private final BehaviorSubject<Boolean> uiVisible$ = BehaviorSubject.createDefault(false);
    private final PublishSubject<Function1<Boolean, Unit>> onGoBackRequested$ = PublishSubject.create();

    private RelativeLayout uiContainer;

    private RelativeLayout uiLoadingContainer;

    private final CompositeDisposable resources = new CompositeDisposable();

    private UiState uiState = UiState.DETACHED;

    private ViewTreeObserver.OnGlobalLayoutListener uiVisibilityGlobalListener;

    private ICustomLoadingViewCreator customLoadingViewCreator;

    public MainView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, ICustomLoadingViewCreator customLoadingViewCreator) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(customLoadingViewCreator);
    }

    public MainView(Context context, AttributeSet attrs, int defStyleAttr, ICustomLoadingViewCreator customLoadingViewCreator) {
        super(context, attrs, defStyleAttr);

        init(customLoadingViewCreator);
    }

    public MainView(Context context, AttributeSet attrs, ICustomLoadingViewCreator customLoadingViewCreator) {
        super(context, attrs);

        init(customLoadingViewCreator);
    }

    public MainView(Context context, ICustomLoadingViewCreator customLoadingViewCreator) {
        super(context);

        init(customLoadingViewCreator);
    }

    private void init(ICustomLoadingViewCreator customLoadingViewCreator) {
        // Inflating with this view as root adds the layout's children to it; both container
        // lookups depend on ids in that layout.
        LayoutInflater.from(getContext()).inflate(R.layout.floating_ui_container, this);
        uiLoadingContainer = findViewById(R.id.ui_loading_container);
        uiContainer = findViewById(R.id.ui_container);

        this.customLoadingViewCreator = customLoadingViewCreator;

        this.addOnAttachStateChangeListener(this);
        // Kept in a field so the same listener instance can be removed on detach; a new lambda
        // would not match the registered one.
        uiVisibilityGlobalListener = () -> this.emitUiVisible(UiUtil.isVisibleInTree(this));

        // Detach the view when the activity it belongs to is finishing
        resources.add(ApplicationProviderUtil.getApplicationStateProvider().onActiveActivityPropertyChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(activityOpt -> activityOpt.isPresent())
                .map(activityOpt -> activityOpt.get())
                .filter(activity -> activity.isFinishing())
                .filter(activity -> this.checkIfBelongsToActivity(activity))
                .subscribe(activity -> detachItself(), e -> {
                    // Errors are only logged. After an error the subscription ends, so later
                    // finishing activities no longer detach this view.
                    Logger.d(TAG, "tried to remove view from parent, because activity is finishing, but error ocorred:", " " + e.getMessage());
                }));
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // The global layout listener keeps the emitted UI visibility in sync whenever the layout of the tree changes,
        // e.g. when this view or one of its parents changes its visibility

        getViewTreeObserver().addOnGlobalLayoutListener(uiVisibilityGlobalListener);

        // uiState is set to ATTACHED before emitting, so subscribers that read getUiState see the
        // new state.
        final boolean visibleInTree = UiUtil.isVisibleInTree(this);
        uiState = UiState.ATTACHED;
        emitUiVisible(visibleInTree);
        uiAttached$.onNext(true);
    }

    private void emitUiVisible(boolean uiVisible) {
        // Emits on every call, including each global layout pass, even when the value has not
        // changed.
        uiVisible$.onNext(uiVisible);
        ApplicationProviderUtil.emitUiVisible(uiVisible);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // While detached the view always reports itself invisible, whatever its own visibility
        // flag says.
        getViewTreeObserver().removeOnGlobalLayoutListener(uiVisibilityGlobalListener);
        uiState = UiState.DETACHED;
        emitUiVisible(false);
        uiAttached$.onNext(false);
    }

    @Override
    public boolean getIsUiVisibleValue() {
        // Never null, because the subject is created with the default false.
        return uiVisible$.getValue();
    }

    /**
     * Releases the resources of its own by removing itself from the parent first, then disposing its subscriptions
     * and completing the attach observable, so every subscriber knows that this view instance can't be used anymore.
     */
    public void destroy() {
        // Removing from the parent first runs onViewDetachedFromWindow when the view is attached,
        // so the final false reaches subscribers before uiAttached$ completes. After onComplete,
        // further onNext calls are ignored.
        detachItself();
        resources.dispose();
        uiAttached$.onComplete();
    }

    private void detachItself() {
        // Does nothing when the view has no parent; otherwise the parent is assumed to be a
        // ViewGroup.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Checks whether the {@link MainView} belongs to the given activity, either through its own context or through
     * the context of one of its ancestors.
     *
     * @param activity Parameter which needs to matched with current {@link MainView} object
     * @return true when the view's context or one of its ancestors' contexts is the given activity; false otherwise, also when no parent is set.
     */
    private boolean checkIfBelongsToActivity(Activity activity) {
        if (getContext() instanceof Activity && getContext() == activity) {
            return true;
        }

        // If we reach here, there are two possibilities
        // -> Context of this view is not Activity
        // -> Context of this view is Activity, but not the one we want

        View parent = (View) getParent();
        // Walks up from the direct parent through ViewGroup ancestors and stops after the first
        // one whose parent is not a ViewGroup, such as the view root.
        if (parent == null) {
            return false;
        }
        while (parent != null) {
            if (parent.getContext() instanceof Activity && parent.getContext() == activity) {
                return true;
            }

            parent = parent.getParent() instanceof ViewGroup ? (View) parent.getParent() : null;
        }

        return false;
    }

    @Override
    public void goBack(Function1<? super Boolean, Unit> returnResult) {
        // Only current subscribers receive the request; if nobody is subscribed, returnResult is
        // never invoked.
        onGoBackRequested$.onNext(returnResult::invoke);
    }

    public ICustomLoadingViewCreator getCustomLoadingViewCreator() {
        return customLoadingViewCreator;
    }

    @Override
    public View getMainView() {
        return this;
    }

    public RelativeLayout getUiLoadingContainer() {
        return uiLoadingContainer;
    }

    @Override
    public UiState getUiState() {
        return uiState;
    }

    @Override
    public RelativeLayout getRalderelContainer() {
        return uiContainer;
    }

    public Observable<Boolean> isUiAttached() {
        return uiAttached$;
    }

    @Override
    public Observable<Boolean> isUiVisible() {
        return uiVisible$;
    }

    @Override
    public Observable<Function1<Boolean, Unit>> onGoBackRequested() {
        return onGoBackRequested$;
    }

    /**
     * ATTACHED or DETACHED, updated only from the window attach and detach callbacks.
     */
    public enum UiState {
        ATTACHED, DETACHED
    }
}
