package ElveRen;

/** SKELETON (being written): how values are written for one OData version. */
public abstract class BodyFormat {
    private String name = Utils.EMPTY_STRING;
    private boolean isDefault;

    public String getName() {
        return name;
    }

    public void setDefault(boolean value) {
        isDefault = value;
    }

    public void configure(String dateFormat, String dateTimeFormat, String timeFormat, String dateTimeOffsetFormat, String convertToTimezone) {
    }
}
