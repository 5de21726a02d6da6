/*
 * Edits one track's name, line width, render style, color and type, shows its distance, altitude,
 * speed and time figures, and reports the user's choice to a TrackDialogListener. The caller sets
 * the track and its flags before the dialog is shown, because onCreateDialog reads them to build
 * the view and to choose the buttons. Width, color and type are written to the track as the user
 * changes them, while name and render style are written only by saveTrack. Save, cancel, resume,
 * delete and select notify the listener, and onDismiss undoes the orientation lock taken in
 * onCreateDialog.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackRenderAdapter;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.TrackTypeAdapter;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogTitles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.text.NumberFormat;

public class TrackDialog extends DialogFragment implements ColorPickerDialog.ColorPickerListener {
    private Activity activity;
    private Track track;
    private TrackTypeAdapter typeAdapter;
    private TextView nameView, sizeView;
    private CheckBox shareBox;
    private Spinner colorSpinner;
    private ImageView colorView;
    private TrackDialogListener listener;
    private FrameLayout colorRange, typeRange;
    /**
     * True for a track that has just been recorded: the name becomes a hint, sharing is offered,
     * select and graph are hidden, and the dialog can't be cancelled.
     */
    private boolean isNew;
    private boolean isStopped;
    /**
     * When set for a new track with resume shown, no negative button is added at all.
     */
    private boolean resumeBlocked;
    /**
     * Cleared when saveTrack rejects an empty name, and set back on a good save or on dismissal.
     */
    private boolean nameValid = true;
    private boolean showResume = true;
    private boolean showDelete = true;

    public interface TrackDialogListener {
        void onTrackSaved(Track track, boolean share);
        void onTrackCancelled(Track track);
        void onTrackResumed(Track track);
        void onTrackDeleted(Track track);
        void onTrackSelected(Track track);
    }

    /**
     * Must be called before showing; showResume only matters for new tracks, where it picks Resume
     * over Cancel.
     */
    void setOptions(boolean showResume, boolean showDelete) {
        this.showResume = showResume;
        this.showDelete = showDelete;
    }

    @Override
    public void onAttach(Context inActivity) {
        super.onAttach(inActivity);
        // Make sure that container activity implement the callback interface
        try {
            // An activity that implements the listener becomes it; otherwise setListener must
            // supply one, or events are dropped.
            if (inActivity instanceof TrackDialogListener)
                this.listener = (TrackDialogListener) inActivity;
        }
        catch (ClassCastException e) {
            // The activity doesn't implement the interface
        }
    }

    public void setListener(TrackDialogListener listener) {
        this.listener = listener;
    }

    public void setTrack(Track track, boolean isNew) {
        setTrackWithFlags(track, isNew, false);
    }

    /**
     * Must run before the dialog is created, because track and the flags are read throughout
     * onCreateDialog.
     */
    public void setTrackWithFlags(Track track, boolean isNew, boolean isStopped) {
        this.track = track;
        this.isNew = isNew;
        this.isStopped = isStopped;
    }

    public void setResumeBlocked(boolean resumeBlocked) {
        this.resumeBlocked = resumeBlocked;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();
        // Paired with applyAutoOrientation in onDismiss.
        Shared.lockOrientation(activity);

        // Reused with zero fraction digits for distances and altitudes, then switched to one digit
        // for speeds.
        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setMinimumFractionDigits(0);
        fmt.setMaximumFractionDigits(0);

        // prepare view
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dview = inflater.inflate(R.layout.dialog_track, null);
        nameView = dview.findViewById(R.id.txtName);
        // For a new track the current name goes in as a hint, which saveTrack uses if the field is
        // left empty.
        if (isNew)
            nameView.setHint(track.getName());
        else
            nameView.setText(track.getName());

        if (isStopped)
            dview.findViewById(R.id.txtTrackIsStopped).setVisibility(View.VISIBLE);

        // size
        SeekBar sizeSeekBar = dview.findViewById(R.id.progSize);
        // The seek bar is offset by 5 from the width: a width of 8 sets progress 3, and progress 3
        // from the user maps back to 8.
        sizeSeekBar.setProgress(track.getWidth() - 5);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {}
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {}
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean user) {
                // Programmatic progress changes are ignored; only user drags write the width.
                if (user)
                    setTrackWidth(progress + 5);
            }
        });
        sizeView = (TextView) dview.findViewById(R.id.txtSize);
        setTrackWidth(track.getWidth());

        // type
        colorSpinner = (Spinner) dview.findViewById(R.id.spinnerColor);
        colorSpinner.setAdapter(new TrackRenderAdapter(activity));
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                updateRangeVisibility(pos);
            }
        });
        // The spinner position equals the render style code; saveTrack turns the selected position
        // back into a style with fromCode.
        colorSpinner.setSelection(track.getColorStyle().getCode());

        // track type
        Spinner trackType = (Spinner) dview.findViewById(R.id.spinTrackType);
        // Without sign support the type spinner is hidden and typeAdapter stays null, so
        // setTrackType is never reached.
        if (Shared.AppConfig.isSupportsSigns()) {
            typeAdapter = new TrackTypeAdapter(activity);
            trackType.setAdapter(typeAdapter);
            trackType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                    setTrackType(pos);
                }
            });

            // A new track starts at the default type id; the adapter maps that id to its spinner
            // position.
            int trackTypeId = isNew ? TrackType.getDefaultTrackTypeId() : track.getTrackType();
            trackType.setSelection(typeAdapter.findPosition(trackTypeId));
        }
        else trackType.setVisibility(View.GONE);

        // color
        colorView = (ImageView) dview.findViewById(R.id.imgColor);
        // Also writes the color into the track, so the swatch and the track agree from the start.
        setTrackColor(track.getColor());
        colorRange = (FrameLayout) dview.findViewById(R.id.rangeColors);
        colorRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPicker();
            }
        } );
        typeRange = (FrameLayout) dview.findViewById(R.id.rangeType);

        String sizeUnit = activity.getString(R.string.label_distance);
        // distance
        ((TextView) dview.findViewById(R.id.txtDist2d)).setText(String.format(sizeUnit, fmt.format(track.getDistance())));
        // points
        ((TextView) dview.findViewById(R.id.txtPoints)).setText(Integer.toString(track.getPointsCount()));

        // altitude
        ((TextView) dview.findViewById(R.id.txtAltMax)).setText(String.format(sizeUnit, fmt.format(track.getMaxAltitude())));
        ((TextView) dview.findViewById(R.id.txtAltMin)).setText(String.format(sizeUnit, fmt.format(track.getMinAltitude())));
        ((TextView) dview.findViewById(R.id.txtAltAsc)).setText(String.format(sizeUnit, fmt.format(track.getAscent())));
        ((TextView) dview.findViewById(R.id.txtAltDiff)).setText(String.format(sizeUnit, fmt.format(track.getAscent() + track.getDescent())));
        ((TextView) dview.findViewById(R.id.txtAltDesc)).setText(String.format(sizeUnit, fmt.format(track.getDescent())));

        // speed
        fmt.setMinimumFractionDigits(1);
        fmt.setMaximumFractionDigits(1);
        // Speeds are multiplied by 3.6 and shown with one decimal, so 2.5 displays as 9.0.
        String speedUnit = activity.getString(R.string.label_speed);
        ((TextView) dview.findViewById(R.id.txtSpeedMin)).setText(String.format(speedUnit, fmt.format(track.getMinSpeed() * 3.6)));
        ((TextView) dview.findViewById(R.id.txtSpeedAvg)).setText(String.format(speedUnit, fmt.format(track.getSpeed() * 3.6)));
        ((TextView) dview.findViewById(R.id.txtSpeedMax)).setText(String.format(speedUnit, fmt.format(track.getMaxSpeed() * 3.6)));
        // time
        ((TextView) dview.findViewById(R.id.txtTimeStart)).setText(new DateTime(track.getTime()).formatShortDateTime(activity));
        // sizeUnit is reused here as the duration format, which receives hours, minutes and
        // seconds in that order.
        sizeUnit = activity.getString(R.string.label_duration_time);
        ((TextView) dview.findViewById(R.id.txtTimeDur)).setText(formatDuration(track.getDuration(), sizeUnit));

        // The select and graph icons are hidden for new tracks and wired to their actions
        // otherwise.
        ImageView select = dview.findViewById(R.id.imgSelectTrack);
        if (isNew)
            select.setVisibility(View.GONE);
        else {
            select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTrack();
                }
            });
        }
        ImageView graph = dview.findViewById(R.id.imgGragh);
        if (isNew)
            graph.setVisibility(View.GONE);
        else {
            graph.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openGraph();
                }
            });
        }
        shareBox = (CheckBox) dview.findViewById(R.id.chkShare);
        // Sharing is offered only when saving a new track; the box value is passed to
        // onTrackSaved.
        shareBox.setVisibility(isNew ? View.VISIBLE : View.GONE);

        // create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dview);
        builder.setCancelable(false);
        // No listener is set here: the click handler is replaced in onShow, so a rejected name can
        // keep the dialog open.
        builder.setPositiveButton(R.string.label_ok, null);
        // Button choice: an existing track, or a new one with showResume off, gets Cancel; a new
        // one with showResume on gets Resume unless resumeBlocked is set, in which case it gets
        // neither.
        if (!isNew || !showResume) {
            builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    cancelEdit();
                }
            });
        }
        else if (!resumeBlocked) {
            builder.setNegativeButton(R.string.label_resume, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    resumeTrack();
                }
            });
        }

        if (showDelete)
            builder.setNeutralButton(R.string.label_delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    confirmDelete();
                }
            });

        // For new tracks the release of Back is reported as consumed, which, together with the
        // non-cancelable dialog, keeps Back from closing it.
        if (isNew)
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP; // consume
                }
            });

        // The adventure type is used when it is nonzero; otherwise the activity type picks the
        // icon.
        int actType = track.getAdventureType();
        if (actType == 0)
            actType = track.getActivityType();


        // The drawable is looked up by name, so type 3 with getTrackTypeDif 1 gives
        // activity_3_1_adv_loc; getIdentifier returns 0 when no such drawable exists.
        int iconId = activity.getResources().getIdentifier("activity_" + actType + "_" +
                track.getTrackTypeDif() + "_adv_loc", "drawable", activity.getPackageName());
        builder.setCustomTitle(DialogTitles.createTitleView(inflater, iconId, track.getName()));
        final AlertDialog dialog = builder.create();
        // Existing tracks can be closed with Back or with a tap outside; new ones can't.
        dialog.setCancelable(!isNew);
        dialog.setCanceledOnTouchOutside(!isNew);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        // Setting the buttons' click handlers after show bypasses AlertDialog's automatic dismiss,
        // so saveTrack and the delete path decide when the dialog closes.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = (((AlertDialog)dialogInterface)).getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        saveTrack();
                    }
                });
                Button neutralButton = (((AlertDialog)dialogInterface)).getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // confirmDelete always returns false, so this never dismisses; the dialog
                        // closes from deleteTrack once the user confirms.
                        if (confirmDelete())
                            dialogInterface.dismiss();
                    }
                });

            }
        });

    return dialog;
    }

    /**
     * Splits seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5. Hours are not wrapped
     * at 24.
     */
    private String formatDuration(long durationS, String format) {
        int secs = (int) (durationS % 60); durationS /= 60;
        int mins = (int) (durationS % 60); durationS /= 60;
        int hours = (int) (durationS);
        return String.format(format, hours, mins, secs);
    }

    private void cancelEdit() {
        if (listener != null)
            listener.onTrackCancelled(track);
        super.dismiss();
    }

    /**
     * Opens a yes/no confirmation that names the track; only yes reaches deleteTrack.
     */
    @SuppressLint("StringFormatMatches")
    private boolean confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View title = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, activity.getString(R.string.app_name));

        builder.setCustomTitle(title);
        builder.setMessage(activity.getString(R.string.msg_delete_track, track.getName()));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteTrack();
            }});
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
        return false;
    }

    private void deleteTrack() {
        if (listener != null) {
            try {
                // Errors thrown by the listener are swallowed, so the dialog still closes.
                listener.onTrackDeleted(track);
            } catch (Exception ignore) {}
        }
        super.dismiss();
    }

    private void saveTrack() {
        String name = nameView.getText().toString();
        // Example: a new track with an empty field and the hint Track 5 is saved as Track 5, while
        // an existing track with an empty field is rejected.
        if (isNew && name.length() == 0)
            name = nameView.getHint().toString();

        if (name.length() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = activity.getLayoutInflater();
            View title = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, activity.getString(R.string.app_name));
            builder.setCustomTitle(title);
            builder.setMessage(R.string.alert_name);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
            // Leaves the editor open and marks the name invalid.
            nameValid = false;
            return;
        }

        // Width, color and type are already on the track from their listeners; only the name and
        // the render style are written here.
        track.setName(name);
        track.setColorStyle(Shared.TrackColor.fromCode(colorSpinner.getSelectedItemPosition()));
        nameValid = true;
        if (listener != null)
            listener.onTrackSaved(track, shareBox.isChecked());
        super.dismiss();
    }

    private void resumeTrack() {
        if (listener != null)
            listener.onTrackResumed(track);
        super.dismiss();
    }

    @SuppressWarnings("EmptyMethod")
    @Override public void onColorReset() {}
    @Override public void onColorConfirmed(int color) {
        setTrackColor(color);
    }

    private void showColorPicker() {
        ColorPickerDialog cp = new ColorPickerDialog();
        cp.setListener(this);
        // Opens the picker on the track's current color; a confirmed pick comes back through
        // onColorConfirmed.
        cp.presentColor(activity, track.getColor());
        cp.show(activity.getFragmentManager(), "ColorChange");
    }

    private  void setTrackColor(int color) {
        track.setColor(color);
        colorView.setImageDrawable(new ColorDrawable(color));
        colorView.invalidate();
    }

    /**
     * Style 0 shows the color row and hides the type row; any other style does the reverse.
     */
    private void updateRangeVisibility(int colorStyle) {
        boolean showColors = colorStyle == 0;
        colorRange.setVisibility(showColors ? View.VISIBLE : View.GONE);
        typeRange.setVisibility(showColors ? View.GONE : View.VISIBLE);
    }

    private void selectTrack() {
        // A hidden track is made visible both in memory and in its tracks row before the listener
        // hears of it.
        if (!track.isVisible()) {
            track.toggleVisible();
            DatabaseWrapper db = Databases.getMainReadable();
            db.execSql("update tracks set visible = 1 where _id = " + track.getTrackId());
            db.close();
        }
        if (listener != null)
            listener.onTrackSelected(track);

        // New tracks keep the dialog open after selecting.
        if (isNew) return;
        super.dismiss();
    }

    private void setTrackType(int pos) {
        // Maps the spinner position to a type id through the adapter.
        int trackType = typeAdapter.getTypeId(pos);
        track.setTrackType(trackType);
    }

    @SuppressLint("StringFormatMatches")
    private void setTrackWidth(int size) {
        track.setWidth(size);
        sizeView.setText(String.format(activity.getString(R.string.label_width), track.getWidth()));
    }

    private void openGraph() {
        if (track == null || track.getTrackId() == 0) return;
        // The graph activity receives the track id and name as extras.
        Intent myIntent = new Intent(activity, ActivityTrackGragh.class);
        myIntent.putExtra("track_id", track.getTrackId());
        myIntent.putExtra("track_name", track.getName());
        startActivity(myIntent);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Orientation is restored and the base dismissal runs, even after a failed name check.
        nameValid = true;
        Shared.applyAutoOrientation(activity);
        super.onDismiss(dialog);
    }
}
