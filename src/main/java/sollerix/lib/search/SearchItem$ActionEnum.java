/*
 * Action values for a search item, with None as ordinal zero.
 */
package sollerix.lib.search;

public enum SearchItem$ActionEnum {
    None,
    Downloading,
    Downloaded,
    Saving,
    Saved,
    Photos,
    Pois
}
