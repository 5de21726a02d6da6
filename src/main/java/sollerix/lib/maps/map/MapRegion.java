/*
 * Lists the regions a tile source can declare through getRegions. Each region holds a numeric id,
 * a short code and a list of language codes.
 */
package sollerix.lib.maps.map;

public enum MapRegion {

	Global							(0, "-", 	new String[] { "en" }),
	Greece							(1, "gr", 	new String[] { "en", "el" }),
	France							(2, "fr", 	new String[] { "en", "fr" }),

	;
	
	MapRegion(int id, String code, String[] languages) {
		this.id = id;
		this.code = code;
		this.languages = languages;
	}
	
	private int id;
	@SuppressWarnings("unused")
	private String code;
	@SuppressWarnings("unused")
	private String[] languages;
}
