/*
 * Runnable posted with a delay that moves onto the host activity's UI thread, where
 * UiVisibilityUpdate applies the stored visibility to owner; it needs owner.host to be non-null.
 */
package sollerix.lib.controls;

class DelayedVisibility implements Runnable
{

	final AvailableUpdatesButton target;
	final AvailableUpdatesButton owner;
	final boolean visible;

	DelayedVisibility(final AvailableUpdatesButton target, final AvailableUpdatesButton owner, final boolean visible)
	{
		super();
		this.target = target;
		this.owner = owner;
		this.visible = visible;
	}

	@Override
	public void run()
	{
		// visibility must be changed on the UI thread
		owner.host.getHostActivity().runOnUiThread(new UiVisibilityUpdate(this));
	}
}
