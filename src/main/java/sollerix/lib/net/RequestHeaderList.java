/*
 * Names an ArrayList of request headers; it adds no members.
 */
package sollerix.lib.net;

import java.util.ArrayList;

public class RequestHeaderList extends ArrayList<RequestHeader> {
}
