/*
 * Holds one row of the nearby list: either a header or message label, or a data object payload,
 * each with a numeric id. Label rows are selectable only when they are not headers. Payload rows
 * are never selectable and carry no label, and label rows carry no payload.
 */
package sollerix.lib.adventures.list;

public class ListItem {
    private Long id;
    private boolean selectable;
    private String label;
    private Object payload;
    private boolean header;

    public ListItem(long idValue, String labelValue) {
        this(idValue, labelValue, false);
    }

    public ListItem(long idValue, String labelValue, boolean isHeader) {
        id = idValue;
        label = labelValue;
        selectable = !isHeader;
        header = isHeader;
    }

    public ListItem(long idValue, Object dataItem) {
        id = idValue;
        payload=dataItem;
        selectable = false;
        header = false;
    }

    public Long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Object getPayload() {
        return payload;
    }


    public boolean isHeader() {
        return header;
    }

    public boolean isSelectable() {
        return selectable;
    }
}
