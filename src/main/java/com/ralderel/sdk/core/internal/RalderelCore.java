/*
 * Base client for the visitor and agent sides: it stores the configuration, builds the web view
 * controller, main view and conversation controller on initialization, and tears them all down
 * again. configureApi must run before initApi. initApi may first authenticate with an access
 * token, then posts initWebView to the main thread. API states arrive through setApiStateChanged
 * into apiState$, which drives the success callbacks, the loading UI and forced deinitialization.
 * Many public calls check isDeInitialized, which is false only while the latest state is READY.
 * Notification requests to open conversations and call declines come in through ApiObservable
 * streams subscribed in the constructor.
 */
package com.ralderel.sdk.core.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralderel.sdk.core.RalderelClient;
import com.ralderel.sdk.core.RalderelModule;
import com.ralderel.sdk.core.callback.BackButtonCallback;
import com.ralderel.sdk.core.callback.DeinitializeExceptionCallback;
import com.ralderel.sdk.core.callback.InitializeExceptionCallback;
import com.ralderel.sdk.core.callback.InitializeSuccessCallback;
import com.ralderel.sdk.core.callback.NotInitializedExceptionCallback;
import com.ralderel.sdk.core.callback.OpenConversationExceptionCallback;
import com.ralderel.sdk.core.callback.OpenConversationOverviewExceptionCallback;
import com.ralderel.sdk.core.callback.SuccessCallback;
import com.ralderel.sdk.core.callback.SuccessVoidCallback;
import com.ralderel.sdk.core.callback.UnsupportedCollaborationServerVersionException;
import com.ralderel.sdk.core.configuration.RalderelClientConfiguration;
import com.ralderel.sdk.core.configuration.RalderelCookie;
import com.ralderel.sdk.core.configuration.RalderelDownloadHandler;
import com.ralderel.sdk.core.configuration.RalderelPreferencesStorage;
import com.ralderel.sdk.core.conversation.RalderelConversation;
import com.ralderel.sdk.core.conversation.customaction.RalderelCustomActionInvocation;
import com.ralderel.sdk.core.conversation.customaction.RalderelCustomConversationActionInvocation;
import com.ralderel.sdk.core.conversation.customaction.RalderelMessageCustomActionInvocation;
import com.ralderel.sdk.core.conversation.customaction.RalderelPersonCustomActionInvocation;
import com.ralderel.sdk.core.errortype.OpenConversationErrorType;
import com.ralderel.sdk.core.errortype.RalderelClientErrorType;
import com.ralderel.sdk.core.internal.agent.AgentClient;
import com.ralderel.sdk.core.internal.bridge.CallModuleBridge;
import com.ralderel.sdk.core.internal.bridge.MobileCoBrowsingModuleBridge;
import com.ralderel.sdk.core.internal.callback.RalderelCallback;
import com.ralderel.sdk.core.internal.conversation.ConversationController;
import com.ralderel.sdk.core.internal.conversation.IConversationController;
import com.ralderel.sdk.core.internal.model.ERalderelClientState;
import com.ralderel.sdk.core.internal.module.AbstractBaseModule;
import com.ralderel.sdk.core.internal.module.ICoreApiModule;
import com.ralderel.sdk.core.internal.module.IRalderelModuleFactory;
import com.ralderel.sdk.core.internal.module.conversation.IConversationApiModule;
import com.ralderel.sdk.core.internal.module.conversation.model.LayerInfo;
import com.ralderel.sdk.core.internal.module.ui.IUiApiModule;
import com.ralderel.sdk.core.internal.notification.call.CallAction;
import com.ralderel.sdk.core.internal.notification.call.ECallType;
import com.ralderel.sdk.core.internal.observable.ApiObservable;
import com.ralderel.sdk.core.internal.observable.ApiState;
import com.ralderel.sdk.core.internal.ui.IMainViewController;
import com.ralderel.sdk.core.internal.ui.MainView;
import com.ralderel.sdk.core.internal.ui.MainViewController;
import com.ralderel.sdk.core.internal.ui.RalderelActivity;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.internal.utils.Logger;
import com.ralderel.sdk.core.internal.utils.OptionalHelper;
import com.ralderel.sdk.core.internal.visitor.AuthenticationHelperKt;
import com.ralderel.sdk.core.internal.visitor.VisitorApiDelegate;
import com.ralderel.sdk.core.internal.visitor.VisitorClient;
import com.ralderel.sdk.core.internal.webview.WebViewController;
import com.ralderel.sdk.core.model.BackButtonPressTriggerEvent;
import com.ralderel.sdk.core.model.PersonInfo;
import com.ralderel.sdk.core.notification.NotificationInterceptor;
import com.ralderel.sdk.core.notification.RalderelNotificationApi;
import com.ralderel.sdk.core.ui.ICustomLoadingViewCreator;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * T is the delegate type; initApi checks it with instanceof VisitorApiDelegate to decide whether
 * token authentication runs and whether the instance is announced as a VisitorClient or an
 * AgentClient.
 */
