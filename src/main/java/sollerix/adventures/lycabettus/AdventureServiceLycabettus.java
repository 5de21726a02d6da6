/*
 * Empty AdventureService subclass; App returns it, so createMapIntent targets it with the SKIP_MAP
 * extra.
 */
package sollerix.adventures.lycabettus;

import sollerix.lib.maps.data.adventures.tasks.AdventureService;

public class AdventureServiceLycabettus extends AdventureService {

}
