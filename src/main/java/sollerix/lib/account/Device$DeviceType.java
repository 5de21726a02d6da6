/*
 * Lists device platform kinds, each built with a fixed integer code.
 */
package sollerix.lib.account;

public enum Device$DeviceType {
	Unknown(0), iOS(1), Android(2);

	@SuppressWarnings("unused")
	private int code;

	private Device$DeviceType(int code) {
		this.code = code;
	}
}
