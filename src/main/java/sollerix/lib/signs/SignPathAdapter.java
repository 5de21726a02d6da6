package sollerix.lib.signs;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

/**
 * Lists every path stored in sign_paths with a check mark. The selection is carried between
 * reloads by label, not by object.
 */
public class SignPathAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private SignPathList paths;

    /**
     * Конструктор для построения списка вариантов с возможностью отметки выбранных элементов
     *
     * @param context Контекст для получения LayoutInflater
     * @param names   Массив наименований для отметки соответствующих вариантов (может быть null)
     */
    public SignPathAdapter(Context context, String[] names) {

        this.inflater = LayoutInflater.from(context);
        this.paths = new SignPathList();

        // The constructor reads the paths from the database, and only then can the given names be
        // marked.
        markSelected(names);
    }

    private void markSelected(String[] names) {

        if (names == null)
            return;

        // Each name is trimmed and compared with every label. All equal labels are marked, and
        // names with no match are ignored.
        for (String name : names) {

            String trimmed = name.trim();
            for (SignPath path : paths) {
                if (path.getLabel().equals(trimmed))
                    path.setSelected(true);
            }
        }
    }

    /**
     * Составное значение для всех отмеченных вариантов
     *
     * @return Возвращает запятую-разделённый перечень значений
     */
    public String joinSelected() {

        // For example, selected labels "1" and "2a" give "1,2a". With nothing selected the result
        // is "".
        String result = "";

        for (SignPath path : paths) {

            if (path.isSelected()) {

                if (result.length() > 0)
                    result += ",";

                result += path.getLabel();
            }
        }
        return result;
    }

    /**
     * Перечитывает список вариантов, сохраняя отметки, и дополнительно отмечает указанный элемент
     *
     * @param id Идентификационный номер элемента для отметки либо 0, если отмечать нечего
     * @return Возвращает массив названий выбранных путей
     */
    public String[] selectById(long id) {

        // сохраним текущее состояние и перезагрузим список
        String[] selected = joinSelected().split(",");
        paths.reload();
        markSelected(selected);

        // и отметим добавленное значение (при наличии)
        if (id != 0) {

            // Only the first path with this id is marked.
            for (SignPath path : paths) {

                if (path.getId() == id) {
                    path.setSelected(true);
                    break;
                }
            }
        }

        super.notifyDataSetChanged();
        return joinSelected().split(",");
    }

    public void togglePath(int index) {

        paths.get(index).toggleSelected();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int index) {
        return paths.get(index);
    }

    @Override
    public long getItemId(int index) {
        return paths.get(index).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        SignPath item = paths.get(position);
        ViewHolder holder = null;

        // если Layout рабочей строки уже создан, он нам подойдёт только в том случае,
        // если он предназначен для элемента с тем же идентификатором

        if (view != null) {

            holder = (ViewHolder) view.getTag();
            if (holder.id != item.getId())
                view = null;
        }

        // если Layout для строки не существует - перечитываем его из разметки
        if (view == null) {

            view = inflater.inflate(R.layout.list_item_sign_path, null);

            holder = new ViewHolder();
            holder.id = item.getId();
            holder.checkBox = (CheckBox) view.findViewById(R.id.chkPath);

            view.setTag(holder);
        }

        // The check state and the label are set on every call, because the row may have been
        // recycled.
        holder.checkBox.setChecked(item.isSelected());
        holder.checkBox.setText(item.getLabel());

        return view;
    }

    /**
     * Вспомогательный класс, использующийся для хранения значений, актуальных для текущей строки списка
     */
    private class ViewHolder {
        public long id;
        public CheckBox checkBox;
    }
}
