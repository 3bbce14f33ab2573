package com.belrevan.android.nativeapp;

import static org.junit.Assert.assertEquals;

import com.appsflyer.deeplink.DeepLink;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The served SDK hands a deep link only to the listener that initAppsFlyer subscribes, from inside its
 * own obfuscated code, so the URL that the listener shows is built here the way the listener builds it:
 * makeDeepLinkUrl with the base URL and the SDK's own DeepLink.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest
{
    private static String deepLinkUrl(String json) throws Exception
    {
        DeepLink deepLink = DeepLink.values(new JSONObject(json));
        return ReflectionHelpers.callStaticMethod(AppsFlyer.class, "makeDeepLinkUrl",
                ClassParameter.from(String.class, "https://www.example.com"), ClassParameter.from(DeepLink.class, deepLink));
    }

    @Test
    public void raceJoinNowAndUnknownDeepLinksBuildTheirUrls() throws Exception
    {
        assertEquals("https://www.example.com#race?raceId=42", deepLinkUrl("{\"deep_link_value\":\"race\",\"deep_link_sub1\":\"42\"}"));
        assertEquals("https://www.example.com?bc=x1#race?raceId=42", deepLinkUrl("{\"deep_link_value\":\"race\",\"deep_link_sub1\":\"42\",\"deep_link_sub2\":\"x1\"}"));
        assertEquals("https://www.example.com#joinNow", deepLinkUrl("{\"deep_link_value\":\"joinNow\"}"));
        assertEquals("https://www.example.com?bc=x2#joinNow", deepLinkUrl("{\"deep_link_value\":\"joinNow\",\"deep_link_sub1\":\"x2\"}"));
        assertEquals("https://www.example.com", deepLinkUrl("{\"deep_link_value\":\"promo\",\"deep_link_sub1\":\"x3\"}"));
        assertEquals("https://www.example.com", deepLinkUrl("{\"deep_link_sub1\":\"x4\"}"));
    }
}
