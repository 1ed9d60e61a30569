/*
 * Splash activity that prepares locally stored web assets and then hands off to the Cordova
 * activity MainApp. onCreate builds Services with the app ID, opens a disk cache, shows a
 * full-screen splash layout and picks a path from the cached "initialized" flag. On a first run it
 * downloads and unpacks the asset zip. Otherwise it fetches application details and downloads
 * again only when resource_version differs from the cached last_version. The download and detail
 * handlers call initCordovaRun on success and on failure. initCordovaRun starts two category
 * downloads and, after a 3-second delay, launches MainApp and finishes.
 */
package com.ixnetro.kola_1169;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.iainconnor.objectcache.CacheManager;
import com.iainconnor.objectcache.DiskCache;
import com.ixnetro.Services;
import com.ixnetro.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.json.JSONObject;

public class KolaScreen extends Activity{
	
	private Services services;
	private CacheManager cacheManager;

	/**
	 * Delay in milliseconds between starting the category downloads and launching MainApp.
	 */
	private final long SPLASHTIME = 3000;
	/**
	 * Created on the UI thread, so delayed runnables run there and can show toasts and start
	 * activities.
	 */
	private Handler postHandler = new Handler();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
        String kolaAppsID = getString(R.string.kola_id);
        String paramKolaID = getIntent().getStringExtra("kola_id");
        // A non-blank kola_id extra overrides the ID from resources: an extra of "  " is ignored,
        // while "77" replaces it.
        if ( paramKolaID != null && !paramKolaID.trim().equals("") ){
        	kolaAppsID = paramKolaID;
        }
		
        // Must run before the layout code, which reads services.applicationData loaded from the
        // saved application.json.
        services = Services.newInstance(getApplicationContext(), getString(R.string.server_api),kolaAppsID);

		try {
			String cacheDirectory = this.getCacheDir().getPath();
			String packageName = getApplicationContext().getPackageName();

			PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
			int appVersion = pi.versionCode;

			// The cache lives in a subfolder of the app cache directory named after the package;
			// the version code is passed in as the cache's app version.
			File cacheDir = new File(cacheDirectory + File.separator + packageName);
			DiskCache diskCache = new DiskCache(cacheDir, appVersion, 1024);
			cacheManager = CacheManager.getInstance(diskCache);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		

		RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setBackgroundResource(R.drawable.screen);
		ProgressBar progressBar = new ProgressBar(this);
		RelativeLayout.LayoutParams layoutParamsProgressBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsProgressBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParamsProgressBar.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParamsProgressBar.bottomMargin = 50;
		progressBar.setLayoutParams(layoutParamsProgressBar);
		layout.addView(progressBar);
		
		// applicationData is null or an empty object when no usable application.json exists, and
		// getStringFromJson then yields "". So the centred icon appears only when a saved config
		// sets custom_background to "0".
		String custom_background = Utils.getStringFromJson(services.applicationData, "custom_background");
		if ( "0".equals(custom_background)) {			
	        ImageView img = new ImageView(this);
	        img.setImageResource(R.drawable.icon);
	        // Fixed 144 by 144 pixel icon, centred over the background image.
	        LayoutParams layoutCenterImage = new LayoutParams(144,144);
	        layoutCenterImage.addRule(RelativeLayout.CENTER_IN_PARENT);
	        img.setLayoutParams(layoutCenterImage);
			layout.addView(img);
		}		
		setContentView(layout);
		
		// Gson type token for a plain String, which the cache uses to deserialize the stored
		// value.
		Type myObjectType = new TypeToken<String>() {}.getType();
		
		Object initialized = cacheManager.get("initialized", String.class, myObjectType);
		// The flag is written only after a zip extraction completes, so a missing entry means
		// assets have never been fully unpacked.
		if ( initialized == null ) {
			checkApplicationAssets(true); //INITIALIZING
		} else {
			checkApplicationAssets(false);
		}		
	}
	
