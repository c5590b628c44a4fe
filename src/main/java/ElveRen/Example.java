package ElveRen;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The caller's part, against the stub started with "java stubs/ODataStub.java 8080": opens a
 * connection through DriverManager, queries an entity set through ODataService and gets a token
 * through OAuthClient. Argument: the stub's address, http://127.0.0.1:8080 by default.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String base = (args.length > 0) ? args[0] : "http://127.0.0.1:8080";
        String root = base + "/odata/";
        // The settings follow the URL prefix as name=value; pairs.
        Connection connection = DriverManager.getConnection("jdbc:saphybrisc4c:URL=" + root + ";User=stubuser;Password=stub-pass-1;", new Properties());
        System.out.println("Connection open: " + !connection.isClosed());

        ClientSettings settings = new ClientSettings();
        settings.set("url", root);
        settings.set("entityset", "Accounts");
        settings.set("orderby", "Name");
        ODataService service = new ODataService(settings);
        service.setFormat("JSON");
        // The results are read back from settings.getRows() below.
        service.send(root, "search", "GET");
        for (Hashtable<String, String> row : settings.getRows()) {
            System.out.println(row.get("AccountID") + "\t" + row.get("Name") + "\t" + row.get("City"));
        }

        // A separate ClientSettings, so the token request gets none of the query's settings.
        OAuthClient client = new OAuthClient(new ClientSettings());
        client.setVersion("2.0");
        client.setGrantType("client");
        client.setClientId("stub-client");
        client.setClientSecret("stub-secret-42");
        // A client-credentials grant against the stub's token endpoint.
        client.getAccessToken(base + "/oauth/token", null, null, false, true, false, null, null, new Hashtable());
        System.out.println("Access token: " + client.getToken());
        connection.close();
    }
}