public abstract class RalderelCore<T extends IRalderelCoreApiDelegate> implements RalderelClient, ICoreProvider {

	/**
	 * Taken from the public client interface, so log lines carry the name RalderelClient rather
	 * than this class name.
	 */
	private static final String TAG = RalderelClient.class.getSimpleName();
	/**
	 * Set only by a configureApi call whose module loop completes; initApi stops with
	 * onConfigureNotCalled while it is false, and nothing here resets it.
	 */
	private boolean configureCalled = false;
	/**
	 * Supplied through setApplicationContext and set to null at the end of forceDeInitDeviceApi,
	 * after which getApplication throws.
	 */
	private Application application;
	/**
	 * Created by the delegate in initWebView and nulled by forceDeInitDeviceApi; whether it
	 * exists, and its state, decide what initWebView, deInitWebView and isInErrorState do.
	 */
	private WebViewController webViewController;
	protected RalderelClientConfiguration ralderelClientConfiguration;
	protected RalderelPreferencesStorage internalPreferencesStorage;
	private RalderelDownloadHandler downloadHandler;
	protected IMainViewController uiController;
	private BackButtonCallback backButtonCallback;
	/**
	 * Kept here as well as in the controller so initWebView can apply it to a controller created
	 * after the setter ran.
	 */
	private boolean autoHideUiOnBack = false;
	private MainView mainView;
	private RalderelNotificationApi notificationApi;
	/**
	 * Last isAutoStart value seen by emitOnUiReady; starts false, and onUiReady$ fires only when a
	 * new value differs from it.
	 */
	private boolean uiReady;
	protected IConversationController conversationController;

	/**
	 * Filled by configureApi and passed to the delegate's create call; initWebView also takes the
	 * first call bridge and the first co-browsing bridge from it.
	 */
	protected final List<IRalderelModuleFactory> moduleFactories = new ArrayList<>();
	private ICustomLoadingViewCreator customLoadingViewCreator;

	/**
	 * Starts at 0 so a subscriber gets a value before the first setUnreadMessagesCount. The
	 * BehaviorSubjects here replay their latest value to new subscribers; the PublishSubjects only
	 * pass on later events.
	 */
	private final BehaviorSubject<Integer> unreadMessagesCount$ = BehaviorSubject.createDefault(0);
	private final BehaviorSubject<PersonInfo> personChanged$ = BehaviorSubject.create();
	/**
	 * Fed by setApiStateChanged. isDeInitialized reads its latest value and whether it has
	 * completed, and forceDeInitDeviceApi completes it, so after that the instance stays
	 * deinitialized.
	 */
	private final BehaviorSubject<ApiState> apiState$ = BehaviorSubject.create();
	/**
	 * Emits one empty value and then completes in emitApiDeInitialized.
	 */
	private final PublishSubject<Optional<Void>> onApiDeInitialized$ = PublishSubject.create();
	private final PublishSubject<Optional<Void>> onUiReady$ = PublishSubject.create();
	private final BehaviorSubject<List<LayerInfo>> layersChanged$ = BehaviorSubject.create();
	private final PublishSubject<Optional<Void>> onUiPreloaded$ = PublishSubject.create();
	/**
	 * Single stream for all custom action invocations; the three
	 * on...CustomActionInvocationReceived methods split it by subclass.
	 */
	private final PublishSubject<RalderelCustomActionInvocation> onCustomActionInvocationReceived$ = PublishSubject.create();
	protected final PublishSubject<Long> onPersonActivity$ = PublishSubject.create();
	/**
	 * Holds the subscriptions made in the constructor, initWebView and
	 * registerInitializerObservers; forceDeInitDeviceApi disposes it as a whole, and by RxJava
	 * rules a disposed CompositeDisposable disposes anything added to it later straight away.
	 */
	private final CompositeDisposable resources = new CompositeDisposable();

	/**
	 * Used when a conversation id left pending by a notification is opened after the UI becomes
	 * visible; on either failure it only clears the call action in ApiObservable and logs. It
	 * leaves the pending id in place.
	 */
	final OpenConversationExceptionCallback openConversationFromNotificationExceptionCallback = new OpenConversationExceptionCallback() {
		@Override
		public void onFailedToOpen(OpenConversationErrorType errorType, String message) {
			ApiObservable.clearCallAction();
			Logger.w(TAG, "Failed to open conversation", ": ", message, " from a  notification click");
		}

		@Override
		public void onNotInitialized() {
			ApiObservable.clearCallAction();
			Logger.w(TAG, "Failed to open conversation because not initialized.", " From a  notification click");
		}
	};

