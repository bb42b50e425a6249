/*
 * Shows HTML content in a WebView inside an activity with a toolbar, a refresh action and a banner
 * ad. onCreate configures the WebView and installs two clients: ContentWebViewClient routes links,
 * tracks page state and handles errors, and GeolocationChromeClient handles storage quota and
 * location prompts. The first page comes from the launch intent, from saved state or from a string
 * resource. Link handling sends special schemes such as tel, mailto, geo and market to other apps
 * through intents and keeps ordinary pages in the WebView. Shared fields tie these callbacks to
 * the refresh item, the offline dialog and the lifecycle methods: currentUrl, pageLoading and
 * resumed, plus a pending geolocation callback and origin that carry a location prompt across the
 * permission request.
 */
package com.welvovio.qari.murottal.alquran;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Overrides on the base activity supply analytics labels and toolbar and parent-navigation
 * settings. The rest of the class manages the single WebView held in webView.
 */
public class Html58052 extends AndromoActivity {
    private int defaultRequestCode = -1;
    int fallbackRequestCode
            = -1;
    /**
     * When true, handleUrlScheme skips the direct SMS branch. It also sends every link that is not
     * a web URL through buildFallbackUri to an outside browser.
     */
    private boolean externalSchemesOnly
            = false;
    /**
     * Set between onPageStarted and onPageFinished, so onCreateOptionsMenu can restart the refresh
     * indicator if the menu is built while a page is still loading.
     */
    private boolean pageLoading
            = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler. While it is
     * false, every site's location request is denied without asking.
     */
    private boolean geolocationEnabled
            = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     * The on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled
            = true;
    /**
     * Last page URL started in the WebView, excluding about:blank. Refresh reloads it, and
     * showOfflineDialog reacts only to errors for this URL, so a failing sub-resource does not
     * blank the page.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause. The offline dialog is shown only while this holds.
     */
    private boolean resumed;
    /**
     * Held while a location permission request is pending. It is then answered from the rationale
     * dialog, or answered and cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geolocationCallback
            = null;
    private String geolocationOrigin
            = null;

    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions
            = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so one checker is shared by all instances. isParentReachable asks it about the
     * "material" key.
     */
    private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();

    WebView webView;

