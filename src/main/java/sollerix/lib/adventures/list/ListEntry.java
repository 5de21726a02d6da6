package sollerix.lib.adventures.list;

import sollerix.lib.maps.map.base.MapInfo;

/**
 * Holds a label, a map point and a header flag. These are null or false until set.
 */
public class ListEntry {
	private String label;
	private MapInfo point;
	private boolean header;
	
	public MapInfo getPoint() {
		return point;
	}
	
	public String getLabel() {
		return label;
	}
	
	public boolean isHeader() {
		return header;
	}
	
	public void setPoint(MapInfo point) {
		this.point = point;
	}
	
	public void setHeader(boolean header) {
		this.header = header;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
}
