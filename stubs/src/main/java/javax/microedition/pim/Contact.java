/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim): one contact of the vCard phone book,
 * with the fields its vCard properties fill (FN, N, NICKNAME, EMAIL, TEL, UID).
 */
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Contact {
	public static final int EMAIL = 103;
	public static final int FORMATTED_NAME = 105;
	public static final int NAME = 106;
	public static final int NICKNAME = 107;
	public static final int TEL = 115;
	public static final int UID = 117;

	private static final String[] PROPERTIES = { "EMAIL", "FN", "N", "NICKNAME", "TEL", "UID" };
	private static final int[] FIELDS = { EMAIL, FORMATTED_NAME, NAME, NICKNAME, TEL, UID };

	private final Map<Integer, List<Object>> values = new HashMap<>();

	static boolean supported(int field) {
		for (int f : FIELDS) {
			if (f == field) {
				return true;
			}
		}
		return false;
	}

	/** Adds the value of one vCard property; N becomes a string array, others a string. */
	void add(String property, String value) {
		for (int i = 0; i < PROPERTIES.length; i++) {
			if (PROPERTIES[i].equals(property)) {
				Object parsed;
				if (FIELDS[i] == NAME) {
					String[] parts = value.split("(?<!\\\\);", -1);
					for (int p = 0; p < parts.length; p++) {
						parts[p] = unescape(parts[p]);
					}
					parsed = parts;
				} else {
					parsed = unescape(value);
				}
				values.computeIfAbsent(FIELDS[i], f -> new ArrayList<>()).add(parsed);
			}
		}
	}

	private static String unescape(String value) {
		return value.replace("\\n", "\n").replace("\\N", "\n").replaceAll("\\\\([,;\\\\])", "$1");
	}

	public int countValues(int field) {
		List<Object> list = values.get(field);
		return list == null ? 0 : list.size();
	}

	/** Throws IndexOutOfBoundsException when the field has no value at that index. */
	public String getString(int field, int index) {
		return (String) value(field, index);
	}

	public String[] getStringArray(int field, int index) {
		return (String[]) value(field, index);
	}

	private Object value(int field, int index) {
		List<Object> list = values.get(field);
		if (list == null || index >= list.size()) {
			throw new IndexOutOfBoundsException("no value " + index + " for field " + field);
		}
		return list.get(index);
	}
}
