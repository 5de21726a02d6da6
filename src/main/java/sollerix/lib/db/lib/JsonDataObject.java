/*
 * Fills a subclass's annotated fields and calls its annotated methods from a JSONObject through
 * reflection, using lenient getters that return false, 0, "" or null instead of throwing. load is
 * the entry point: it sets @JsonProperty fields first, then fires initedComplete, then calls
 * @JsonMethod methods. The class also parses JSON from files or strings, reads Cursor columns with
 * zero defaults and copies fields onto another object.
 */
package sollerix.lib.db.lib;

import sollerix.lib.PreferredStringSource;
import sollerix.lib.maps.data.adventures.Adventure;

import android.database.Cursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JsonDataObject extends PreferredStringSource {
	
	/**
	 * Only fields declared directly on c are scanned, so inherited fields are never set. Fields of
	 * any type other than String, boolean, int, long, double or the two Adventure enums are
	 * skipped. An absent key still writes the getter's default, so an int field whose key is
	 * missing becomes 0 and its initializer value is lost.
	 */
	private void populateFields(JSONObject pb, Class<?> c) {
		Field[] fields = c.getDeclaredFields();
		for(Field f : fields) {
			JsonProperty jp = null;
			Object value = null;
			
			try { jp = f.getAnnotation(JsonProperty.class); } catch(Exception e) { }

			if(jp != null) {
				try {
					String jsonName = jp.Name();
					if(f.getType() == String.class) {
						value = getString(pb, jsonName);
					} else if(f.getType() == Boolean.class || f.getType() == Boolean.TYPE) {
						value = getBoolean(pb, jsonName);
					} else if(f.getType() == Integer.class || f.getType() == Integer.TYPE) {
						value = getInt(pb, jsonName);
					} else if(f.getType() == Long.class || f.getType() == Long.TYPE) {
						value = getLong(pb, jsonName);
					} else if(f.getType() == Double.class || f.getType() == Double.TYPE) {
						value = getDouble(pb, jsonName);
						
					} else if(f.getType() == Adventure.LoopType.class) {
						value = Adventure.LoopType.fromCode(getInt(pb, jsonName));
					} else if(f.getType() == Adventure.ActivityType.class) {
						value = Adventure.ActivityType.fromCode(getInt(pb, jsonName));
					}
					
					if(value != null) {
						if(!f.isAccessible()) {
							f.setAccessible(true);
						}
						f.set(this, value);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// initedComplete fires here, before load calls invokeMethods, so the subclass sees its
		// fields set but no @JsonMethod has run yet.
		initedComplete();
	}
	
	/**
	 * Each annotated method receives the string value of its key, or "" when the key is absent. A
	 * method that cannot accept one String makes invoke throw, and that error is only printed.
	 */
	private void invokeMethods(JSONObject pb, Class<?> c) {
		Method[] methods = c.getDeclaredMethods();
		for(Method m : methods) {
			JsonMethod jm = null;
			
			try { jm = m.getAnnotation(JsonMethod.class); } catch(Exception e) { }
			if(jm != null) {
				try {
					String jsonName = jm.Name();
					String jsonValue = getString(pb, jsonName);
					
					if(!m.isAccessible()) { m.setAccessible(true); }
					m.invoke(this, jsonValue);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Each non-null field of the runtime class is copied by reference onto oTo. Fields typed
	 * ArrayList or a direct subclass of it are skipped. If oTo's class lacks a field, set throws
	 * and that field is skipped with a printed trace.
	 */
	protected Object copyFieldsTo(Object oTo) {
		Field[] fields = getClass().getDeclaredFields();
		for(Field f : fields) {
			try {
				if(f.getType() == ArrayList.class || f.getType().getSuperclass() == ArrayList.class) {
					continue; // do not copy ArrayList
				} else {
					if(!f.isAccessible()) {
						f.setAccessible(true);
					}
					Object value = f.get(this);
					if(value != null) {
						f.set(oTo, value);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return oTo;
	}
	
	/**
	 * Any exception, such as a missing column, yields false. Only values above 0 count as true, so
	 * 0 and negatives are false.
	 */
	protected boolean getBooleanColumn(Cursor c, String column) {
		try { return (c.getInt(c.getColumnIndex(column)) > 0); } catch(Exception e) { return false; }
	}
	
	protected double getDoubleColumn(Cursor c, String column) {
		try { return c.getDouble(c.getColumnIndex(column)); } catch(Exception e) { return 0; }
	}
	
	protected int getIntColumn(Cursor c, String column) {
		try { return c.getInt(c.getColumnIndex(column)); } catch(Exception e) { return 0; }
	}
	
	protected long getLongColumn(Cursor c, String column) {
		try { return c.getLong(c.getColumnIndex(column)); } catch(Exception e) { return 0; }
	}
	
	protected String getStringColumn(Cursor c, String column) {
		try { return c.getString(c.getColumnIndex(column)); } catch(Exception e) { return ""; }
	}

	/**
	 * Returns null when the file is absent. Lines are joined without separators. A read error
	 * keeps the text read so far, which usually fails to parse and gives null.
	 */
	public static JSONObject getJson(File jsonFile) {
		if (!jsonFile.exists()) { return null; }
		
		StringBuilder sb = new StringBuilder();
		FileReader fr = null;
		try {
			fr = new FileReader(jsonFile);
			BufferedReader br = new BufferedReader(fr);
			
			String line = "";
			
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			fr.close();
		} catch (Exception e) {
		} finally {
			if (fr != null) {
				try { fr.close(); } catch (Exception e) { }
			}
		}
		
		return getJson(sb.toString());
	}
	
	/**
	 * Returns null when the file is missing or unparsable, the key is absent, or its value is not
	 * an object, since the cast then throws.
	 */
	public static JSONObject getJson(File jsonFile, String name) {
		JSONObject json = getJson(jsonFile);
		if(json == null) { return null; }
		
		try {
			return (JSONObject)json.get(name);
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * A null or empty string returns null without throwing. Malformed JSON prints a trace and also
	 * returns null.
	 */
	public static JSONObject getJson(String jsonString) {
		JSONObject jo = null;
		
		try {
			if(jsonString != null && jsonString.length() != 0) {
				jo = new JSONObject(jsonString);
			}
		} catch (Exception e) {
			e.printStackTrace();
			jo = null;
		}
		
		return jo;
	}
	
	/**
	 * A null pb or a missing or non-array value is caught and returns null.
	 */
	public JSONArray getArray(JSONObject pb, String name) {
		try {
			return pb.getJSONArray(name);
		} catch(Exception e) {
			return null;
		}
		
	}
	/**
	 * Returns false when pb is null, the key is absent or the value cannot be read as a boolean.
	 */
	public boolean getBoolean(JSONObject pb, String name) {
		if(pb == null) { return false; }
		if(!pb.has(name)) { return false; } // set default if not present
		try {
			return pb.getBoolean(name);
		} catch(Exception e) {
			return false;
		}
	}
	
	public double getDouble(JSONObject pb, String name) {
		if(pb == null) { return 0; }
		if(!pb.has(name)) { return 0; } // set default if not present
		
		try {
			return pb.getDouble(name);
		} catch(Exception e) {
			return 0;
		}
		
	}
	
	/**
	 * A value that cannot be read as an int yields 0, the same as a missing key.
	 */
	public int getInt(JSONObject pb, String name) {
		if(pb == null) { return 0; }
		if(!pb.has(name)) { return 0; } // set default if not present
		
		try {
			return pb.getInt(name);
		} catch(Exception e) {
			return 0;
		}
	}

	public long getLong(JSONObject pb, String name) {
		if(pb == null) { return 0; }
		if(!pb.has(name)) { return 0; } // set default if not present
		
		try {
			return pb.getLong(name);
		} catch(Exception e) {
			return 0;
		}
	}
	
	public JSONObject getObject(JSONObject pb, String name) {
		try {
			return pb.getJSONObject(name);
		} catch(Exception e) {
			return null;
		}
	}

	public String getString(JSONObject pb, String name) {
		if(pb == null) { return ""; }
		if(!pb.has(name)) { return ""; } // set default if not present
		try {
			return pb.getString(name);
		} catch(Exception e) {
			return "";
		}
	}
	
	/**
	 * Reads pb[name]["text"]. For example {"title":{"text":"Hi"}} with name "title" gives "Hi". A
	 * null pb, a missing or non-object name, or a missing text yields "".
	 */
	protected String getNestedText(JSONObject pb, String name) {
		if(pb == null) { return ""; }
		
		JSONObject nested = null;
		
		try { nested = pb.getJSONObject(name); } catch(Exception e) { return ""; }
		
		return getString(nested, "text");
	}
	
	public abstract void initedComplete();
	
	/**
	 * A null jo returns at once, so no field is set and initedComplete is not called.
	 */
	protected void load(JSONObject jo) {
		if(jo == null) { return; }

    	Class<?> c = this.getClass();
	    
    	populateFields(jo, c);
    	invokeMethods(jo, c);
	}
}
