/*
 * Fetches a remote image to a local file once and reads it back, optionally prefixed with a short
 * marker. A constructor splits off any '#' fragment and works out the download url and the local
 * path. download then reuses an existing local file or copies the HTTP response into it, writing
 * HEADER first when keepHeader is set. readStrippingHeader removes that marker again when reading,
 * and the downloaded flag makes repeat calls to download return at once after a success.
 */
package sollerix.lib.cache;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.net.DataServer;
import sollerix.lib.net.WebClient;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.LocaleSupport;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CachedFile {

    /**
     * Marker written before the body by download when keepHeader is set, and matched byte by byte
     * in readStrippingHeader.
     */
    public final static byte[] HEADER = { 0x0f, 0x14, 0x19, 0x1e };

    private String address = "";
    private String fragment = "";
    private String url = "";
    private String lowerAddress = "";
    /**
     * Set only after a complete copy or when a non-SVG local file already exists; it stays false
     * after any failure, so a later call tries again.
     */
    private boolean downloaded = false;

    private String localPath = "";

    /**
     * The photo constructor and a null address leave this false, while the one- and two-argument
     * string constructors pass true.
     */
    private boolean keepHeader;

    public CachedFile(AdventurePhoto photo) {
	address = photo.getAddress();
	url = address;
	lowerAddress = address.toLowerCase(LocaleSupport.getDefaultLocale());

	// Here the url is the address as given, with no fragment splitting, and the local path comes
	// from the adventure's photo location.
	localPath = Adventure.getAdventurePhoto(photo, false).getAbsolutePath();
    }

    public CachedFile(String address) {
	this(address, null);
    }

    public CachedFile(String address, String baseurl) {
	this(address, baseurl, true);
    }

    public CachedFile(String address, String baseurl, boolean keepHeader) {

	// With a null address every field keeps its empty default.
	if (address == null)
	    return;

	this.keepHeader = keepHeader;

	int index = address.indexOf("#");

	// A '#' at position 0 is not split off. For example, 'a.jpg#Cap' gives address 'a.jpg' and
	// fragment 'Cap'. The decoded fragment replaces the raw one only when it is non-empty.
	if (index > 0) {
	    fragment = address.substring(index + 1);
	    address = address.substring(0, index);

	    String frag = WebClient.decode(fragment);

	    if (frag.length() > 0)
		fragment = frag;
	}

	url = baseurl;
	this.address = address;

	if (baseurl != null && baseurl.endsWith("/"))
	    url = baseurl + address;

	lowerAddress = address.toLowerCase(LocaleSupport.getDefaultLocale());
	localPath = StoragePaths.getPhotoFile(address).getAbsolutePath();
    }

    // #region static methods

    /**
     * Removes the special download header from the image
     * 
     * @param file
     *            The file to read
     * @return The image bytes
     */
    public static byte[] readStrippingHeader(File file) {

	// Returns null for a missing file, a read exception or an empty file.
	if (!file.exists())
	    return null;

	int size = (int) file.length();
	byte[] bytes = new byte[size];

	BufferedInputStream buf = null;
	FileInputStream f = null;

	try {
	    f = new FileInputStream(file);
	    buf = new BufferedInputStream(f);

	    buf.read(bytes, 0, bytes.length);

	} catch (Exception ex) {
	    return null;
	} finally {
	    if (buf != null) {
		try {
		    buf.close();
		} catch (IOException e) {

		}
	    }

	    if (f != null) {
		try {
		    f.close();
		} catch (IOException e) {

		}
	    }

	}

	if (size == 0)
	    return null;

	boolean header = true;

	// A file shorter than HEADER can't match and is returned as read. For example, a 10-byte file
	// that starts with HEADER yields its last 6 bytes.
	for (int i = 0; i < HEADER.length; i++) {
	    if (i >= size || bytes[i] != HEADER[i]) {
		header = false;
		break;
	    }
	}

	if (header) {
	    byte[] array = new byte[size - HEADER.length];

	    for (int x = 0; x < array.length; x++) {
		array[x] = bytes[x + HEADER.length];
	    }

	    return array;
	} else {
	    return bytes;
	}

    }

    // #endregion static methods

    // #region public methods

    /**
     * Retrieves the file from the given url
     */
    public void download() {

	if (downloaded)
	    return;

	File file = new File(localPath);

	// An existing SVG file is deleted and fetched again; any other existing file counts as already
	// downloaded.
	if (file.exists()) {
	    if (address.toLowerCase().endsWith(".svg"))
		file.delete();
	    else {
		downloaded = true;
		return;
	    }

	}

	Preferences prefs = Preferences.getInstance();

	if (!prefs.canUseNetwork())
	    return;

	// Spaces are percent-encoded before the url is resolved and opened.
	final String source = url.replaceAll(" ", "%20");

	InputStream in = null;
	OutputStream out = null;
	HttpURLConnection connection = null;

	try {
	    connection = WebClient.openConnection(new URL(DataServer.resolve(source)), prefs.getConnectionTimeOut(),
		    prefs.getScriptTimeOut(), WebClient.ActionType.None);
	    connection.connect();

	    // A non-200 answer returns before the file is opened for writing, and the finally block
	    // still runs.
	    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
		return;
	    }

	    in = connection.getInputStream();
	    out = new FileOutputStream(file);

	    if (keepHeader)
		out.write(HEADER, 0, HEADER.length);

	    byte data[] = new byte[2048];

	    int count;
	    while ((count = in.read(data)) != -1)
		out.write(data, 0, count);

	    FileUtils.scanMediaFile(file);

	    downloaded = true;

	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		if (out != null)
		    out.close();
		if (in != null)
		    in.close();
	    } catch (IOException e) {

	    }

	    if (connection != null)
		connection.disconnect();

	    // Removes a partial file after any failure, so the next call doesn't take it for a cached
	    // copy.
	    if (!downloaded)
		file.delete();
	}

    }

    // #endregion public methods

    // #region properties

    public String getLocalPath() {
	return localPath;
    }

    public String getLowerAddress() {
	return lowerAddress;
    }

    public String getFragment() {
	return fragment;
    }

    public void setUrl(String url) {
	this.url = url;
    }

    // #endregion properties

}
