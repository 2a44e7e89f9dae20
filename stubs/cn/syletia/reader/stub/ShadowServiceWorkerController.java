/*
 * Plain stand-in for the system WebView's ServiceWorkerController, which Robolectric has none of.
 * Registered as a Robolectric shadow in robolectric.properties: getInstance hands out one
 * controller that keeps the ServiceWorkerWebSettings the app sets and the ServiceWorkerClient it
 * installs, so that client is the one asked about service-worker requests.
 */
package cn.syletia.reader.stub;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static Controller instance;

  @Implementation
  protected static synchronized ServiceWorkerController getInstance() {
    if (instance == null) instance = new Controller();
    return instance;
  }

  public static final class Controller extends ServiceWorkerController {
    private final Settings settings = new Settings();
    private ServiceWorkerClient client;

    @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
    @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
    public ServiceWorkerClient client() { return client; }
  }

  static final class Settings extends ServiceWorkerWebSettings {
    private int cacheMode;
    private boolean contentAccess = true;
    private boolean fileAccess = true;
    private boolean blockNetwork;

    @Override public void setCacheMode(int mode) { cacheMode = mode; }
    @Override public int getCacheMode() { return cacheMode; }
    @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
    @Override public boolean getAllowContentAccess() { return contentAccess; }
    @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
    @Override public boolean getAllowFileAccess() { return fileAccess; }
    @Override public void setBlockNetworkLoads(boolean block) { blockNetwork = block; }
    @Override public boolean getBlockNetworkLoads() { return blockNetwork; }
  }
}
