/*
 * Shows a dialog that cannot be cancelled, listing a sign's details for one direction sector, and
 * lets the user add, edit and remove them. setSign must be called first, because onCreateDialog
 * reads the sign and direction. The adapter is built from the sign's items filtered by that
 * direction, and each addition goes into both the adapter and the sign. Add and edit open a
 * SignItemFragment whose callbacks return here. OK passes the sign and direction to the selection
 * listener and then closes the dialog.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Диалоговое окно с перечнем всех значений на анадиграмме для текущего сектора
 */
public class SignItemsFragment extends DialogFragment implements SignItemFragment.SignItemListener, SignsAdapter.RemoveListener {

    public interface SignSelectionListener {
        void onSignSelected(Sign selectedSign, Sign.Direction selectedDirection);
    }

    private Activity activity;

    private Sign sign;
    private Sign.Direction direction; // сектор, для которого идёт редактирование перечня элементов на анадиграмме
    private SignsAdapter itemAdapter;

    private TextView emptyView;
    private ListView listView;

    private SignSelectionListener listener; // данный диалог закрыт, пользователь сделал очередной выбор

    private void addSignItem() {
        showItemDialog(null);
    }

    private void editSignItem(int position) {

        // The clicked list position maps straight to the adapter, so the child dialog edits the
        // same detail object that the list shows.
        SignDetail item = (SignDetail) itemAdapter.getItem(position);
        showItemDialog(item);
    }

    /**
     * Отображение окна редактирования данных для указанной туры на анадиграмме
     *
     * @param variant Редактируемый вариант а либо null для добавления нового
     */
    private void showItemDialog(SignDetail variant) {

        SignItemFragment fragment = new SignItemFragment();
        // The child dialog gets the sector's degrees and derives its own direction from them with
        // fromAngle.
        fragment.setSign(variant, direction.getDegrees());
        // This fragment receives the add and modify callbacks and keeps the list and the sign in
        // step.
        fragment.setListener(this);
        fragment.show(getChildFragmentManager(), "SignItem");
    }

    /**
     * Сообщаем о сделанном выборе и закрываем окно
     */
    private void commitAndDismiss() {

        if (listener != null)
            listener.onSignSelected(sign, direction);

        dismiss();
    }

    /**
     * Если список данных пуст - отображаем информационную метку, иначе - прячем её
     */
    private void updateEmptyView() {

        // The empty label and the list take turns being visible, so exactly one of them shows at a
        // time.
        if (itemAdapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        activity = super.getActivity();
        Shared.lockOrientation(activity);

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.dialog_sign_items, null);
        itemAdapter = new SignsAdapter(activity, sign.getItems().filterByDirection(direction));
        itemAdapter.setRemoveListener(this);

        emptyView = (TextView) layout.findViewById(R.id.txtNoItems);
        // The Simple sign type swaps in its own empty-list text; other types keep the text from
        // the layout.
        if (Shared.AppConfig.getSignType() == Sign.Type.Simple)
            emptyView.setText(R.string.sign_items_no_simple);

        listView = (ListView) layout.findViewById(R.id.list);
        listView.setAdapter(itemAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editSignItem(position);
            }
        });

        updateEmptyView();

        dialog.setView(layout);
        dialog.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                commitAndDismiss();
            }
        });
        dialog.setNeutralButton(R.string.label_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // привязываемся к кнопке "создание" в onStart
            }
        });

        dialog.setCustomTitle(DialogTitles.createTitleView(inflater, direction.getIcon(), super.getString(R.string.sign_items)));

        // создание окна и запрет на закрытие по нажатию за его границами или на кнопку "Назад"
        AlertDialog result = dialog.create();
        super.setCancelable(false);
        result.setCancelable(false);
        result.setCanceledOnTouchOutside(false);
        // The soft keyboard stays hidden when the dialog opens, because this screen has no text
        // input of its own.
        result.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return result;
    }

    public void setListener(SignSelectionListener listener) {
        this.listener = listener;
    }

    public void setSign(Sign sign, int rotation) {
        this.sign = sign;
        this.direction = Sign.Direction.fromAngle(rotation);
    }

    @Override
    public void onSignItemAdded(SignDetail item) {
        // The item is added to both targets because the adapter was built from the
        // filterByDirection result rather than from the sign's list itself.
        itemAdapter.addItem(item);
        sign.getItems().add(item);
        updateEmptyView();
    }

    @Override
    public void onSignRemoved(SignDetail item) {
        // Only the sign's items change here; this method does not touch the adapter's rows.
        sign.removeItem(item);
        updateEmptyView();
    }

    @Override
    public void onSignItemModified(SignDetail item) {
        // The child dialog edited the shared detail object in place, so redrawing the list is
        // enough.
        itemAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null)
            return;

        // Replacing the neutral button's listener lets Add open the child dialog without closing
        // this one.
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSignItem();
            }
        });
    }
}
