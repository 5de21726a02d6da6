/*
 * Feeds a SiteList into an Android list view, one row per site with its icon, name, region path
 * and favorite star, plus a distance label and bearing arrow once a location is known. The adapter
 * keeps the list, the last location and the device heading. setLocation recomputes every site's
 * bearing through SiteList.updateBearings and setBearing stores the heading, and both then redraw
 * all rows. Tapping a star writes the flipped flag to the sites table before updating the Site,
 * while setFavorite only changes an in-memory site found by its id. Until setLocation gets a
 * non-null point, rows hide the distance and the arrow.
 */
package sollerix.lib.sites;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 ***************************************************************************************************************************************
 * An adapter for a list of POIs
 **************************************************************************************************************************************
 */
public class SiteAdapter extends BaseAdapter
{
  private LayoutInflater inflater;
  /**
   * Device heading that getView subtracts from each site's bearing when it rotates the arrow; it
   * is 0 until setBearing is called.
   */
  private float bearing;
  private SiteList sites;
  /**
   * Stays null until setLocation receives a non-null point; getView uses null to hide the distance
   * text and the arrow.
   */
  private TrackPoint location;

  /**
   *************************************************************************************************************************************
   * The view holder class
   ************************************************************************************************************************************
   */
  private class ViewHolder
  {
    /**
     * Position this row was built for; getView drops a recycled view whose holder belongs to
     * another position.
     */
    int position;
    ImageView imgSite;
    TextView txtName;
    TextView txtRegion;
    ImageView imgBearing;
    TextView txtDistance;
    ImageView imgFavorite;
  }

  /**
   *************************************************************************************************************************************
   * Constructor
   * @param context the current application context
   * @param sites the list of POIs
   ************************************************************************************************************************************
   */
  public SiteAdapter(
      Context context,
      SiteList sites)
  {
    this.inflater=LayoutInflater.from(context);
    this.sites=sites;
  }

  /**
   ************************************************************************************************************************************
   * Toggle the POI favorite flag
   * @param site the POI
   ***********************************************************************************************************************************
   */
  private void toggleFavorite(final Site site)
  {
    // Without a writable database the call returns early, so neither the table nor the in-memory
    // flag nor the row changes.
    DatabaseWrapper db=Databases.getSitesWritable();
    if (db==null)
      return;

    boolean favorite=!site.isFavorite();
    // The table is updated before the Site object, so the row shows the new state only after
    // execSql returns.
    db.execSql("update sites set favorite = "+(favorite ? 1 : 0)+" where "+"_id"+" = "+site.getDbId());

    site.setFavorite(favorite);
    super.notifyDataSetChanged();
  }

  /**
   ************************************************************************************************************************************
   * Set the favorite flag for a POI
   * @param id the site id
   * @param favorite the favorite flag
   ***********************************************************************************************************************************
   */
  public void setFavorite(long id, boolean favorite)
  {
    // Only the first site with a matching id is changed, because the loop breaks on the first
    // match.
    boolean found=false;

    for (Site site : sites)
    {
      if (site.getDbId()==id)
      {
        site.setFavorite(favorite);
        found=true;
        break;
      }
    }

    // With no matching id nothing is redrawn.
    if (!found)
      return;

    super.notifyDataSetChanged();
  }

  /**
   ************************************************************************************************************************************
   * Record the current device bearing
   * @param bearing the current device bearing
   ***********************************************************************************************************************************
   */
  public void setBearing(float bearing)
  {
    this.bearing=bearing;

    super.notifyDataSetChanged();
  }

  /**
   ************************************************************************************************************************************
   * Recalculate POI distances and bearings
   * @param location the current location
   ***********************************************************************************************************************************
   */
  public void setLocation(TrackPoint location)
  {
    // A null location is ignored, so the last known location and its distances stay on screen.
    if (location==null)
      return;

    this.location=location;

    // Initialize bearings from the new point location
    this.sites.updateBearings(location);

    super.notifyDataSetChanged();
  }