	/**
	 * Main API. Provides lifecycle methods, which do not conform to the usual JS API.
	 * Like configure, initApi, getCoreApi ...
	 */
	public final T apiDelegate;

	/**
	 * Should always be used in the super constructor complete initialization and internal wiring happens here.
	 */
	protected RalderelCore(T apiDelegate) {
		// The subscriptions made below belong to resources, so they outlive repeated initApi calls
		// but end with forceDeInitDeviceApi.
		this.apiDelegate = apiDelegate;
		Logger.i(TAG, String.format("Created RalderelClient with SDK version: %s", "4.7.11"));

		// Each stream retries up to 50 times after an error raised in its handler, logging each
		// one; the 51st error reaches the error consumer and ends that stream. Events that arrive
		// while the delegate lacks the needed module are dropped by the filter, not queued.
		resources.addAll(
				// Subscribe to open conversation events
				ApiObservable.onOpenConversation()
						.filter(s -> apiDelegate.getConversationApiModule() != null)
						.doOnNext(this::onRalderelOpenConversationReceived)
						.retry(50, err -> {
							Logger.e(TAG, "Error processing open conversation.. Retrying", err.getMessage());
							return true;
						})
						.subscribe(s -> {
						}, err -> Logger.e(TAG, "Error processing open conversation. This observable will now complete", err.getMessage()),
								() -> Logger.w(TAG, "Observability of call conversation openings has stopped after many failed retries")),

				// Subscribe call decline actions
				ApiObservable.onCallAction()
						.filter(s -> apiDelegate.getCoreApiModule() != null)
						.filter(callAction -> callAction instanceof CallAction.CallActionDecline)
						.doOnNext(callAction -> {
							// Only declines are handled here; answer actions are left to the
							// subscription that openConversation adds after a successful open.
							getCoreApiModule().declineCall(callAction.getCallId());
							ApiObservable.clearCallAction();
						})
						.retry(50, err -> {
							Logger.e(TAG, "Error while listening for conversation call actions. Retrying", err.getMessage());
							return true;
						})
						.subscribe(s -> {
						}, err -> Logger.e(TAG, "Error listening for open conversation call action. This observable will now complete", err.getMessage()),
								() -> Logger.w(TAG, "Observability of call decline actions has  stopped after many failed retries"))
		);
	}

	@Override
	public void clearFileChoosing() {
		// Requires an existing controller: webViewController is null before initWebView has run
		// and after forceDeInitDeviceApi.
		webViewController.clearFileChooser();
	}

	/**
	 * Throws instead of returning null, so initWebView fails at once when setApplicationContext
	 * was never called or the instance was torn down.
	 */
	public Application getApplication() {
		if (application == null) {
			throw new IllegalStateException(
					"There is no application object inside the Ralderel SDK. Maybe you forgot to use the RalderelVisitorApplication/RalderelAgentApplication or a subclass of it inside your application manifest as name attribute of the application tag?");
		}
		return application;
	}

	/**
	 * Replaces the module list on every call. On the first module that is not an
	 * IRalderelModuleFactory it throws; the new configuration is already stored, the list is partly
	 * filled and configureCalled keeps its previous value.
	 */
	public synchronized void configureApi(RalderelClientConfiguration ralderelClientConfiguration) {
		this.ralderelClientConfiguration = ralderelClientConfiguration;
		moduleFactories.clear();
		for (RalderelModule module : ralderelClientConfiguration.getModules()) {
			if (module instanceof IRalderelModuleFactory) {
				moduleFactories.add((IRalderelModuleFactory) module);
			} else {
				throw new IllegalArgumentException(
						"Received module which does not conform to the internal interface! "
								+ "Did you pass in another kind of module which is not from Ralderel!?!"
								+ " Module: " + module.getClass().getSimpleName());
			}
		}
		// The download handler is read only here and handed to the delegate in initWebView; a
		// configuration replaced later by initApi's token step does not change it.
		this.downloadHandler = ralderelClientConfiguration.getDownloadHandler();
		configureCalled = true;
	}

