package sollerix.lib.controls;

import java.util.ArrayList;

/**
 * Smooths out incoming angle values using previous values.
 *
 */
public class AngleSmoother
{
	private boolean smoothingEnabled = false;
	private float angleWeight = 0.2f;
	private float smoothedWeight = 0.8f;
	private final int windowSize = 10;
	private float lastAngle = -5000;
	private boolean filtering = false;

	private ArrayList<Float> history = new ArrayList<Float>();

	private float filterAngle(float angle)
	{
		float smoothedAngle = 0;

		synchronized (history)
		{
			// recover valid mid values when angle crosses north
			if (lastAngle > 270 && angle < 90)
			{
				for (int i = 0; i < history.size(); i++)
					history.set(i, history.get(i) - 360);
			}
			if (lastAngle < 90 && angle > 270)
			{
				for (int i = 0; i < history.size(); i++)
					history.set(i, history.get(i) + 360);
			}

			if (smoothingEnabled)
			{
				// compute moving average
				float mean = 0;
				for (float val : history) {
					mean += val;
				}

				// The mean covers only earlier values, since the current angle is added
				// afterwards.
				smoothedAngle = history.isEmpty() ? angle : mean / history.size();
			}

			// update history
			history.add(angle);
			while (history.size() > windowSize)
			{
				history.remove(0);
			}
		}

		lastAngle = angle;

		if (smoothingEnabled)
			angle = smoothedAngle * smoothedWeight + angle * angleWeight;

		// wrap around
		if (angle < 0) {
			angle += 360;
		}
		if (angle >= 360)
		{
			angle -= 360;
		}

		return angle;
	}

	/**
	 * Filter angle value.
	 * @param angle
	 * 		input angle in range [0, 360)
	 * @return
	 * 		filtered value
	 */
	public float smooth(float angle)
	{
		// -5000 lies outside [0, 360). It is returned on re-entry or when filtering throws.
		if (filtering)
			return -5000;
		filtering = true;
		float result = -5000;
		try
		{
			result = filterAngle(angle);
		}
		catch(Exception ex)
		{
		}
		filtering = false;
		return result;
	}

	/**
	 * Enables/disables smoothing.
	 * @param value
	 * 		enabled flag
	 */
	public void setSmoothingEnabled(boolean value)
	{
		smoothingEnabled = value;
	}

	/**
	 * Sets smoothing level.
	 * @param level
	 * 		[0, 4] range of smoothing level, from fastest to less sensitive
	 */
	public void setSmoothingLevel(int level)
	{
		// Unknown levels leave the weights unchanged. Level 0 gives 0.8 to the new angle.
		switch (level)
		{
		case 0:
			angleWeight = 0.8f;
			smoothedWeight = 0.2f;
			break;
		case 1:
			angleWeight = 0.6f;
			smoothedWeight = 0.4f;
			break;
		case 2:
			angleWeight = 0.5f;
			smoothedWeight = 0.5f;
			break;
		case 3:
			angleWeight = 0.4f;
			smoothedWeight = 0.6f;
			break;
		case 4:
			angleWeight = 0.2f;
			smoothedWeight = 0.8f;
			break;
		}
	}
}
