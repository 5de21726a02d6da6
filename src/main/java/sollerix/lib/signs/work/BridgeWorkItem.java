/*
 * Bridge work item that adds two abutment choices, a start type and an end type, on top of the
 * shared work-item fields. The pair travels as a "start,end" string through setAddData and
 * getAddData, and is written as the START_TYPE and END_TYPE XML fields. It is edited with two
 * spinners built in inflateStub. fillStub and readStub copy values between the fields and those
 * spinners, so inflateStub must run first, since both spinners are null until it does.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;
import android.view.View;
import android.view.ViewStub;
import android.widget.Spinner;

import org.xmlpull.v1.XmlSerializer;

public class BridgeWorkItem extends WorkItem
{
	/**
	 * Both spinners share one adapter whose entry ids 1 to 3 sit at positions 0 to 2, so a type
	 * maps to position type - 1.
	 */
	private Spinner startSpinner, endSpinner;
	/**
	 * Types start at 1 and fall back to 1 whenever stored data is missing or cannot be parsed.
	 */
	private int startType = 1;
	private int endType = 1;

	public BridgeWorkItem(TrackPoint trackPoint)
	{
		super(13, trackPoint);

		Context context = AppBase.getContext();
		ItemListAdapter.ItemEntryList list = ItemListAdapter.ItemEntryList.create();

		list.addEntry(0, context.getString(R.string.sign_type_bridge_wood));
		list.addEntry(1, context.getString(R.string.sign_type_metal));
		list.addEntry(5, context.getString(R.string.sign_type_wipe_rope));

		iconStyle = new ItemListAdapter(context, list);
	}

    /**
     * Returns the integer at the given index, or defaultValue when the index is out of range or
     * the text is not an integer; for example ["2","x"] gives 2 at index 0 and the default at
     * index 1.
     */
    private int parseIntAt(String[] lineParts, int position, int defaultValue) {
        int result = defaultValue;

        if(position >= 0 && position < lineParts.length) {
            try {
                result = Integer.parseInt(lineParts[position]);
            }
            catch(Exception e) {
            }
        }

        return result;
    }
	
	@Override
	protected void setAddData(String data)
	{
		// Null or empty data leaves both types unchanged; "2,3" sets start 2 and end 3, while "2"
		// sets start 2 and resets end to 1.
		if(data != null) {
			if( data.length() != 0) {
                String[] lineParts = data.split(",");

                startType = parseIntAt(lineParts, 0, 1);
                endType = parseIntAt(lineParts, 1, 1);
            }
		}
	}

	@Override
	protected String getAddData()
	{
		// Produces the same "start,end" form that setAddData reads, so a round trip keeps both
		// values.
		return startType + "," + endType;
	}
	
	@Override
	public boolean fillStub()
	{
		// A type outside 1 to 3 would give a position outside the adapter's range.
		startSpinner.setSelection(startType - 1);
		endSpinner.setSelection(endType - 1);

		return true;
	}

	@Override
	public boolean supportsSize()
	{
		return false;
	}

	@Override
	public int getSignTitleRes()
	{
		return R.string.sign_add_work_bridge;
	}

	@Override
	public boolean hasDepth()
	{
		return false;
	}

	@Override
	public boolean hasHeight()
	{
		return false;
	}

	@Override
	public boolean hasLength()
	{
		return true;
	}

	@Override
	public boolean hasSlope()
	{
		return true;
	}

	@Override
	public boolean hasRail()
	{
		return false;
	}

	@Override
	public boolean hasWidth()
	{
		return false;
	}

	@Override
	public boolean hasPhoto()
	{
		return true;
	}

	@Override
	public boolean isLinear()
	{
		return false;
	}

	@Override
	public boolean isListable()
	{
		return true;
	}

	@Override
	public void writeXml(XmlSerializer xmlBuilder)
	{
		// Any exception thrown while writing is caught here, so the serializer may end up with
		// none, one or both fields.
		try {
			super.writeXmlField(xmlBuilder, "START_TYPE", Integer.toString(startType));
			super.writeXmlField(xmlBuilder, "END_TYPE", Integer.toString(endType));
		}
		catch(Exception e) {
		}
	}

	@Override
	public void inflateStub(ViewStub stub)
	{
		if(stub == null) {
			return;
		}

		stub.setLayoutResource(R.layout.workitem_bridge);

		View view = stub.inflate();
		Context context = stub.getContext();
		ItemListAdapter.ItemEntryList list = ItemListAdapter.ItemEntryList.create();

		list.addEntry(1, context.getString(R.string.bridge_abutment_soil));
		list.addEntry(2, context.getString(R.string.bridge_abutment_rock));
		list.addEntry(3, context.getString(R.string.bridge_abutment_wall));

		ItemListAdapter adapter = new ItemListAdapter(stub.getContext(), list);

		startSpinner = (Spinner)view.findViewById(R.id.spinStart);
		startSpinner.setAdapter(adapter);

		endSpinner = (Spinner)view.findViewById(R.id.spinEnd);
		endSpinner.setAdapter(adapter);
	}

	@Override
	public boolean readStub()
	{
		// Position 0 becomes type 1, keeping the stored value in the same 1 to 3 range that
		// fillStub expects.
		startType = startSpinner.getSelectedItemPosition() + 1;
		endType = endSpinner.getSelectedItemPosition() + 1;

		return true;
	}

}
