package sollerix.lib.adventures.list;

import sollerix.lib.maps.map.base.MapInfo;

/**
 * Holds a label, a map point and a selection flag. These are null or false until set.
 */
public class ListEntry {
	private String label;
	private MapInfo point;
	private boolean selected;
	
	public MapInfo getPoint() {
		return point;
	}
	
	public String getLabel() {
		return label;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setPoint(MapInfo point) {
		this.point = point;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
}
