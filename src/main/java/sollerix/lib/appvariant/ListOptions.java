/*
 * Immutable set of three feature flags, fixed in the constructor and read through one getter each.
 */
package sollerix.lib.appvariant;

/**
 * The product features a listing unlocks: maps, navigation and search.
 */
public class ListOptions {
    private final boolean maps;
    private final boolean navigation;
    private final boolean search;

    /**
     * The fields are final, so changing a flag means building a new instance.
     */
    public ListOptions(boolean maps, boolean navigation, boolean search) {
        this.maps = maps;
        this.navigation = navigation;
        this.search = search;
    }

    public boolean hasMaps() {
        return maps;
    }

    public boolean hasNavigation() {
        return navigation;
    }

    public boolean hasSearch() {
        return search;
    }
}
