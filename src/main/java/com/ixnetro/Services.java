/*
 * Holds process-wide app settings and one HTTP client. A single Services object is built by
 * newInstance and read back through getInstance. It keeps the server base URL, the app ID, the
 * private files directory and the parsed local application.json. On construction it reads
 * data/application.json from that directory, so currentVersion and applicationData reflect
 * whatever was last saved there. Requests go out as asynchronous GETs through the shared client,
 * and results reach the caller's response handler. getInstance returns null until newInstance has
 * run.
 */
package com.ixnetro;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class Services {
    public static final String TAG = "KolaScreen";
    /**
     * Mutable and static so the screen that detects a new resource version can publish its message
     * here; starts empty.
     */
    public static String UPDATED_VERSION = "";
    public static final String BUILD_VERSION = "Build version 1.0";
    public static final String VENDOR_NAME = "Powered by Kola";

    /**
     * Replaced on every newInstance call, so getInstance returns the most recently built object.
     */
    private static Services instance = null;
    private AsyncHttpClient aClient = new AsyncHttpClient();
    
    public String serverUrl;
    public String applicationDataPath;
    public String kolaAppsID;
    public Context context;
    
    public String currentVersion;
    public JSONObject applicationData;
    public String[] applicationResources;

    private Services(Context ctx, String serverApi, String kolaID)
    {
    	aClient = new AsyncHttpClient();
    	// Every request through this client gets up to 3 retries and a 5000 ms timeout.
    	aClient.setMaxRetriesAndTimeout(3, 5000); 
    	context = ctx;    	
    	serverUrl = serverApi; 
    	kolaAppsID = kolaID;
    	Log.i(TAG, "serverUrl="+serverApi+"; AppsID="+kolaID);
    	applicationDataPath = context.getFilesDir().getPath()+"/";
    	Log.i(TAG, "applicationDataPath="+applicationDataPath);
    	// Runs last so that applicationDataPath is already set when the file is looked up.
    	initApplicationData();    	
    }
    
    public static Services newInstance(Context ctx, String serverApi, String kolaID) {
        instance = new Services(ctx, serverApi, kolaID);
        return instance;
    }

    public static Services getInstance() {
       return instance;
    }
    
    /**
     * When the file is missing or is not valid JSON, applicationData and currentVersion are left
     * untouched, so on a first run they stay null. Otherwise applicationData becomes the "data"
     * object (an empty object if absent) and currentVersion its "resource_version" string ("" if
     * absent).
     */
    public void initApplicationData(){
    	JSONObject data = null;    	
    	File appData = new File(applicationDataPath+"data/application.json");
    	String appString = Utils.readFile(appData);
    	if ( appString != null )
    		try {
    			data = new JSONObject(appString);	
    		} catch (JSONException e) {
    			Log.e(TAG, "ApplicationData Not Found", e);
    		}
    	if ( data != null ){    		
    		applicationData = Utils.getJSONObjectFromJson(data,"data");
    		currentVersion = Utils.getStringFromJson(applicationData,"resource_version");
    		Log.d(TAG,"Services-currentVersion= "+ ((currentVersion.equals("")) ? "Current Version Not Found" : currentVersion));    		
    	}
    }
    
    /**
     * Adds the /restapi prefix, e.g. command /application/detail/42 becomes
     * serverUrl/restapi/application/detail/42; params may be null.
     */
    public void loadAPIResource(String command, RequestParams params, AsyncHttpResponseHandler response){    	
    	aClient.get(serverUrl+"/restapi"+command, params, response);
	}
    
    /**
     * Same as loadAPIResource but without the /restapi prefix.
     */
    public void loadResource(String command, RequestParams params, AsyncHttpResponseHandler response){
    	aClient.get(serverUrl+command, params, response);
	}
}
