/*
 * Collects named parameters with put and serializes them in toString into a JSON envelope holding
 * version 1, the id, the command and a data object. Headers are held separately and never appear
 * in toString output.
 */
package sollerix.lib.db.lib;

import sollerix.lib.net.RequestHeaders;
import sollerix.lib.net.WebClient;

import java.util.ArrayList;

public class Request {
	
	private String requestId;
	private String command;
	private ParamList params = new ParamList();
	private RequestHeaders headers = new RequestHeaders();

	public Request() {
		
	}
	
	public Request(String requestId, String command) {
		this();
		
		this.requestId = requestId;
		this.command = command;
	}
	
	/**
	 * An existing parameter with the same name keeps its position and takes the new value.
	 * Otherwise the parameter is appended.
	 */
	public void put(String name, Object value) {
		for (Param param : params) {
			if (param.name.equals(name)) {
				param.value = value;
				return;
			}
		}
		
		params.add(new Param(name, value));
	}
	
	public RequestHeaders getHeaders() {
		return headers;
	}

	/**
	 * The id and command are inserted without escaping, and a null becomes "null" in quotes. For
	 * example, id "r1", command "ping" and put("a", 1) give
	 * {"version":1,"id":"r1","command":"ping","data":{"a":1}}.
	 */
	public String toString() {
		return "{" +
				"\"version\":" + Integer.toString(1) + "," +
				"\"id\":\"" + requestId + "\"," +
				"\"command\":\"" + command + "\"," +
				"\"data\":{" +
				params.toString() +
				"}}";
	}
	
	public static class Param {
		private String name;
		private Object value;
		
		Param() {
			
		}
		
		Param(String name, Object value) {
			this.name = name;
			this.value = value;
		}
		
		/**
		 * Strings are passed through WebClient.encode and quoted, while booleans and numbers are
		 * written bare. Anything else goes through String.valueOf unquoted, so a null value prints
		 * as null.
		 */
		public String toString() {
			String json = "\"" + name + "\":";
			
			if(value instanceof String) {
				json = json + "\"" + WebClient.encode((String)value) + "\"";
			} else if(value instanceof Boolean) {
				json = json + (((Boolean)value).booleanValue() ? "true" : "false");
			} else if(value instanceof Integer) {
				json = json + Integer.toString(((Integer)value).intValue());
			} else if(value instanceof Long) {
				json = json + Long.toString(((Long)value).longValue());
			} else if(value instanceof Double) {
				json = json + Double.toString(((Double)value).doubleValue());
			} else if(value instanceof Float) {
				json = json + Float.toString(((Float)value).floatValue());
			} else {
				json = json + String.valueOf(value);
			}			
			
			return json;
		}
	}
	
	public static class ParamList extends ArrayList<Param> {
		/**
		 * Entries are joined with commas, and an empty list gives "".
		 */
		public String toString() {
			StringBuilder params = new StringBuilder();

			for (Param param : this) {
				if (params.length() > 0) {
					params.append(",");
				}

				params.append(param.toString());
			}
			
			return params.toString();
		}
	}
}
