/*
 * Marker interface with no members; its implementers become Serializable.
 */
package sollerix.lib.exchange;

import java.io.Serializable;

public interface Persistable extends Serializable
{
}