  @Override
  public int getCount()
  {
    return sites.size();
  }

  @Override
  public Object getItem(int position)
  {
    return sites.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // The id is the row position, not the database id of the site.
    return position;
  }

  @Override
  public View getView(int position, View v, ViewGroup parent)
  {
    // Get the site
    final Site site=sites.get(position);

    // Reuse existing view holders if available
    ViewHolder holder=null;
    if (v!=null)
    {
      holder=(ViewHolder)v.getTag();
      // A recycled row built for a different position is discarded, so a new one is inflated below
      // and each position gets its own view.
      if (holder!=null&&
          holder.position!=position)
        v=null;
    }

    // Maybe inflate a new view
    if (v==null)
    {
      // Inflated with a null parent, so the row is not attached here; the list view attaches the
      // returned view itself.
      v=inflater.inflate(R.layout.list_item_site, null);

      holder=new ViewHolder();
      holder.position=position;
      holder.imgSite=(ImageView)v.findViewById(R.id.imgSite);
      holder.txtName=(TextView)v.findViewById(R.id.txtName);
      holder.txtRegion=(TextView)v.findViewById(R.id.txtRegion);
      holder.imgBearing=(ImageView)v.findViewById(R.id.imgBearing);
      holder.txtDistance=(TextView)v.findViewById(R.id.txtDistance);
      holder.imgFavorite=(ImageView)v.findViewById(R.id.imgFavorite);

      v.setTag(holder);
    }

    // Fill the view with data
    holder.imgSite.setImageDrawable(site.getDrawable());
    holder.txtName.setText(site.getName());
    String[] subRegion=site.getSubRegion();

    String title="";
    // Sub-region parts are joined from last to first with ", ". For example, {"A","B","C"} gives
    // "C, B, A", and an empty array gives an empty text.
    for (int i=subRegion.length-1; i>=0; i--)
    {
      if (title.length()>0)
        title+=", ";
      title+=subRegion[i];
    }

    holder.txtRegion.setText(title);
    holder.imgFavorite.setImageResource(site.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
    // A new listener is set on each bind so that it holds the site for this position, not one from
    // an earlier bind.
    holder.imgFavorite.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        toggleFavorite(site);
      }
    });

    // Set the distance field
    if (location==null)
    {
      holder.imgBearing.setVisibility(View.GONE);
      holder.txtDistance.setVisibility(View.GONE);
    }
    else
    {
      // Set the color to correspond to relative distance
      if (site.getDistance()>100000.0F)
        holder.imgBearing.setImageResource(R.drawable.ic_bearing_arrow);
      else if (site.getDistance()>50000.0F)
        holder.imgBearing.setImageResource(R.drawable.ic_bearing_arrow_green);
      else if (site.getDistance()>1000.0F)
        holder.imgBearing.setImageResource(R.drawable.ic_bearing_arrow_blue);
      else
        holder.imgBearing.setImageResource(R.drawable.ic_bearing_arrow_red);

      // Set the distance text
      if (site.getDistance()<500.0F)
        holder.txtDistance.setText(TrackingData.formatAltitude(site.getDistance()));
      else
        holder.txtDistance.setText(TrackingData.formatLongDistance(site.getDistance()));
      // Made visible again because an earlier bind without a location may have set it GONE.
      holder.txtDistance.setVisibility(View.VISIBLE);

      // Rotate the bearing arrow
      holder.imgBearing.setRotation(site.getBearing()-bearing);
      // Arrow rotation is the site bearing minus the device heading. For example, a bearing of 90
      // and a heading of 30 turn it 60 degrees. Its image was chosen above by distance: over
      // 100000 the default arrow, over 50000 green, over 1000 blue, otherwise red, so 20000 gives
      // blue.
      holder.imgBearing.setVisibility(View.VISIBLE);
    }

    return v;
  }
}