	/**
	 * Order of work: report onConfigureNotCalled if configureApi has not run, record the given
	 * activity as the active one, then either authenticate with the access token (visitor only) or
	 * pass the current configuration straight to onResult. onResult stores the possibly updated
	 * configuration and posts initWebView to the main looper, so the views are built on the main
	 * thread.
	 */
	public synchronized void initApi(Activity activity, InitializeSuccessCallback successCallback, InitializeExceptionCallback failureCallback) {
		boolean isVisitorApi = apiDelegate instanceof VisitorApiDelegate;

		if (!configureCalled) {
			Logger.e(TAG, "Cannot initialize api as configure was not yet called!");
			if (failureCallback != null) {
				failureCallback.onConfigureNotCalled();
			}
			return;
		}
		if (activity != null) {
			ApplicationProviderUtil.getApplicationStateProvider().updateActiveActivity(activity);
		}
		final RalderelCallback<RalderelClientConfiguration> ralderelCallback = new RalderelCallback<RalderelClientConfiguration>() {
			@Override
			public void onException(Exception t) {
				Logger.e(TAG, t.getMessage(), t);
				if (failureCallback != null) {
					failureCallback.onInErrorState();
				}
			}

			@Override
			public void onResult(RalderelClientConfiguration result) {
				ralderelClientConfiguration = result;
				// The success callback handed to initWebView runs once the API reaches READY, or
				// at once if the controller is already READY. It reports this client to the
				// caller, announces it to ApiObservable as visitor or agent, and marks the
				// instance as created.
				new Handler(Looper.getMainLooper()).post(() -> initWebView(s -> {
					if (successCallback != null) {
						successCallback.onSuccess(RalderelCore.this);
					}
					if (isVisitorApi) {
						ApiObservable.emitVisitorAvailable((VisitorClient) RalderelCore.this);
					} else {
						ApiObservable.emitAgentAvailable((AgentClient) RalderelCore.this);
					}
					ApplicationProviderUtil.setInstanceCreated(true);
				}, failureCallback));
			}

			@Override
			public void onError(String errorText) {
				if (failureCallback != null) {
					failureCallback.onInitFailed(RalderelClientErrorType.AUTHORIZATION, errorText);
				}
			}
		};

		// Agent clients skip authentication even when a token is set. The helper reports through
		// the callback above: onException maps to onInErrorState, and onError maps to onInitFailed
		// with AUTHORIZATION.
		if (ralderelClientConfiguration.getAccessToken() != null && isVisitorApi) {
			AuthenticationHelperKt.authenticateWithAccessToken(ralderelClientConfiguration, ralderelCallback, IRalderelCoreApiDelegate.RalderelApiType.VISITOR);
		} else {
			ralderelCallback.onResult(ralderelClientConfiguration);
		}
	}

	@Override
	public synchronized void deinitClient(SuccessVoidCallback onSuccess, DeinitializeExceptionCallback onFailed) {
		deInitWebView(blankResult -> {
			emitApiDeInitialized();
			ApplicationProviderUtil.setInstanceCreated(false);
			OptionalHelper.callIfPresent(onSuccess, null);
		}, error -> {
			Logger.e(TAG, "Error while deInitializing webViewController.", " Details: ", error);
			emitApiDeInitialized();
			ApplicationProviderUtil.setInstanceCreated(false);
			if (onFailed != null) {
				onFailed.onDeinitFailed(error);
			}
		});
	}

	@Override
	public Context getContext() {
		return application.getBaseContext();
	}

	@Override
	public synchronized <M extends AbstractBaseModule> M getModule(Class<M> clazz) {
		for (AbstractBaseModule module : apiDelegate.getModules()) {
			if (clazz.isAssignableFrom(module.getClass())) {
				//noinspection unchecked
				return (M) module;
			}
		}
		return null;
	}

	@Override
	public synchronized boolean isInErrorState() {
		return webViewController != null
				&& webViewController.getRalderelApiState() == ERalderelClientState.ERROR;
	}

	@Override
	public void setAutoHideUiOnBack(boolean autoHideUiOnBack) {
		assertNotDeinitialized();
		this.autoHideUiOnBack = autoHideUiOnBack;
		this.webViewController.setAutoHideUiOnBackKey(autoHideUiOnBack);
	}

	@Override
	public void setBackButtonPressTriggerEvent(BackButtonPressTriggerEvent backButtonPressTriggerEvent) {
		this.webViewController.setBackButtonMotionEvent(backButtonPressTriggerEvent);
	}

	@Override
	public void setBackButtonCallback(BackButtonCallback onBackButtonPressed) {
		assertNotDeinitialized();
		this.backButtonCallback = onBackButtonPressed;
		this.webViewController.setBackButtonCallback(onBackButtonPressed);
	}

	@Override
	public synchronized void isCallUiOpen(SuccessCallback<Boolean> successCallback, NotInitializedExceptionCallback notInitializedExceptionCallback) {
		if (!isDeInitialized()) {
			apiDelegate.getUiApiModule().isCallUiOpen(successCallback);
		} else {
			notInitializedExceptionCallback.onNotInitialized();
		}
	}

