/*
 * One grouped entry in a SignContainer: an adventure, a track or the shared standalone entry, with
 * its display name, visible and selected flags and a count of the signs it stands for.
 */
package sollerix.lib.signs;

import sollerix.lib.signs.SignContainer.ContainerType;

public class SignItem {

	private long id;
	private ContainerType containerType = ContainerType.Alone;
	private String name = "";
	private boolean visible = true;
	private boolean selected = false;
	/**
	 * Starts at 1 for the row that created the item; each later row with the same id adds one.
	 */
	private int count = 1;
	
	
	public void incrementCount() {
		count++;
	}
	

	public int getCount() {
		return count;
	}
	
	
	public long getId() {
		return id;
	}


	public String getName() {
		return name;
	}


	public ContainerType getContainerType() {
		return containerType;
	}


	public boolean isSelected() {
		return selected;
	}


	public boolean isVisible() {
		return visible;
	}


	public void setId(long id) {
		this.id = id;
	}
	
	
	public void setName(String name) {
		this.name = name;
	}
	
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}


	public void setContainerType(ContainerType containerType) {
		this.containerType = containerType;
	}


	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
}
