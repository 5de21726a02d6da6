/*
 * Wraps JSON parsed once in the constructor. When the string is null, empty or malformed, valid
 * stays false, so every getter returns false, 0 or "" and has returns false. On valid JSON an
 * absent key or unconvertible value gives the same defaults.
 */
package sollerix.lib.db.lib;

import org.json.JSONObject;

public class SafeJson {
	private JSONObject json;
	private boolean valid = false;
	
	public SafeJson(String jsonString) {
		try {
			
			json = JsonDataObject.getJson(jsonString);
			valid = json != null;
			
		} catch (Exception e) {
			
		}
	}
	
	public boolean getBoolean(String name) {
		if(!valid) { return false; }
		if(!json.has(name)) { return false; } // set default if not present
		try {
			return json.getBoolean(name);
		} catch(Exception e) {
			return false;
		}
	}
	
	public long getLong(String name) {
		if(!valid) { return 0; }
		if(!json.has(name)) { return 0; } // set default if not present
		try {
			return json.getLong(name);
		} catch(Exception e) {
			return 0;
		}
	}

	public String getString(String name) {
		if(!valid) { return ""; }
		if(!json.has(name)) { return ""; } // set default if not present
		try {
			return json.getString(name);
		} catch(Exception e) {
			return "";
		}
	}

	public boolean has(String name) {
		if(!valid) { return false; }
		
		return json.has(name);
	}
}
