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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

public class Html58053 extends AndromoActivity
{
	/**
	 * Both location permissions are requested together with request code 1, and
	 * onRequestPermissionsResult allows access only if every entry comes back granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private String currentUrl;
	private int pendingErrorCode = -1;
	private boolean customSchemeHandling = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	private boolean resumed;

	WebView webView;
	MenuItem refreshItem;

	int sourceId = -1;

	private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * Invokes a WebView method by reflection. This works just like a normal method invocation,
	 * but errors occurring during the reflective method call will be ignored.
	 * 
	 * @param methodName the name of the method to be invoked
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
			{
				//Ignore errors here
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html58053_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	final class HtmlWebViewClient extends WebViewClient
	{
		/**
		 * Last URL this client handled or passed on, whether or not it loaded. The about:blank
		 * branch of handleUrlOverride uses it to go back to it or to launch it again.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();

			// After a load error the page is replaced with about:blank. Clearing history here
			// means Back leaves the screen instead of landing on the blank page.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			//Only record in currentUrl if the url is not the blank page
			if(!url.equals("about:blank"))
			{
				currentUrl = url;
			}

			pageLoading = true;
			showRefreshProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			handleLoadError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * Both onReceivedError overloads end here. currentUrl is not overwritten by about:blank,
		 * so the Retry button below still reloads the page that failed.
		 */
		private void handleLoadError(final WebView view, String failingUrl)
		{
			//Only handle errors on the current url. Don't worry about prefetches.
			if (currentUrl != null && currentUrl.equals(failingUrl))
			{
				//Show the blank page
				view.loadUrl("about:blank");

				//Display a dialog with the error
				if(resumed && !isFinishing())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Html58053.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (currentUrl != null)
							{
								// Reads currentUrl when the button is clicked, not when the error
								// happened, so it reloads the latest page that started.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					builder.create().show();
				}
			}
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// Returning true tells the WebView the crash was handled. Without it the app process
			// is ended. Afterwards webView is null, which the null checks elsewhere rely on.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrlOverride(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is swallowed: nothing loads and nothing launches.
			if (url == null || url.equals(""))
			{
				//Just in case.....
				lastUrl = url;
				return true;
			}

			return handleUrlOverride(view, Uri.parse(url));
		}

