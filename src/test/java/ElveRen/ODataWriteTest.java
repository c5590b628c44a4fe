package ElveRen;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ODataStub;

/**
 * ODataService writes (insert, update, delete, $batch) against the stub, and the entry bodies it builds.
 */
public class ODataWriteTest {
    private static ODataStub stub;
    private static String root;

    @BeforeClass
    public static void start() throws Exception {
        stub = ODataStub.start(0, false);
        root = "http://127.0.0.1:" + stub.port() + "/odata/";
    }

    @AfterClass
    public static void stop() {
        stub.stop();
    }

    /** Settings for the stub's Accounts: name/value pairs, then (after "|") name/type/value properties. */
    private static ClientSettings settings(String... pairs) {
        ClientSettings s = new ClientSettings();
        s.set("url", root);
        s.set("entityset", "Accounts");
        int i = 0;
        for (; i < pairs.length && !pairs[i].equals("|"); i += 2) {
            s.set(pairs[i], pairs[i + 1]);
        }
        for (i++; i < pairs.length; i += 3) {
            s.add("propertyname", pairs[i]);
            s.add("propertytype", pairs[i + 1]);
            s.add("propertyvalue", pairs[i + 2]);
            s.add("propertyisnull", "true");
        }
        return s;
    }

    private static ODataService service(ClientSettings s, String format, String version) throws AuthException {
        ODataService svc = new ODataService(s);
        svc.setFormat(format);
        svc.setVersion(version);
        return svc;
    }

    private static Vector<ClientSettings.Row> read(String id) throws AuthException {
        ClientSettings s = settings();
        service(s, "JSON", "4.0").send(id, "id", "GET");
        return s.getRows();
    }

    private static String failure(ClientSettings s, String version, String op) {
        try {
            ODataService svc = service(s, "JSON", version);
            if (op.equals("update")) {
                svc.update(null);
            } else if (op.equals("delete")) {
                svc.delete(null);
            } else {
                svc.executeBatch();
            }
        } catch (AuthException e) {
            return e.getMessage();
        }
        fail(op + " succeeded");
        return null;
    }

    @Test
    public void insertsFromPropertiesOrPostdata() throws Exception {
        ClientSettings s = settings("|", "AccountID", "Edm.String", "W1", "Name", "Edm.String", "Wolf & <Co>", "Created", "Edm.DateTime", "2024-01-31T10:00:00",
            "Address.City", "StubModel.Address|Edm.String", "Lyon");
        service(s, "ATOM", "2.0").insert(null);
        ClientSettings.Row row = s.getRows().get(0);
        assertEquals("Wolf & <Co>", row.get("Name"));
        assertEquals("Lyon", row.get("Address.City"));
        assertTrue(row.get("Created"), row.get("Created").startsWith("2024-01-31T10:00:00"));
        assertTrue(row.get("id"), row.get("id").endsWith("Accounts('W1')"));

        s = settings("schemanamespace", "StubModel", "entityname", "Account", "|", "AccountID", "Edm.String", "W2", "Revenue", "Edm.Decimal", "12.5", "City", "Edm.String", "null");
        service(s, "JSON", "4.0").insert(null);
        assertEquals("12.5", s.getRows().get(0).get("Revenue"));
        assertFalse(s.getRows().get(0).containsKey("City"));

        s = settings("postdata", "{\"AccountID\":\"W3\",\"Name\":\"Given\"}", "customheaders", "Prefer: return=minimal");
        service(s, "JSON", "4.0").insert("POST");
        String id = s.getRows().get(0).get("id");
        assertEquals(root + "Accounts('W3')", id);
        assertEquals("Given", read(id).get(0).get("Name"));
    }

    @Test
    public void updatesWithEtagsAndStatusRules() throws Exception {
        String id = root + "Accounts('A2')";
        String etag = read(id).get(0).get("etag");
        ClientSettings s = settings("id", id, "etag", etag, "|", "Name", "Edm.String", "Renamed");
        service(s, "JSON", "4.0").update(null);
        assertEquals("true", s.getRows().get(0).get("success"));
        assertEquals("Renamed", read(id).get(0).get("Name"));
        String stale = failure(settings("id", id, "etag", etag, "|", "Name", "Edm.String", "Again"), "4.0", "update");
        assertTrue(stale, stale.contains("412"));
        service(settings("id", id, "etag", etag, "useetags", "false", "|", "Name", "Edm.String", "Merged"), "ATOM", "2.0").update(null);
        assertEquals("Merged", read(id).get(0).get("Name"));
        assertEquals("The specified entity does not exist.", failure(settings("id", id, "validwritestatuscodes", "200,201", "|", "Name", "Edm.String", "X"), "4.0", "update"));
        assertTrue(failure(settings("|", "Name", "Edm.String", "X"), "4.0", "update").contains("specify the id"));
    }

    @Test
    public void deletesOnce() throws Exception {
        String id = root + "Accounts('A4')";
        service(settings("id", id), "JSON", "4.0").delete(null);
        assertTrue(failure(settings("id", id), "4.0", "delete").contains("No Account"));
    }

    private static String batch(String k1, String k2) {
        String part = "Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n";
        String insert = "--changeset_c\r\n" + part + "POST Accounts HTTP/1.1\r\nContent-Type: application/json\r\nAccept: application/json\r\n\r\n{\"AccountID\":\"%s\"}\r\n";
        return "--batch_b1\r\nContent-Type: multipart/mixed; boundary=changeset_c\r\n\r\n" + String.format(insert, k1) + String.format(insert, k2) + "--changeset_c--\r\n"
            + "--batch_b1\r\n" + part + "GET Accounts('NONE') HTTP/1.1\r\nAccept: application/json\r\n\r\n\r\n--batch_b1--\r\n";
    }

