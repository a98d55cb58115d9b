/*
 * Stand-in for the JSR-179 location API (javax.microedition.location): a textual address, field by
 * field (fields 1 to 17 as the API numbers them).
 */
package javax.microedition.location;

public class AddressInfo {
	public static final int EXTENSION = 1;
	public static final int STREET = 2;
	public static final int POSTAL_CODE = 3;
	public static final int CITY = 4;
	static final int FIELDS = 17;

	private final String[] fields = new String[FIELDS + 1];

	public String getField(int field) {
		return fields[field];
	}

	public void setField(int field, String value) {
		fields[field] = value;
	}
}
