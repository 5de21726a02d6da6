package sollerix.lib.controls;

/**
 * One queued compass rotation, from one angle to another in degrees.
 */
public class RotationStep
{
	private final float fromDegrees;
	private final float toDegrees;

	public RotationStep(float fromDegrees, float toDegrees)
	{
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
	}

	public float getFromDegrees()
	{
		return fromDegrees;
	}

	public float getToDegrees()
	{
		return toDegrees;
	}
}
