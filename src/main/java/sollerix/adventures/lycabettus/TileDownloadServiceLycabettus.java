/*
 * Empty TileDownloadService subclass; App returns it, so createServiceIntent targets it with the
 * args_force extra.
 */
package sollerix.adventures.lycabettus;

import sollerix.lib.download.TileDownloadService;

public class TileDownloadServiceLycabettus extends TileDownloadService {

}
