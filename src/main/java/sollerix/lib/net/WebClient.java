/*
 * Sends HTTP GET and POST requests on a new background thread and delivers each result, as a
 * WebResponse, to one listener on the Android main thread. The get and post methods start a thread
 * that runs request, which checks the network preference, picks GET, form POST or JSON POST, opens
 * the connection through createConnection, adds headers, writes the body, reads the response as
 * text and passes it to notifyListener. The listener, action type and newline setting are instance
 * fields read when each request runs.
 */
package sollerix.lib.net;

import sollerix.lib.LoginSession;
import sollerix.lib.Shared;
import sollerix.lib.db.lib.Request;
import sollerix.lib.settings.Preferences;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class WebClient {
	/**
	 * None lets request choose the type from the body; Json and Form force a POST with that
	 * content type.
	 */
	public enum ActionType { None, Json, Form }
	
	/**
	 * When false, response lines are joined with no separator, since readLine strips line endings.
	 */
	private boolean keepNewlines;
	private ResponseListener listener;
	private ActionType actionType = ActionType.None;

	public WebClient() {
	}
	
	public WebClient(boolean keepNewlines) {
		this.keepNewlines = keepNewlines;
	}

	/**
	 * Never adds the Authorization header.
	 */
	public static HttpURLConnection openConnection(URL url, int connectTimeOut, int readTimeOut, ActionType actionType) {
		return createConnection(url, connectTimeOut, readTimeOut, actionType, false);
	}
	
	public static HttpURLConnection createConnection(URL url, int connectTimeOut, int readTimeOut, ActionType actionType, boolean addLoginHeader) {
		try {
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			// setFollowRedirects is static, so it turns off redirect following for
			// HttpURLConnection instances created afterwards across the process, not only this
			// one.
			HttpURLConnection.setFollowRedirects(false);
			connection.setUseCaches(false);
			// Timeouts arrive in seconds; a value of 30 becomes 30000 ms.
			connection.setConnectTimeout(connectTimeOut * 1000);
			connection.setReadTimeout(readTimeOut * 1000);
			connection.setRequestProperty("Accept-Encoding", "utf-8");
			
			// The bearer token is added only when account connect is on and the stored session is
			// both authorized and valid.
			if (addLoginHeader && Shared.AppConfig.getLoginConfig().isAccountConnect()) {
				LoginSession session = LoginSession.loadFromPrefs();
				if (session.isAuthorized() && session.isValid()) {
					connection.setRequestProperty("Authorization", "Bearer " + session.getToken());
				}
			}
			
			if (actionType == ActionType.Form) {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
			}
			else if (actionType == ActionType.Json) {
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
			}
			else {
				connection.setRequestMethod("GET");
			}

			return connection;
		}
		catch (Exception ex) {
		}
		
		// Any exception while opening or configuring ends here as null, which request reports as a
		// response with status Unknown.
		return null;
	}
	
	public static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return "";
	}

	public static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Blocks the calling thread until the exchange ends; every path that gets past the network
	 * check hands exactly one WebResponse to notifyListener. Null data means no body and, unless a
	 * type is set, a GET.
	 */
	private void request(String url, RequestHeaders headers, int readTimeOut, String data) {
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		WebResponse response;

		// Stays 0 until the server answers, so failures before that map through fromCode(0) to
		// Unknown.
		int statusCode = 0;
		
		// When the network preference forbids use, no connection is opened and the listener gets
		// NoConnection.
		if (!Preferences.getInstance().canUseNetwork()) {
			notifyListener(new WebResponse(WebResponse.StatusCodeType.NoConnection, ""));
			return;
		}

		// Records whether a body was given before data is replaced by an empty string, because the
		// type choice below depends on it.
		boolean noBody = data == null;
		if (data == null) {
			data = "";
		}
		
		// Without a set type, a request with no body is sent as GET; a body starting with "{" is
		// sent as JSON; anything else, an empty body included, is sent as a form POST. The guessed
		// type applies to this request only and is not stored in the field.
		ActionType type = actionType;
		if (type == ActionType.None && !noBody) {
			type = data.startsWith("{") ? ActionType.Json : ActionType.Form;
		}

		try {
			URL urlRequest = new URL(url);
			connection = openConnection(urlRequest, Preferences.getInstance().getConnectionTimeOut(), readTimeOut, type);
			
			if (connection == null) {
				notifyListener(new WebResponse(WebResponse.StatusCodeType.fromCode(statusCode), ""));
				return;
			}
			
			if (headers != null) {
				for (RequestHeader rh : headers.getHeaders()) {
					connection.addRequestProperty(rh.getName(), rh.getValue());
				}
			}

			// Only a non-empty body is written, so a POST with empty data sends no body.
			if (data.length() > 0) {
				OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
				out.write(data);
				out.close();
			}

			connection.connect();

			// The status is read before getInputStream, which throws for error statuses such as
			// 404; the catch below then still reports the real code, with the exception message as
			// body.
			statusCode = connection.getResponseCode();
			StringBuilder str = new StringBuilder();

			InputStream in = connection.getInputStream();
			if (in != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(in);
				reader = new BufferedReader(inputStreamReader);
				String line = "";
				while ((line = reader.readLine()) != null) {
					str.append(line);
					if (keepNewlines) {
						str.append("\n");
					}
				}
				
				inputStreamReader.close();
				in.close();
			}

			response = new WebResponse(WebResponse.StatusCodeType.fromCode(statusCode), str.toString());
		} catch (MalformedURLException ex) {
			response = new WebResponse(WebResponse.StatusCodeType.InvalidUrl, ex.getMessage());
		} catch (IOException ex) {
			response = new WebResponse(WebResponse.StatusCodeType.fromCode(statusCode), ex.getMessage());
		} catch (Exception ex) {
			response = new WebResponse(WebResponse.StatusCodeType.fromCode(statusCode), ex.getMessage());
		} finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
		}

		notifyListener(response);
	}
	
	/**
	 * Posting to the main looper runs the listener on the UI thread; with no listener set, the
	 * response is dropped.
	 */
	private void notifyListener(final WebResponse response) {
        if(this.listener == null){
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
	    
	    handler.post(new Runnable() {
	          public void run() {
	        	  listener.onResponse(response);
	          }
	      });
	}
	
	public void get(String url) {
		getAsync(url, null, 30);
	}

	public void getWithTimeout(String url, int timeout) {
		getAsync(url, null, timeout);
	}

	/**
	 * Returns at once; each call starts its own thread, so responses may arrive in any order.
	 */
	public void getAsync(final String url, final RequestHeaders headers, final int timeout) {
		new Thread(new Runnable() {
			public void run() {
				request(url, headers, timeout, null);
	        }
		}).start();
	}
	
	/**
	 * Sends the Request's string form as the body along with its headers.
	 */
	public void postForm(String url, Request req) {
		post(url, req.getHeaders(), req.toString());
	}

	public void postAsync(final String url, final RequestHeaders headers, final int timeout, final String data) {
		new Thread(new Runnable() {
			public void run() {
				request(url, headers, timeout, data);
	        }
		}).start();
	}

	public void post(final String url, final RequestHeaders headers, final String data) {
		postAsync(url, headers, 30, data);
	}

	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	public interface ResponseListener {
		void onResponse(WebResponse response);
	}

	/**
	 * Applies to later requests; setting None brings back the body-based choice.
	 */
	public void setActionType(ActionType actionType) {
		this.actionType = actionType;
	}
}
