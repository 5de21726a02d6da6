/*
 * Wraps each raw cluster item in a ClusterMember, keeping array order.
 */
package sollerix.lib.maps.layers;

import java.util.ArrayList;

public class ClusterList extends ArrayList<ClusterMember> {

	ClusterList(Object[] oscimItems) {
		for (Object oscimItem : oscimItems)
			super.add(new ClusterMember(oscimItem));
	}

}
