/*
 * Empty BootReceiver subclass that inherits all of its behaviour unchanged.
 */
package sollerix.adventures.lycabettus;

import sollerix.lib.BootReceiver;

public class BootReceiverLycabettus extends BootReceiver {

}
