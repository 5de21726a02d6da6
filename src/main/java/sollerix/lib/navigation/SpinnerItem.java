/*
 * Places a Spinner inside a navigation list row and keeps a selected position across row rebuilds.
 * setAdapter clamps the position and binds it to the spinner if a row already exists. getView
 * inflates or reuses the row, finds the spinner and binds again with the stored position. Each
 * bind sets the adapter, the selection and an item-selected listener that records the new position
 * and forwards it, with the adapter, to the SpinnerSelectionListener.
 */
package sollerix.lib.navigation;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

//=================================================================================//
//==  CLASS: SpinnerItem                                                         ==//
//=================================================================================//
//=================================================================================//
public class SpinnerItem
        extends NavItem {

    //-----------------  FIELDS  -----------------//
    private NavSpinnerAdapter adapter;
    private SpinnerSelectionListener listener;
    private final int layoutRes = R.layout.list_item_nav_tracking_type;
    /**
     * -1 means nothing is selected; bindSpinner then sets the adapter without making a selection.
     */
    private int selectedPosition = -1;

    private Spinner spinner;
    //-------------------------------------------//

    //--------------  CONSTRUCTOR  ---------------//
    public SpinnerItem(NavSpinnerAdapter adapter, int selectedPosition) {
        // The spinner is still null here, so setAdapter only stores the adapter and the clamped
        // position. The next line then stores the unclamped value, which bindSpinner clamps again
        // when the row is built.
        this.setAdapter(adapter, selectedPosition);
        this.selectedPosition = selectedPosition;
    }
    //-------------------------------------------//

    //================  INTERFACE  ================//
    public interface SpinnerSelectionListener {
        void onSpinnerSelected(NavSpinnerAdapter adapter, int position);
    }

    //================  PRIVATE METHODS  ================//

    //-----------------------------------------------//
    private void notifySelected(int position) {
        // Stored before notifying, so a rebuilt row restores the user's latest choice.
        selectedPosition = position;
        if (listener == null)
            return;
        listener.onSpinnerSelected(adapter, position);
    }
    //-----------------------------------------------//

    //-----------------------------------------------//
    private void bindSpinner(int position) {
        if (adapter == null)
            return;
        if (spinner == null)
            return;
        // Positions past the end fall back to 0. With 2 entries, position 5 becomes 0, while -1 is
        // kept and skips setSelection. An empty adapter also yields 0, and any exception from
        // setSelection is swallowed.
        if (position > adapter.getCount() - 1)
            position = 0;
        spinner.setAdapter(adapter);
        try {
            if (position >= 0)
                spinner.setSelection(position);
        } catch (Exception ex) {
        }
        selectedPosition = position;
        // Set after setSelection, replacing any listener left by an earlier bind.
        spinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent,
                        View view, int position, long id) {
                    notifySelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            }
        );
    }
    //-----------------------------------------------//

    //================  OVERRIDES  ================//
    @Override
    //-----------------------------------------------//
    public long getItemId() {
        // Shares the separator's id, so ids cannot tell this row from a separator.
        return R.id.action_sep;
    }
    //-----------------------------------------------//

    //-----------------------------------------------//
    @Override
    public View getView(Context context, int position,
            View view, ViewGroup parent) {
        // A passed view is reused only when its id equals the layout id; otherwise a fresh row is
        // inflated.
        if ( (view) == null ||
                (view.getId() != layoutRes) ) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutRes, null);
        }

        // Found again on every call, so binding targets the spinner in the row being returned.
        spinner = (Spinner)view.findViewById(R.id.spinData);
        this.bindSpinner(selectedPosition);

        return view;
    }
    //-----------------------------------------------//

    //================  PUBLIC METHODS  ================//

    //-----------------------------------------------//
    public void setListener(SpinnerSelectionListener listener) {
        this.listener = listener;
    }
    //-----------------------------------------------//

    //-----------------------------------------------//
    public void setAdapter(NavSpinnerAdapter adapter, int position) {
        // Requires a non-null adapter, since getCount is called on it before anything is stored.
        if (position > adapter.getCount() - 1)
            position = 0;
        this.adapter = adapter;
        this.bindSpinner(position);
        selectedPosition = position;
    }
    //-----------------------------------------------//

//=================================================================================//
}
//=================================================================================//
