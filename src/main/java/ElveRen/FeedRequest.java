/*
 * FeedRequest lists the entity sets of an OData service. parse reads a service document or feed
 * and adds each set's name, href and kind to sets; it also stores the next link. process then
 * follows next links when asked, with each page's parse adding to the same list, before writing
 * one row per set.
 */
package ElveRen;

import java.util.HashSet;
import java.util.Vector;

import org.w3c.dom.Element;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The service document (XML, V2 JSON EntitySets or V4 JSON value), or a feed whose entries are the
 * tables (title and link). process() writes one row per entity set: name and url.
 */
public class FeedRequest extends OutputWriter {
    /** The service URL, ending in a slash; the sets' hrefs are appended to it. */
    public String url;
    /**
     * When false, V4 sets whose kind is given and is not EntitySet are skipped; a null kind always
     * passes.
     */
    private boolean fetchAll;
    private boolean followNext;
    /**
     * Null lets every name through.
     */
    private HashSet filter;
    /** name, href, kind (null when the answer tells none). */
    private final Vector<String[]> sets = new Vector<String[]>();
    /**
     * The current page's next link. Each parse resets it, so the loop in process ends on the first
     * page that has none.
     */
    private String next;

    public FeedRequest(ClientSettings settings) {
        super(settings);
    }

    /** false keeps only the V4 sets of kind EntitySet. */
    public void setFetchAll(boolean value) {
        fetchAll = value;
    }

    /** Follow the feed's next links in process(). */
    public void setFollowNext(boolean value) {
        followNext = value;
    }

    /** Only these names are written. */
    public void setTableFilter(HashSet filter) {
        this.filter = filter;
    }

    public void process() throws AuthException {
        // Only works after a first parse has set next; otherwise only the sets already collected
        // are written.
        while (followNext && next != null) {
            HttpExchange exchange = new HttpExchange(new HttpRequest(next, HttpUtil.createHeaders(settings)));
            String text = new HttpSender().sendAndReadText(exchange, "GET", null);
            parse(text, exchange.getContentType());
        }
        for (String[] set : sets) {
            // With fetchAll false, a set of kind "FunctionImport" is skipped, while XML and V2
            // sets, whose kind is null, are kept.
            if ((filter != null && !filter.contains(set[0])) || (!fetchAll && set[2] != null && !set[2].equals("EntitySet"))) {
                continue;
            }
            settings.setValue("name", set[0]);
            // A relative href such as "Accounts" is appended to url; one starting with "http" is
            // used as is.
            settings.setValue("url", set[1].startsWith("http") ? set[1] : url + set[1]);
            finishRow();
        }
    }

    public void parse(String body, String contentType) throws AuthException {
        next = null;
        // The format is judged from the content type and body by the base class; anything that is
        // not XML is read as JSON.
        if (formatOf(body, contentType).equals("XML")) {
            Element root = XmlReader.parseXml(body.trim());
            for (Element workspace : RequestOptions.children(root, "workspace")) {
                for (Element c : RequestOptions.children(workspace, "collection")) {
                    Element title = RequestOptions.child(c, "title");
                    String href = RequestOptions.attr(c, "href");
                    // A collection without a title is named by its href.
                    sets.add(new String[] {title == null ? href : title.getTextContent(), href, null});
                }
            }
            for (Element link : RequestOptions.children(root, "link")) {
                if ("next".equals(RequestOptions.attr(link, "rel"))) {
                    next = RequestOptions.attr(link, "href");
                }
            }
            for (Element entry : RequestOptions.children(root, "entry")) {
                Element link = RequestOptions.child(entry, "link");
                // An entry must have a title. An entry without a link gets an empty href, so its
                // row's url is the service url alone.
                sets.add(new String[] {RequestOptions.child(entry, "title").getTextContent(), link == null ? Utils.EMPTY_STRING : RequestOptions.attr(link, "href"), null});
            }
            return;
        }
        JsonElement json = JsonHelper.parseJson(body);
        if (!json.isJsonObject()) {
            throw ExceptionBuilder.newError("Invalid JSON: the service document is not an object.");
        }
        JsonObject root = json.getAsJsonObject();
        // The V2 service document lists bare names, and each name is also used as its href.
        if (root.has("d") && root.get("d").isJsonObject() && root.getAsJsonObject("d").has("EntitySets")) {
            for (JsonElement name : root.getAsJsonObject("d").getAsJsonArray("EntitySets")) {
                sets.add(new String[] {name.getAsString(), name.getAsString(), null});
            }
            return;
        }
        // A V2 feed is wrapped in "d" and its entries are in "results"; a V4 feed holds them in
        // "value".
        JsonObject feed = root.has("d") ? root.getAsJsonObject("d") : root;
        next = RequestOptions.text(feed.has("__next") ? feed.get("__next") : feed.get("@odata.nextLink"));
        for (JsonElement e : feed.has("results") ? feed.getAsJsonArray("results") : feed.getAsJsonArray("value")) {
            JsonObject o = e.getAsJsonObject();
            // Objects with a "name" field are V4 service document entries and carry name, url and
            // kind. Other objects are feed entries, which take their title and the uri from
            // __metadata or @odata.id.
            if (o.has("name")) {
                sets.add(new String[] {RequestOptions.text(o.get("name")), RequestOptions.text(o.get("url")), RequestOptions.text(o.get("kind"))});
            } else {
                JsonObject meta = o.has("__metadata") ? o.getAsJsonObject("__metadata") : new JsonObject();
                sets.add(new String[] {RequestOptions.text(o.get("title")), RequestOptions.text(meta.has("uri") ? meta.get("uri") : o.get("@odata.id")), null});
            }
        }
    }
}
