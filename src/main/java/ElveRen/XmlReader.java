package ElveRen;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A thin reader over the JDK's XML parser. Paths name elements by local name, namespace prefixes
 * left out: "/" and "/root" are the document element, "/root/child" its first such child.
 */
public class XmlReader {
    private Element root;
    private Element current;

    public void reset() {
        root = null;
        current = null;
    }

    /** The reader always builds the document tree; kept for its callers. */
    public void setBuildDom(boolean value) {
    }

    /** Parser options ("name=value") of the callers; this reader needs none. */
    public void config(String option) {
    }

    public void parse(String text) throws AuthException {
        // If parsing throws, root and current keep their previous values.
        root = parseXml(text);
        current = root;
    }

    /** The document element of the text, namespace aware. */
    static Element parseXml(String text) throws AuthException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes getLocalName return the name without its prefix. The path
            // and error-name matches compare against that.
            f.setNamespaceAware(true);
            DocumentBuilder db = f.newDocumentBuilder();
            // Keeps parse errors off standard error. Fatal errors still throw and are wrapped
            // below.
            db.setErrorHandler(new DefaultHandler());
            return db.parse(new InputSource(new StringReader(text))).getDocumentElement();
        } catch (Exception e) {
            throw ErrorFactory.wrap(e, new ErrorMessage("Invalid XML: " + StringUtils.getMessage(e)));
        }
    }

    public boolean hasPath(String path) {
        return find(path) != null;
    }

    /** Makes the element at the path the current one. */
    public void select(String path) throws AuthException {
        Element e = find(path);
        if (e == null) {
            // Unlike hasPath, which answers false for a missing element.
            throw ExceptionBuilder.newError("No XML element at " + path + ".");
        }
        current = e;
    }

    public void setXPath(String path) throws AuthException {
        select(path);
    }

    public int getChildCount() {
        return children().size();
    }

    public String getChildName(int i) {
        // Counts only element children; text and comments are skipped. An index out of range
        // throws IndexOutOfBoundsException.
        return children().get(i).getLocalName();
    }

    public String getChildText(int i) {
        return children().get(i).getTextContent();
    }

    /** The text of the current element's i-th child element. */
    public String getValueAt(int i) {
        return getChildText(i);
    }

    private List<Element> children() {
        // Needs a parsed document, since current is null before parse.
        return childElements(current);
    }

    private static List<Element> childElements(Element parent) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private Element find(String path) {
        if (root == null) {
            return null;
        }
        // Parts are trimmed and empty ones dropped: "/" gives no names and so the root, and "a//b"
        // equals "a/b".
        String[] names = StringUtils.splitText(path, true, "/", true);
        Element e = root;
        // The first name must be the root's local name.
        if (names.length > 0 && !names[0].equals(e.getLocalName())) {
            return null;
        }
        for (int i = 1; i < names.length && e != null; i++) {
            Element next = null;
            for (Element c : childElements(e)) {
                // Takes the first child of that name; later siblings with the same name cannot be
                // reached by a path.
                if (c.getLocalName().equals(names[i])) {
                    next = c;
                    break;
                }
            }
            e = next;
        }
        return e;
    }
}
