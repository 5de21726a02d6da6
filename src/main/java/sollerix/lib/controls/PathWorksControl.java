/*
 * Shows one row per path work type, each with a StateButton and a status image, and keeps them in
 * step with the per-type values stored in Tracker. init inflates control_path_record, finds the
 * seven rows, binds each button to work type numbers 1 to 7, then calls update. update hides rows
 * whose TrackWorkType is not visible and checks the buttons whose Tracker value is nonzero. A
 * click either opens a popup of intensity options built by WorkOptionAdapter or, when the
 * intensity preference is off, toggles the value between 0 and 1.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.work.TrackWorkType;
import sollerix.lib.tracking.Tracker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class PathWorksControl extends LinearLayout {
    private LinearLayout controlsFrame;

    private RelativeLayout bushRow, prunningRow, broachingRow, wideningRow,
            levelingRow, formationRow, cobbleRow;

    private StateButton bushButton, prunningButton, broachingButton, wideningButton,
            levelingButton, formationButton, cobbleButton;

    public PathWorksControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PathWorksControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.control_path_record, this, true);

        // Rows and buttons are looked up inside this frame, and update later sets its weight sum.
        controlsFrame = (LinearLayout)super.findViewById(R.id.frameControls);

        // Construct
        bushRow = (RelativeLayout)controlsFrame.findViewById(R.id.rel1);
        prunningRow = (RelativeLayout)controlsFrame.findViewById(R.id.rel2);
        broachingRow = (RelativeLayout)controlsFrame.findViewById(R.id.rel3);
        wideningRow = (RelativeLayout)controlsFrame.findViewById(R.id.rel4);
        levelingRow = (RelativeLayout)controlsFrame.findViewById(R.id.rel5);
        formationRow = (RelativeLayout)controlsFrame.findViewById(R.id.rel6);
        cobbleRow = (RelativeLayout)controlsFrame.findViewById(R.id.rel7);

        // The third argument is the integer passed to Tracker as the work type for that button.
        bushButton = bindButton(R.id.btn1, R.id.img1, 1);
        prunningButton = bindButton(R.id.btn2, R.id.img2, 2);
        broachingButton = bindButton(R.id.btn3, R.id.img3, 3);
        wideningButton = bindButton(R.id.btn4, R.id.img4, 4);
        levelingButton = bindButton(R.id.btn5, R.id.img5, 5);
        formationButton = bindButton(R.id.btn6, R.id.img6, 6);
        cobbleButton = bindButton(R.id.btn7, R.id.img7, 7);

        update();
    }

    /**
     * Apply selected work intensity to button's UI depending on work intensity
     * @param button Subject button
     * @param workType Work type (Tracker index)
     * @param option Selected option to apply
     * @param img Status image
     */
    private void applyState(StateButton button, int workType, WorkOption option, ImageView img) {
        // Stores the chosen value first, then shows it: any nonzero value checks the button, and
        // the option's status icon replaces the image.
        Tracker.setPathValue(workType, option.value);
        button.setChecked(option.value != 0);
        img.setImageResource(option.statusIcon);
    }

    /**
     * Method to be called when state button has clicked
     * @param button Button clicked
     * @param workType Work type of subject button
     * @param img Status image
     */
    private void onButtonClick(final StateButton button, final int workType, final ImageView img) {
        // The preference is read on every click, so a change takes effect on the next tap.
        final boolean fullIntensity = Preferences.getInstance().isWorkIntensity();
        int wi = 0;

        if (fullIntensity) {
            // The adapter receives the current Tracker value so that it can highlight and disable
            // that option. For example, with value 2 the list shows 3, 2, 1, 0, with 2 disabled.
            final WorkOptionAdapter adapter = new WorkOptionAdapter(super.getContext(), Tracker.getPathValue(workType));
            final ListPopupWindow popup = new ListPopupWindow(super.getContext());

            popup.setAnchorView(button);
            popup.setAdapter(adapter);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The clicked position maps directly to an option in the adapter's list order.
                    applyState(button, workType, (WorkOption) adapter.getItem(i), img);
                    popup.dismiss();
                }
            });

            popup.show();
        } else {
            // In toggle mode a checked button goes to 0 and an unchecked one goes to 1, whatever
            // intensity was stored before.
            wi = (button.isChecked()) ? 0 : 1;
            Tracker.setPathValue(workType, wi);
            button.setChecked(wi != 0);
        }
    }

    /**
     * Pairs a stored intensity value with its popup icon and its status icon.
     */
    private class WorkOption {
        int value;
        int menuIcon;
        int statusIcon;

        WorkOption(int value, int menuIcon, int statusIcon) {
            this.value = value;
            this.menuIcon = menuIcon;
            this.statusIcon = statusIcon;
        }
    }

    private class WorkOptionList extends ArrayList<WorkOption> {
        void addOption(int value, int menuIcon, int statusIcon) {
            super.add(new WorkOption(value, menuIcon, statusIcon));
        }
    }

    /**
     * Lists intensities from 3 down to 1 and adds 0 only when a value is set. For an unset type
     * the list is 3, 2, 1, so clearing is offered only when there is something to clear.
     */
    private class WorkOptionAdapter extends BaseAdapter {
        private int selectedValue;
        private LayoutInflater inflater;
        private WorkOptionList options;

        WorkOptionAdapter(Context context, int selectedValue) {
            this.inflater = LayoutInflater.from(context);
            this.selectedValue = selectedValue;
            this.options = new WorkOptionList();

            options.addOption(3, R.drawable.ic_mnu_path_work_3, R.drawable.ic_status_path_work_3);
            options.addOption(2, R.drawable.ic_mnu_path_work_2, R.drawable.ic_status_path_work_2);
            options.addOption(1, R.drawable.ic_mnu_path_work_1, R.drawable.ic_status_path_work_1);

            // The "off" option is only offered when a value is set
            if (selectedValue != 0) {
                options.addOption(0, R.drawable.ic_mnu_path_work_0, R.drawable.ic_status_path_work_0);
            }
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int i) {
            return options.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the intensity value itself, not the position.
            return options.get(i).value;
        }

        private class ViewHolder {
            int position;
            ImageView icon;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            WorkOption option = options.get(position);
            ViewHolder holder = null;

            // A recycled view is kept only if it was built for this same position; otherwise a
            // fresh one is inflated, so the selected background set below never carries over to
            // another option.
            if (view != null) {
                holder = (ViewHolder) view.getTag();

                if (holder.position != position) {
                    view = null;
                    holder = null;
                }
            }

            if (view == null) {
                view = inflater.inflate(R.layout.list_item_work_type_value, null);
                holder = new ViewHolder();
                holder.position = position;
                holder.icon = (ImageView) view.findViewById(R.id.img);
                view.setTag(holder);
            }

            holder.icon.setImageResource(option.menuIcon);

            // Only the current value gets the checked background. Other rows keep the layout's
            // default, because reused views always belong to the same position.
            if (option.value == selectedValue) {
                view.setBackgroundResource(R.drawable.state_button_checked_normal);
            }

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // The current value cannot be picked again, so a click fires only for a different
            // intensity.
            return options.get(position).value != selectedValue;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returns false because isEnabled can return false for the selected row.
            return false;
        }
    }

    /**
     * Looks the image up from this view and shows the icon for intensity 0.
     */
    private void resetStatusImage(int id) {
        final ImageView img = (ImageView) super.findViewById(id);
        img.setImageResource(R.drawable.ic_status_path_work_0);
    }

    /**
     * Unchecks every button and resets each status image. Tracker values are not changed, so a
     * later update checks again every button whose stored value is nonzero.
     */
    public void uncheckAll() {
        bushButton.setChecked(false);
        prunningButton.setChecked(false);
        broachingButton.setChecked(false);
        wideningButton.setChecked(false);
        levelingButton.setChecked(false);
        formationButton.setChecked(false);
        cobbleButton.setChecked(false);

        resetStatusImage(R.id.img1);
        resetStatusImage(R.id.img2);
        resetStatusImage(R.id.img3);
        resetStatusImage(R.id.img4);
        resetStatusImage(R.id.img5);
        resetStatusImage(R.id.img6);
        resetStatusImage(R.id.img7);
    }

    /**
     * Bind click event to state button on view.
     *
     * @param buttonResource Button ID
     * @param imageResource Image ID
     * @param workType Work type value
     * @return Button object
     */
    private StateButton bindButton(int buttonResource, int imageResource, final int workType) {
        final StateButton button = (StateButton) controlsFrame.findViewById(buttonResource);
        final ImageView img = (ImageView) controlsFrame.findViewById(imageResource);

        // The listener is attached only if the layout contains the button; the lookup result is
        // returned either way.
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onButtonClick(button, workType, img);
                }
            });
        }

        return button;
    }

    /**
     * Apply work type
     * @param layout Layout to show / hide
     * @param button Work type button
     * @param workType Source work type
     * @return Weight to apply to parent layout
     */
    private int applyWorkType(RelativeLayout layout, StateButton button, TrackWorkType workType) {
        // Returns 1 for a visible row and 0 for a hidden one, so update can add the results up
        // into the frame's weight sum.
        boolean visible = workType.isVisible();
        layout.setVisibility(visible ? VISIBLE : GONE);
        button.setChecked(Tracker.getPathValue(workType.getCode()) != 0);
        return visible ? 1 : 0;
    }

    /**
     * Apply current action
     */
    public void update() {
        // Determine visible work types and adjust layout size
        int iWeight = applyWorkType(bushRow, bushButton, TrackWorkType.Bush);
        iWeight += applyWorkType(prunningRow, prunningButton, TrackWorkType.Prunning);
        iWeight += applyWorkType(broachingRow, broachingButton, TrackWorkType.Broaching);
        iWeight += applyWorkType(wideningRow, wideningButton, TrackWorkType.Widening);
        iWeight += applyWorkType(levelingRow, levelingButton, TrackWorkType.Leveling);
        iWeight += applyWorkType(formationRow, formationButton, TrackWorkType.Formation);
        iWeight += applyWorkType(cobbleRow, cobbleButton, TrackWorkType.Cobble);

        // The weight sum equals the number of visible rows: for example 5 when two work types are
        // hidden, and 0 if none is visible.
        controlsFrame.setWeightSum(iWeight);
    }
}
