/*
 * Declares an ArrayList of SignItem that adds no members of its own.
 */
package sollerix.lib.signs;

import java.util.ArrayList;

public class SignItemList2 extends ArrayList<SignItem> {

}
