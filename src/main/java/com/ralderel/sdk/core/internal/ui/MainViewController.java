package com.ralderel.sdk.core.internal.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralderel.sdk.core.callback.SuccessVoidCallback;
import com.ralderel.sdk.core.internal.ui.utils.LoadingViewHelper;
import com.ralderel.sdk.core.ui.ICustomLoadingViewCreator;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Switches one MainView between its loading container and its Ralderel container; creating the
 * controller immediately shows the loading UI.
 */
public class MainViewController implements IMainViewController {

    private final boolean waitForAnimation = false;

    private final MainView mainView;
    private final CompositeDisposable resources = new CompositeDisposable();

    public MainViewController(MainView mainView) {
        this.mainView = mainView;

        init();
    }

    @Override
    public void init() {
        showLoadingUi();
    }

    /**
     * Puts the loading view into the {@link MainView#getUiLoadingContainer()} and makes that container visible.
     * A custom loading view is used when a creator is set, otherwise the default one.
     */
    @Override
    public void showLoadingUi() {
        final RelativeLayout uiLoadingContainer = mainView.getUiLoadingContainer();

        // post defers the view changes to the view's message queue, so they run on the main thread
        // after the current work and after the tasks posted before.
        uiLoadingContainer.post(() -> {
            // A running fade-out is stopped without its end, which would hide the container again.
            uiLoadingContainer.animate().setListener(null).cancel();
            // Alpha is reset because fadeOutView leaves the container below 1.
            uiLoadingContainer.setAlpha(1);

            // Nothing more to do when the loading container is already visible
            if (uiLoadingContainer.getVisibility() == View.VISIBLE) {
                return;
            }
            uiLoadingContainer.setVisibility(View.VISIBLE);

            ICustomLoadingViewCreator creator = mainView.getCustomLoadingViewCreator();

            View loadingView = creator != null
                    ? creator.createLoadingView(uiLoadingContainer.getContext())
                    : LoadingViewHelper.createLoadingView(uiLoadingContainer.getContext());

            final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // MATCH_PARENT makes the loading view fill the whole loading container.
            uiLoadingContainer.addView(loadingView, layoutParams);
        });
    }

    /**
     * Switches the phase from when the loading should be shown, to the time where the {@link MainView} should
     * be shown to the user, by removing the loading and making the main container visible.
     */
    @Override
    public void switchFromLoadingToNormalUi() {
        final RelativeLayout uiLoadingContainer = mainView.getUiLoadingContainer();

        // Fade out the loading container and remove its content once the animation has ended
        uiLoadingContainer.post(() -> {
            // Only when the loading container is visible, once the tasks posted before have run, it
            // is faded out with a 500 ms animation
            if (uiLoadingContainer.getVisibility() != View.VISIBLE) {
                return;
            }

            // The content is removed and the container set to GONE only when the fade ends. Until
            // then the container is still VISIBLE; showLoadingUi stops the fade before its end.
            fadeOutView(uiLoadingContainer, v -> {
                uiLoadingContainer.removeAllViews();
                uiLoadingContainer.setVisibility(View.GONE);
            });

            // Show the ui container
            fadeInView(mainView.getRalderelContainer());
        });
    }

    @Override
    public void fadeOutView(View view, SuccessVoidCallback callback) {
        // The start alpha is forced to 1, so every fade runs the full 500 ms from opaque; the
        // callback receives null.
        view.setAlpha(1);
        // Android also calls onAnimationEnd when the animation is cancelled, so the callback runs
        // in that case too.
        view.animate().setDuration(500).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onSuccess(null);
            }
        });
    }

    @Override
    public void fadeInView(View view) {
        // Visibility is not changed here; the view must already be visible for the fade to show.
        view.setAlpha(0);
        view.animate().setDuration(500).alpha(1);
    }

    @Override
    public void destroy() {
        resources.dispose();
    }
}
