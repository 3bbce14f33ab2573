/*
 * Fetches a JSON version file from the download base URL and returns the value of "versionUrl"
 * only when its "versionNumber" is greater than the number passed in. A null response, missing
 * keys, a version that is not newer, or any exception during the fetch or parse all give an empty
 * string, and failures are logged with the raw response.
 */
package com.belrevan.android.nativeapp;

import android.util.Log;

import org.json.JSONObject;

public class VersionUpdateHelper
{
	public static String getVersion(int versionNumber)
	{
		String response = null;
		
		try
		{
			final HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
			Log.i(NativeApp.applicationName,String.format("current:%s ", versionNumber));
			response = httpRequestHelper.sendGet(NativeApp.baseUrlDownload, "NyraLatestVersionInformation.txt");
			
			if(response != null)
			{
				final JSONObject parsedVersionResponse = new JSONObject(response);
	    	    
	    	    if (parsedVersionResponse.has("versionNumber"))
	    	    {
	    	        final int newVersionNumber = parsedVersionResponse.getInt("versionNumber");
	    	        
	    	        if (newVersionNumber > versionNumber)
	    	        {
	    	        	if (parsedVersionResponse.has("versionUrl"))
		    	        {
		    	        	String newVersionUrl = parsedVersionResponse.getString("versionUrl");
		    	        	
		    	        	// The prefix is exactly 11 characters, so substring(11) keeps the rest
		    	        	// of the URL and puts it behind the https "app." prefix.
		    	        	if (newVersionUrl.startsWith("http://cms."))
		    	        	{
		    	        		newVersionUrl = "https://app." + newVersionUrl.substring(11);
		    	        	}
		    	        	
		    	        	return newVersionUrl;
		    	        }
	    	        }
	    	    }
			}
		} 
   	    catch (Exception e) 
   	    {
   	    	Log.e(NativeApp.applicationName, String.format("getVersion failed, response: %s", (response == null)? "null" : response), e);
   	    }
		
		return "";
	}
}
