/*
 * Builds the rows of an Android list as AboutItem objects and renders them in getView. The
 * constructor fills one list once, either with application, license and device-identity rows or
 * with a dump of build, telephony, display and CPU values, and nothing changes it afterwards.
 * Headers are interleaved with value rows, and each row carries an id that getItemId returns, so a
 * click handler can tell rows apart by id rather than by position. Rows whose id is deviceItemId
 * or lies between 500 and 1000 keep their interaction, and getView switches it off for the others.
 */
package sollerix.lib.about;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.DisplayInfo;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.crypto.DeviceIdentity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class AboutAdapter extends BaseAdapter
{

	/**
	 * Header ids are this base plus 1 to 4. The base itself is the OS version row's id, which puts
	 * that row inside the 500 to 1000 range that getView leaves interactive.
	 */
	private final int customIdBase = 1000;

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<AboutItem> items;

	/**
	 * Id of the device hash row, set to 13 in loadAboutItems. The device-detail loader never
	 * assigns it, so there it stays 0, an id no row uses.
	 */
	private int deviceItemId;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public AboutAdapter(Context context, boolean includeDeviceInfo)
	{

		//Store environment
		this.context = context;
		inflater = LayoutInflater.from(context);
		// The list must exist before the loaders run, since every add helper appends to it. True
		// loads the about rows, which include only the device hash and OS version from the device,
		// and false loads the full device detail list.
		items = new ArrayList<AboutItem>();

		//Load the actual items
		if (includeDeviceInfo)
			loadAboutItems();
		else
			loadDeviceItems();

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void addHeader(int id, String caption)
	{

		// Header rows get an empty value and true as the last argument, where the other helpers
		// pass false. getView checks isHeader to pick the header layout.
		items.add(new AboutItem(id, caption, "", false, true));

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private int addResourceItem(int id, int resId, String value, boolean html)
	{

		// The caption is kept as a string resource id and resolved in getView. The id is returned
		// so a caller can keep it, as loadAboutItems does for deviceItemId.
		items.add(new AboutItem(id, resId, value, html, false));
		return id;

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private int addFloatItem(int id, String caption, float value)
	{

		// Two decimals in the default locale, so 1.5 becomes "1.50", or "1,50" where a comma is
		// the decimal separator.
		String s = String.format("%.02f", value);
		items.add(new AboutItem(id, caption, s, false, false));
		return id;

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private int addIntItem(int id, String caption, int value)
	{

		String s = Integer.toString(value);
		items.add(new AboutItem(id, caption, s, false, false));
		return id;

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private int addTextItem(int id, String caption, String value)
	{

		items.add(new AboutItem(id, caption, value, false, false));
		return id;

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private int addLicenseItem(String key, int id, String caption, String value, boolean html)
	{

		AboutItem item = new AboutItem(id, caption, value, html, false);
		// The license key stays on the row, and ActivityAbout reads it back on click to open
		// ActivityLicense.
		item.setLicenseText(key);
		items.add(item);
		return id;

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void loadAboutItems()
	{

		//Check if map for Greece is loaded
		boolean hasGreece = false;
		// The Greek translation credit is added only when Greece is among the app's map regions.
		MapRegion[] reg = AppBase.getInstance().getMapRegions();
		for (MapRegion r : reg)
		{
			if (r == MapRegion.Greece)
			{
				hasGreece = true;
				break;
			}
		}

		//Add category
		addHeader(customIdBase + 1, context.getString(R.string.prefs_app));

		//Company
		addResourceItem(1, R.string.label_about_company, context.getString(R.string.label_about_company_value), true);

		//Website
		addResourceItem(2, R.string.label_about_website, context.getString(R.string.label_about_website_value), true);

		//Support
		addResourceItem(4, R.string.label_about_support, context.getString(R.string.label_about_support_value), true);

		//Developer
		addResourceItem(6, R.string.label_about_developer, context.getString(R.string.label_about_developer_value), true);

		//Greek translation
		if (hasGreece)
			addResourceItem(7, R.string.label_about_translation, context.getString(R.string.label_about_translation_value), true);

		//Text
		addResourceItem(8, R.string.label_about_text, context.getString(R.string.label_about_text_value), true);

		//Data
		addResourceItem(9, R.string.label_about_data, context.getString(R.string.label_about_data_value), true);

		//Add mountain bike if found
		String s = context.getString(R.string.label_about_mountain_bike_value);
		if (s != null && s.length() > 0)
			addResourceItem(10, R.string.label_about_mountain_bike, s, true);

		//Copyright
		addResourceItem(11, R.string.label_about_copyright, context.getString(R.string.label_about_copyright_value), false);

		//Load all licenses
		String[] lics = Shared.AppConfig.getLicenseList();
		// With an empty license list, neither the licenses header nor any license row is added.
		if (lics.length > 0)
		{

			//Add licenses section
			addHeader(customIdBase + 3, context.getString(R.string.licenses_header));
			// The counter is incremented before use, so license rows get ids 501, 502 and so on,
			// which falls inside the range getView leaves clickable.
			int i = 500;
			String pkg = context.getPackageName();
			Resources res = context.getResources();
			for (String lic : lics)
			{

				//Load info
				i++;
				// Resource names come from the lowercased license name, so "Foo" looks up
				// licenses_foo_short and licenses_foo_full. Both must exist, because getIdentifier
				// returns 0 for a missing name and getString(0) throws
				// Resources.NotFoundException.
				String s1 = "licenses_" + lic.toLowerCase() + "_short";
				int resId1 = res.getIdentifier(s1, "string", pkg);
				s1 = context.getString(resId1);

				String s2 = "licenses_" + lic.toLowerCase() + "_full";
				int resId2 = res.getIdentifier(s2, "string", pkg);
				s2 = context.getString(resId2);

				//Add item and process details
				addLicenseItem(lic, i, context.getString(R.string.licenses_value, s1), s2, false);

			}

		}

		//Add device section
		addHeader(customIdBase + 4, context.getString(R.string.label_device));

		//Device ID
		deviceItemId = addResourceItem(13, R.string.label_device_id, DeviceIdentity.getDeviceHash(context), false);

		//OS version
		addResourceItem(customIdBase, R.string.label_about_android_version, android.os.Build.VERSION.RELEASE, false);

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@SuppressLint("NewApi")
	private void loadDeviceItems()
	{

		//Add category
		addHeader(customIdBase + 1, "GENERAL");

		//Various items
		addTextItem(1, "Manufacturer", Build.MANUFACTURER);
		addTextItem(2, "Model", Build.MODEL);
		addTextItem(3, "Brand", Build.BRAND);
		addTextItem(4, "Product", Build.PRODUCT);
		addTextItem(5, "ID", Build.ID);
		addTextItem(6, "Device", Build.DEVICE);
		addTextItem(9, "Display", Build.DISPLAY);
		addTextItem(10, "Host", Build.HOST);
		addTextItem(11, "Finferprint", Build.FINGERPRINT);
		addTextItem(12, "Type", Build.TYPE);
		addTextItem(13, "Board", Build.BOARD);
		addTextItem(14, "User", Build.USER);
		addTextItem(15, "Tags", Build.TAGS);

		//Check based on build version
		int curLevel = android.os.Build.VERSION.SDK_INT;
		// The checks are nested. Bootloader and Hardware need a level above ECLAIR_MR1, Serial
		// also needs one above FROYO, and Radio Version also needs one above ICE_CREAM_SANDWICH.
		if (curLevel > android.os.Build.VERSION_CODES.ECLAIR_MR1)
		{

			//Froyo specific items
			addTextItem(16, "Bootloader", Build.BOOTLOADER);

			if (curLevel > android.os.Build.VERSION_CODES.FROYO)
			{

				//Gingerbread specific items
				addTextItem(17, "Serial", Build.SERIAL);

			}

			addTextItem(18, "Hardware", Build.HARDWARE);

			if (curLevel > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{

				//ICS specific items
				addTextItem(19, "Radio Version", Build.getRadioVersion());

			}

		}

		//More items
		addTextItem(20, "Version Codename", android.os.Build.VERSION.CODENAME);
		addTextItem(21, "Version Incremental", android.os.Build.VERSION.INCREMENTAL);
		addTextItem(22, "Version Release", android.os.Build.VERSION.RELEASE);
		addIntItem(23, "Version SDK", curLevel);
		addTextItem(24, "Android ID", DeviceIdentity.getAndroidId());

		//Add telephony info
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		addHeader(customIdBase + 2, "TELEPHONY");
		addTextItem(25, "Device ID", telephonyManager.getDeviceId());
		addTextItem(26, "SIM Serial Number", telephonyManager.getSimSerialNumber());
		addTextItem(27, "Device Software", telephonyManager.getDeviceSoftwareVersion());
		addTextItem(28, "Telephone Number", telephonyManager.getLine1Number());
		addTextItem(29, "Country ISO", telephonyManager.getNetworkCountryIso());
		addTextItem(30, "Operator", telephonyManager.getNetworkOperator());
		addTextItem(31, "Operator Name", telephonyManager.getNetworkOperatorName());
		addTextItem(32, "SIM Operator", telephonyManager.getSimOperator());
		addTextItem(33, "SIM Operator Name", telephonyManager.getSimOperatorName());

		//Add display info
		addHeader(customIdBase + 3, "DISPLAY");
		DisplayInfo di = new DisplayInfo(context);
		addFloatItem(34, "Density", di.getDensity());
		addFloatItem(35, "Density Dpi", di.getDensityDpi());
		addFloatItem(36, "Scaled Density", di.getScaledDensity());
		addIntItem(37, "Width", di.getScreenWidth());
		addIntItem(38, "Height", di.getScreenHeight());
		addFloatItem(39, "X Dpi", di.getXdpi());
		addFloatItem(40, "Y Dpi", di.getYdpi());

		//Check cpu info
		int i = 41;
		// The CPU section appears only when this file exists. Its rows take ids from 41 upward,
		// one per added line, so their number depends on what the kernel reports.
		File f = new File("/proc/cpuinfo");
		if (f.exists())
		{

			//Add header
			addHeader(customIdBase + 4, "CPU");

			try
			{

				BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
				String s;
				int cpn = 0;
				int ppos;
				while ((s = br.readLine()) != null)
				{

					//Check each line
					ppos = s.indexOf(":");
					// Lines with no colon, or with the colon first and so no key, add nothing.
					if (ppos <= 0)
						continue;

					//Parse items
					String key = s.substring(0, ppos).trim();
					String val = s.substring(ppos + 1).trim();

					//Parse value on processor
					if (key.equals("processor"))
					{

						try
						{
							// "processor : 1" sets cpn to 2, turning the 0-based number into a
							// 1-based label, and adds no row. If the value does not parse, cpn
							// keeps its previous value.
							cpn = Integer.valueOf(val) + 1;
						} catch (Exception ex)
						{
						}
						continue;

					}

					//Add item
					if (cpn > 0)
						key = "CPU " + cpn + " " + key;
					// For example, after "processor : 0" the line "BogoMIPS : 38.40" becomes the
					// row "CPU 1 BogoMIPS" with value "38.40".
					addTextItem(i, key, val);
					i++;

					//The CPU number prefixes only the first item after it
					cpn = 0;

				}
				br.close();

			} catch (IOException ex)
			{
				// A read error stops the loop, but the CPU header and the rows already added
				// remain.
				ex.printStackTrace();
			}
		}

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void disableViewInteraction(View v)
	{

		// Used for header rows and for value rows outside the interactive id range.
		v.setClickable(false);
		v.setLongClickable(false);
		v.setFocusable(false);
		v.setFocusableInTouchMode(false);
		v.setOnClickListener(null);
		v.setOnLongClickListener(null);

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int getCount()
	{

		return items.size();

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public Object getItem(int position)
	{

		return items.get(position);

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public long getItemId(int position)
	{

		// Returns the row's own id, not its position, and ActivityAbout compares this with
		// getDeviceItemId.
		return items.get(position).getId();

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public int getDeviceItemId()
	{
		return deviceItemId;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{

		//Load the item
		AboutItem item = items.get(position);

		//Check if view needs to be created - First resolve the tag
		int id = item.getId();
		if (view != null)
		{

			//Check if holder is correct
			ViewHolder holder = (ViewHolder) view.getTag();
			if (id != holder.hashCode())
				view = null;

		}

		//Cascade view check - Choose the right layout
		if (item.isHeader())
		{

			//Check if correct type exists
			if (view == null || view.getClass() != FrameLayout.class)
			{

				//Create as header
				ViewHolder holder = new ViewHolder();
				// The header holder sets only captionView, so valueView stays null and getView
				// returns before the value step for headers.
				LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.list_item_header, null);
				holder.captionView = (TextView) ll.findViewById(R.id.txtName);
				holder.id = id;
				ll.setTag(holder);

				//Disable clickability
				disableViewInteraction(ll);
				view = ll;

			}

		} else
		{

			//Check if correct type exists
			if (view == null || view.getClass() != LinearLayout.class)
			{

				//Create as normal item
				ViewHolder holder = new ViewHolder();
				LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.list_item_about, null);
				holder.captionView = (TextView) ll.findViewById(R.id.txtCaption);
				holder.valueView = (TextView) ll.findViewById(R.id.txtValue);
				holder.id = id;
				ll.setTag(holder);

				// Only the device hash row and ids 500 to 1000 inclusive stay interactive. License
				// row 501 and OS version row 1000 keep clicks, while website row 2 does not.
				if (id != deviceItemId)
					if (id < 500 || id > 1000)
						disableViewInteraction(ll);
				view = ll;

			}
		}

		//Display the item
		ViewHolder holder = (ViewHolder) view.getTag();

		//Show caption
		int captionResId = item.getCaptionResId();
		// A nonzero caption resource id is resolved here, and rows with 0 show their stored
		// caption string.
		if (captionResId == 0)
			holder.captionView.setText(item.getCaption());
		else
			holder.captionView.setText(context.getString(captionResId));

		//Headers have no value
		if (holder.valueView == null)
			return view;

		//Show value
		String s = item.getValue();
		if (item.isHtml())
		{

			//Format and notify
			holder.valueView.setText(Html.fromHtml(s));
			// LinkMovementMethod makes links in the HTML value tappable inside the TextView.
			holder.valueView.setMovementMethod(LinkMovementMethod.getInstance());

		} else
		{

			//Show normal text
			holder.valueView.setText(s);

		}

		//Return created view
		return view;

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	static class ViewHolder
	{

		int id;
		TextView captionView;
		TextView valueView;

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

}
