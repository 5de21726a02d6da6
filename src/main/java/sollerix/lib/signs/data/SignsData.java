/*
 * Flat list of a project's signs followed by its work items, each held as an Item with title,
 * subtitle, description and order. Signs come first in SignList order, then work items, so every
 * sign position comes before every work position. Work item ids are negated, so a work item with
 * id 7 is stored as -7, and getType tells which kind an entry is.
 */
package sollerix.lib.signs.data;

import sollerix.lib.signs.Sign;
import sollerix.lib.signs.SignList;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemList;

import java.util.ArrayList;

public class SignsData extends ArrayList<SignsData.Item> {
    public enum SignType {
        Sign,
        Work
    }

    /**
     * Inner class, so each Item keeps a reference to the SignsData list that made it.
     */
    public class Item {
        private long id;
        /**
         * Holds the subtype for work items; for signs it is always 0.
         */
        private int order;
        private SignType type;
        private String title;
        private String subtitle;
        private String description;

        Item(SignType type, long id, String title, String subtitle, String description, int order) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.subtitle = subtitle;
            this.description = description;
            this.order = order;
        }

        public String getDescription() {
            return description;
        }

        public long getId() {
            return id;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getTitle() {
            return title;
        }

        public int getOrder() {
            return order;
        }

        public SignType getType() {
            return type;
        }
    }

    public SignsData(long projectId) {
        super();

        for (Sign sign : SignList.loadByProject(projectId)) {
            // Signs have no subtitle, and their comment fills the description.
            super.add(
                    new Item(
                            SignType.Sign,
                            sign.getSignId(),
                            sign.getNameNative(),
                            "",
                            sign.getComment(),
                            0
                    )
            );
        }

        WorkItemList works = WorkItemList.queryByProject(projectId, true, false);
        for (WorkItem work : works) {
            // The subtitle carries the icon path, and the description stays empty.
            super.add(
                    new Item(
                            SignType.Work,
                            -work.getId(),
                            work.getName(),
                            work.getIconPath(),
                            "",
                            work.getSubType()
                    )
            );
        }
    }
}