	@Override
	public synchronized void openConversation(final String conversationId, SuccessVoidCallback onSuccess, OpenConversationExceptionCallback onFailed) {
		if (isDeInitialized()) {
			if (onFailed != null) {
				onFailed.onNotInitialized();
			}
			return;
		}
		if (conversationController.isAlreadyOpen(conversationId)) {
			OptionalHelper.callIfPresent(onSuccess, null);
			return;
		}

		conversationController.getOrCreateConversation(conversationId).open(
				response -> {
					uiController.switchFromLoadingToNormalUi();
					OptionalHelper.callIfPresent(onSuccess, response);
					// accept call automatically
					conversationController.addResource(
							ApiObservable.onCallAction()
									.filter(callAction -> ApiObservable.callActionValue() instanceof CallAction.CallActionAnswer)
									.map(callAction -> (CallAction.CallActionAnswer) callAction)
									.subscribe(callAction -> getConversationApiModule().acceptCall(true, callAction.getCallType() == ECallType.VIDEO))
					);
				}, new OpenConversationExceptionCallback() {
					@Override
					public void onFailedToOpen(OpenConversationErrorType errorType, String message) {
						// The failure is logged before it is forwarded; with a null onFailed it is
						// only logged.
						Logger.e(TAG, "Failed to open conversation.", " ConversationId: ", conversationId,
								"; Error: ", errorType, "; Details: ", message
						);
						if (onFailed != null) {
							onFailed.onFailedToOpen(errorType, message);
						}
					}

					@Override
					public void onNotInitialized() {
						if (onFailed != null) {
							onFailed.onNotInitialized();
						}
					}
				}
		);
	}

	@Override
	public boolean wasUiNeverShown() {
		return apiDelegate.getWebViewDelegate().wasUiNeverShown();
	}

	@Override
	public IUiApiModule getUiApiModule() {
		return apiDelegate.getUiApiModule();
	}

	@Override
	public synchronized void openConversationOverview(SuccessVoidCallback onSuccess, OpenConversationOverviewExceptionCallback onFailed) {
		assertNotDeinitialized();
		apiDelegate.getConversationApiModule().openConversationOverview(
				response -> {
					conversationController.clearOpenConversation();
					OptionalHelper.callIfPresent(onSuccess, response);
				},
				(errorType, message) -> {
					Logger.e(TAG, "Failed to open the conversation overview.", " Error: ", errorType, "; Details: ", message);
					if (onFailed != null) {
						onFailed.onFailedToOpenOverview(errorType, message);
					}
				}
		);
	}

	@Override
	public ICoreApiModule getCoreApiModule() {
		return apiDelegate.getCoreApiModule();
	}

	@Override
	public IConversationApiModule getConversationApiModule() {
		return apiDelegate.getConversationApiModule();
	}

	@Override
	public synchronized int getUnreadMessagesCount() {
		assertNotDeinitialized();
		return apiDelegate.getCoreApiModule().getUnreadMessagesCount();
	}

	@Override
	public synchronized PersonInfo getPersonInfo() {
		assertNotDeinitialized();
		if (apiDelegate.getCoreApiModule().getJsApiMajorVersion() < 3) {
			throw new UnsupportedCollaborationServerVersionException(
					"getPersonInfo is only supported with a collaboration server of version 5.x newer than 5.17 or newer than 6.3");
		}
		return apiDelegate.getCoreApiModule().getPersonInfo();
	}

	@Override
	public void setCustomLoadingViewCreator(ICustomLoadingViewCreator viewCreator) {
		assertNotDeinitialized();
		this.customLoadingViewCreator = viewCreator;
	}

	@Override
	public void setAccessToken(String token) {
		webViewController.setAccessToken(token);
	}

