package ElveRen;

import com.google.gson.JsonParser;

/**
 * Reads the JSON answer of a URL, such as a service root, and keeps it on the settings as "json"
 * for HttpUtil.getJson.
 */
public class OAuthRetryAction {
    public void run(ClientSettings settings, String url) throws AuthException {
        HttpRequest request = new HttpRequest(url, HttpUtil.createHeaders(settings));
        request.setLogger((HttpClientContext) settings.getObject("logger"));
        request.setHeader("Accept", "application/json");
        // Asks the server to answer in OData 4.0 at most.
        request.setHeader("OData-MaxVersion", "4.0");
        String text = new HttpSender().sendAndReadText(new HttpExchange(request), "GET", null);
        try {
            // Only a JSON object is kept. An array, a primitive or text that does not parse raises
            // an error naming the URL.
            settings.setObject("json", JsonParser.parseString(text).getAsJsonObject());
        } catch (RuntimeException e) {
            throw ErrorFactory.wrap(e, new ErrorMessage("The answer of " + url + " is not a JSON object."));
        }
    }
}
