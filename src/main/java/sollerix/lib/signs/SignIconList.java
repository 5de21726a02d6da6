/*
 * Lists one SignIcon per SignIconEnum value, in the enum's declaration order.
 */
package sollerix.lib.signs;

import sollerix.lib.signs.SignIcon.SignIconEnum;

import java.util.ArrayList;

public class SignIconList extends ArrayList<SignIcon> {

	public SignIconList() {
		for (SignIconEnum iconEnum : SignIconEnum.values()) {
			super.add(new SignIcon(iconEnum));
		}
	}
	
}
