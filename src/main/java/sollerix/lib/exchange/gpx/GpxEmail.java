/*
 * Holds an e-mail address split into id and domain parts, both empty strings until set.
 */
package sollerix.lib.exchange.gpx;

public class GpxEmail {
	
    protected String id;
    protected String domain;
    
    public GpxEmail() {
    	id = "";
    	domain = "";
    }

    public void setDomain(String value) {
        domain = value;
    }

    public void setId(String value) {
        id = value;
    }
    
}
