package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackingActivity;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner rows of the tracking activity types. In initial mode the first row, id 0, stands for no
 * fixed type.
 */
public class ActivityTypeAdapter extends ArrayAdapter<ActivityTypeAdapter.ActivityTypeItem>
{
  public static class ActivityTypeItem
  {
    public final int id;
    private final String title;

    ActivityTypeItem(int id, String title)
    {
      this.id = id;
      this.title = title;
    }

    @Override
    public String toString()
    {
      return title;
    }
  }


  public ActivityTypeAdapter(Context context, boolean isInitial)
  {
    super(context, android.R.layout.simple_spinner_item);
    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    if(isInitial)
    {
      add(new ActivityTypeItem(0, context.getString(R.string.prefs_tracking_profile_question)));
    }
    for(TrackingActivity.ActivityType type : TrackingActivity.ActivityType.values())
    {
      add(new ActivityTypeItem(type.getCode(), context.getString(type.getTitleRes())));
    }
  }


  /**
   * A null or unlisted type gives the first row.
   */
  public int findPosition(TrackingActivity.ActivityType type)
  {
    for(int i = 0; type != null && i < getCount(); i++)
    {
      if(getItem(i).id == type.getCode())
      {
        return i;
      }
    }
    return 0;
  }
}
