/*
 * Shows a dialog that cannot be cancelled, where the user edits a sign detail's icon, native and
 * English names, comment and paths. setSign must be called before the dialog is shown: it stores
 * the detail to edit (or null for a new one) and derives the direction from the rotation.
 * onCreateDialog builds the views and, in edit mode, fills them from the detail. The OK button is
 * rewired in onStart, so a blank name keeps the dialog open with an alert. After a successful
 * save, the listener is told whether the detail was added or modified, and the names are stored
 * for later autocomplete.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.signs.autocomplete.AutoCompleteView;
import sollerix.lib.signs.autocomplete.AutoCompleteWatcher;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Модальное диалоговое окно для добавления или редактирования пикета/точки на анадиграмме
 */
public class SignItemFragment extends DialogFragment {


    public interface SignItemListener {
        void onSignItemAdded(SignDetail item);

        void onSignItemModified(SignDetail item);
    }

    private Activity activity;

    private Sign.Direction direction;
    private SignDetail editedSign; // null - добавление нового, иначе редактируем существующий

    private SignIconAdapter iconAdapter;
    private Spinner signSpinner;

    private TextView nameView;
    private TextView nameEnView;
    private TextView commentView;
    private TextView pathView;

    private SignItemListener listener; // для последующих реакций на изменение данных об анадиграмме

    /**
     * Закрытие окна без сохранения изменений
     */
    private void dismissDialog() {
        dismiss();
    }

    /**
     * Each field gets its own watcher tied to a search type, and the clicked listener receives the
     * suggestion the user picks.
     */
    private AutoCompleteView findAutoCompleteView(View parent, int viewId, SearchData.SearchType searchType, AutoCompleteWatcher.SearchListener clicked) {

        AutoCompleteView result = (AutoCompleteView) parent.findViewById(viewId);
        AutoCompleteWatcher watcher = new AutoCompleteWatcher(searchType, activity, result, clicked);
        result.addTextChangedListener(watcher);
        return result;
    }

    /**
     * Отображение диалогового окна для выбора путей
     */
    private void showPathEditor() {

        // The path dialog starts from the path field's current text and writes its result back
        // only to that field; the detail itself changes only when OK succeeds.
        PathListDialog dialog = new PathListDialog();
        dialog.setPaths(pathView.getText().toString());
        dialog.setOnPathsChangedListener(new PathListDialog.OnPathsChangedListener() {
            @Override
            public void onChanged(String paths) {
                pathView.setText(paths);
            }
        });
        dialog.show(getChildFragmentManager(), "EDITPATHS");
    }

    /**
     * Перед сохранением проверяем наименование (не пустое)
     */
    private void saveSign() {

        // при необходимости, создаём экземпляр данных
        boolean isNew = (editedSign == null);
        // A new detail is created before the check so the fields can be copied into it. On a blank
        // name it is discarded again, so a later OK is still reported as an add.
        if (isNew) {
            editedSign = new SignDetail(direction);
        }

        // Only the native name is trimmed, and only it is checked. The English name, comment and
        // paths are stored exactly as typed.
        String name = nameView.getText().toString().trim();
        if (name.length() == 0) {
            if (isNew)
                editedSign = null;
            showAlert(R.string.alert_name);
            nameView.requestFocus();
            return;
        }

        // The spinner's selected item id is stored as the icon, and onCreateDialog maps it back to
        // a position with findPositionOfType.
        editedSign.setIcon((int) signSpinner.getSelectedItemId());
        editedSign.setNameNat(name);
        editedSign.setNameEn(nameEnView.getText().toString());
        editedSign.setComment(commentView.getText().toString());
        editedSign.setPaths(pathView.getText().toString());

        // isNew picks the callback: a detail passed in through setSign is reported as modified,
        // and one created here is reported as added.
        if (listener != null) {
            if (isNew)
                listener.onSignItemAdded(editedSign);
            else
                listener.onSignItemModified(editedSign);
        }

        // запомним данные для автозаполнения при последующем вводе
        SearchData.saveEntry(editedSign.getNameNat(), editedSign.getNameEn());

        dismiss();
    }