	/**
	 * If a controller exists it only reports or waits according to that controller's state.
	 * Otherwise it builds MainView and MainViewController, wires the UI subscriptions, registers
	 * the READY and error observers, and only then creates the controller. Registering first means
	 * states that apiState$ receives from then on are observed. Last, it builds the conversation
	 * controller from the module bridges.
	 */
	protected synchronized void initWebView(SuccessVoidCallback successCallback, InitializeExceptionCallback errorCallback) {
		// if an error has occurred while launching the API, it has to be deinited first before launching it again.
		if (webViewController != null) {
			// A controller still in INIT gets another pair of observers, so this caller is also
			// told when READY or an init error arrives.
			switch (webViewController.getRalderelApiState()) {
			case READY:
				if (successCallback != null) {
					successCallback.onSuccess(null);
				}
				break;
			case INIT:
				registerInitializerObservers(successCallback, errorCallback);
				break;
			case ERROR:
				if (errorCallback != null) {
					errorCallback.onInErrorState();
				}
				break;
			}
			return;
		}

		mainView = new MainView(getApplication(), getCustomLoadingViewCreator());
		uiController = new MainViewController(mainView);

		// Fires on each change of the main view to visible while the notification handler holds a
		// pending conversation id, and emits that id. Example: visibility true, true, false, true
		// with an id pending emits on the first and fourth values, because distinctUntilChanged
		// drops the second.
		final Observable<String> openOnReadyUiOpenConversation = mainView.isUiVisible()
				.distinctUntilChanged()
				.filter(uiVisible -> uiVisible)
				.filter(uiVisible -> Optional.ofNullable(ApplicationProviderUtil.getNotificationHandler().getOpenConversationId()).isPresent())
				.map(uiVisible -> ApplicationProviderUtil.getNotificationHandler().getOpenConversationId());

		// Shows the loading UI on the main thread for each distinct non-READY state; switching
		// back to the normal UI happens in emitOnUiReady and after a successful openConversation.
		final Observable<ApiState> showLoadingWhileInitializing = apiState$.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.distinctUntilChanged()
				.filter(state -> state.getNewState() != ERalderelClientState.READY);

		// Every RalderelActivity that becomes active receives this instance.
		final Observable<RalderelActivity> ralderelActivityObservable = ApplicationProviderUtil.getApplicationStateProvider().getActiveActivity()
				.filter(Optional::isPresent)
				.map(Optional::get)
				.filter(activity -> activity instanceof RalderelActivity)
				.map(activity -> (RalderelActivity) activity);

		// All three subscriptions join resources and so end in forceDeInitDeviceApi.
		resources.addAll(showLoadingWhileInitializing.subscribe(
				apiState -> uiController.showLoadingUi()),
				openOnReadyUiOpenConversation.subscribe(conversationId -> {
					Logger.d(TAG, "Trying to open conversation after UI is shown.",
							" ConversationId: ", conversationId);
					// On success the pending id is cleared so later visibility changes do not
					// reopen it. On failure the shared callback leaves the id set, so the next
					// change to visible tries again.
					this.openConversation(conversationId, s -> {
						Logger.d(TAG, "Opened conversation", ": ", conversationId);
						ApplicationProviderUtil.getNotificationHandler().clearOpenConversationId();
						uiController.switchFromLoadingToNormalUi();
					}, openConversationFromNotificationExceptionCallback);
				}),
				ralderelActivityObservable.subscribe(activity -> activity.provideRalderelInstance(this)));

		registerInitializerObservers(successCallback, errorCallback);
		// The delegate builds the controller from the configuration current at this point, which
		// includes any configuration returned by token authentication in initApi.
		webViewController = apiDelegate.create(this,
				getApplication(),
				ralderelClientConfiguration,
				downloadHandler,
				false,
				this.backButtonCallback,
				moduleFactories);
		// Only the first matching bridge of each kind is used; a missing bridge reaches
		// ConversationController as an empty Optional.
		Optional<MobileCoBrowsingModuleBridge> coBrowsingModuleBridge = moduleFactories.stream()
				.filter(p -> p instanceof MobileCoBrowsingModuleBridge)
				.map(p -> (MobileCoBrowsingModuleBridge) p)
				.findFirst();

        conversationController = new ConversationController( this,
                moduleFactories.stream()
                        .filter(p -> p instanceof CallModuleBridge)
                        .map(p -> (CallModuleBridge) p)
                        .findFirst(),
                coBrowsingModuleBridge);

		// Applies a setting made through setAutoHideUiOnBack before this controller existed.
		webViewController.setAutoHideUiOnBackKey(autoHideUiOnBack);

		resources.add(
				// if the Core API encounters a failure, the API is deInitialized forcefully
				apiState$
						.filter(state -> state.getNewState().equals(ERalderelClientState.ERROR))
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(apiState -> {
							Logger.e(TAG, "API went into Error state, deInitializing... ");
							// Null callbacks make this a deinit whose outcome no caller hears
							// about; the subscription itself is released with resources.
							deinitClient(null, null);
						}, e -> Logger.e(TAG, "tried to force deInit, error ocurred"))
		);

	}

	/**
	 * Pairs a temporary error observer with a one-shot READY observer. READY disposes the error
	 * observer and reports success. An error that comes first forces a teardown and reports
	 * onInitFailed with that error's type and message.
	 */
	private void registerInitializerObservers(SuccessVoidCallback successCallback, InitializeExceptionCallback errorCallback) {
		//register temporary observer which deinitializes the API on an initialization error
		final Disposable apiStateError = ApiObservable.onError()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(errorData -> {
					// The teardown runs before the error callback, so the caller is told of the
					// failure after the client has already been torn down.
					forceDeInitDeviceApi(blankVoid -> Logger.d(TAG, "successfully deinitialized after an initialization error:"));
					if (errorCallback != null) {
						errorCallback.onInitFailed(errorData.getErrorType(), errorData.getMessage());
					}
				});

		// Because apiState$ is a BehaviorSubject, a READY value already stored is delivered on
		// subscription; take(1) limits success to one call.
		resources.add(apiState$.filter(state -> state.getNewState() == ERalderelClientState.READY)
				.take(1)
				.subscribe(
						state -> {
							// cleans up the temporary error observer
							apiStateError.dispose();
							if (successCallback != null) {
								successCallback.onSuccess(null);
							}
						}
				));

		// Disposing resources runs this action, which schedules disposal of the error observer
		// 1000 ms later. The no-argument Handler binds to the current thread's Looper, so
		// resources must be disposed on a thread that has one.
		resources.add(Disposable.fromAction(() -> new Handler().postDelayed(apiStateError::dispose, 1000)));
	}

