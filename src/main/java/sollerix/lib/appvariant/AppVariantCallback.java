/*
 * Lets a list controller report data changes and clicks on AppVariantItem markers.
 */
package sollerix.lib.appvariant;

public interface AppVariantCallback {
    interface AppVariantItem {
    }

    void onDataChanged();

    void onItemClick(AppVariantItem item);
}
