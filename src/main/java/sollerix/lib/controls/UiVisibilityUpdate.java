package sollerix.lib.controls;

class UiVisibilityUpdate implements Runnable
{
	
	final DelayedVisibility parent;

	UiVisibilityUpdate(DelayedVisibility delayedvisibility1)
	{
	    super();
	    parent = delayedvisibility1;
	}

	@Override
	public void run()
	{
	    // 0 is View.VISIBLE and 8 is View.GONE.
	    parent.owner.setVisibility(parent.visible ? 0 : 8);
	}
}
