/*
 * Tests the read paths of ODataService against a stub started without auth, calling it the way a
 * caller does. The paths covered are queries in ATOM and JSON at several versions, single
 * entities, metadata from the service URL, a file or a feed, feed listing and paging, parsing of
 * inline content, and URL building. Each test builds fresh ClientSettings through settings(), and
 * the result rows collect on that object. service() sets format before version on a new
 * ODataService. The stub starts once for the class and is shared, so tests only read from it.
 */
package ElveRen;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ODataStub;

/** ODataService reads against the stub, as a caller runs them. */
public class ODataReadTest {
    private static ODataStub stub;
    private static String base;
    private static String root;

    @BeforeClass
    public static void start() throws Exception {
        stub = ODataStub.start(0, false);
        base = "http://127.0.0.1:" + stub.port();
        root = base + "/odata/";
    }

    @AfterClass
    public static void stop() {
        stub.stop();
    }

    private static ClientSettings settings(String... pairs) {
        ClientSettings s = new ClientSettings();
        s.set("url", root);
        for (int i = 0; i < pairs.length; i += 2) {
            s.set(pairs[i], pairs[i + 1]);
        }
        return s;
    }

    private static ODataService service(ClientSettings s, String format, String version) throws AuthException {
        ODataService svc = new ODataService(s);
        svc.setFormat(format);
        svc.setVersion(version);
        return svc;
    }

    /**
     * Linear search returning the first row whose field equals value; fail() throws, so the
     * trailing return null is never reached.
     */
    private static ClientSettings.Row row(Vector<ClientSettings.Row> rows, String field, String value) {
        for (ClientSettings.Row r : rows) {
            if (value.equals(r.get(field))) {
                return r;
            }
        }
        fail("no row with " + field + "=" + value + " in " + rows);
        return null;
    }

    @Test
    public void queryReturnsTheMatchingRowsInOrderInEveryFormat() throws Exception {
        // The same query must give identical rows in each format/version pair listed.
        String[][] forms = {{"ATOM", "2.0"}, {"JSON", "2.0"}, {"JSON", "4.0"}};
        for (String[] form : forms) {
            // With the filter, descending order, skip 1 and top 2, exactly two rows are expected:
            // Cedar Labs, then Blue Harbor.
            ClientSettings s = settings("entityset", "Accounts", "filter", "Revenue gt 500", "select", "AccountID, Name, Address",
                    "orderby", "Name desc", "skip", "1", "top", "2", "count", "inlinecount");
            service(s, form[0], form[1]).send(root, "search", "GET");
            Vector<ClientSettings.Row> rows = s.getRows();
            String what = form[0] + " " + form[1] + ": " + rows;
            assertEquals(what, 2, rows.size());
            assertEquals(what, "Cedar Labs", rows.get(0).get("Name"));
            assertEquals(what, "Blue Harbor", rows.get(1).get("Name"));
            // Complex properties are flattened into dotted column names.
            assertEquals(what, "Kai 7", rows.get(1).get("Address.Street"));
            // A field with no value is expected to be missing from the row, not present with an
            // empty value.
            assertFalse(what, rows.get(0).containsKey("Address.Street"));
            // City is not selected, so it must not appear.
            assertFalse(what, rows.get(1).containsKey("City"));
            // The inline count is stored as a "count" column on the rows.
            assertEquals(what, "4", rows.get(1).get("count"));
            assertNotNull(what, rows.get(1).get("etag"));
            // The entity id is only compared for 2.0, where it is the full entity URL.
            if (form[1].equals("2.0")) {
                assertEquals(what, root + "Accounts('A2')", rows.get(1).get("id"));
            }
        }
    }

    @Test
    public void countOnlyGivesTheNumber() throws Exception {
        ClientSettings s = settings("entityset", "Accounts", "filter", "City eq 'Berlin'", "count", "countonly");
        service(s, "JSON", "4.0").send(root, "search", "GET");
        // With countonly, the number comes back as the count column of the first row.
        assertEquals("2", s.getRows().get(0).get("count"));
    }

    @Test
    public void oneEntityByIdAndAMissingOne() throws Exception {
        ClientSettings s = settings();
        ODataService svc = service(s, "JSON", "4.0");
        svc.send(root + "Contacts(3)", "id", "GET");
        assertEquals(1, s.getRows().size());
        assertEquals("Clara", s.getRows().get(0).get("FirstName"));
        assertFalse(s.getRows().get(0).containsKey("Email"));
        // A second send appends to the same settings, so the new entity is at index 1.
        svc.send(root + "Contacts(4)", "id", "GET"); // a second call on the same instance
        assertEquals("David", s.getRows().get(1).get("FirstName"));
        try {
            // A missing key surfaces as ODataRuntimeException with code 0 and the server's
            // message.
            service(settings(), "XML", "2.0").send(root + "Contacts(99)", "id", "GET");
            fail();
        } catch (ODataRuntimeException e) {
            assertEquals(0, e.getError().getCode());
            assertTrue(e.getMessage(), e.getMessage().contains("No Contact with key 99"));
        }
    }

