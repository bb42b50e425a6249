/*
 * Hosts a WebView screen that loads either a bundled page named in the launching intent or a page
 * from a string resource, then adds a content ad banner. PageClient decides per navigation whether
 * the WebView loads a URL itself or whether tel, sms, mailto, geo, market, video, app and other
 * non-web links go out to other apps through intents; its lastUrl lets an about:blank redirect
 * replay the previous link. onPageStarted and onPageFinished share currentUrl and pageLoading with
 * the refresh menu item and with error handling, which blanks a failed page and offers a retry
 * dialog. ChromeClient grows storage quota and parks geolocation prompts in geoCallback and
 * geoOrigin until onRequestPermissionsResult answers them. The lifecycle methods pause and resume
 * the WebView and cookie syncing together.
 */
package com.welvovio.qari.murottal.alquran;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("unused")
public class Html58049 extends AndromoActivity {
    /**
     * Set only when the options menu is inflated and null before that, so every use checks it
     * before expanding or collapsing the action view.
     */
    MenuItem refreshMenuItem;
    WebView webView;
    /**
     * While false, sms and smsto links go out through launchIntentForUri; while true they reach
     * the generic branch of handleUrlOverride, which loads web URLs in place and sends other
     * schemes to a browser through a fallback URI.
     */
    private boolean handleIntentSchemes = false;