    @Test
    public void batchRowsAndErrorParts() throws Exception {
        ClientSettings s = settings("batchid", "b1", "continueonerror", "true", "postdata", batch("B1", "B2"));
        service(s, "JSON", "4.0").executeBatch();
        assertEquals(3, s.getRows().size());
        assertEquals("B1", s.getRows().get(0).get("AccountID"));
        assertEquals("B2", s.getRows().get(1).get("AccountID"));
        assertTrue(s.getRows().get(2).get("error_message"), s.getRows().get(2).get("error_message").contains("NONE"));
        assertTrue(failure(settings("batchid", "b1", "postdata", batch("B3", "B4")), "4.0", "batch").contains("NONE"));
    }

    private static ClientSettings props(String... nameTypeValue) {
        ClientSettings s = new ClientSettings();
        for (int i = 0; i < nameTypeValue.length; i += 3) {
            s.add("propertyname", nameTypeValue[i]);
            s.add("propertytype", nameTypeValue[i + 1]);
            s.add("propertyvalue", nameTypeValue[i + 2]);
            s.add("propertyisnull", "true");
        }
        return s;
    }

    private static String entry(ClientSettings s, String format, String version, BodyFormat bf, boolean excludeType) throws AuthException {
        ODataService svc = new ODataService(s);
        svc.setFormat(format);
        svc.readProperties();
        bf.configure("dd.MM.yyyy", "yyyy-MM-dd'T'HH:mm:ss", "HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.fffzzz", "UTC");
        double v = Double.parseDouble(version);
        String link = "Parent=http://h/odata/Accounts('A1'),Owner=http://h/odata/Users(K1='a',K2=2)";
        if (format.equals("XML")) {
            return ODataUtil.createEntry("http://h/odata/Accounts('A9')", link, "", "NS", "Acc", svc.propertyTypes, v, bf, "update");
        }
        return ODataUtil.createEntry("", link, "", "NS", "Acc", svc.propertyTypes, v, bf, excludeType, "insert");
    }

    @Test
    public void entryBodiesFollowTheVersionRules() throws Exception {
        String[] p = {"Name", "Edm.String", "A & <B>", "Big", "Edm.Int64", "9007199254740993", "Created", "Edm.DateTime", "2024-01-31T10:00:00",
            "Seen", "Edm.DateTimeOffset", "2024-01-31T10:00:00.000+02:00", "Day", "Edm.Date", "31.01.2024", "Odd", "Edm.DateTime", "soon",
            "Tags", "#Collection(Edm.Int64)", "[1,2]", "Gone", "Edm.Int32", "null", "Addr.City", "NS.Address|Edm.String", "Paris"};
        String atom = entry(props(p), "XML", "2.0", new BodyFormatV2(), false);
        for (String part : new String[] {"<id>http://h/odata/Accounts('A9')</id>", "<category term=\"NS.Acc\"", "related/Owner\" type=\"application/atom+xml;type=entry\" href=\"http://h/odata/Users(K1='a',K2=2)\"/>",
            "<d:Name>A &amp; &lt;B&gt;</d:Name>", "<d:Created m:type=\"Edm.DateTime\">2024-01-31T10:00:00</d:Created>", "<d:Seen m:type=\"Edm.DateTimeOffset\">2024-01-31T08:00:00Z</d:Seen>",
            "<d:Odd m:type=\"Edm.DateTime\">soon</d:Odd>", "<d:Tags m:type=\"Collection(Edm.Int64)\"><d:element>1</d:element><d:element>2</d:element></d:Tags>",
            "<d:Gone m:type=\"Edm.Int32\" m:null=\"true\"/>", "<d:Addr m:type=\"NS.Address\"><d:City>Paris</d:City></d:Addr>"}) {
            assertTrue(part + " in " + atom, atom.contains(part));
        }
        String v2 = entry(props(p), "JSON", "2.0", new BodyFormatV2(), false);
        for (String part : new String[] {"\"__metadata\":{\"type\":\"NS.Acc\"}", "\"Parent\":{\"__metadata\":{\"uri\":\"http://h/odata/Accounts('A1')\"}}", "\"Name\":\"A & <B>\"",
            "\"Big\":\"9007199254740993\"", "\"Created\":\"\\/Date(1706695200000)\\/\"", "\"Tags\":[\"1\",\"2\"]", "\"Gone\":null", "\"Addr\":{\"City\":\"Paris\"}"}) {
            assertTrue(part + " in " + v2, v2.contains(part));
        }
        String v4 = entry(props(p), "JSON", "4.0", new BodyFormatV4(), false);
        for (String part : new String[] {"\"@odata.type\":\"#NS.Acc\"", "\"Owner@odata.bind\":\"http://h/odata/Users(K1='a',K2=2)\"", "\"Big\":9007199254740993",
            "\"Seen\":\"2024-01-31T08:00:00Z\"", "\"Day\":\"2024-01-31\"", "\"Tags\":[1,2]"}) {
            assertTrue(part + " in " + v4, v4.contains(part));
        }
        String whole = entry(props("Addr", "NS.Address.Edm.String", "{\"City\":\"Rome\"}"), "JSON", "4.0", new BodyFormatV4(), true);
        assertTrue(whole, whole.endsWith(",\"Addr\":{\"City\":\"Rome\"}}") && !whole.contains("odata.type"));
        assertArrayEquals(new String[] {"K1=a", "K2=O'Neill"}, ODataUtil.parseEntityIds("http://h/odata/Set(K1='a',K2='O''Neill')"));
    }
}
