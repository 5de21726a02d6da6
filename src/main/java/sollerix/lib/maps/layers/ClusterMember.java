/*
 * Reads a marker, a cluster size and a clustered-out flag from an arbitrary object by reflection,
 * falling back to defaults when a field can't be read.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.AdventureMarker;

import java.lang.reflect.Field;

class ClusterMember {

	AdventureMarker item;
	int count;
	boolean clusteredOut;

	ClusterMember(Object item) {
		this.item = (AdventureMarker) readOscimField(item, "item", null);
		int clusterSize = (int) readOscimField(item, "clusterSize", 0);
		// The count includes the item itself, so a clusterSize of 2 gives 3.
		count = clusterSize + 1;
		clusteredOut = (Boolean) readOscimField(item, "clusteredOut", Boolean.FALSE);
	}

	/**
	 * Looks for the named field on the object's class and then one superclass up; any lookup or
	 * access failure returns d.
	 */
	private Object readOscimField(Object o, String name, Object d) {
		Field f = null;
		Class<?> clazz = null;
		try {
			clazz = o.getClass();
			f = clazz.getDeclaredField(name);
		} catch (Exception x) {
			// do nothing
		}
		if (f == null && clazz != null) {
			try {
				Class<?> temp = clazz.getSuperclass();
				if (temp != null)
					f = temp.getDeclaredField(name);
			} catch (Exception x) {
				// do nothing
			}
		}
		if (f == null)
			return d;
		try {
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception x) {
			// do nothing
		}
		return d;
	}

}
