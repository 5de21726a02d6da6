/*
 * Groups SignItem entries under one ContainerType, keeping them in insertion order and allowing
 * lookup by position or by item id.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

public class SignContainer {
    private ContainerType type;
    private SignItemList2 items;

    public SignContainer(ContainerType type) {
        this.type = type;
        this.items = new SignItemList2();
    }

    public void addItem(SignItem item) {
        this.items.add(item);
    }

    public SignItem getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Linear scan returning the first item with the id, or null when none matches.
     */
    public SignItem findItemById(long id) {
        for (SignItem item : this.items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    public SignItemList2 getItems() {
        return items;
    }

    public ContainerType getType() {
        return this.type;
    }

    public int getItemCount() {
        return this.items.size();
    }


    /**
     * Each type pairs a numeric id with a display-name string resource; fromId returns Alone for
     * any unmatched id, such as 0 or 4.
     */
    public enum ContainerType {
        Adventure   (1, R.string.signs_type_adventure),
        Track       (2, R.string.signs_type_track),
        Alone       (3, R.string.signs_type_alone),
        ;

        private long id;
        private int nameRes;

        ContainerType(long id, int nameRes) {
            this.id = id;
            this.nameRes = nameRes;
        }

        public static ContainerType fromId(long id) {
            for (ContainerType item : ContainerType.values()) {
                if (item.id == id) {
                    return item;
                }
            }
            return Alone;
        }

        public long getId() {
            return this.id;
        }

        public int getNameRes() {
            return this.nameRes;
        }
    }
}
