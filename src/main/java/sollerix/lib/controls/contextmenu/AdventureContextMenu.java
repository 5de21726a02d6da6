package sollerix.lib.controls.contextmenu;

import sollerix.lib.maps.data.adventures.Adventure;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Lists the adventures found under a tap on the map, by name with their loop icon, and reports
 * the one chosen.
 */
public class AdventureContextMenu extends ContextMenu {
    public interface Listener {
        void onAdventureSelected(Adventure adventure);
    }

    private final ArrayList<Adventure> adventures = new ArrayList<Adventure>();
    private Listener listener;

    public void setOwner(Activity activity) {
        init(activity);
        adventures.clear();
    }

    public void addAdventure(Adventure adventure) {
        addItem(adventures.size(), adventure.getLoop().getIcon(), adventure.getName(), null);
        adventures.add(adventure);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onItemChosen(int position) {
        if (listener != null) {
            listener.onAdventureSelected(adventures.get(position));
        }
    }
}
