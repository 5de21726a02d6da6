package sollerix.lib.adventures.list;

import sollerix.lib.maps.map.base.MapInfo;

/**
 * Holds a label, a map and a header flag. These are null or false until set.
 */
public class ListEntry {
	private String label;
	private MapInfo map;
	private boolean header;
	
	public MapInfo getMap() {
		return map;
	}
	
	public String getLabel() {
		return label;
	}
	
	public boolean isHeader() {
		return header;
	}
	
	public void setMap(MapInfo map) {
		this.map = map;
	}
	
	public void setHeader(boolean header) {
		this.header = header;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
}