	/**
	 * Posts with a delay instead of starting at once so the splash stays visible for SPLASHTIME.
	 * MainApp receives index_url only if kola.html exists in the data directory; otherwise it
	 * falls back to its own start page.
	 */
	private void cordovaRun(){
		postHandler.postDelayed(new Runnable() {
			public void run() {
				Toast.makeText(KolaScreen.this, "loading...", Toast.LENGTH_LONG).show();
				Intent mainIntent = new Intent(KolaScreen.this, MainApp.class);
				File indexUrl = new File(services.applicationDataPath+"kola.html");
				if ( indexUrl.exists() )
					mainIntent.putExtra("index_url", "file://" + indexUrl.getAbsolutePath());
				KolaScreen.this.startActivity(mainIntent);
				// Finishing removes the splash from the back stack.
				KolaScreen.this.finish();
			}
		}, SPLASHTIME);
		
	}
	
	/**
	 * The two category requests are asynchronous and not awaited, because cordovaRun is scheduled
	 * right after them. Their JSON files may land in data/ before or after MainApp starts. Both
	 * requests send the same params, including base64=true.
	 */
	private void initCordovaRun() {
		RequestParams params = new RequestParams();
		params.put("base64", true);
		services.loadAPIResource("/store/my_categories/"+services.kolaAppsID+"/all", params, 
			new JsonHttpResponseHandler() {	       
		        @Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {
						// Serializes the response back to JSON text and overwrites
						// data/my_categories.json; write errors are printed and otherwise ignored.
						Utils.writeFile(new ByteArrayInputStream(response.toString().getBytes()), new FileOutputStream(services.applicationDataPath+"data/my_categories.json"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable errorResponse, JSONObject response) {
					Log.e(Services.TAG, "MyStoreCategory-StatusCode:"+statusCode);
				}
	        });
		services.loadAPIResource("/store/network_categories/"+services.kolaAppsID+"/all", params, 
				new JsonHttpResponseHandler() {	       
			        @Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							Utils.writeFile(new ByteArrayInputStream(response.toString().getBytes()), new FileOutputStream(services.applicationDataPath+"data/network_categories.json"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}				
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable errorResponse, JSONObject response) {
						Log.e(Services.TAG, "NetworkStoresCategory-StatusCode:"+statusCode);
					}
		        });
		cordovaRun();
	}
	
	/**
	 * firstTime skips the version check and downloads the zip at once.
	 */
	private void checkApplicationAssets(boolean firstTime) {
		if ( firstTime ) {
			Toast.makeText(KolaScreen.this, "initializing...", Toast.LENGTH_SHORT).show();
			downloadAssets();
		} else {
			services.loadAPIResource("/application/detail/"+services.kolaAppsID, null,
					new JsonHttpResponseHandler() {
				        @Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							try {
								// Save application.json configuration
								Utils.writeFile(new ByteArrayInputStream(response.toString().getBytes()), new FileOutputStream(services.applicationDataPath+"data/application.json"));
								
								Toast.makeText(KolaScreen.this, Services.VENDOR_NAME, Toast.LENGTH_SHORT).show();
							    // A response without a data object gives an empty object and a
							    // resource_version of "".
							    JSONObject data = Utils.getJSONObjectFromJson(response,"data");
							    String resource_version = Utils.getStringFromJson(data,"resource_version");
							    
								Type myObjectType = new TypeToken<String>() {}.getType();
								Object last_version = cacheManager.get("last_version", String.class, myObjectType);
							    // equals against a null last_version is false, so a missing cache
							    // entry also triggers a download. For example, server "5" vs
							    // cached "4" downloads, while "5" vs "5" goes straight to launch.
							    if ( !resource_version.equals(last_version) ) {
							    	Services.UPDATED_VERSION = "Updated version "+ resource_version;
							    	Toast.makeText(KolaScreen.this, Services.UPDATED_VERSION, Toast.LENGTH_SHORT).show();
							    	downloadAssets();
							    } else {
							    	initCordovaRun();
							    }
							} catch (Exception e) {
								e.printStackTrace();
								initCordovaRun();
							}
				        }
						@Override
						public void onFailure(int statusCode, Header[] headers,Throwable e, JSONObject response) {
							Log.e(Services.TAG, "ApplicationDetail-StatusCode:"+statusCode);
							initCordovaRun();
						}
						@Override
						public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
							// Non-JSON failure bodies are routed to the JSON failure handler, so
							// both kinds of error lead to launch.
							onFailure(statusCode, headers, e, (JSONObject) null);
						}
			});
		}
	}
	
