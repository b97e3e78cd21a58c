/*
 * Agent variant of CoreApiDelegate: it passes the AGENT type and a WebViewAgentDelegate to the
 * base class. It overrides core module creation so that a CoreApiModuleAgent is built and kept in
 * a field. getCoreApiModule later returns that same instance, typed as ICoreApiModuleAgent.
 */
package com.ralderel.sdk.core.internal.agent.webview;

import android.app.Application;

import com.ralderel.sdk.core.configuration.RalderelClientConfiguration;
import com.ralderel.sdk.core.internal.IRalderelCoreApiDelegate;
import com.ralderel.sdk.core.internal.RalderelCore;
import com.ralderel.sdk.core.internal.agent.CoreApiModuleAgent;
import com.ralderel.sdk.core.internal.agent.ICoreApiModuleAgent;
import com.ralderel.sdk.core.internal.delegate.CoreApiDelegate;
import com.ralderel.sdk.core.internal.module.CoreApiModule;
import com.ralderel.sdk.core.internal.module.IConfigurableModule;
import com.ralderel.sdk.core.internal.webview.WebViewController;

public class AgentApiDelegate extends CoreApiDelegate {
  /**
   * Null until createCoreApiModule runs, which sets it through the assignment inside its return.
   */
  private CoreApiModuleAgent coreApiModuleAgent;

  public AgentApiDelegate() {
    super(IRalderelCoreApiDelegate.RalderelApiType.AGENT, new WebViewAgentDelegate());
  }

  /**
   * The unchecked cast treats the given core as RalderelCore<CoreApiDelegate>, which matches
   * AgentClient's type; preferences come from the client configuration.
   */
  @Override
  protected CoreApiModule createCoreApiModule(
      final RalderelClientConfiguration clientConfiguration,
      final RalderelCore<? extends IRalderelCoreApiDelegate> ralderelCore,
      final WebViewController webViewController,
      final Application application,
      final IConfigurableModule[] configurableModules,
      final String[] capabilities) {
    //noinspection unchecked
    return coreApiModuleAgent =
        new CoreApiModuleAgent(
            (RalderelCore<CoreApiDelegate>) ralderelCore,
            webViewController,
            application,
            clientConfiguration.getPreferencesStorage(),
            configurableModules,
            capabilities);
  }

  /**
   * Narrows the return type to the agent interface; it returns null if called before
   * createCoreApiModule.
   */
  @Override
  public ICoreApiModuleAgent getCoreApiModule() {
    return coreApiModuleAgent;
  }
}
