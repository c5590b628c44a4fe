package ElveRen;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The parsed model: the entity sets, the properties of each (a complex property has children) and
 * its key names.
 */
public class Metadata {
    final Vector<String> entitySets = new Vector<String>();
    final Hashtable<String, Vector<EntityProperty>> properties = new Hashtable<String, Vector<EntityProperty>>();
    final Hashtable<String, Vector<String>> keys = new Hashtable<String, Vector<String>>();
    /** The properties declared Nullable="false". */
    final HashSet<EntityProperty> notNullable = new HashSet<EntityProperty>();

    public Vector<String> getEntitySets() {
        return entitySets;
    }

    public Vector<EntityProperty> getProperties(String entitySet) {
        return properties.get(entitySet);
    }

    public Vector<String> getKeys(String entitySet) {
        return keys.get(entitySet);
    }

    /**
     * A second set with the same name is listed twice, but its properties and keys replace the
     * first set's.
     */
    void addEntitySet(String name, Vector<EntityProperty> props, Vector<String> keyNames) {
        entitySets.add(name);
        properties.put(name, props);
        keys.put(name, keyNames);
    }

    /**
     * One row per property of each entity set: table, column, type, iskey, nullable. A complex
     * property gives a row per child, named like Address.Street; a collection's type reads
     * Collection(T).
     */
    void writeRows(OutputWriter writer) {
        for (String set : entitySets) {
            writeRows(writer, set, Utils.EMPTY_STRING, properties.get(set));
        }
    }

    private void writeRows(OutputWriter writer, String set, String prefix, Collection<EntityProperty> props) {
        for (EntityProperty p : props) {
            // A complex property is flattened into rows for its children, such as Address.Street.
            // A collection of a complex type stays one row.
            if (p.isComplex && !p.isCollection) {
                writeRows(writer, set, prefix + p.name + ".", p.children.values());
                continue;
            }
            // The row's values are placed in the writer's settings, and finishRow emits them.
            writer.settings.setValue("table", set);
            writer.settings.setValue("column", prefix + p.name);
            writer.settings.setValue("type", p.isCollection ? "Collection(" + p.type + ")" : p.type);
            // Only top-level properties can be keys; a child with a key's name is not one.
            writer.settings.setValue("iskey", String.valueOf(prefix.length() == 0 && keys.get(set).contains(p.name)));
            writer.settings.setValue("nullable", String.valueOf(!notNullable.contains(p)));
            writer.finishRow();
        }
    }
}
