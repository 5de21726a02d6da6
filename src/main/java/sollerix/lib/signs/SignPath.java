/*
 * Holds one selectable path option, made of its database id, a number and a sub-part, plus an
 * in-memory selected flag.
 */
package sollerix.lib.signs;

public class SignPath {

    private long id;
    private int number;
    private String subPath;

    private boolean selected = false;

    public SignPath(long id, int number, String subPath) {
        this.id = id;
        this.number = number;
        this.subPath = subPath;
    }

    /**
     * Метка для отображения на экране
     *
     * @return Номер и дополнительная часть пути
     */
    public String getLabel() {
        // The number and sub-part are joined with no separator and then trimmed; for example, 12
        // and "A" give "12A".
        return (number + subPath).trim();
    }

    public long getId() {
        return id;
    }

    public void toggleSelected() {
        this.selected = !selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean value) {
        this.selected = value;
    }
}
