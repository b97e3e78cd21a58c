/*
 * Public co-browsing entry point that records private view ids and named private areas, and
 * forwards each change to the CoBrowsingApi module from the core once createModule has run.
 * Anything registered earlier is kept in its own two collections and handed, as snapshots, to the
 * CoBrowsingApi that createModule constructs, so early calls are not lost. Each collection is
 * guarded by locking on itself, and calls to CoBrowsingApi happen after that lock is released.
 * Until a core is set, both active-state queries report false.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal;

import android.app.Application;

import com.ralderel.sdk.core.RalderelModule;
import com.ralderel.sdk.core.internal.ICoreProvider;
import com.ralderel.sdk.core.internal.bridge.MobileCoBrowsingModuleBridge;
import com.ralderel.sdk.core.internal.module.AbstractBaseModule;
import com.ralderel.sdk.core.internal.module.IRalderelModuleFactory;
import com.ralderel.sdk.core.internal.webview.WebViewController;
import com.ralderel.sdk.module.mobilecobrowsing.MobileCoBrowsingModule;
import com.ralderel.sdk.module.mobilecobrowsing.PrivateArea;

import io.reactivex.rxjava3.core.Observable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InternalMobileCoBrowsingModule implements RalderelModule, IRalderelModuleFactory, MobileCoBrowsingModule, MobileCoBrowsingModuleBridge {

  /**
   * Ids added through addPrivateView; a HashSet, so adding the same id twice keeps one entry.
   */
  private final Set<Integer> privateViews;
  /**
   * Areas keyed by a caller-chosen id; each id maps to one PrivateArea instance that
   * setPrivateArea updates in place.
   */
  private final Map<String, PrivateArea> privateAreas;
  private ICoreProvider ralderelCore;

  public InternalMobileCoBrowsingModule() {
    privateViews = new HashSet<>();
    privateAreas = new HashMap<>();
  }

  /**
   * Returns a copy made under the lock, so callers can iterate it while other threads add or
   * remove ids.
   */
  public Set<Integer> getPrivateViews() {
    synchronized (privateViews) {
      return new HashSet<>(privateViews);
    }
  }

  public Map<String, PrivateArea> getPrivateAreas() {
    synchronized (privateAreas) {
      return new HashMap<>(privateAreas);
    }
  }

  /**
   * ralderelCore is assigned only in createModule; before that there is no module to forward to.
   */
  private CoBrowsingApi coBrowsingApiModule() {
    return ralderelCore != null ? ralderelCore.getModule(CoBrowsingApi.class) : null;
  }

  @Override
  public void addPrivateView(final int viewId) {
    synchronized (privateViews) {
      privateViews.add(viewId);
    }

    final CoBrowsingApi coBrowsingApiModule = coBrowsingApiModule();

    if (coBrowsingApiModule != null) {
      coBrowsingApiModule.addPrivateViewId(viewId);
    }
  }

  @Override
  public void removePrivateView(final int viewId) {
    synchronized (privateViews) {
      privateViews.remove(viewId);
    }

    final CoBrowsingApi coBrowsingApiModule = coBrowsingApiModule();

    if (coBrowsingApiModule != null) {
      coBrowsingApiModule.removePrivateViewId(viewId);
    }
  }

  @Override
  public PrivateArea setPrivateArea(String id, int x, int y, int width, int height) {
    PrivateArea privateArea;
    synchronized (privateAreas) {
      privateArea = privateAreas.get(id);

      if (privateArea == null) {
        privateArea = new PrivateArea(x, y, width, height);
        privateAreas.put(id, privateArea);
      } else {
        privateArea
            .setX(x)
            .setY(y)
            .setWidth(width)
            .setHeight(height);
      }
    }

    final CoBrowsingApi coBrowsingApiModule = coBrowsingApiModule();

    if (coBrowsingApiModule != null) {
      coBrowsingApiModule.addPrivateArea(privateArea);
    }

    return privateArea;
  }

  @Override
  public void removePrivateArea(String id) {
    PrivateArea privateArea;
    synchronized (privateAreas) {
      privateArea = privateAreas.remove(id);
    }

    final CoBrowsingApi coBrowsingApiModule = coBrowsingApiModule();

    // Forwarding happens only when the id was present; an unknown id changes nothing.
    if (privateArea != null && coBrowsingApiModule != null) {
      coBrowsingApiModule.removePrivateArea(privateArea);
    }
  }

  @Override
  public boolean isMobileCoBrowsingActiveValue() {
    // Without a CoBrowsingApi module there is no co-browsing, so it is not active.
    final CoBrowsingApi coBrowsingApiModule = coBrowsingApiModule();
    return coBrowsingApiModule != null && coBrowsingApiModule.isMobileCoBrowsingActiveValue();
  }

  @Override
  public Observable<Boolean> isMobileCoBrowsingActive() {
    final CoBrowsingApi coBrowsingApiModule = coBrowsingApiModule();
    // Observable.just(false) emits once and completes, so a subscriber that subscribed before
    // createModule does not see later changes.
    return coBrowsingApiModule != null ? coBrowsingApiModule.isMobileCoBrowsingActive() : Observable.just(false);
  }

  @Override
  public AbstractBaseModule createModule(ICoreProvider ralderelCore, WebViewController webViewController, Application application) {
    // Stored so that later calls can look up CoBrowsingApi through the core; the sets are then
    // copied under their locks so the new CoBrowsingApi starts with everything registered so far.
    this.ralderelCore = ralderelCore;
    Set<Integer> privateViewsClone;
    synchronized (privateViews) {
      privateViewsClone = new HashSet<>(privateViews);
    }

    Set<PrivateArea> privateAreasClone;
    synchronized (privateAreas) {
      privateAreasClone = new HashSet<>(privateAreas.values());
    }

    return new CoBrowsingApi(ralderelCore, webViewController, application.getApplicationContext(), privateViewsClone, privateAreasClone);
  }
}
