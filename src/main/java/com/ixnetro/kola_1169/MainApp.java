/*
 * Cordova host activity that loads the extracted kola.html passed in by the splash screen, or the
 * configured launch URL when no index_url extra is given.
 */
package com.ixnetro.kola_1169;

import android.os.Bundle;

import com.ixnetro.Services;

import java.io.File;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;

public class MainApp extends CordovaActivity {
	
	private Services services;	

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Cordova initialisation must happen before loadUrl.
        super.init();
        String indexHtml = getIntent().getStringExtra("index_url");
        // Without index_url, the configured start page is loaded and the top level of the data
        // directory is cleared.
        if ( indexHtml == null ) {
        	indexHtml = this.launchUrl;
        	removeApplicationData();
        }
        loadUrl(indexHtml);
    }
    
	/**
	 * Deletes only the direct children of the data directory and does not recurse. It needs
	 * Services.getInstance to be set; any exception, including a null instance, is printed and
	 * ignored.
	 */
	private void removeApplicationData(){
		try {
			Services services = Services.getInstance();
			File dataDir = new File(services.applicationDataPath);
			if ( dataDir.exists() ) {
				for (File f : dataDir.listFiles()){
					if ( f.exists() ) {
						LOG.d(TAG, "Removing= "+ f.getAbsolutePath());
						f.delete();
					}
				}
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
}