	/**
	 * A READY API is shut down through the delegate first and torn down locally only when the
	 * delegate succeeds. INIT and ERROR skip the delegate and tear down at once.
	 */
	private synchronized void deInitWebView(SuccessVoidCallback successCallback, DeinitializeExceptionCallback errorCallback) {
		// if no webViewController exists, the API is already finished, and we can simply call the success callback.
		if (webViewController == null) {
			OptionalHelper.callIfPresent(successCallback, null);
			return;
		}

		switch (webViewController.getRalderelApiState()) {
		case READY:
			apiDelegate.onWebViewDeinit(
					() -> forceDeInitDeviceApi(successCallback),
					error -> {
						if (errorCallback != null) {
							errorCallback.onDeinitFailed(error);
						}
					});
			break;
		case INIT:
		case ERROR:
			forceDeInitDeviceApi(successCallback);
			break;
		}
	}

	/**
	 * The success callback runs after both controllers are destroyed but before the views,
	 * subjects and subscriptions are released. Completing the subjects is permanent:
	 * isDeInitialized then returns true through hasComplete, and later onNext calls through the
	 * setters deliver nothing.
	 */
	private synchronized void forceDeInitDeviceApi(SuccessVoidCallback successCallback) {
		if (webViewController != null) {
			webViewController.destroy();
			webViewController = null;
		}

		if (uiController != null) {
			uiController.destroy();
			uiController = null;
		}

		if (successCallback != null) {
			successCallback.onSuccess(null);
		}

		mainView.destroy();
		conversationController.destroy();
		unreadMessagesCount$.onComplete();
		layersChanged$.onComplete();
		apiState$.onComplete();
		personChanged$.onComplete();
		onUiReady$.onComplete();
		onUiPreloaded$.onComplete();
		// This also ends the constructor's notification subscriptions and triggers the delayed
		// disposal scheduled in registerInitializerObservers.
		resources.dispose();
		ApiObservable.clearCallAction();
		ApplicationProviderUtil.getNotificationHandler().clearOpenConversationId();
		application = null;
	}

	/**
	 * Emits once and completes, so subscribers get a single deinit signal, and later calls do
	 * nothing under RxJava rules.
	 */
	private void emitApiDeInitialized() {
		onApiDeInitialized$.onNext(Optional.empty());
		onApiDeInitialized$.onComplete();
	}

	/**
	 * An empty Optional means the request was withdrawn, and it clears the controller's open
	 * conversation. A present id is opened; on either failure the id is stored in the notification
	 * handler so the visibility-driven stream built in initWebView can try again once the UI
	 * shows.
	 */
	private void onRalderelOpenConversationReceived(Optional<String> conversationId) {
		if (conversationId.isPresent()) {
			final String openConversationId = conversationId.get();
			this.openConversation(openConversationId, r -> {
				Logger.d(TAG, "Successfully opened conversation, after it was requested by notification.",
						" ConversationId: ", openConversationId);
			}, new OpenConversationExceptionCallback() {
				@Override
				public void onFailedToOpen(OpenConversationErrorType errorType, String message) {
					Logger.w(TAG, "Failed to open conversation, after it was requested by notification.", " ConversationId: ", openConversationId,
							"; Error: ", errorType, "; Details: ", message);
					ApplicationProviderUtil.getNotificationHandler().setOpenConversationId(openConversationId);
				}

				@Override
				public void onNotInitialized() {
					Logger.w(TAG, "Failed to open conversation, after it was requested by notification. Api was not initialized!?!");
					ApplicationProviderUtil.getNotificationHandler().setOpenConversationId(openConversationId);
				}
			});
		} else {
			Logger.d(TAG, "clearing OpenConversationRequest");
			conversationController.clearOpenConversation();
		}
	}

	@Override
	public synchronized void setCustomCookies(Set<RalderelCookie> cookies) {
		assertNotDeinitialized();
		this.ralderelClientConfiguration = new RalderelClientConfiguration.Builder(ralderelClientConfiguration)
				.setCustomCookies(cookies)
				.build();
		webViewController.setCustomCookies(ralderelClientConfiguration.getRalderelBaseUrl(), cookies);
	}

	@Override
	public synchronized void setUnreadMessagesCount(Integer count) {
		unreadMessagesCount$.onNext(count);
	}

	@Override
	public void setPersonChanged(PersonInfo person) {
		personChanged$.onNext(person);
	}

	@Override
	public Observable<Optional<RalderelConversation>> getOpenConversation() {
		assertNotDeinitialized();
		return conversationController.onOpenConversationChanged();
	}

