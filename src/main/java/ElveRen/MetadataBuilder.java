/*
 * Parses an EDMX document into a Metadata model and emits one row per property through the
 * inherited writer. parse first indexes every EntityType and ComplexType by namespace-qualified
 * name and collects the EntitySets of every schema's containers, then resolves each set's type to
 * its keys and properties, recursing into complex types. Each parse replaces the model, and reset
 * or clearMetadata drop it. setMetadataFile parses at once, so setStrict must come before it to
 * have an effect.
 */
package ElveRen;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Reads an EDMX $metadata document into a Metadata model (entity sets, their types' properties
 * and keys, complex types) and writes one row per property (see Metadata.writeRows).
 */
public class MetadataBuilder extends OutputWriter {
    private Metadata metadata;
    /**
     * Starts false, so by default a document that is not EDMX yields an empty model.
     */
    private boolean strict;

    public MetadataBuilder(ClientSettings settings) {
        super(settings);
    }

    /** The EDMX of every version is read alike. */
    public void setVersion(String version) {
    }

    /** true: a document that is not EDMX is an error; false: it gives an empty model. */
    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /** Reads and parses the file at once. */
    public void setMetadataFile(String path) throws AuthException {
        try {
            parse(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), null);
        } catch (java.io.IOException e) {
            throw ErrorFactory.wrap(e, new ErrorMessage("Cannot read the metadata file " + path + ": " + StringUtils.getMessage(e)));
        }
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void clearMetadata() {
        metadata = null;
    }

    /** Drops what a failed attempt left. */
    public void reset() {
        metadata = null;
    }

    public void close() {
    }

    public void parse(String body, String contentType) throws AuthException {
        metadata = new Metadata();
        Element root = null;
        try {
            // A parse failure is swallowed and root stays null.
            root = XmlReader.parseXml(StringUtils.nullToEmpty(body).trim());
        } catch (AuthException e) {
            // not XML: handled below as a document that is not EDMX
        }
        // Without strict, a document that is not EDMX returns an empty model and writes no rows.
        if (root == null || !root.getLocalName().equals("Edmx")) {
            if (strict) {
                throw ExceptionBuilder.newError("The metadata document is not EDMX.");
            }
            return;
        }
        // Keyed as Namespace + "." + Name, e.g. Namespace "NS" and Name "Customer" give
        // "NS.Customer", the form an EntitySet's EntityType attribute uses.
        Hashtable<String, Element> types = new Hashtable<String, Element>();
        Vector<Element> sets = new Vector<Element>();
        // Every schema is scanned before any set is resolved, so a set can name a type declared in
        // a later schema.
        for (Element services : RequestOptions.children(root, "DataServices")) {
            for (Element schema : RequestOptions.children(services, "Schema")) {
                String ns = schema.getAttribute("Namespace");
                for (Element type : RequestOptions.children(schema, null)) {
                    if (type.getLocalName().equals("EntityType") || type.getLocalName().equals("ComplexType")) {
                        types.put(ns + "." + type.getAttribute("Name"), type);
                    }
                }
                for (Element container : RequestOptions.children(schema, "EntityContainer")) {
                    sets.addAll(RequestOptions.children(container, "EntitySet"));
                }
            }
        }
        for (Element set : sets) {
            // An unresolved type still lists the set, with no keys and no properties.
            Element type = types.get(set.getAttribute("EntityType"));
            Vector<String> keys = new Vector<String>();
            Element key = type == null ? null : RequestOptions.child(type, "Key");
            for (Element ref : key == null ? new Vector<Element>() : RequestOptions.children(key, "PropertyRef")) {
                keys.add(ref.getAttribute("Name"));
            }
            metadata.addEntitySet(set.getAttribute("Name"), properties(type, types), keys);
        }
        metadata.writeRows(this);
    }

    private Vector<EntityProperty> properties(Element type, Hashtable<String, Element> types) {
        Vector<EntityProperty> list = new Vector<EntityProperty>();
        for (Element p : type == null ? new Vector<Element>() : RequestOptions.children(type, "Property")) {
            EntityProperty property = new EntityProperty();
            property.name = p.getAttribute("Name");
            property.type = p.getAttribute("Type");
            // "Collection(NS.Address)" becomes "NS.Address": 11 is the length of "Collection(",
            // and the last character drops the ")".
            if (property.type.startsWith("Collection(")) {
                property.isCollection = true;
                property.type = property.type.substring(11, property.type.length() - 1);
            }
            // Any type found among the collected EntityTypes and ComplexTypes counts as complex.
            // Its children come from recursion and are keyed by name, so of two children with one
            // name only the last is kept.
            if (types.containsKey(property.type)) {
                property.isComplex = true;
                property.children = new Hashtable<String, EntityProperty>();
                for (EntityProperty c : properties(types.get(property.type), types)) {
                    property.children.put(c.name, c);
                }
            }
            // Only the exact text "false" marks a property not nullable; a missing attribute
            // leaves it nullable.
            if ("false".equals(p.getAttribute("Nullable"))) {
                metadata.notNullable.add(property);
            }
            list.add(property);
        }
        return list;
    }
}
