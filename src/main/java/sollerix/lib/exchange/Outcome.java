/*
 * Pairs a success flag with an untyped result value, both fixed at construction.
 */
package sollerix.lib.exchange;

public class Outcome
{
	private boolean success;
	private Object value;

	public Outcome(boolean success, Object value)
	{
		this.success = success;
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	public boolean isSuccess()
	{
		return success;
	}
}
