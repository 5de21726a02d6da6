/*
 * Wraps a single SignIconEnum value, where each constant pairs a numeric id with the drawable
 * resource drawn for it.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

public class SignIcon {
    private SignIconEnum iconEnum;

    public SignIcon(SignIconEnum iconEnum) {
        this.iconEnum = iconEnum;
    }

    public SignIconEnum getIconEnum() {
        return iconEnum;
    }

    public enum SignIconEnum {
        Hike    (0, R.drawable.ic_sign_item_hike),
        Bus     (1, R.drawable.ic_sign_item_bus),
        History (2, R.drawable.ic_sign_item_history),
        ;

        private int id;
        private int drawable;

        SignIconEnum(int id, int drawable) {
            this.id = id;
            this.drawable = drawable;
        }

        public int getId() {
            return this.id;
        }

        public int getDrawable() {
            return this.drawable;
        }
    }

}
