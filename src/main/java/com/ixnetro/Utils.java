/*
 * Null-tolerant helpers for JSON lookup, stream copying, file reading and display size. The four
 * JSON getters share one pattern. A null object, a missing key or a JSON null yields a default
 * (null, "", an empty JSONObject or an empty JSONArray). A type mismatch is printed and also
 * yields that default, so callers can chain lookups without null checks. readFile(File) delegates
 * to readFile(InputStream), and both return null rather than empty text.
 */
package com.ixnetro;

import android.graphics.Point;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {

	public static Object getObjectFromJson(JSONObject json, String key){
		Object retVal = null;
		if ( json != null && !json.isNull(key) )
			try {
				retVal = json.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return retVal;
	}
	
	public static String getStringFromJson(JSONObject json, String key){
		String retVal = "";
		if ( json != null && !json.isNull(key) )
			try {
				retVal = json.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		return retVal;
	}
	
	public static JSONObject getJSONObjectFromJson(JSONObject json, String key){
		// The default is a fresh empty object, so this lookup never returns null.
		JSONObject retVal = new JSONObject();
		if ( json != null &&  !json.isNull(key) )
			try {
				retVal = json.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		return retVal;
	}
	
	public static JSONArray getJSONArrayFromJson(JSONObject json, String key){
		JSONArray retVal = new JSONArray();
		if ( json != null && !json.isNull(key) )
			try {
				retVal = json.getJSONArray(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		return retVal;
	}
	
	
	/**
	 * Uses Display.getSize where it exists and falls back to getWidth/getHeight where calling it
	 * throws NoSuchMethodError.
	 */
	@SuppressWarnings("deprecation")
	public static Point getDisplaySize(final Display display) {
	    final Point point = new Point();
	    try {
	        display.getSize(point);
	    } catch (NoSuchMethodError ignore) {
	        point.x = display.getWidth();
	        point.y = display.getHeight();
	    }
	    return point;
	}

	/**
	 * Copies in 1024-byte chunks until read reports end of stream, then closes both streams, so
	 * callers must not reuse them afterwards.
	 */
	public static void writeFile(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) >= 0) {
			output.write(buffer, 0, bytesRead);
		}
		input.close();
		output.close();
	}
	
	/**
	 * Returns null for a file that does not exist or cannot be opened.
	 */
	public static String readFile(File file) {
		String jsonString = null;
		if ( file.exists() )
		try {
			jsonString = readFile(new FileInputStream(file));		    
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonString;
	}
    
    /**
     * Reads line by line and appends '\n' after each line, so "a\r\nb" comes back as "a\nb\n".
     * Bytes are decoded with the platform default charset.
     */
    public static String readFile(InputStream is) {
        StringBuilder text = new StringBuilder();
        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Empty input, or a read failure before any line was read, returns null instead of "".
        if ( text.length() > 0 )
           return text.toString();
        return null;
    }
}