	@Override
	public RalderelConversation getOpenConversationValue() {
		assertNotDeinitialized();
		return conversationController.getOpenConversationValue();
	}

	@Override
	public void setApiStateChanged(ApiState state) {
		apiState$.onNext(state);
	}

	@Override
	public void emitLayers(List<LayerInfo> layerInfoList) {
		layersChanged$.onNext(layerInfoList);
	}

	@Override
	public Observable<Boolean> isCallUiOpen() {
		return getApiDelegate().getUiApiModule().isCallUiOpen();
	}

	@Override
	public void emitOnUiReady(boolean isAutoStart) {
		if (this.uiReady != isAutoStart) {
			this.onUiReady$.onNext(Optional.empty());
		}
		this.uiReady = isAutoStart;

		if (isAutoStart && ApplicationProviderUtil.getNotificationHandler().getOpenConversationId() == null) {
			new Handler(Looper.getMainLooper()).post(uiController::switchFromLoadingToNormalUi);
		} else {
			new Handler(Looper.getMainLooper()).post(uiController::showLoadingUi);
		}
	}

	@Override
	public void emitOnUiPreloaded() {
		onUiPreloaded$.onNext(Optional.empty());
	}

	@Override
	public NotificationInterceptor getNotificationInterceptor() {
		return ralderelClientConfiguration.getNotificationInterceptor();
	}

	/**
	 * Guards the public methods that must run only while READY; they throw IllegalStateException
	 * instead of reporting through callbacks.
	 */
	protected void assertNotDeinitialized() {
		if (isDeInitialized()) {
			throw new IllegalStateException("API is not initialized. ");
		}
	}

	@Override
	public boolean isDeInitialized() {
		if (apiState$.hasComplete()) {
			Logger.d(TAG, "API is not initialized. It encontered an error or was DeInitialized");
			return true;
		}
		return apiState$.getValue() == null || apiState$.getValue().getNewState() != ERalderelClientState.READY;
	}

	@Override
	public void onPersonActivity(Long activityTime) {
		onPersonActivity$.onNext(activityTime);
	}

	@Override
	public void onCustomActionInvoked(RalderelCustomActionInvocation invocation) {
		onCustomActionInvocationReceived$.onNext(invocation);
	}

	@Override
	public Observable<RalderelCustomConversationActionInvocation> onCustomConversationActionInvocationReceived() {
		return onCustomActionInvocationReceived$.filter(invocation -> invocation instanceof RalderelCustomConversationActionInvocation)
				.cast(RalderelCustomConversationActionInvocation.class);
	}

	@Override
	public Observable<RalderelPersonCustomActionInvocation> onPersonCustomActionInvocationReceived() {
		return onCustomActionInvocationReceived$.filter(invocation -> invocation instanceof RalderelPersonCustomActionInvocation)
				.cast(RalderelPersonCustomActionInvocation.class);
	}

	@Override
	public Observable<RalderelMessageCustomActionInvocation> onMessageCustomActionInvocationReceived() {
		return onCustomActionInvocationReceived$.filter(invocation -> invocation instanceof RalderelMessageCustomActionInvocation)
				.cast(RalderelMessageCustomActionInvocation.class);
	}

	public T getApiDelegate() {
		return apiDelegate;
	}

	@Override
	public IConversationController getConversationController() {
		return conversationController;
	}

	@Override
	public ICustomLoadingViewCreator getCustomLoadingViewCreator() {
		return customLoadingViewCreator;
	}

	@Override
	public RalderelPreferencesStorage getInternalPreferenceStorage() {
		return internalPreferencesStorage;
	}

	@Override
	public MainView getMainView() {
		return mainView;
	}

	@Override
	public RalderelNotificationApi getNotificationApi() {
		return notificationApi;
	}

	@Override
	public Observable<Optional<Void>> onApiDeInitialized() {
		return onApiDeInitialized$;
	}

	@Override
	public BehaviorSubject<ApiState> onApiStateChanged() {
		return apiState$;
	}

	@Override
	public BehaviorSubject<List<LayerInfo>> onLayersChanged() {
		return layersChanged$;
	}

	@Override
	public Observable<Long> onPersonActivityChanged() {
		return onPersonActivity$;
	}

	@Override
	public Observable<PersonInfo> onPersonChanged() {
		return personChanged$;
	}

	@Override
	public Observable<Optional<Void>> onUiPreloaded() {
		return onUiPreloaded$;
	}

	@Override
	public Observable<Optional<Void>> onUiReady() {
		return onUiReady$;
	}

	@Override
	public Observable<Integer> onUnreadMessagesCount() {
		return unreadMessagesCount$;
	}

	@Override
	public void setApplicationContext(Application application) {
		this.application = application;
	}

	public void setNotificationApi(RalderelNotificationApi notificationApi) {
		this.notificationApi = notificationApi;
	}
}