    MenuItem refreshItem;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on
     * webView. Lookup and invocation failures are swallowed so the lifecycle calls continue.
     * Nothing happens when webView is null, for example after the render process was lost.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expands the refresh item's action view as a loading indicator. Before the options menu
     * exists refreshItem is null, so onCreateOptionsMenu repeats the call if pageLoading is set.
     */
    protected final void startRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * The overrides below report fixed values to the base activity: analytics title and type, no
     * custom window color, not a detail screen, and toolbar on.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html58052_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Decides for each navigation whether the WebView loads a URL or another app takes it. It
     * keeps lastUrl so a later about:blank navigation can retry the previous link, drives the
     * refresh indicator, and replaces failed main pages with an offline dialog.
     */
    final class ContentWebViewClient extends WebViewClient {
        /**
         * The link most recently handled or let through. It starts empty and is what the
         * about:blank branch retries.
         */
        String lastUrl = "";
        /**
         * Records the link, then starts the intent that ExternalLinkLauncher builds from the URI
         * and scheme. Any exception, such as no matching activity, becomes a toast and a false
         * result.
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
         * Starts a plain intent with the given action on the URI and returns true. On any
         * exception it returns false and shows the given message, unless the id is 0, which
         * suppresses the toast. Callers ignore the result and report the link as handled either
         * way.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackMessageId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
        /**
         * Acts only when the failing URL is the current page: the view is switched to about:blank
         * to hide the error page, and a Retry/Cancel dialog appears if the activity is resumed and
         * not finishing. Retry loads currentUrl as it stands when the button is clicked.
         */
        private void showOfflineDialog(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // onPageStarted does not store about:blank in currentUrl, so Retry still targets
                // the failed page, and onPageFinished removes the blank page from history.
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html58052.this);
                    alert.setTitle("No Internet connection");
                    alert.setMessage("Please check your connection and try again.");
                    alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                }
            }
        }
        /**
         * Routing shared by both shouldOverrideUrlLoading overloads. A true result means the
         * WebView must not load the URL, and false lets it load. Checks run in this order: app
         * URIs, tel, sms/smsto, mailto, geo, market, vnd.youtube, the externalSchemesOnly branch,
         * then the asset and about:blank cases. Anything else loads in place and becomes lastUrl.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are opened directly.
            if (UriUtils.isAppUri(uri)) {
                // A failed open still returns true, so the WebView never tries to load an app URI
                // itself.
                if (!ExternalLinkLauncher.openAppUri(Html58052.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            // Pass telephone links to the dialer.
            if ("tel".equals(scheme)) {
                // The number is taken out of the tel link and rebuilt with IntentBuilder before
                // ACTION_DIAL, which opens the dialer without placing a call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.phoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // Handle SMS links directly unless only external schemes are handled.
            if (!externalSchemesOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Unlike the other schemes, this path goes through
                // ExternalLinkLauncher.createIntent, and the original scheme is passed along.
                launchIntentForUri(IntentBuilder.buildUri(uri, 5432), scheme);
                return true;
            }
            // Pass email links to a mail app.
            if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            // Pass geo links to a map app.
            if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            // Pass Market links to a store app.
            if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            // Pass YouTube links to a YouTube app.
            if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // With externalSchemesOnly set, URIs for which isWebUrl is true stay in this
            // WebView (return false). Every other URI is converted by buildFallbackUri and opened
            // outside. If buildFallbackUri throws, fallback stays null and the last branch shows a
            // toast for the original URI.
            if (externalSchemesOnly) {
                Uri fallback = null;
                try {
                    if (UriUtils.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    fallback = IntentBuilder.buildFallbackUri(uri);
                    // Open the converted link outside this WebView.
                    String fallbackUrl = fallback.toString();
                    try {
                        // Only ActivityNotFoundException is caught here. Any other exception from
                        // the launch falls to the outer catch with fallback already set, so the
                        // middle branch there reports the converted URL.
                        ExternalLinkLauncher.openInBrowser(view.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackUrl;
                    return true;
                } catch (Exception e1) {
                    // A web URL gets here only if isWebUrl itself or a later step threw. Its
                    // display URL is shortened for the toast.
                    if (UriUtils.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.shortenUrl(UriUtils.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();
                    }
                    else if (fallback != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(fallback)),
                                Toast.LENGTH_SHORT).show();
                        String fallbackUrl = fallback.toString();
                        lastUrl = fallbackUrl;
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;

                }
            }
            // The asset webkit folder URL is let through without changing lastUrl.
            if (("file:///android_asset/webkit/").equals(url)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                // Retry the last link: special schemes are handled again, others are reloaded.
                boolean specialScheme = false;
                // lastUrl is parsed again, and its scheme decides between another pass through
                // handleUrlScheme and a plain load. For example, lastUrl "tel:123" has scheme tel
                // and goes to the dialer again, while an https page is loaded back into the view.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme))
                        specialScheme = true;
                }
                if (specialScheme) {
                    handleUrlScheme(view, lastUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                // True in both cases, so about:blank itself is never loaded from a link.
                return true;
            }
            lastUrl = url;
            return false;
        }
        /**
         * This overload takes a WebResourceRequest and hands its URL to the same routing as the
         * string overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs never reach Uri.parse, and returning true keeps the WebView from
            // loading them.
            if (url == null || url.equals("")) {
                // Empty URL: treat it as handled.
                lastUrl = url;
                return true;
            }
            return handleUrlScheme(view, Uri.parse(url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so the offline placeholder never replaces the page that
            // Retry and refresh target.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            startRefreshIndicator();
        }
        @Override
        public void onLoadResource(WebView view, String url) {
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag, collapses the indicator started in onPageStarted, and
            // writes cookies to storage after every finished page.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Keep about:blank out of the back history.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        /**
         * Both error overloads pass the failing URL to showOfflineDialog, which ignores it unless
         * it matches currentUrl.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showOfflineDialog(view, request.getUrl().toString());
        }

        /**
         * Returning true tells the WebView that the app handled the lost renderer, so the app
         * process is not killed. The dead view is destroyed and webView is set to null, which the
         * null checks in invokeWebViewMethod, onKeyDown, refresh and onSaveInstanceState rely on.
         */
        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            if(webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
    }

    /**
     * Grants database quota growth and answers geolocation prompts. When runtime location
     * permission is needed, it parks the callback in the activity's fields until the answer
     * arrives.
     */
    final class GeolocationChromeClient extends WebChromeClient {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded, the new quota is twice the estimated size. For
            // example, a 5 MB estimate gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // The last argument false means the answer is not retained, so the WebView asks
                // again on the next prompt.
                callback.invoke(origin, false, false);
                return;
            }
            // Location is allowed without a request only when fine and coarse permission are both
            // already granted.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html58052.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html58052.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            }
            else {
                // Stored so the dialog listeners and onRequestPermissionsResult can answer this
                // prompt later. A newer prompt overwrites an older pending one.
                geolocationCallback = callback;
                geolocationOrigin = origin;
                // If the system advises a rationale for either permission, an explanation dialog
                // comes first. OK requests both permissions, and Cancel denies the site.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html58052.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html58052.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    final String message = getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html58052.this, locationPermissions, 1);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geolocationCallback.invoke(geolocationOrigin, false, false);
                                    return;
                            }
                        }
                    };
                    // Cancelling the dialog counts as a denial.
                    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geolocationCallback.invoke(geolocationOrigin, false, false);
                        }
                    };

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html58052.this);
                    builder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create().show();
                }
                else {
                    // Without a rationale the permissions are requested at once, and the answer
                    // returns through onRequestPermissionsResult with code 1.
                    ActivityCompat.requestPermissions(Html58052.this, locationPermissions, 1);
                }
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = "";
        String navigationPage = "";

        setToolbarTitle(R.string.Html58052_activity_title);
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new GeolocationChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ContentWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, http content may load inside https pages in compatibility mode, and
        // third-party cookies are accepted for this view.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an app registered for the file's MIME type. If none exists, the
        // URL is opened in a browser instead.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    ExternalLinkLauncher.openInBrowser(webView.getContext(), url);
                }
            }
        });

        Intent intent = getIntent();
        if (null != intent) {
            navigationPage = intent.getStringExtra(ExternalLinkLauncher.EXTRA_NAVIGATION_PAGE);
        }

        // Saved state is restored only when no navigation page was requested, so an explicit page
        // from the intent takes precedence over the previous history.
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                url = getString(R.string.Html58052_webview_content);
                webView.loadUrl(url);
            }
        }
        else {
            url = "file:///android_asset/Html58052" + navigationPage;
            webView.loadUrl(url);
        }
        // A banner ad is requested into the content ad layout, and onDelayedAdLoad requests it
        // again.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can expand and collapse its action view as the loading
        // indicator.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // webView is null after the render process was lost, and that case also falls through to
        // the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, use the default behavior.
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (webView != null) {
                // Loading currentUrl instead of calling reload() means a refresh after the offline
                // placeholder loads the real page rather than about:blank.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                }
                else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing. Clearing resumed keeps
        // the offline dialog from appearing while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // A code 1 result answers the pending prompt. With nothing pending, it goes to the
                // base class.
                if (geolocationCallback != null && geolocationOrigin != null) {
                    boolean allGranted = false;
                    // An empty result array counts as denied, as when the request is interrupted.
                    // Otherwise every entry must be granted; for example, {GRANTED, DENIED} gives
                    // false.
                    if(grantResults.length>0) {
                        allGranted = true;
                        for (int result:grantResults) {
                            allGranted &= (result == PackageManager.PERMISSION_GRANTED);
                        }
                    }
                    // Location is granted only if every requested permission was granted.
                    geolocationCallback.invoke(geolocationOrigin, allGranted, false);
                    // Cleared after answering so a later result cannot answer the same prompt
                    // twice.
                    geolocationCallback = null;
                    geolocationOrigin = null;
                }
                else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing, and allows the offline
        // dialog again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView history for the restoreState path in onCreate.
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
    @Override
    protected void setContentView() {
        // The layout must contain the webView1 and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
