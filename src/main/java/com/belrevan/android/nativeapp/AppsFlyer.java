/*
 * Wraps the AppsFlyer SDK for three jobs: starting it, turning its deep links into URLs, and
 * logging in-app events. initAppsFlyer initialises and starts the SDK with the dev key, then
 * subscribes a listener. A found deep link is posted to the main thread, turned into a URL by
 * makeDeepLinkUrl and handed to MainActivity.showUrl. logToAppsFlyer parses an optional JSON
 * object of event parameters with Gson and then sends the event, logging rather than throwing if
 * either step fails.
 */
package com.belrevan.android.nativeapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

public class AppsFlyer {

	final static private String caesarsAppsFlyerAppKey = "YOUR_APPSFLYER_DEV_KEY";

	static public boolean isAppsFlyerSupportRequired() {
		return  false;
	}

	/**
	 * Builds the URL from the deep link value and its two sub parameters. With base B, value
	 * "race", sub1 "42" and no sub2 it gives B#race?raceId=42, and with sub2 "abc" it gives
	 * B?bc=abc#race?raceId=42. Value "joinNow" with sub1 "abc" gives B?bc=abc#joinNow, and without
	 * sub1 it gives B#joinNow.
	 */
	private static String makeDeepLinkUrl(String url, DeepLink deepLinkObj){

		final String deepLinkSub1Key = "deep_link_sub1";
		final String deepLinkSub2Key = "deep_link_sub2";

		String deepLinkValue = deepLinkObj.getDeepLinkValue(); // selects one of the cases below
		Log.d(NativeApp.applicationName, "AppsFlyer: deeplinkValue: " + deepLinkValue);
		String deepLinkSub1 = deepLinkObj.getStringValue(deepLinkSub1Key); // race id for "race", bc value for "joinNow"
		Log.d(NativeApp.applicationName, "AppsFlyer: deepLinkSub1: " + deepLinkSub1);
		String deepLinkSub2 = deepLinkObj.getStringValue(deepLinkSub2Key); // optional bc value for "race"
		Log.d(NativeApp.applicationName, "AppsFlyer: deepLinkSub2: " + deepLinkSub2);

		String out = url; // unknown deep link values load the base url

		// String.valueOf turns a null value into "null", which matches no case, so the switch
		// cannot throw on a null value and the base url is returned.
		switch (String.valueOf(deepLinkValue)) {

			case "race":
				// A missing race id is concatenated as the text "null".
				out = url + "#race?raceId=" + deepLinkSub1;
				if (deepLinkSub2 != null)
				{
					out = url + "?bc=" + deepLinkSub2 + "#race?raceId=" + deepLinkSub1;
				}
					break;
			case "joinNow":

				out = url + "#joinNow";
				if (deepLinkSub1 != null)
				{
					out = url + "?bc=" + deepLinkSub1 + "#joinNow";
				}

				break;

		}
		Log.d(NativeApp.applicationName, "AppsFlyer: Deeplink url to load: \"" + out + "\"");
		return out;
	}

	static public void logToAppsFlyer(String eventName, String paramsAsJsonString, Context context) {
		Map <String, Object> out = Collections.emptyMap();
		Log.d(NativeApp.applicationName, "logToAppsFlyer called. eventName: \'" + eventName + "\'");
		Log.d(NativeApp.applicationName, "logToAppsFlyer called. paramsAsJsonString: \'" + paramsAsJsonString + "\'");
		// The string "undefined" stands for no parameters, so out stays the empty map and the
		// event is sent without parameters.
		if (!paramsAsJsonString.equals("undefined"))
		{
			// Gson turns JSON numbers into Double values in an Object map. If parsing throws, the
			// exception is only logged and the event is still sent below.
			try {
				Type type = new TypeToken<Map<String, Object>>(){}.getType();
				out = new Gson().fromJson(paramsAsJsonString, type);
				Log.d(NativeApp.applicationName, "logToAppsFlyer called. paramsMap.size (number of params): " + out.size());
			}
			catch (Exception e) {
				Log.d(NativeApp.applicationName, "error converting logToAppsFlyer params JSON to a Map", e);
			}
		}

		try {
			AppsFlyerLib.getInstance().logEvent(context, eventName, out);
			Log.d(NativeApp.applicationName, "AppsFlyer logEvent() was called");
		} catch (Exception e) {
			Log.d(NativeApp.applicationName, "error calling AppsFlyerLib.getInstance().logEvent()", e);
		}
	}


/**
 * Takes the activity that will show deep links. init is given no conversion listener, and start
 * reports launch success or failure only to the log.
 */
public static void initAppsFlyer(final MainActivity mainActivity, final String baseUrl) {
	AppsFlyerLib instance = AppsFlyerLib.getInstance();
	instance.setDebugLog(true);
	instance.init(caesarsAppsFlyerAppKey, null, mainActivity);
	instance.start(mainActivity, caesarsAppsFlyerAppKey, new AppsFlyerRequestListener() {
		@Override
		public void onSuccess() {
			Log.d(NativeApp.applicationName, "AppsFlyer: Launch sent successfully, got 200 response code from server");
		}

		@Override
		public void onError(int i, String s) {
			Log.d(NativeApp.applicationName, "AppsFlyer: Launch failed to be sent:\n" +
			"Error code: " + i + "\n"
			+ "Error description: " + s);
		}
	});

	try {
		instance.subscribeForDeepLink(new DeepLinkListener() {
			@Override
			public void onDeepLinking(DeepLinkResult deepLinkResult) {
				// Only FOUND goes on; NOT_FOUND and ERROR log and return, so nothing is loaded for
				// them.
				DeepLinkResult.Status dlStatus = deepLinkResult.getStatus();
				if (dlStatus == DeepLinkResult.Status.FOUND) {
					Log.d(NativeApp.applicationName, "AppsFlyer: Deep link found");
				} else if (dlStatus == DeepLinkResult.Status.NOT_FOUND) {
					Log.d(NativeApp.applicationName, "AppsFlyer: Deep link not found");
					return;
				} else {
					// dlStatus == Status.ERROR
					DeepLinkResult.Error dlError = deepLinkResult.getError();
					Log.d(NativeApp.applicationName, "AppsFlyer: There was an error getting Deep Link data: " + dlError.toString());
					return;
				}
				DeepLink deepLinkObj = deepLinkResult.getDeepLink();
				// toString() also works as a null check here: a null deep link throws, is caught,
				// and ends the handler.
				try {
					Log.d(NativeApp.applicationName, "AppsFlyer: The DeepLink data is: " + deepLinkObj.toString());
				} catch (Exception e) {
					Log.d(NativeApp.applicationName, "AppsFlyer: DeepLink data came back null");
					return;
				}


				Log.d(NativeApp.applicationName, "AppsFlyer: Deep link is deferred?: " + (deepLinkObj.isDeferred() ? "TRUE" : "FALSE"));

				try {
					// the url has to be loaded on the UI thread
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// baseUrl is the one captured by initAppsFlyer, so every deep link is
							// built on that same base.
							final String url = makeDeepLinkUrl(baseUrl, deepLinkObj);
							mainActivity.showUrl(url);
						}
					});


				} catch (Exception e) {
					Log.d(NativeApp.applicationName, "AppsFlyer: There's been an error getting deeplink value: " + e);
				}

			}
		});

	} catch (Exception e) {
		Log.d(NativeApp.applicationName, "AppsFlyer: error in subscribeForDeepLink: " + e);
	}
	}


}
