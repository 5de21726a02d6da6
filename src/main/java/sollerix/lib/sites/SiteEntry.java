/*
 * Holds one entry per site sub-type: the sub-type number, a name resource id and an icon, plus a
 * display name that stays empty until setName fills it.
 */
package sollerix.lib.sites;

import android.graphics.drawable.Drawable;

public class SiteEntry
{
  private int subType;
  private Drawable icon;
  private String name="";

  private int nameRes;

  public SiteEntry(int subType, int nameRes, Drawable icon)
  {
    this.subType=subType;
    this.nameRes=nameRes;
    this.icon=icon;
  }

  public Drawable getIcon()
  {
    return icon;
  }

  public int getSubType()
  {
    return subType;
  }

  public String getName()
  {
    return name;
  }

  public int getNameRes()
  {
    return nameRes;
  }

  public void setName(String v)
  {
    name=v;
  }
}
