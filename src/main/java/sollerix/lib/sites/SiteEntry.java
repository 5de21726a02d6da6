package sollerix.lib.sites;

import android.graphics.drawable.Drawable;

public class SiteEntry
{
  private int subType;
  private Drawable icon;
  /**
   * Starts empty rather than null, so the name sort can compare entries whose name was never set.
   */
  private String name="";

  private int regionId;

  public SiteEntry(int subType, int regionId, Drawable icon)
  {
    this.subType=subType;
    this.regionId=regionId;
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

  public int getRegionId()
  {
    return regionId;
  }

  public void setName(String v)
  {
    name=v;
  }
}