    @Test
    public void metadataFromTheServiceUrl() throws Exception {
        // Both service roots must give the same sets, keys and property types.
        for (String url : new String[] {root, base + "/odata4/"}) {
            ClientSettings s = settings("url", url);
            ODataService svc = service(s, "JSON", "4.0");
            svc.loadMetadata(true);
            Metadata md = svc.getMetadata();
            assertEquals(url, "[Accounts, Contacts]", md.getEntitySets().toString());
            assertEquals("[ContactID]", md.getKeys("Contacts").toString());
            // Index 5 of the Accounts properties is the complex Address, whose children are looked
            // up by name.
            EntityProperty address = md.getProperties("Accounts").get(5);
            assertEquals("Address", address.name);
            assertTrue(address.isComplex);
            assertEquals("Edm.String", address.children.get("City").type);
            assertEquals("Edm.Double", md.getProperties("Contacts").get(6).type);
        }
    }

    @Test
    public void metadataFromAFileGivesRowsAndAStrictCheck() throws Exception {
        ClientSettings s = settings();
        service(s, "XML", "2.0").loadMetadata(true);
        Vector<ClientSettings.Row> fromUrl = s.getRows();
        Path file = Files.createTempFile("metadata", ".xml");
        try {
            // The raw $metadata document is saved to a temp file so that _metadatafile can load
            // the same content without the service.
            Files.writeString(file, new String(java.net.URI.create(root + "$metadata").toURL().openStream().readAllBytes(), "UTF-8"));
            s = settings("_metadatafile", file.toString());
            service(s, "XML", "2.0").loadMetadata(true);
            assertEquals(fromUrl, s.getRows());
            // One row per column across both sets; Contacts alone has eight, per
            // metadataFromAFeedUrl.
            assertEquals(7 + 8, s.getRows().size());
            ClientSettings.Row key = row(s.getRows(), "column", "AccountID");
            assertEquals("Accounts", key.get("table"));
            assertEquals("true", key.get("iskey"));
            assertEquals("false", key.get("nullable"));
            ClientSettings.Row street = row(s.getRows(), "column", "Address.Street");
            assertEquals("false", street.get("iskey"));
            assertEquals("true", street.get("nullable"));
            assertEquals("Edm.Int32", row(s.getRows(), "column", "Age").get("type"));

            Files.writeString(file, "{\"value\":[]}");
            s = settings("_metadatafile", file.toString());
            // With false, a body that is not EDMX yields no rows and no error; with true it
            // throws.
            service(s, "XML", "2.0").loadMetadata(false);
            assertEquals(0, s.getRows().size());
            try {
                service(s, "XML", "2.0").loadMetadata(true);
                fail();
            } catch (AuthException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("not EDMX"));
            }
        } finally {
            Files.delete(file);
        }
    }

    @Test
    public void metadataFromAFeedUrl() throws Exception {
        for (String accept : new String[] {"", "Accept: application/json"}) {
            ClientSettings s = settings("FeedURL", root + "Contacts?$top=2", "customheaders", accept);
            ODataService svc = service(s, "JSON", "4.0");
            // Metadata is inferred from feed data, with and without a JSON Accept header,
            // including numeric and boolean types.
            svc.fetchMetadata(false, false);
            Metadata md = svc.getMetadata();
            assertEquals(accept, "[Contacts]", md.getEntitySets().toString());
            assertEquals(8, md.getProperties("Contacts").size());
            assertEquals("Age", md.getProperties("Contacts").get(5).name);
            assertEquals("Edm.Int32", md.getProperties("Contacts").get(5).type);
            assertEquals("Edm.Double", md.getProperties("Contacts").get(6).type);
            assertEquals("Edm.Boolean", row(s.getRows(), "column", "Active").get("type"));
        }
    }

    @Test
    public void feedListsTheSetsWithTheFilter() throws Exception {
        String[][] forms = {{"ATOM", "2.0"}, {"JSON", "2.0"}, {"JSON", "4.0"}};
        for (String[] form : forms) {
            // Orders is not a set of the stub, so the filter keeps only Contacts; without a filter
            // both sets are listed.
            ClientSettings s = settings("TableNameFilter", "Contacts,Orders");
            service(s, form[0], form[1]).fetchFeed();
            assertEquals(form[0] + form[1], 1, s.getRows().size());
            assertEquals("Contacts", s.getRows().get(0).get("name"));
            assertEquals(root + "Contacts", s.getRows().get(0).get("url"));
        }
        ClientSettings s = settings();
        service(s, "JSON", "4.0").fetchFeed();
        assertEquals(2, s.getRows().size());
    }

    @Test
    public void feedUrlFollowsTheNextLinksOfAPagedFeed() throws Exception {
        for (String accept : new String[] {"", "Accept: application/json\n"}) {
            // With skip 1 and pages of 2, all four remaining contacts are gathered across next
            // links; row i points at Contacts(i + 2), so i = 0 gives Contacts(2).
            ClientSettings s = settings("FeedURL", root + "Contacts?$skip=1", "customheaders", accept + "Prefer: odata.maxpagesize=2");
            service(s, accept.isEmpty() ? "ATOM" : "JSON", "2.0").fetchFeed();
            assertEquals(accept, 4, s.getRows().size());
            for (int i = 0; i < 4; i++) {
                assertTrue(s.getRows().toString(), s.getRows().get(i).get("url").endsWith("/Contacts(" + (i + 2) + ")"));
            }
        }
    }

    @Test
    public void expandedEntitiesAndCollections() throws Exception {
        ClientSettings s = settings("expand", "InlineContacts");
        RequestOptions ro = new RequestOptions(s);
        ro.pushOnNavigation = "true";
        ro.collectionFormat = "xml";
        // The body is parsed directly, with no HTTP exchange, and starts with CRLF.
        ro.setBody("\r\n{\"d\":{\"results\":[{\"__metadata\":{\"uri\":\"u1\"},\"ID\":1,\"Tags\":{\"results\":[\"a\",\"b\"]},"
                + "\"Owner\":{\"__deferred\":{}},\"Contacts\":{\"results\":[{\"__metadata\":{\"uri\":\"c1\"},\"Name\":\"x\"}]}}],\"__count\":\"7\"}}");
        // pushOnNavigation "true" pushes the inline contact as its own row, drops the deferred
        // Owner, renders Tags as XML, and maps __count and __metadata.uri to count and id.
        ro.execute();
        assertEquals(2, s.getRows().size());
        // The rows are copied into a TreeMap so the comparison does not depend on key order.
        assertEquals("{ID=1, Tags=<Tags><element>a</element><element>b</element></Tags>, count=7, id=u1}", new TreeMap<String, String>(s.getRows().get(0)).toString());
        assertEquals("{Name=x, id=c1}", new TreeMap<String, String>(s.getRows().get(1)).toString());
        ro.pushOnNavigation = Utils.EMPTY_STRING;
        ro.collectionFormat = "json";
        ro.parse("<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"urn:d\" xmlns:m=\"urn:m\" m:etag=\"W/1\"><id>e1</id><link><m:inline><feed><entry>"
                + "<id>e2</id></entry></feed></m:inline></link><content><m:properties><d:Tags m:type=\"Collection(Edm.String)\"><d:element>a</d:element>"
                + "</d:Tags><d:Note m:null=\"true\"/></m:properties></content></entry>", "application/atom+xml");
        // With pushOnNavigation empty, the inline e2 entry adds no row, so only one row is added.
        assertEquals(3, s.getRows().size());
        // The null Note is omitted, Tags becomes a JSON array, and m:etag becomes the etag column.
        assertEquals("{Tags=[\"a\"], etag=W/1, id=e1}", new TreeMap<String, String>(s.getRows().get(2)).toString());
    }

    @Test
    public void buildUrlRules() throws Exception {
        ClientSettings s = settings("entityset", "Accounts", "orderby", "Name desc", "select", "Name,City", "maxselectlength", "9",
                "expand", "InlineContacts,InlineOrders", "customqueryoptions", "&a=1", "customurlparams", "&b=2", "skiptoken", "&$skiptoken=3");
        ODataService svc = service(s, "JSON", "4.0");
        // "Name,City" is nine characters, so a limit of 9 drops $select and 10 keeps it. The
        // Inline prefix is removed from the expand names, and the custom options and skip token
        // are appended verbatim in that order.
        assertEquals(root + "Accounts?$orderby=Name+desc&$expand=Contacts%2COrders&a=1&b=2&$skiptoken=3", svc.buildUrl(root, "search"));
        s.set("maxselectlength", "10");
        s.set("count", "countonly");
        // countonly adds /$count and drops orderby and expand.
        assertEquals(root + "Accounts/$count?$select=Name%2CCity&a=1&b=2&$skiptoken=3", svc.buildUrl(root, "search"));
        s.set("directurl", root + "Contacts?$top=1");
        // directurl replaces the whole built URL.
        assertEquals(root + "Contacts?$top=1", svc.buildUrl(root, "search"));
        // Each case is the setting to change, its value, and the expected text in the error
        // message.
        String[][] bad = {{"directurl", "ftp://host/x", "http or https"}, {"entityset", null, "Either specify a directurl"}};
        for (String[] b : bad) {
            ClientSettings e = settings("entityset", "Accounts", b[0], b[1]);
            try {
                service(e, "JSON", "4.0").buildUrl(root, "search");
                fail(b[0]);
            } catch (AuthException ex) {
                assertTrue(ex.getMessage(), ex.getMessage().contains(b[2]));
            }
        }
        try {
            // The base URL itself must also be http or https.
            svc.buildUrl("ftp://host/odata/", "search");
            fail();
        } catch (AuthException ex) {
            assertTrue(ex.getMessage().contains("http or https"));
        }
    }
}
