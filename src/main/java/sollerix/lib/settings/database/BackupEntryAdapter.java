/*
 * Turns an array of backup files into list rows showing each file's name and its last-modified
 * time as a short date and time. Each row keeps its text views in a ViewHolder tag, and an item's
 * id is simply its position.
 */
package sollerix.lib.settings.database;

import sollerix.lib.R;
import sollerix.lib.utils.DateTime;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

public class BackupEntryAdapter extends BaseAdapter
{
  private Context context;
  private LayoutInflater inflater;

  private File[] files;


  private class ViewHolder
  {
    /**
     * The row position this view was built for, used to decide whether a recycled view may be
     * reused.
     */
    private int position;

    private TextView nameView;
    private TextView dateView;
  }


  public BackupEntryAdapter(Context context, File[] files)
  {
    this.context = context;
    this.inflater = LayoutInflater.from(context);

    this.files = files;
  }


  @Override
  public int getCount()
  {
    // The array must not be null; its length is the row count.
    return files.length;
  }


  @Override
  public Object getItem(int which)
  {
    return files[which];
  }


  @Override
  public long getItemId(int position)
  {
    return (long)position;
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    TextView txt;
    View view;
    BackupEntryAdapter.ViewHolder vh = null;

    File curFile = files[position];

    view = convertView;
    if(view != null)
    {
      // check if holder ok
      vh = (ViewHolder)view.getTag();
      if(vh != null)
      {
        // A recycled view is kept only when its holder was built for this same position; otherwise
        // a new row is inflated, so a row moved to another position is never reused.
        if(vh.position != position)
        {
          // list view scrolled -> build new
          view = null;
          vh = null;
        }
      }
    }

    if(view == null)
    {
      view = inflater.inflate(R.layout.list_item_restore, null);

      vh = new ViewHolder();
      vh.position = position;

      vh.nameView = (TextView)view.findViewById(R.id.txtName);
      vh.dateView = (TextView)view.findViewById(R.id.txtDate);

      view.setTag(vh);
    }

    txt = vh.nameView;
    txt.setText(curFile.getName());

    txt = vh.dateView;
    // lastModified gives milliseconds since the epoch, which DateTime formats as a short date and
    // time using the context.
    DateTime dateTime = new DateTime(curFile.lastModified());
    txt.setText(dateTime.formatShortDateTime(this.context));

    return view;
  }
}