		/**
		 * Returns true when the app handled the URL itself and false when the WebView should load
		 * it. Order matters: while customSchemeHandling is set, every URL not matched above its
		 * branch enters that branch. The asset and about:blank checks below are reached only while
		 * it is off.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			if (UriUtils.isAppUri(uri))
			{
				if(!ExternalLinkLauncher.openAppUri(Html58053.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// Only the scheme-specific part, the number, is passed on, not the whole tel: URI.
				startActivityOrToast(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.phoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				Uri smsUri = IntentBuilder.buildUri(uri, 5432);
				launchExternalIntent(smsUri, scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				startActivityOrToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				startActivityOrToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				startActivityOrToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				startActivityOrToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if(customSchemeHandling)
			{
				Uri fallbackUri = null;
				String fallbackUrl = null;
				try
				{
					// let the WebView load this URI itself
					if(UriUtils.isWebUrl(uri))
					{
						lastUrl = urlString;
						return false;
					}

					// build fallback url
					fallbackUri = IntentBuilder.buildFallbackUri(uri);
					fallbackUrl = fallbackUri.toString();

					// attempt to navigate to fallback url
					try
					{
						ExternalLinkLauncher.openInBrowser(view.getContext(), fallbackUrl);
					}
					catch(ActivityNotFoundException e)
					{
						// no app can open the fallback url
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = fallbackUrl;
					return true;
				}
				catch (Exception e)
				{
					if (UriUtils.isWebUrl(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					}
					else if (fallbackUri != null)
					{
						// warn user of failed fallback
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
						lastUrl = fallbackUrl;
						return true;
					}
					else
					{
						// warn user of custom scheme handling error
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}

					lastUrl = urlString;
					return true;
				}
			}
			else if("file:///android_asset/webkit/".equals(urlString))
			{
				// Let the WebView load the blank page from the app assets
				return false;
			}
			else if("about:blank".equalsIgnoreCase(urlString))
			{
				// about:blank arrives here after a load error or an external launch. A
				// custom-scheme lastUrl is launched again. Any other lastUrl is reloaded into the
				// WebView.
				Uri previousUri = Uri.parse(lastUrl);

				// check if last url is one of our custom schemes that we handle above
				boolean isCustomScheme = false;
				if(previousUri != null)
				{
					String previousScheme = previousUri.getScheme();
					// Keep this list in step with the scheme branches above. A scheme missing here
					// would be loaded into the WebView instead of launched.
					isCustomScheme = ("andromo".equals(previousScheme) ||
						"tel".equals(previousScheme) ||
						"mailto".equals(previousScheme) ||
						"geo".equals(previousScheme) ||
						"market".equals(previousScheme) ||
						"vnd.youtube".equals(previousScheme) ||
						"sms".equals(previousScheme) ||
						"smsto".equals(previousScheme));
				}

				if(isCustomScheme)
				{
					handleUrlOverride(view, previousUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}

				return true;
			}

			// Ordinary links are recorded and left for the WebView to load.
			lastUrl = uri.toString();
			return false;
		}

		private boolean launchExternalIntent(Uri uri, String scheme)
		{
			// lastUrl is set before the launch, so it points at this URL even if no app can open
			// it.
			lastUrl = uri.toString();
			try
			{
				Intent intent = ExternalLinkLauncher.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean startActivityOrToast(String action, Uri uri, int errorMessageResourceId)
		{
			// An errorMessageResourceId of 0 suppresses the toast. lastUrl is set whether or not
			// the launch works.
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (errorMessageResourceId != 0)
				{
					Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

	}

	final class HtmlChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size. For example, an estimate of 5 MB raises the quota
			// to 10 MB.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				//Does this app have permission to use location services?
				if (ContextCompat.checkSelfPermission(Html58053.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html58053.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					//Location permission is granted. Allow the web page access to the location.
					callback.invoke(origin, true, false);
				}
				else
				{
					//Save the callback information
					geoCallback = callback;
					// Kept so that onRequestPermissionsResult or the dialog buttons can answer the
					// page later. A second prompt before then replaces the first one.
					geoOrigin = origin;

					//We don't have permission to use location services. Has the user previously denied permission?
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html58053.this, Manifest.permission.ACCESS_FINE_LOCATION)
						&& !ActivityCompat.shouldShowRequestPermissionRationale(Html58053.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						//Display the permissions dialog window asking permission to user location services
						ActivityCompat.requestPermissions(Html58053.this, locationPermissions, 1);
					}
					else
					{
						String message = getString(R.string.location_permission_request);

						//Define actions for dialog OK/Cancel buttons
						DialogInterface.OnClickListener dialogOnClickHandler = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 must match the check in
										// onRequestPermissionsResult, or the page never gets an
										// answer.
										ActivityCompat.requestPermissions(Html58053.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// If the user has canceled the permission request, deny the permission request
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						//Define actions for dialog cancel (Back button pressed)
						DialogInterface.OnCancelListener dialogCancelHandler = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// If the user has canceled the permission request, deny the permission request
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						//The user has previously denied the permission. Explain why location is needed
						//and request the permission again if the user agrees.
						AlertDialog.Builder builder = new AlertDialog.Builder(Html58053.this);
						builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogOnClickHandler).setNegativeButton(android.R.string.cancel, dialogOnClickHandler).setOnCancelListener(dialogCancelHandler);
						builder.create().show();
					}
				}
			}
			else
			{
				//Geolocation is disabled for this screen. Deny the webview access to the user's location services
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		//Perform logic defined for the base class for back presses
		//No additional behavior defined for this activity
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Get the source ID
		if (sourceId == -1)
		{
			sourceId = SourceNames.getDefaultSourceId(this);
		}

		setToolbarTitle(R.string.Html58053_activity_title);

		// Create an instance of CookieSyncManager
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// Third-party cookies must be turned on for each WebView on Lollipop and later.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		//Add a listener for file downloads
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				//Let Android try to open downloaded files itself, else open the url externally
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					// If no app handles the MIME type, the URL is handed to ExternalLinkLauncher
					// instead.
					ExternalLinkLauncher.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";

		//Is a navigation page defined?
		Intent intent = getIntent();
		if (intent != null)
		{
			navigationPage = intent.getStringExtra(ExternalLinkLauncher.EXTRA_NAVIGATION_PAGE);
		}

		if (navigationPage != null && !navigationPage.equals(""))
		{
			//We have a navigation page. Load the page located in the app assets directory
			String url = "file:///android_asset/Html58053" + navigationPage;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			// Restoring saved state happens only when there is no navigation page.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			//We don't have a navigation page. Load the default content of this screen.
			webView.loadUrl(getString(R.string.Html58053_webview_content));
		}

		// Load a banner ad (if one is available)
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);

		// The menu can be created after a load has already started, so the progress state is
		// applied again here.
		if (pageLoading)
		{
			showRefreshProgress();
		}

		return super.onCreateOptionsMenu(menu);
	}

	protected final void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
		{
			//When user presses Android Back button, last visited web page will be loaded
			webView.goBack();

			//We have consumed this event
			return true;
		}

		//Perform logic defined for the base class
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					// After an error the WebView shows about:blank, so reload() would only reload
					// the blank page. currentUrl still holds the real page.
					if (currentUrl != null)
					{
						webView.loadUrl(currentUrl);
					}
					else
					{
						webView.reload();
					}
				}
				return true;

			default:
				//Perform logic defined for the base class
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		//Pause the webview
		invokeWebViewMethod("onPause");

		//Stop cookie syncing
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The callback is answered and then cleared, so a later result with code 1 goes to the
		// base class.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null)
		{
			//Handle a response after a location permission request
			boolean allow = false;

			//Were all requested permissions granted?
			if (grantResults.length > 0)
			{
				for (int result : grantResults)
				{
					if (result == PackageManager.PERMISSION_GRANTED)
					{
						allow = true;
					}
					else
					{
						allow = false;
						break;
					}
				}
			}

			//Configure the webview to allow or deny location services
			geoCallback.invoke(geoOrigin, allow, false);

			geoCallback = null;
			geoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		//Resume the webview
		invokeWebViewMethod("onResume");

		//Resume cookie syncing
		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// After a renderer crash webView is null and no page state is saved.
		if(webView != null)
		{
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Load a banner ad (if one is available)
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
	}
}
