/*
 * Hosts a full-screen WebView that shows an external page, passed in by intent with an optional
 * referer and aspect ratio, and can shrink into picture-in-picture with a single play/pause
 * action. Each intent stores its URL, referer and ratio in fields, then a background task waits
 * until no other page is loading and hands the URL back to the UI thread to load. The WebView
 * client clears the shared pageLoading flag under loadUrlLock when a page finishes or fails, which
 * wakes any waiting task. In picture-in-picture, a broadcast receiver turns the action's intents
 * into WebView pause or resume and swaps the action's icon.
 */
package com.belrevan.android.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ThirdPartyActivity extends Activity
{
	/**
	 * Action string shared by the picture-in-picture PendingIntent and the receiver filter
	 * registered while in that mode; both must match for taps to arrive.
	 */
	private static final String  ACTION_MEDIA_CONTROL = "media_control";
	private static final int     CONTROL_TYPE_PAUSE   = 2;
	private static final int     CONTROL_TYPE_PLAY    = 1;
	private static final String  EXTRA_CONTROL_TYPE   = "control_type";
	/**
	 * Request codes equal the control types, so the play and pause PendingIntents differ by
	 * request code as well as by extra.
	 */
	private static final int     REQUEST_PAUSE        = CONTROL_TYPE_PAUSE;
	private static final int     REQUEST_PLAY         = CONTROL_TYPE_PLAY;
	/**
	 * Holds the intent's ASPECT_RATIO extra; null means the activity stays full screen.
	 */
	private              String  aspectRatio;
	private              BroadcastReceiver broadcastReceiver;
	private              ImageButton mMinimize;
	/**
	 * True from the moment a load task claims the WebView until the client reports the page
	 * finished or failed.
	 */
	private              boolean pageLoading;
	private              String  mPause;
	private              BroadcastReceiver mReceiver;
	private              String  mPlay;
	private              PictureInPictureParams.Builder mPictureInPictureParamsBuilder;
	private              String  referer;
	private              String  url;
	private              BetdaqWebView webView;
	private final        Object  loadUrlLock  = new Object();
	
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.third_party);
		mPlay     = getString(R.string.play);
		mPause    = getString(R.string.pause);
		mMinimize = findViewById(R.id.minimize);

		final View.OnClickListener minimizeListener = new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				switch (v.getId())
				{
				case R.id.minimize:
					loadUrlAndEnterPIPMode();
					break;
				}
			}
		};
		mMinimize.setOnClickListener(minimizeListener);

		webView = findViewById(R.id.contentView);
		webView.setWebViewClient(new ThirdPartyWebViewClient());
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);

		final WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
		settings.setSaveFormData(false);
		settings.setSavePassword(false);

		// Need this WebChromeClient to use console to debug JavaScript.
		webView.setWebChromeClient(new WebChromeClient()
		{
			public boolean onConsoleMessage(final ConsoleMessage cm)
			{
				Log.d(NativeApp.applicationName, cm.message() + " -- line " + cm.lineNumber() + " of " + cm.sourceId());
				return true;
			}
		});

		final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptThirdPartyCookies(webView, true);

		broadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				if (intent.getAction().equals("finish_3rd_party_activity"))
				{
					finish();
				}
			}
		};
		registerReceiver(broadcastReceiver, new IntentFilter("finish_3rd_party_activity"));

		processIntent(getIntent());
	}

	@Override
	public void onNewIntent(final Intent newIntent)
	{
		processIntent(newIntent);
	}

	private void processIntent(final Intent newIntent)
	{
		// Every intent overwrites all three fields, so a missing extra becomes null and skips that
		// step of loadUrlAndEnterPIPMode.
		referer = newIntent.getStringExtra("REFERER_URL");
		url     = newIntent.getStringExtra("THIRD_PARTY_URL");

		aspectRatio = newIntent.getStringExtra("ASPECT_RATIO");

		loadUrlAndEnterPIPMode();
	}

	/**
	 * Also run by the minimize button, which reloads the stored URL before shrinking the window.
	 */
	private void loadUrlAndEnterPIPMode()
	{
		if (url != null)
		{
			new LoadUrlTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, referer);
		}
		if(aspectRatio != null)
		{
			enterPIPMode(aspectRatio);
		}
		// Does nothing until enterPIPMode has created the builder, so an intent without an aspect
		// ratio on a fresh activity adds no action.
		updatePictureInPictureActions(R.drawable.ic_pause_24dp, mPause, CONTROL_TYPE_PAUSE, REQUEST_PAUSE);
	}

	/**
	 * The ratio uses the screen width and an integer-derived height: with a width of 1080,
	 * "four-three" gives 1080*3/4 = 810 and any other value gives 1080*9/16 = 607, since the
	 * remainder is dropped.
	 */
	private void enterPIPMode(String aspectRatio)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (mPictureInPictureParamsBuilder == null)
			{
				mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
			}
			int screenWidth  = getScreenWidth();
			int screenHeight = 0;

			if("four-three".equals(aspectRatio))
			{
				screenHeight= (screenWidth * 3) / 4;
			}
			else
			{
				screenHeight = (screenWidth * 9) / 16;
			}

			mPictureInPictureParamsBuilder.setAspectRatio(new Rational(screenWidth, screenHeight));
			enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());
		}    	
	}

	/**
	 * Replaces the whole action list with one action, so the window shows either pause or play,
	 * never both.
	 */
	private void updatePictureInPictureActions(final int iconId, final String title, final int controlType, final int requestCode)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (mPictureInPictureParamsBuilder != null)
			{
				final ArrayList<RemoteAction> actions = new ArrayList<RemoteAction>();

				final PendingIntent intent = PendingIntent.getBroadcast(ThirdPartyActivity.this, requestCode, new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, controlType), PendingIntent.FLAG_IMMUTABLE);
				final Icon icon            = Icon.createWithResource(ThirdPartyActivity.this, iconId);
				actions.add(new RemoteAction(icon, title, title, intent));
				mPictureInPictureParamsBuilder.setActions(actions);
				setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
			}
		}    	
	}

	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, final Configuration newConfig)
	{
		super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
		// The receiver exists only while the window is in picture-in-picture and is dropped when
		// the window leaves that mode.
		if (isInPictureInPictureMode)
		{
			mMinimize.setVisibility(View.INVISIBLE);
			mReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(final Context context, final Intent intent)
				{
					if (intent == null || !ACTION_MEDIA_CONTROL.equals(intent.getAction()))
					{
						return;
					}

					// An intent with no control type reads as 0, matches neither case and is
					// ignored.
					final int controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
					switch (controlType)
					{
					case CONTROL_TYPE_PLAY:
						webView.onResume();
						updatePictureInPictureActions(R.drawable.ic_pause_24dp, mPause, CONTROL_TYPE_PAUSE, REQUEST_PAUSE);
						break;

					case CONTROL_TYPE_PAUSE:
						webView.onPause();
						updatePictureInPictureActions(R.drawable.ic_play_arrow_24dp, mPlay, CONTROL_TYPE_PLAY, REQUEST_PLAY);
						break;
					}
				}
			};
			registerReceiver(mReceiver, new IntentFilter(ACTION_MEDIA_CONTROL));
		}
		else
		{
			mMinimize.setVisibility(View.VISIBLE);
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.i(NativeApp.applicationName, "3rd onPause " + getTaskId() + " called");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// In picture-in-picture the WebView is paused and resumed only by the window's play
			// and pause action.
			if (!isInPictureInPictureMode())
			{
				webView.onResume();
			}
		}    	
		Log.i(NativeApp.applicationName, "3rd onResume " + getTaskId() + " called");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.i(NativeApp.applicationName, "3rd onStop " + getTaskId() + " called");
	}

	/**
	 * If the display cannot be read, 256 is used, which gives a ratio height of 192 for
	 * "four-three" or 144 otherwise.
	 */
	private int getScreenWidth()
	{
		int width;
		try
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			width = metrics.widthPixels;
		}
		catch (Exception e)
		{
			Log.i(NativeApp.applicationName, "Got exception in getScreenWidth: " + e);
			width = 256;
		}
		return width;
	}

	@Override
	public void onBackPressed()
	{
		// Back is swallowed while a page is still loading, so a load in progress is never cut
		// short by going back.
		if (webView.canGoBack())
		{
			if (pageLoading)
			{
				return;
			}
			webView.goBack();
		}
		else
		{
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		destroyWebView();
		if (broadcastReceiver != null)
		{
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		// Finishing in picture-in-picture leaves the media control receiver registered
		if (mReceiver != null)
		{
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	/**
	 * Blanking the page and clearing the cache before dropping the reference leaves nothing of the
	 * last page held in the WebView; the null then makes later load tasks skip their load.
	 */
	public void destroyWebView()
	{
		if (webView == null)
		{
			return;
		}
		webView.clearHistory();
		webView.loadUrl("about:blank");
		webView.clearCache(true);
		webView = null;
	}

	private void showConnectionErrorMessage()
	{
		final LayoutInflater factory         = LayoutInflater.from(this);
		final View           errorMessageView = factory.inflate(R.layout.connectionerror, null);

		final AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
		errorDialogBuilder
		.setView(errorMessageView)
		.setTitle(R.string.alertTitle)
		.setIcon(R.drawable.icon)
		.setCancelable(false)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int id)
			{
				finish();
			}
		});

		final AlertDialog errorDialog = errorDialogBuilder.create();
		errorDialog.show();
	}

	/**
	 * Runs on the shared thread pool so the wait for the previous page never blocks the UI thread.
	 */
	private class LoadUrlTask extends AsyncTask<String, Void, Void>
	{
		String referer;

		String url;

		@Override
		protected Void doInBackground(final String... urlAndReferer)
		{
			url     = urlAndReferer[0];
			referer = urlAndReferer[1];
			synchronized (loadUrlLock)
			{
				if (pageLoading)
				{
					try
					{
						// Waits in one-second slices; each finished or failed page calls
						// notifyAll, which ends the wait early.
						while (pageLoading)
						{
							loadUrlLock.wait(1000);
						}
					}
					catch (InterruptedException e)
					{
						// An interrupted wait clears the URL, so neither pageLoading nor the later
						// load is touched.
						url = null;
					}
				}
				if (url != null)
				{
					// Claims the WebView before releasing the lock, so a second task queued behind
					// this one waits for this page in turn.
					pageLoading = true;
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(Void unused)
		{
			// onPostExecute runs on the UI thread, where WebView calls must be made. A load that
			// outlives the activity finds no WebView and is dropped.
			if (url != null && webView != null)
			{
				final Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
				// The stored referer is sent as a header and may be null when the intent did not
				// carry one.
				additionalHttpHeaders.put("Referer", referer);
				webView.loadUrl(url, additionalHttpHeaders);
			}
		}
	}

	private class ThirdPartyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			// Every link is loaded in this WebView, and returning true stops the system from
			// handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error)
		{
			handler.cancel();
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
		{
			// Schemes the WebView cannot open are handed to other apps after going back, which
			// takes the WebView away from the failed URL.
			if ((errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) && failingUrl.startsWith("tel:"))
			{
				webView.goBack();
				// Try and use phone software to call the number referred to in the URL...
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(failingUrl)));
			}
			else if ((errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) && failingUrl.startsWith("mailto:"))
			{
				webView.goBack();
				// Try and use email software to send the email specified in the URL...
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(failingUrl)));
			}
			else if ((errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) && failingUrl.startsWith("wtai://wp/mc;"))
			{
				webView.goBack();
				// Try and use phone software to call the number referred to in the URL...
				final String phoneNumber = failingUrl.substring(failingUrl.indexOf(";") + 1);
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
			}
			else
			{
				// Any other error hides the page and shows a dialog whose only button finishes the
				// activity.
				view.setVisibility(View.GONE);
				showConnectionErrorMessage();
			}
			// Clearing the flag here as well as in onPageFinished wakes any load task that waits
			// behind a failed page.
			synchronized (loadUrlLock)
			{
				pageLoading = false;
				loadUrlLock.notifyAll();
			}
		}

		@Override
		public void onPageFinished(final WebView view, final String url)
		{
			super.onPageFinished(view, url);
			if (url != null)
			{
				// Lets the device choose the orientation again once a page has finished.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			synchronized (loadUrlLock)
			{
				pageLoading = false;
				loadUrlLock.notifyAll();
			}
		}
	}
}