    /**
     * True from onPageStarted until onPageFinished, so a menu built in the middle of a load can
     * still start the refresh indicator.
     */
    private boolean pageLoading = false;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this holds.
     */
    private boolean resumed;
    /**
     * Last URL, other than about:blank, that a page load started on; refresh reloads it, and
     * handleLoadError acts only on errors for this URL.
     */
    private String currentUrl;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeClient; while false, every page request for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * The pending WebView geolocation answer and its origin, held while the runtime permission
     * request is open and cleared once onRequestPermissionsResult uses them.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    private static final String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * onRequestPermissionsResult matches this code to send the result to geoCallback; any other
     * code goes to the superclass.
     */
    private static final int LOCATION_REQUEST_CODE = 1;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static final AndromoActivity.ParentReachability reachabilityChecker = new ParentReachability();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    int lastIndex = -1;
    private int selectedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html58049_activity_title);
        // The cookie sync manager has to exist before onPause, onResume and onPageFinished fetch
        // it through getInstance.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        // Geolocation is switched on in the settings only when the flag allows it, matching the
        // check in ChromeClient.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance exist only from Lollipop onward, so
        // older devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Turn on plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            //noinspection deprecation
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to whatever app can view the URL with its MIME type; if no activity
        // matches, the URL opens in a browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ExternalLinkLauncher.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra(ExternalLinkLauncher.EXTRA_NAVIGATION_PAGE);
        }
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                // Brings back the history that onSaveInstanceState stored with saveState.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html58049_webview_content));
            }
        } else {
            String navigationUrl = "file:///android_asset/Html58049" + navigationPage;
            webView.loadUrl(navigationUrl);
        }

        // The banner is requested here and again in onDelayedAdLoad, both times into the same
        // container.
        LinearLayout adBannerContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adBannerContainer, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adBannerContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adBannerContainer, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Captured so that page-load callbacks can drive its action view as a progress indicator.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks WebView history first; only when there is nothing to go back to does the base
        // class handle the key. onPageFinished clears history at about:blank, so back never
        // returns to a blanked error page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Prefers currentUrl because, after a load error, the view shows about:blank
                    // and a plain reload would reload the blank page instead of the one that
                    // failed.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView pause and resume are called by name through reflection, and pausing is paired
        // with stopping cookie sync.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; a missing method or a
     * failing call is swallowed so the lifecycle callback still completes.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }

        try {
            Method m = WebView.class.getMethod(methodName);
            m.invoke(webView);
        } catch (NoSuchMethodException e) {
            // Ignore
        } catch (IllegalAccessException e) {
            // Ignore
        } catch (InvocationTargetException e) {
            // Ignore
        }
    }

    /**
     * Expanding the refresh item's action view shows loading progress; onPageFinished collapses it
     * again.
     */
    protected final void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html58049_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from an array resource rather than from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only a location request while a WebView prompt is pending. For example, results
        // [GRANTED, DENIED] give false, and an empty array from a cancelled request also gives
        // false. The callback gets a non-retained answer and both fields are cleared so a later
        // result cannot reuse them.
        if (requestCode == LOCATION_REQUEST_CODE && geoCallback != null && geoOrigin != null) {
            boolean allGranted = true;
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        // NoOp
                    } else {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }

            geoCallback.invoke(geoOrigin, allGranted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Routes each navigation through handleUrlOverride, tracks page start and finish for the
     * refresh indicator and currentUrl, and turns load errors for the current page into a retry
     * dialog.
     */
    private class PageClient extends WebViewClient {
        /**
         * Starts empty and records the last URL this client handled or let load; the about:blank
         * branch of handleUrlOverride replays or reloads it.
         */
        String lastUrl = "";

        /**
         * Errors on other URLs, such as subresources, are ignored because only a failure of
         * currentUrl blanks the page.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if ((Html58049.this.currentUrl != null) && Html58049.this.currentUrl.equals(failingUrl)) {
                // onPageStarted skips about:blank, so currentUrl still names the failed page for
                // Retry and refresh.
                view.loadUrl("about:blank");

                // The dialog is built only while the activity is in the foreground and not
                // finishing.
                if (resumed) {
                    if (!Html58049.this.isFinishing()) {
                        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html58049.this);
                        alert.setTitle("No Internet connection");
                        alert.setMessage("Please check your connection and try again.");
                        alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (Html58049.this.currentUrl != null) {
                                    view.loadUrl(Html58049.this.currentUrl);
                                }
                            }
                        });
                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.create().show();
                    }
                }
            }
        }

        /**
         * Returns true when the link was dealt with here and the WebView must not load it, and
         * false to let the WebView load it; each branch also decides what lastUrl becomes.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            Context context;
            String lastScheme;
            String scheme = uri.getScheme();

            String urlString = uri.toString();

            // Check for custom URL schemes before we load
            boolean handled = false;
            // App links are tried before any scheme check; a failure shows a toast with the
            // display form of the URI, and the link still counts as handled.
            if (UriUtils.isAppUri(uri)) {
                if (ExternalLinkLauncher.openAppUri(Html58049.this, uri)) {
                    // Link handled OK
                } else {
                    String domain = UriUtils.getDisplayUrl(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, domain), Toast.LENGTH_SHORT).show();
                }

                lastUrl = urlString;
                handled = true;
            } else if ("tel".equals(scheme)) {
                // The phone number is pulled out of the tel link before the dial intent is built;
                // launchIntentAction records lastUrl and shows the given message if no dialer
                // starts.
                launchIntentAction(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.phoneNumber(uri), 5432), R.string.dialer_not_available);
                handled = true;
            } else if (!handleIntentSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentBuilder.buildUri(uri, 5432);
                launchIntentForUri(smsUri, scheme);
                handled = true;
            } else if ("mailto".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
                handled = true;
            } else if ("geo".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                handled = true;
            } else if ("market".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                handled = true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                handled = true;
            } else if (handleIntentSchemes) {
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    // Web URLs return false at once so the WebView loads them itself.
                    if (UriUtils.isWebUrl(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    // Any other URL is turned into a fallback URI and opened in a browser; if no
                    // browser is found, a toast is shown and the link still counts as handled.
                    intentUri = IntentBuilder.buildFallbackUri(uri);
                    intentUrl = intentUri.toString();

                    context = view.getContext();
                    try {
                        ExternalLinkLauncher.openInBrowser(context, intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    handled = true;
                } catch (Exception e) {
                    if (UriUtils.isWebUrl(uri)) {
                        String failedUrl = UriUtils.getDisplayUrl(uri);
                        String displayDomain = UriUtils.shortenUrl(failedUrl);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayDomain), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    } else if (intentUri != null) {
                        String domain = UriUtils.getDisplayUrl(intentUri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, domain), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                    } else {
                        String domain = UriUtils.getDisplayUrl(uri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, domain), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }

                    handled = true;
                }
        }

        if (!handled) {
            // Returns before lastUrl is updated, so this exact asset URL is never remembered.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                // Reject request and ignore
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {

                // Don't save off last URL as this one is "blank"

                // Handle "about:blank" if the last URL had one of the custom schemes
                Uri lastUri = Uri.parse(lastUrl);
                // Replays the previous link when it used one of the listed custom schemes. For
                // example, after a tel link lastUrl holds the dial URI, so a following about:blank
                // load launches the dialer again instead of showing a blank page; for any other
                // previous URL, that URL is reloaded.
                boolean launchLastUri = false;
                if (lastUri != null) {
                    lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme)) {
                        launchLastUri = true;
                    }
                }

                if (launchLastUri) {
                    // Handle the custom scheme link of the last URL again
                    handleUrlOverride(view, lastUri);
                } else {
                    // Otherwise just reload the last URL
                    view.loadUrl(lastUrl);
                }

                handled = true;
            }
        }

        // Any remaining URL is remembered and false is returned, so the WebView loads it.
        if (!handled) {
            lastUrl = urlString;
        }

        return handled;
    }

    /**
     * lastUrl is set before the launch, so it holds the URI even when no activity can take it; an
     * errorMessage of 0 suppresses the toast.
     */
    private boolean launchIntentAction(String action, Uri uri, int errorMessage) {
        boolean handled = false;
        lastUrl = uri.toString();

        try {
            Intent intent = new Intent(action, uri);
            startActivity(intent);
            handled = true;
        } catch (Exception e) {
            if (errorMessage != 0) {
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }

        return handled;
    }

    /**
     * Records the URI first, then starts the intent that ExternalLinkLauncher builds for the
     * scheme; any failure shows the generic toast and returns false.
     */
    private boolean launchIntentForUri(Uri uri, String scheme) {
        lastUrl = uri.toString();

        try {
            Intent intent = ExternalLinkLauncher.createIntent(uri, scheme);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    /**
     * Older callback: a null or empty URL is stored in lastUrl and reported as handled, so the
     * WebView loads nothing.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = true;
        if ((url == null) || url.equals("")) {
            lastUrl = url;
        } else {
            handled = handleUrlOverride(view, Uri.parse(url));
        }

        return handled;
    }

    /**
     * Newer callback: passes the request URI straight to the same handling.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        return handleUrlOverride(view, uri);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    /**
     * Ends the loading state started in onPageStarted, collapses the indicator and flushes cookies
     * to storage.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        Html58049.this.pageLoading = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        CookieSyncManager.getInstance().sync();

        // Clearing history here drops the entries before the blank page, so back presses cannot
        // lead to it or past it.
        if (url.equals("about:blank")) {
            // Clear history while at "about:blank" so that
            // subsequent back button presses will not return here
            view.clearHistory();
        }

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // about:blank is not recorded, so currentUrl keeps the last real page for refresh and
        // Retry.
        if (!url.equals("about:blank")) {
            Html58049.this.currentUrl = url;
        }
        Html58049.this.pageLoading = true;
        startRefreshIndicator();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        handleLoadError(view, failingUrl);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Newer error callback; the failing request URL takes the same path as in the older
        // callback.
        error.getErrorCode();
        handleLoadError(view, request.getUrl().toString());
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Destroys the WebView and nulls the field so the null checks in refresh, back handling,
        // state saving and reflection calls skip it; returning true tells the system the app
        // handled the loss of the renderer.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
    }
} // PageClient

    /**
     * Handles storage quota growth and geolocation prompts for the WebView.
     */
    private class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the estimated need, for example 5 MB estimated gives a 10 MB quota.
            long newQuota = estimatedSize * 2;

            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Location is allowed at once when both fine and coarse permissions are already
            // granted. Otherwise the callback is parked, a rationale dialog is shown if the system
            // asks for one, and the runtime request is made; the final answer comes from
            // onRequestPermissionsResult.
            if (geolocationEnabled) {
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html58049.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (android.support.v4.content.ContextCompat.checkSelfPermission(Html58049.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html58049.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html58049.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message;
                        message = getString(R.string.location_permission_request);

                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK starts the runtime request, and its result arrives in
                                        // onRequestPermissionsResult with LOCATION_REQUEST_CODE.
                                        ActivityCompat.requestPermissions(Html58049.this, LOCATION_PERMISSIONS, LOCATION_REQUEST_CODE);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the rationale denies the page's request
                                        // without retaining the choice.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button counts as a denial too.
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html58049.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html58049.this, LOCATION_PERMISSIONS, LOCATION_REQUEST_CODE);
                    }
                }
            } else {
                // With geolocation disabled, every origin is denied without prompting.
                callback.invoke(origin, false, false);
            }
        }

    } // ChromeClient

} // Html58049
