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

public class Html58047 extends AndromoActivity
{

    WebView webView;
    MenuItem refreshItem;
    private boolean openExternally = false;
    private boolean loading = false;

    private String currentUrl;
    private boolean resumed;

    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_FINE_LOCATION = 1;

    /**
     * Calls a no-argument WebView method by name via reflection. A missing method or a failure is
     * ignored so the lifecycle call goes on.
     */
    private void invokeWebViewMethod(String name) {

        //
        // We'll invoke these methods only if they exist. Depending on the version of the Android API,
        // we might be able to pause/resume the webView to save resources.
        //

        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    private void showRetryOnError(final WebView webView, final String url) {

        //
        // If an error occurred loading a page in the webView, we'll display an AlertDialog offering to retry
        // the request. We'll retry the last url started in our webView.
        //

        if (currentUrl != null && currentUrl.equals(url)) {

            //
            // Replace the failed page with a blank one.
            //

            webView.loadUrl("about:blank");

            // No dialog while paused or finishing. The window may be gone, and onResume sets
            // resumed again only after the activity is back.
            if (!resumed || isFinishing()) {
                return;
            }

            android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html58047.this);
            alert.setTitle("No Internet connection");
            alert.setMessage("Please check your connection and try again.");

            alert.setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    //
                    // If we have the url ready, go ahead and try to reload it.
                    //

                    if (currentUrl != null) {
                        // This reads the activity field at click time, so it retries the latest
                        // started page, not the url that failed.
                        webView.loadUrl(currentUrl);
                    }
                }
            });

            alert.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            alert.create().show();
        }
    }

    protected final void startRefreshIndicator() {

        //
        // Starts the refresh animation in the ActionBar.
        //

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    int lastCode = -1;

    final class PageWebViewClient extends WebViewClient {

        /**
         * Last URL handed to another app or left to the webView. It is the target when the webView
         * is sent to about:blank.
         */
        String lastLoadedUrl = "";

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            showRetryOnError(webView, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest req, WebResourceError err) {
            err.getErrorCode();

            showRetryOnError(webView, req.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView webView, String url) {
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap pageIcon) {

            //
            // We'll remember the url we started loading so that the request can be retried.
            //

            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            // Kept so onCreateOptionsMenu can restart the indicator if the menu is built while a
            // page is loading.
            loading = true;
            startRefreshIndicator();
        }

        @Override
        public void onPageFinished(WebView webView, String url) {

            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            //
            // Sync the cookies once the page has finished loading.
            //

            CookieSyncManager.getInstance().sync();

            //
            // The blank page is loaded after an error; clearing the history keeps the user from
            // walking back to it. Note that this clears the whole history of the webView.
            //

            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        private boolean openWithIntent(Uri uri, String scheme) {

            //
            // We'll attempt to open specific URIs with native applications, and show a Toast
            // if no application can handle them.
            //

            lastLoadedUrl = uri.toString();

            try {
                Intent intent = ExternalLinkLauncher.createIntent(uri, scheme);
                startActivity(intent);

                return true;
            }

            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        private boolean launchIntent(String action, Uri uri, int errorMessageId) {

            //
            // We'll attempt to construct and fire an Intent for the given URI using the provided
            // action (e.g. Intent.ACTION_DIAL). If we fail to do this, we'll raise a Toast
            // with the specified message so the user knows what's going on.
            //

            lastLoadedUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);

                return true;
            }

            catch (Exception e) {

                //
                // Raise a Toast if we have a non-empty message; otherwise, just suppress the failure.
                //

                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        private boolean routeUrl(WebView webView, Uri uri) {

            //
            // Below we'll handle certain types of specially-handled URLs. Returns true when the URL
            // is not left to the webView to load.
            //

            //
            // We'll grab the URL and its scheme.
            //

            String scheme = uri.getScheme();
            String url = uri.toString();

            // App URIs are checked before any scheme test, so they never reach the branches below.
            if (UriUtils.isAppUri(uri)) {

                if (!ExternalLinkLauncher.openAppUri(Html58047.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                // Recorded even when opening failed, so a following about:blank retries it.
                lastLoadedUrl = uri.toString();

                return true;
            }

            else if ("tel".equals(scheme)) {

                //
                // Open the dialer without placing the call.
                //

                launchIntent(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.phoneNumber(uri), 5432), R.string.dialer_not_available);

                return true;
            }

            else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {

                //
                // We'll open an Intent for the user as long as URIs are not set to be opened externally.
                //

                openWithIntent(IntentBuilder.buildUri(uri, 5432), scheme);

                return true;
            }

            else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            else if ("vnd.youtube".equals(scheme)) {

                //
                // vnd.youtube URLs are opened in an external app.
                //

                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            else if (openExternally) {

                //
                // External URLs should be opened in the system web browser; we'll do that here.
                //

                String suppliedUrl = null;
                Uri intentUri = null;

                try {

                    //
                    // Local URLs are left to the webView.
                    //

                    if (UriUtils.isWebUrl(uri)) {
                        lastLoadedUrl = url;
                        return false;
                    }

                    intentUri = IntentBuilder.buildFallbackUri(uri);
                    suppliedUrl = intentUri.toString();

                    // A missing browser only raises a Toast. The URL still counts as handled and
                    // becomes lastLoadedUrl.
                    try {
                        ExternalLinkLauncher.openInBrowser(webView.getContext(), suppliedUrl);
                    }

                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastLoadedUrl = suppliedUrl;

                    return true;
                }

                catch (Exception e) {

                    //
                    // Failed to launch the URL; report it below.
                    //

                }

                //
                // If we get this far, we either had an invalid URL or we failed to properly launch it.
                //

                String errorMessage;

                if (UriUtils.isWebUrl(uri)) {
                    errorMessage = getString(R.string.failed_to_open_url, UriUtils.shortenUrl(UriUtils.getDisplayUrl(uri)));
                }

                else if (intentUri != null) {
                    errorMessage = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri));
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();

                    lastLoadedUrl = suppliedUrl;

                    return true;
                }

                else {
                    errorMessage = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
                }

                //
                // We'll whip out a Toast explaining what happened.
                //

                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();

                lastLoadedUrl = url;

                return true;
            }

            else if ("file:///android_asset/webkit/".equals(url)) {

                //
                // This URL is left to the webView without being remembered as the last loaded URL.
                //

                return false;
            }

            else if ("about:blank".equalsIgnoreCase(url)) {

                // An about:blank navigation is turned back into the last routed URL. Special
                // schemes are re-launched and anything else is reloaded in the webView.
                Uri lastUri = Uri.parse(lastLoadedUrl);

                scheme = (lastUri != null) ? lastUri.getScheme() : "";

                if (
                    "andromo".equals(scheme) ||
                    "tel".equals(scheme) ||
                    "mailto".equals(scheme) ||
                    "geo".equals(scheme) ||
                    "market".equals(scheme) ||
                    "vnd.youtube".equals(scheme) ||
                    "sms".equals(scheme) ||
                    "smsto".equals(scheme)) {

                    //
                    // The last URL had a specially-handled scheme, so we route it again.
                    //

                    routeUrl(webView, lastUri);
                }

                else {

                    //
                    // Otherwise we go back to the last loaded url in the webView.
                    //

                    webView.loadUrl(lastLoadedUrl);
                }

                return true;
            }

            lastLoadedUrl = url;

            return false;
        }

        /**
         * Newer callback form. Both forms route through routeUrl, and true means the webView does
         * not load the URL.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return routeUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is swallowed (true) so the webView never tries to load it.
            if (url == null || url.equals("")) {
                lastLoadedUrl = url;

                return true;
            }

            return routeUrl(webView, Uri.parse(url));
        }

        /**
         * Returning true tells the system the crash is handled, so the app process is kept. From
         * then on, webView is null for the rest of the activity.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail details) {

            //
            // The renderer is gone, so we destroy our web view and drop the reference to it.
            //

            if (webView != null) {
                // This is the activity's field, not the callback's view parameter.
                webView.destroy();
                webView = null;
            }

            return true;
        }
    }

    final class GeoChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimate, e.g. an estimatedSize of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            //
            // We'll allow or deny the request here based on the value of geolocationEnabled.
            //

            if (!geolocationEnabled) {
                // Denied and not retained (third argument false), so the page may ask again.
                callback.invoke(origin, false, false);
                return;
            }

            // Both permissions already granted: allow at once without a prompt.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html58047.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html58047.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Only one pending request is held. A new prompt before the result arrives replaces
            // the earlier callback.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            //
            // If a rationale should be shown, we'll display an explanatory dialog before we
            // issue the request.
            //

            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html58047.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Html58047.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // No rationale needed: ask the system directly. onRequestPermissionsResult answers
                // the page.
                ActivityCompat.requestPermissions(Html58047.this, locationPermissions, PERMISSIONS_REQUEST_FINE_LOCATION);
                return;
            }

            String message = getString(R.string.location_permission_request);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html58047.this, locationPermissions, PERMISSIONS_REQUEST_FINE_LOCATION);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // The negative button denies. The positive button defers the answer to
                            // onRequestPermissionsResult.
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog without a button also denies, so the page is never
                    // left without an answer.
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
            };

            new android.support.v7.app.AlertDialog.Builder(Html58047.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Other request codes, or a result with no pending page request, are passed on unchanged.
        if (requestCode != PERMISSIONS_REQUEST_FINE_LOCATION || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            return;
        }

        boolean allPermissionsGranted = true;

        // An empty result array counts as denied, as does any single denial.
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;

                    break;
                }
            }
        }

        else {
            allPermissionsGranted = false;
        }

        pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsGranted, false);

        // Cleared so a repeated result cannot answer the same page twice, and later results go to
        // super.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html58047_activity_title);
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

    private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html58047_activity_title);

        //
        // We'll prepare the CookieSyncManager before we do anything.
        //

        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new GeoChromeClient());

        // geolocationEnabled is false here, so the setting stays off and
        // onGeolocationPermissionsShowPrompt denies every request.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());

        //
        // Enable JavaScript globally.
        //

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Databases live in this package's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        //
        // Allow mixed content and third-party cookies where supported.
        //

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        //
        // Enable plugins where supported.
        //

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All zoom settings follow zoomEnabled. On-screen zoom buttons stay hidden, so zoom is by
        // pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        //
        // Downloads are handed to another app via Intent.ACTION_VIEW, falling back to the browser.
        //

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The mime type lets the system pick an app for the file. With none, the URL goes
                // to the browser.
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                }

                catch (ActivityNotFoundException e) {
                    ExternalLinkLauncher.openInBrowser(webView.getContext(), url);
                }
            }
        });

        //
        // An optional page inside the bundled archive can be passed in the intent; it is appended
        // to the Html58047 asset path.
        //

        String navigationPage = "";

        Intent intent = getIntent();

        // getStringExtra yields null when the extra is absent, which the check below covers.
        if (intent != null) {
            navigationPage = intent.getStringExtra(ExternalLinkLauncher.EXTRA_NAVIGATION_PAGE);
        }

        // Saved state is restored only when no page is requested. A requested page always wins
        // over it.
        if (navigationPage == null || navigationPage.equals("")) {
                if (savedInstanceState != null) {
                    webView.restoreState(savedInstanceState);
                }

                else {
                    webView.loadUrl(getString(R.string.Html58047_webview_content));
                }
        }

        else {
            String navigationUrl = "file:///android_asset/Html58047" + navigationPage;

            webView.loadUrl(navigationUrl);
        }

        LinearLayout adBannerContainer = findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adBannerContainer, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //
        // We inflate the bundled Menu definition and keep the MenuItem reference for the refresh
        // item so we can control a progress indicator while the webView is loading.
        //

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Null until a menu with this id exists. Both indicator calls check for it.
        refreshItem = menu.findItem(R.id.refresh);

        //
        // Restart the indicator on the new menu item if a page is still loading.
        //

        if (loading) {
            startRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adBannerContainer = findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adBannerContainer, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        //
        // The back key walks back through the webView's history while it can.
        //

        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        //
        // If we didn't handle the key event with a special web view command, we can just
        // leave it to the framework.
        //

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //
        // The refresh item reloads the current page.
        //

        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is preferred over reload() because after an error the webView
                    // shows about:blank, and reload() would only reload that.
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

        //
        // Invoke the related webView method if possible to help stop rendering.
        //

        invokeWebViewMethod("onPause");

        //
        // Stop asynchronous cookie syncing.
        //

        CookieSyncManager.getInstance().stopSync();

        // Cleared so showRetryOnError shows no dialog while paused.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        //
        // Invoke the related webView method if possible to help resume rendering.
        //

        invokeWebViewMethod("onResume");

        //
        // Start cookie syncing in the background.
        //

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView can be null after the renderer is lost.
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
}
