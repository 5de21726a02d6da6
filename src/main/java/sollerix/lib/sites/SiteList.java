package sollerix.lib.sites;

import sollerix.lib.AppBase;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list of Site rows read from the sites table. Every loader returns null when no readable
 * database exists, and an empty list when no rows match.
 */
public class SiteList extends ArrayList<Site>
{
  /**
   ************************************************************************************************************************************
   * Load a list of all sites from the database table
   ***********************************************************************************************************************************
   */
  public static SiteList loadSites(boolean onlyFavorites)
  {
    // Get the database
    DatabaseWrapper db=Databases.getSitesReadable();
    if (db==null)
      return null;

    // Create an empty list
    SiteList list=new SiteList();

    String sql="select * from sites";

    // Favorites are stored as 1 in the favorite column.
    if (onlyFavorites)
      sql+=" where favorite = 1";

    Cursor cursor=db.query(sql, null);
    while (cursor.moveToNext())
    {
      Site site=AppBase.getInstance().createSite();
      site.loadFromCursor(cursor);
      list.add(site);
    }
    cursor.close();

    // Close the database
    db.close();

    return list;
  }

  /**
   ************************************************************************************************************************************
   * Load the POIs of a region from the database
   ***********************************************************************************************************************************
   */
  public static SiteList loadByRegion(long regionId)
  {
    // Get the database
    DatabaseWrapper db=Databases.getSitesReadable();
    if (db==null)
      return null;

    // Create an empty list
    SiteList list=new SiteList();

    String sql="select * from sites where region_id = "+regionId;

    // 1002 stands for all regions, so the region filter is dropped.
    if (1002L==regionId)
      sql="select * from sites";

    Cursor cursor=db.query(sql, null);
    while (cursor.moveToNext())
    {
      Site site=AppBase.getInstance().createSite();
      site.loadFromCursor(cursor);

      // Sub type 890 is left out of region lists, including the all-regions case.
      if (site.getSubType()==890)
        continue;

      list.add(site);
    }
    cursor.close();

    // Close the database
    db.close();

    return list;
  }

  /**
   ************************************************************************************************************************************
   * Load the POIs for the selected type of point
   * @param subType the type of point to load
   ***********************************************************************************************************************************
   */
  public static SiteList loadBySubType(int subType)
  {
    // Get the database
    DatabaseWrapper db=Databases.getSitesReadable();
    if (db==null)
      return null;

    // Create an empty list
    SiteList list=new SiteList();

    // Load by type, unless it is 1002 (all sites)
    String sql="select * from sites where sub_type = "+subType;
    // The 890 skip below applies only to 1002, so asking for 890 directly still returns those
    // sites.
    if (subType==1002)
      sql="select * from sites";

    Cursor cursor=db.query(sql, null);
    while (cursor.moveToNext())
    {
      Site site=AppBase.getInstance().createSite();
      site.loadFromCursor(cursor);

      // Skip sites of sub type 890 unless explicitly requested
      if (subType==1002&&
          site.getSubType()==890)
        continue;

      list.add(site);
    }
    cursor.close();

    // Close the database
    db.close();

    return list;
  }

  /**
   ************************************************************************************************************************************
   * Load the visible POIs from the database
   ***********************************************************************************************************************************
   */
  public static SiteList loadVisible()
  {
    // Get the database
    DatabaseWrapper db=Databases.getSitesReadable();
    if (db==null)
      return null;

    // Create an empty list
    SiteList list=new SiteList();

    // Build the SQL query
    String sql="select * from sites";

    // Read the settings
    Preferences preferences=Preferences.getInstance();
    // Both settings default to 1002, so with neither set every site is loaded.
    long visibleRegion=preferences.getLong(
        "prefs_site_visible_region",1002L);
    long visibleType=preferences.getLong(
        "prefs_site_visible_type",1002L);

    // A filter applies only when both settings differ from 1002, and then only one of them is
    // used. For example, region 0 and type 5 give "where sub_type = 5", while region 7 and type 5
    // give "where region_id = 7".
    if (visibleRegion!=1002L&&
        visibleType!=1002L)
    {
      // Filter by type when the region is 0, else by region
      sql+=" where ";
      if (visibleRegion==0)
        sql+="sub_type = "+visibleType;
      else
        sql+="region_id = "+visibleRegion;
    }

    Cursor cursor=db.query(sql, null);
    while (cursor.moveToNext())
    {
      Site site=AppBase.getInstance().createSite();
      site.loadFromCursor(cursor);

      // Skip sites of sub type 890
      if (site.getSubType()==890)
        continue;

      list.add(site);
    }
    cursor.close();

    // Close the database
    db.close();

    return list;
  }

  /**
   ************************************************************************************************************************************
   * Initialize bearings for POIs in the list based on current location
   * @param location the current location
   ***********************************************************************************************************************************
   */
  public void updateBearings(TrackPoint location)
  {
    // Loop over all POIs in the list
    for (Site site : this)
    {
      // Initialize the bearing from the current position
      site.initBearing(location);
    }
  }

  /**
   ***********************************************************************************************************************************
   * Sort by name
   ***********************************************************************************************************************************
   */
  public void sortByName()
  {
    // Name order here is case-sensitive, so "Zeta" sorts before "alpha".
    Collections.sort(this,new SiteComparator(Pois.SortOrder.Name));
  }

  /**
   ***********************************************************************************************************************************
   * Sort by name or distance
   * @param order the order to sort with
   ***********************************************************************************************************************************
   */
  public void sortBy(Pois.SortOrder order)
  {
    Collections.sort(this,new SiteComparator(order));
  }

  /**
   ************************************************************************************************************************************
   * POI comparator function (sort by name, sort by distance)
   ***********************************************************************************************************************************
   */
  private class SiteComparator implements Comparator<Site>
  {
    /**
     *********************************************************************************************************************************
     * The sort order
     ********************************************************************************************************************************
     */
    private Pois.SortOrder order;

    /**
     *********************************************************************************************************************************
     * Constructor
     * @param order the order to sort with
     ********************************************************************************************************************************
     */
    SiteComparator(Pois.SortOrder order)
    {
      this.order=order;
    }

    /**
     * A distance of 0 is taken to mean no location yet. Such pairs fall back to a case-insensitive
     * name order, unlike the case-sensitive Name order.
     */
    @Override
    public int compare(Site lhs, Site rhs)
    {
      // Sort by name
      if (order==Pois.SortOrder.Name)
        return lhs.getName().compareTo(rhs.getName());

      // Sort by distance
      // Make sure there is a location available
      if (lhs.getDistance()==0||
          rhs.getDistance()==0)
        return lhs.getName().compareToIgnoreCase(rhs.getName());

      // Equal distances return 0, and Collections.sort is stable, so such sites keep their
      // previous order.
      if (lhs.getDistance()<rhs.getDistance())
        return -1;
      else if (lhs.getDistance()>rhs.getDistance())
        return 1;
      else
        return 0;
    }
  }
}
