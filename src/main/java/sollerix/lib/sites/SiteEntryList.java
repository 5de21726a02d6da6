package sollerix.lib.sites;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SiteEntryList extends ArrayList<SiteEntry>
{
  /**
   ********************************************************************************************************************************
   * Sort site types by name
   ***********************************************************************************************************************************
   */
  public void sortEntries()
  {
    Collections.sort(this,new EntryComparator());
  }

  /**
   ************************************************************************************************************************************
   * Sort site types by name
   ***********************************************************************************************************************************
   */
  private class EntryComparator implements Comparator<SiteEntry>
  {
    /**
     * Sub types below 1001 sort by name among themselves; an entry at 1001 or above sorts after
     * any entry below 1001.
     */
    @Override
    public int compare(SiteEntry lhs, SiteEntry rhs)
    {
      // Entries with a sub type of 1001 or above must always be last in
      // the list
      if (lhs.getSubType() < 1001 &&
          rhs.getSubType() < 1001)
        return lhs.getName().compareTo(rhs.getName());
      else if (lhs.getSubType() < 1001)
        return -1;
      else
        return 1;
    }
  }

  /**
   ************************************************************************************************************************************
   * Load the list of site entries from a region list
   * @param regions the list of regions
   ***********************************************************************************************************************************
   */
  public void loadFromRegions(RegionList regions)
  {
    // Clear the list
    super.clear();

    Site firstSite=null;

    // Get all POI subtypes for all regions in the list
    for (Region2 region : regions)
    {
      for (Site site : region.getSites())
      {
        if (firstSite==null)
          firstSite=site;

        int subType=site.getSubType();

        // Search the entries if they already exist
        boolean exists=false;
        // Only the first site seen for a sub type creates an entry, so its icon and value stand
        // for every site of that type.
        for (SiteEntry i : this)
        {
          if (i.getSubType()==subType)
          {
            exists=true;
            break;
          }
        }

        if (!exists)
        {
          // The entry's name resource is the plural name of the site's category, or the singular
          // one when the plural is 0.
          int nameRes=site.getPluralNameRes();
          if (nameRes==0)
            nameRes=site.getNameRes();

          // Add the entry
          super.add(new SiteEntry(
              subType,
              nameRes,
              site.getButtonDrawable()));
        }
      }
    }

    // Make sure there is at least one site
    if (firstSite==null)
      return;

    // Add a category that selects all sites
    SiteEntry entry=firstSite.buildAllSitesItem(1002);
    // The all-sites item is built with 1002, the value the SiteList loaders read as no filter. It
    // is never added when the regions hold no sites at all.
    super.add(entry);
  }
}
