package sollerix.lib.exchange.gpx;

/**
 * Fields start as empty strings, so the metadata text shows blanks rather than "null" unless a
 * setter passes null.
 */
public class GpxCopyright {
	
    protected String year;
    protected String license;
    protected String author;
    
    public GpxCopyright() {
    	year = "";
    	license = "";
    	author = "";
    }

    public void setAuthor(String value) {
        author = value;
    }

    public void setLicense(String value) {
        license = value;
    }

    public void setYear(String value) {
        year = value;
    }
    
}