    /**
     * Отображение системного окна для сообщения пользователю
     *
     * @param messageId Идентификатор строковой записи с сообщением пользователю
     */
    private void showAlert(int messageId) {

        // The alert uses the app title with the launcher icon, and its message is padded with a
        // newline on each side.
        View titleView = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
        new AlertDialog.Builder(activity).setMessage("\n" + super.getString(messageId) + "\n").setPositiveButton(R.string.label_ok, null).setCustomTitle(titleView).show();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The activity is kept because showAlert and the autocomplete watchers need it after this
        // method returns.
        activity = super.getActivity();

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.dialog_sign_item, null);

        // создание и назначение адаптера для выбора пиктограммы
        iconAdapter = new SignIconAdapter(activity);
        signSpinner = (Spinner) layout.findViewById(R.id.spinSign);
        signSpinner.setAdapter(iconAdapter);

        // Picking a native-name suggestion fills the English field with the paired value, and the
        // English field below does the reverse.
        nameView = findAutoCompleteView(layout, R.id.txtName, SearchData.SearchType.Native, new AutoCompleteWatcher.SearchListener() {
            @Override
            public void onQueryChanged() {

            }

            @Override
            public void onItemSelected(String value) {
                nameEnView.setText(value);
            }
        });

        nameEnView = findAutoCompleteView(layout, R.id.txtNameEn, SearchData.SearchType.English, new AutoCompleteWatcher.SearchListener() {
            @Override
            public void onQueryChanged() {

            }

            @Override
            public void onItemSelected(String value) {
                nameView.setText(value);
            }
        });

        commentView = (TextView) layout.findViewById(R.id.txtComment);

        pathView = (TextView) layout.findViewById(R.id.txtPath);
        // Tapping the path field opens the path editor instead of editing the text directly.
        pathView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPathEditor();
            }
        });

        dialog.setView(layout);
        // The empty handler only makes the OK button appear. onStart replaces its click listener,
        // so a failed name check does not close the dialog.
        dialog.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog();
            }
        });

        // если диалог запущен для редактирования - заполняем поля значениями
        if (editedSign != null) {

            // Fields are filled only in edit mode. The autocomplete watchers are already attached
            // at this point, so these setText calls also reach them.
            signSpinner.setSelection(iconAdapter.findPositionOfType(editedSign.getIcon()));
            nameView.setText(editedSign.getNameNat());
            nameEnView.setText(editedSign.getNameEn());
            commentView.setText(editedSign.getComment());
            pathView.setText(editedSign.getPaths());
        }

        // The title icon comes from direction, which is set only by setSign, so setSign has to run
        // before the dialog is created.
        dialog.setCustomTitle(DialogTitles.createTitleView(inflater, direction.getIcon(), super.getString(R.string.app_name)));

        // создание окна и запрет на закрытие по нажатию за его границами или на кнопку "Назад"
        AlertDialog result = dialog.create();
        super.setCancelable(false);
        result.setCancelable(false);
        result.setCanceledOnTouchOutside(false);
        return result;
    }

    public void setListener(SignItemListener listener) {
        this.listener = listener;
    }

    /**
     * @param data     Точка на анадиграмме, содержащая название/путь для редактирования. Если null - добавление новой точки
     * @param rotation Угол, по которому определяется направление
     */
    public void setSign(SignDetail data, int rotation) {
        editedSign = data;
        direction = Sign.Direction.fromAngle(rotation);
    }

    @Override
    public void onStart() {
        super.onStart();

        // With no dialog there is no button to rewire, so the method returns early.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null)
            return;

        // Setting the button's own click listener bypasses the automatic dismiss of AlertDialog;
        // saveSign calls dismiss itself only after the name passes the check.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSign();
            }
        });
    }
}
