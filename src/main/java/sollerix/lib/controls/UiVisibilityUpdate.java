/*
 * Applies the stored visibility to the owner button on the UI thread; hiding uses GONE, which
 * frees its layout space.
 */
package sollerix.lib.controls;

import android.view.View;

class UiVisibilityUpdate implements Runnable
{
	
	final DelayedVisibility parent;

	UiVisibilityUpdate(DelayedVisibility parent)
	{
	    super();
	    this.parent = parent;
	}

	@Override
	public void run()
	{
	    parent.owner.setVisibility(parent.visible ? View.VISIBLE : View.GONE);
	}
}
