/*
 * One row of an adventure list as filled by SortedAdventureList: a header row carries only a group
 * title, and any other row carries one adventure.
 */
package sollerix.lib.maps.data.adventures;

public class AdventureListItem {
    private boolean header;
    private String title;
    private Adventure adventure;

    public Adventure getAdventure() {
        return adventure;
    }

    public boolean getHeader() {
        return header;
    }

    public void setAdventure(Adventure adventure) {
        this.adventure = adventure;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
