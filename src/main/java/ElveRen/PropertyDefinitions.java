package ElveRen;

/**
 * A cursor over property definitions, one a line, tab-separated fields: 0 name, 1 type,
 * 2 category, 3 default, 4 comma-separated choices, 5 description, 6 required ("true"/"false").
 */
public class PropertyDefinitions {

	private final String[] rows;
	private int row = -1;
	private String[] fields = new String[0];

	/** Blank lines are skipped. */
	public PropertyDefinitions(String text) {
		// lines() splits on \n, \r and \r\n, so files with either line ending read the same.
		rows = text.lines().filter(line -> !line.isBlank()).toArray(String[]::new);
	}

	/**
	 * Moves to the next row; false when there is none.
	 */
	public boolean hasNext() {
		if(row + 1 >= rows.length) return false;
		// -1 keeps trailing empty fields, so a row ending in tabs still has all its columns.
		fields = rows[++row].split("\t", -1);
		return true;
	}

	public boolean isRequired() {
		// Any other text, or a missing field, means not required.
		return getField(6).equalsIgnoreCase("true");
	}

	/**
	 * The field of the current row; "" for a missing one.
	 */
	public String getField(int index) {
		return index < fields.length ? fields[index] : "";
	}
}
