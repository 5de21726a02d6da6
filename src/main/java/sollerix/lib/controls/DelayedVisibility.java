package sollerix.lib.controls;

/**
 * Carries the button and the target visibility. run needs the owner's host to be set.
 */
class DelayedVisibility implements Runnable
{

	final AvailableUpdatesButton target;
	final AvailableUpdatesButton owner;
	final boolean visible;

	DelayedVisibility(final AvailableUpdatesButton owner1, final AvailableUpdatesButton view, final boolean visibile)
	{
		super();
		this.target = owner1;
		this.owner = view;
		this.visible = visibile;
	}

	@Override
	public void run()
	{
		// visibility must be changed on the UI thread
		owner.host.getHostActivity().runOnUiThread(new UiVisibilityUpdate(this));
	}
}
