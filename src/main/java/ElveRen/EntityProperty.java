package ElveRen;

import java.util.Hashtable;

/**
 * One property of an entity: its name, EDM type and value; a complex property has children.
 */
public class EntityProperty {
    public String name;
    public String type;
    public String value;
    public boolean isCollection;
    public boolean isComplex;
    /**
     * Not created here: it stays null until the owner assigns it.
     */
    public Hashtable<String, EntityProperty> children;
}