	/**
	 * Requests the zipped www bundle for this app ID under the path segment 2.0 and receives it as
	 * raw bytes.
	 */
	private void downloadAssets() {		
		services.loadResource("/application/resource/www/"+services.kolaAppsID+"/2.0", null, 
	    		new AsyncHttpResponseHandler() {
		        @Override
				public void onSuccess(int statusCode, Header[] headers, byte[] byteArray) {
					// Clears the data directory before unpacking, so files dropped from the new
					// bundle do not linger.
					removeApplicationData();
					ZipInputStream zipInputStream;
					try {
						zipInputStream = new ZipInputStream(new ByteArrayInputStream(byteArray));
						ZipEntry zipEntry = null;
						while ((zipEntry = zipInputStream.getNextEntry()) != null) {
							String comparePath = zipEntry.getName();
							// Skips names containing "__" anywhere or "/." (a later path segment
							// starting with a dot). For example, __MACOSX/a.png and css/.hidden
							// are skipped, while a top-level .hidden is not.
							if ( comparePath.indexOf("__") == -1 && comparePath.indexOf("/.") == -1 ) {
								File outPutFile = new File(services.applicationDataPath+ zipEntry.getName());
								// skip entries that would be written outside the data directory
								String dataRoot = new File(services.applicationDataPath).getCanonicalPath() + File.separator;
								// Canonical paths resolve "..", so an entry such as ../x resolves
								// outside the root and fails the prefix test.
								if (!outPutFile.getCanonicalPath().startsWith(dataRoot)) {
									continue;
								}
								// Directory entries create nothing themselves; parent folders are
								// made on demand for each file.
								if (!zipEntry.isDirectory()) {
						            if (!outPutFile.getParentFile().exists()) {
						            	outPutFile.getParentFile().mkdirs();
						            }						            
						            FileOutputStream fileOutput = new FileOutputStream(outPutFile.getAbsolutePath());
						            byte[] byteBuff = new byte[4096];
						            int bytesRead;
						            try {
									// ZipInputStream.read returns -1 at the end of the current
									// entry, not at the end of the whole archive.
									while ((bytesRead = zipInputStream.read(byteBuff)) != -1) {
							            	fileOutput.write(byteBuff, 0, bytesRead);
									}
						            } finally {
						            	fileOutput.close();
						            }
					                zipInputStream.closeEntry();
								}
							}
						}
						zipInputStream.close();
						
						// Reached only after every entry is written; an IOException skips this, so
						// the next launch repeats the first-run download.
						cacheManager.put("initialized", "initialized"); // Already initialized
						// Re-reads the freshly extracted data/application.json, so last_version
						// records the bundle's own resource_version.
						services.initApplicationData();
				        if ( services.currentVersion != null)
				        	cacheManager.put("last_version", services.currentVersion);

				    } catch (FileNotFoundException e) {
		            	e.printStackTrace();
		            } catch (IOException e) {
		                e.printStackTrace();
		            }
					// Runs after success and after a caught I/O failure alike.
					initCordovaRun();
				}
				@Override
				public void onFailure(int statusCode,
						Header[] headers, byte[] binaryData,
						Throwable error) {
					Log.i(Services.TAG, "/application/resource/www/"+services.kolaAppsID+"/2.0"+" ... not found");
					initCordovaRun();
				}
		});
	}

	/**
	 * Recursively deletes everything under the data directory but keeps the directory itself; a
	 * failed delete is ignored.
	 */
	private void removeApplicationData(){
		try {
			Services services = Services.getInstance();
			File dataDir = new File(services.applicationDataPath);
			if ( dataDir.exists() ) {
				for (File f : dataDir.listFiles())
					if ( f.exists() && !deleteTree(f))
						continue;					
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes in post-order: children go first because File.delete fails on a non-empty directory.
	 * listFiles returns null for a plain file, which ends the recursion.
	 */
	private static boolean deleteTree(File f) {
		File[] children = f.listFiles();
		if ( children != null )
			for (File child : children)
				deleteTree(child);
		return f.delete();
	}	
}
