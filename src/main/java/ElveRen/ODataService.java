/*
 * Sends OData requests built from a ClientSettings bag and routes their responses into output
 * writers, metadata builders and the settings output. The public operations (send, fetchMetadata,
 * fetchFeed, insert, update, delete, executeBatch) each build an HttpRequest and pick a URL
 * through buildUrl or validateUrl. They then add digest, Accept and version headers and go through
 * sendRequest, which adds authorization, runs the exchange and turns failures into typed errors.
 * State shared across calls lives in the instance: serviceUrl, dataFormat, odataVersion, charset,
 * the propertyTypes table filled by readProperties, and the cached metadata. setVersion and
 * setFormat should run before the operations, because headers, query options and body formats are
 * chosen from those fields.
 */
package ElveRen;

import java.util.HashSet;
import java.util.Hashtable;

public class ODataService {

    private static final byte[] UTF8_BOM = {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};  // UTF-8 byte order mark, stripped from the count output.
    protected ClientSettings settings;
    /**
     * Property definitions keyed by name, filled by readProperties and addProperty and read by
     * ODataUtil.createEntry to build insert and update bodies. Nested complex members hang under
     * their parent's children table, and putting a name already present replaces the earlier
     * entry.
     */
    protected Hashtable<String, EntityProperty> propertyTypes = new Hashtable<String, EntityProperty>();
    protected String charset = "utf-8"; // default to utf-8
    /**
     * Root of the OData service. fetchFeed sets it, and send sets it from the baseurl setting.
     * Once set, it takes priority over the url setting when insert, search, metadata and batch
     * URLs are built.
     */
    protected String serviceUrl = Utils.EMPTY_STRING;
    /**
     * Empty until setFormat or an operation sets it. "ATOM", "XML" and "JSON" are the values
     * compared against when choosing Accept and Content-Type headers and whether bodies are built
     * as Atom or JSON.
     */
    protected String dataFormat = Utils.EMPTY_STRING;
    /**
     * These four patterns are the defaults that the constructor may override from settings.
     * getBodyFormat hands them to BodyFormat.configure for formats without a name.
     */
    protected String dateFormat = "yyyy-MM-dd";
    protected String timeFormat = "HH:mm:ss";
    protected String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
    protected String dateTimeOffsetFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
    /**
     * Target time zone passed to BodyFormat.configure; it stays null unless the ConvertToTimezone
     * setting is given.
     */
    protected String convertToTimezone =null;

    /**
     * Protocol version in use, where -1 means auto as set by setVersion. It is compared against 2,
     * 3 and 4 to choose version headers, the default update verb, count syntax, batch preferences
     * and body format, and -1 falls below every one of these thresholds.
     */
    protected double odataVersion = -1;

    /**
     * Result of the last fetchMetadata; null until then and after clearMetadata.
     */
    private Metadata metadata = null;

    public ODataService() throws AuthException {
    }

    /**
     * Copies the date, time, date-time, offset and time zone settings over the defaults; a missing
     * or empty setting leaves the default in place.
     */
    public ODataService(ClientSettings settings) throws AuthException {
        this.settings = settings;

        if (!StringUtils.isNullOrEmpty(this.settings.getString("TimeFormat"))) {
            timeFormat = this.settings.getString("TimeFormat");
        }
        if (!StringUtils.isNullOrEmpty(this.settings.getString("DateTimeFormat"))) {
            dateTimeFormat = this.settings.getString("DateTimeFormat");
        }
        if (!StringUtils.isNullOrEmpty(this.settings.getString("DateFormat"))) {
            dateFormat = this.settings.getString("DateFormat");
        }

        if (!StringUtils.isNullOrEmpty(this.settings.getString("DateTimeOffsetFormat"))) {
            dateTimeOffsetFormat =this.settings.getString("DateTimeOffsetFormat");
        }

        if (!StringUtils.isNullOrEmpty(this.settings.getString("ConvertToTimezone"))) {
            convertToTimezone =this.settings.getString("ConvertToTimezone");
        }
    }

    /**
     * Runs a read-style request for the given action. For "search", "id" and "entityhref",
     * buildUrl builds the URL from serviceUrl when it is set and from baseUrl otherwise. Any other
     * action sends to baseUrl unchanged after the http(s) check. With count set to "countonly",
     * the reply is read as raw bytes and only the count text goes to the output; otherwise the
     * RequestOptions writer inside sendRequest handles the body.
     */
    public void send(String baseUrl, String action, String httpMethod) throws AuthException {
        setCharset(settings.getString("charset"));
        HttpRequest request = new HttpRequest(settings.getUrl(), HttpUtil.createHeaders(settings));

        request.setLogger((HttpClientContext) settings.getObject("logger"));
        String method;
        // An empty verb defaults to GET, and others are upper-cased, so "patch" and "PATCH" take
        // the same branch below.
        if (StringUtils.isNullOrEmpty(httpMethod)) {
            method = "GET";
        } else {
            method = httpMethod.toUpperCase();
        }

        String countType = settings.getString("count");


        String cur = Utils.EMPTY_STRING;

        if (action.equals("search") || action.equals("id") || action.equals("entityhref")) {
            if (!(StringUtils.isNullOrEmpty(serviceUrl))) {
                cur = buildUrl(serviceUrl, action);
            } else {
                cur = buildUrl(baseUrl, action);
            }
        } else {
            cur = validateUrl(baseUrl);
        }

        RequestOptions ro = new RequestOptions(settings);
        // The baseurl setting and the trailing slash are applied after cur is built, so they only
        // shape URLs built by later calls on this instance.
        if (StringUtils.isNullOrEmpty(serviceUrl) && !StringUtils.isNullOrEmpty(settings.getString("baseurl"))) {
            serviceUrl = settings.getString("baseurl");
        }

        if (!serviceUrl.isEmpty() && !serviceUrl.endsWith("/")) {
            serviceUrl = serviceUrl + "/";
        }

        // byId is set only for the id action, and singleton only when the kind setting is exactly
        // "Singleton"; both are flags for the RequestOptions writer.
        if (action.equals("id")) {
            ro.byId = true;
        }

        if ("Singleton".equals(settings.getString("kind"))) {
            ro.singleton = true;
        }

        // The collection format is lower-cased before it reaches the writer, e.g. "JSON" becomes
        // "json".
        if (!StringUtils.isNullOrEmpty(settings.getString("collectionformat"))) {
            ro.collectionFormat = settings.getString("collectionformat").toLowerCase();
        }

        if (!StringUtils.isNullOrEmpty(settings.getString("pushOnNavigation"))) {
            ro.pushOnNavigation = settings.getString("pushOnNavigation");
        }

        // A count-only request returns a plain number rather than a feed, so no Accept header for
        // the data format is added.
        if (StringUtils.isNullOrEmpty(countType) || !countType.toLowerCase().equals("countonly")) {
            applyAcceptHeader(request);
        }

        applyMaxVersionHeader(request);

        ServiceResponse res;
        // XML-escaped apostrophes, as in a filter like Name eq &apos;A&apos;, are turned back into
        // literal quotes before sending.
        cur = StringUtils.replace(cur,"&apos;","'");
        String postData = settings.getString("postdata");
        if (StringUtils.isNullOrEmpty(postData)) {
            postData = Utils.EMPTY_STRING;
        }

        // Only PUT sends the postdata body here, while POST and GET send an empty body. Any other
        // verb is tunnelled as a POST carrying the real verb in x-http-method, e.g. DELETE becomes
        // POST with x-http-method: DELETE.
        if (method.equals("POST")) {
            res = sendRequest(cur, Utils.EMPTY_STRING, request, ro, method, false, action);
        } else if (method.equals("GET")) {
            res = sendRequest(cur, Utils.EMPTY_STRING, request, ro, "GET", false, action);
        } else if (method.equals("PUT")) {
            res = sendRequest(cur, postData, request, ro, "PUT", false, action);
        } else {
            request.setHeader("x-http-method", method);
            res = sendRequest(cur, Utils.EMPTY_STRING, request, ro, "POST", false, action);
        }

        // sendRequest fills bodyBytes only on the countonly path, which is also the only path
        // below that reads it.
        byte[] bodyBytes = res.bodyBytes;



        // Example: a body of the three BOM bytes followed by "42" gives skipIndex 3 and the count
        // "42". A body shorter than three bytes is used whole.
        if (!(StringUtils.isNullOrEmpty(countType)) && countType.toLowerCase().equals("countonly")) {
            int skipIndex = 0;
            if (res.bodyBytes.length >= 3) {
                if (bodyBytes[0] == UTF8_BOM[0] && bodyBytes[1] == UTF8_BOM[1] && bodyBytes[2] == UTF8_BOM[2]) {
                    skipIndex = 3;
                }
            }

            settings.getOutput().setSuccess(true);
            settings.getOutput().put("count", StringUtils.bytesToString(bodyBytes, skipIndex, (bodyBytes.length - skipIndex)));
            settings.finish();
        }
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void clearMetadata() {
        this.metadata = null;
    }

    /**
     * Same as fetchMetadata without the Atom Accept header.
     */
    public void loadMetadata(boolean strict) throws AuthException {
        fetchMetadata(strict, false);
    }

    /**
     * Fills the metadata field by one of two paths. With FeedURL set, a MetadataFetcher gets a GET
     * to that URL. Otherwise a MetadataBuilder in XML mode reads either the file named by
     * _metadatafile or the service's $metadata document. That service URL is taken from
     * _odataserviceurl, then serviceUrl, then the url setting. strict is passed only to the
     * builder, and useAtom replaces the Accept header with Atom and XML types.
     */
    public void fetchMetadata(boolean strict, boolean useAtom) throws AuthException {
        this.setCharset(settings.getString("charset"));
        if (!StringUtils.isNullOrEmpty(settings.getString("FeedURL"))) {
            MetadataFetcher metadataFetcher = new MetadataFetcher(settings);
            metadataFetcher.setUrl(settings.getString("FeedURL"));
            HttpRequest request = new HttpRequest(settings.getUrl(), HttpUtil.createHeaders(settings));
            request.setLogger((HttpClientContext) settings.getObject("logger"));

            applyMaxVersionHeader(request);

            sendRequest(settings.getString("FeedURL"), Utils.EMPTY_STRING, request, metadataFetcher, "GET", false, Utils.EMPTY_STRING);
            metadataFetcher.finish();
            metadata = metadataFetcher.getMetadata();
        } else {
            // The $metadata document is read as XML whatever format was selected, and dataFormat
            // keeps the XML value after this call.
            dataFormat = "XML";
            MetadataBuilder metadataBuilder = new MetadataBuilder(settings);
            // The version goes to the builder as text, e.g. "4.0", or "-1.0" when auto.
            metadataBuilder.setVersion(odataVersion + Utils.EMPTY_STRING);
            metadataBuilder.setFormat(dataFormat);
            metadataBuilder.setStrict(strict);
            // With a metadata file no request is made, and the metadata field is not assigned on
            // this path because getMetadata is only read in the URL branch.
            if (!StringUtils.isNullOrEmpty(settings.getString("_metadatafile"))) {
                metadataBuilder.setMetadataFile(settings.getString("_metadatafile"));
            } else {
                String url = Utils.EMPTY_STRING;

                if (!StringUtils.isNullOrEmpty(settings.getString("_odataserviceurl"))) {
                    url = buildUrl(settings.getString("_odataserviceurl"), "metadata");
                } else if (!StringUtils.isNullOrEmpty(serviceUrl)) {
                    url = buildUrl(serviceUrl, "metadata");
                } else {
                    url = buildUrl(settings.getString("url"), "metadata");
                }

                HttpRequest request = new HttpRequest(settings.getUrl(), HttpUtil.createHeaders(settings));
                request.setLogger((HttpClientContext)settings.getObject("logger"));
                // When getannotations is true, the annotation preference is appended to any Prefer
                // header already present, e.g. return=minimal becomes
                // return=minimal,odata.include-annotations="*".
                if (StringUtils.parseBoolean(settings.getString("getannotations"), false)) {
                    StringBuilder sb = new StringBuilder();
                    if (request.getHeaders().containsKey("Prefer")) {
                        sb.append(request.getHeaders().get("Prefer")).append(",");
                    }

                    sb.append("odata.include-annotations=\"*\"");
                    request.getHeaders().put("Prefer", sb.toString());
                }

                applyMaxVersionHeader(request);
                // The headers table is keyed by exact text, so only an entry stored under
                // lowercase "accept" is removed here.
                if(request.getHeaders().containsKey("accept")){
                    request.getHeaders().remove("accept");
                }

                if (useAtom) {
                    request.getHeaders().put("Accept", "application/atom+xml,application/atomsvc+xml,application/xml");
                }

                // A failure whose message does not mention 404 is rethrown. On a 404 the builder
                // is pointed at the @odata.context URL read from the service JSON. If that URL is
                // empty, an OAuth retry runs through settings.retry and the context URL is read
                // again; if it is still empty, the original exception is thrown.
                try {
                    sendRequest(url, Utils.EMPTY_STRING, request, metadataBuilder, "GET", false, Utils.EMPTY_STRING);
                } catch (AuthException ex) {
                    if (!(StringUtils.containsText(StringUtils.getMessage(ex), "404", false))) {
                        throw ex;
                    }
                    String metadataurl = this.getContextUrl();
                    if (!StringUtils.isNullOrEmpty(metadataurl)) {
                        this.fetchMetadataFromUrl(metadataBuilder, request, metadataurl);
                    } else {
                        OAuthRetryAction retryAction = new OAuthRetryAction();
                        this.settings.retry(retryAction, settings.getUrl());
                        metadataurl = this.getContextUrl();
                        if (StringUtils.isNullOrEmpty(metadataurl)) {
                            throw ex;
                        }
                        this.fetchMetadataFromUrl(metadataBuilder, request, metadataurl);
                    }
                }

                // The result is taken before clearMetadata is called on the builder, so the cached
                // value is the one just read.
                metadata = metadataBuilder.getMetadata();
                metadataBuilder.clearMetadata();
            }

            metadataBuilder.close();
        }
    }

    private String getContextUrl() throws AuthException {
        return (String) HttpUtil.getJsonValue(HttpUtil.getJson(this.settings), "@odata.context");
    }

    /**
     * The builder is reset before the second GET, so the retry against the context URL does not
     * start from the state of the failed first attempt.
     */
    private void fetchMetadataFromUrl(MetadataBuilder metadataBuilder, HttpRequest request, String metadataurl) throws AuthException {
        metadataBuilder.reset();
        sendRequest(metadataurl, "", request, metadataBuilder, "GET", false, "");
    }

    /**
     * Reads the service document or feed listing. The URL comes from _odataserviceurl, then
     * serviceUrl, then FeedURL, then url, and all but the first are checked to be http or https. A
     * FeedRequest collects every entry, limited to the names in TableNameFilter when that is
     * given. It follows next links only when FeedURL is set, and process runs once the response
     * has been read.
     */
    public void fetchFeed() throws AuthException {
        this.setCharset(this.settings.getString("charset"));
        HttpRequest request = new HttpRequest(settings.getUrl(), HttpUtil.createHeaders(settings));
        request.setLogger((HttpClientContext) this.settings.getObject("logger"));
        String feedUrl = "";
        if(!StringUtils.isNullOrEmpty(settings.getString("_odataserviceurl"))){
            feedUrl = settings.getString("_odataserviceurl");
        } else if (!StringUtils.isNullOrEmpty(serviceUrl)) {
            feedUrl = validateUrl(serviceUrl);
        } else if (!StringUtils.isNullOrEmpty(this.settings.getString("FeedURL"))) {
            feedUrl = validateUrl(this.settings.getString("FeedURL"));
        } else {
            feedUrl = validateUrl(this.settings.getString("url"));
        }

        // The first feed URL found becomes the service root for later insert, search and batch
        // calls when none was set.
        if(StringUtils.isNullOrEmpty(this.serviceUrl)) {
            this.serviceUrl = feedUrl;
        }

        if (dataFormat.equals("ATOM") || dataFormat.equals("XML")) {
            request.setHeader("accept", "application/atom+xml,application/atomsvc+xml,application/xml");
        } else if (dataFormat.equals("JSON")) {
            request.getHeaders().put("accept", "application/json");
        }

        this.applyMaxVersionHeader(request);
        FeedRequest feedRequest = new FeedRequest(settings);
        feedRequest.setFetchAll(true);
        // feedRequest.url gets a trailing slash and is set before customurlparams are added, so
        // the query string is only on the URL actually requested.
        feedRequest.url = feedUrl;
        if (!feedRequest.url.endsWith("/")) {
            feedRequest.url = feedRequest.url + "/";
        }
        String tablefilter = settings.getString("TableNameFilter");
        if (!StringUtils.isNullOrEmpty(tablefilter)) {
            // TableNameFilter is split on commas, e.g. "Orders,Customers" gives a set of two
            // entity names.
            HashSet feedEntities = new HashSet();
            String[] entities = StringUtils.splitText(tablefilter, false, ",", false);
            for (String entity : entities) {
                feedEntities.add(entity);
            }
            feedRequest.setTableFilter(feedEntities);
        }

        if (!StringUtils.isNullOrEmpty(this.settings.getString("FeedURL"))) {
            feedRequest.setFollowNext(true);
        } else if (!StringUtils.isNullOrEmpty(settings.getString("customurlparams"))) {
            feedUrl = feedUrl + "?" + settings.getString("customurlparams");
        }

        this.sendRequest(feedUrl, Utils.EMPTY_STRING, request, feedRequest, "GET", false, Utils.EMPTY_STRING);
        feedRequest.process();
    }

    /**
     * Creates an entity. The method defaults to POST; PUT is sent as is, and any other verb is
     * tunnelled as POST with x-http-method. The URL is customUrl or the encoded entityset under
     * serviceUrl (or the url setting), plus customurlparams. When postdata is empty,
     * ODataUtil.createEntry builds the body from the properties gathered by readProperties, as
     * Atom for XML and ATOM formats and as JSON otherwise.
     */
    public void insert(String method) throws AuthException {
        this.setCharset(this.settings.getString("charset"));

        HttpRequest request = new HttpRequest(settings.getUrl(), HttpUtil.createHeaders(settings));

        request.setLogger((HttpClientContext) settings.getObject("logger"));

        // An unset format is treated as XML, and the field keeps that value for later calls.
        if (dataFormat.equals(Utils.EMPTY_STRING)) {
            dataFormat = "XML";
        }

        if (StringUtils.isNullOrEmpty(method)) {
            method = "POST";
        } else {
            method = method.toUpperCase();
        }

        String finalUrl = Utils.EMPTY_STRING;
        if (!(StringUtils.isNullOrEmpty(serviceUrl))) {
            finalUrl = buildUrl(serviceUrl, "insert");
        } else {
            finalUrl = buildUrl(settings.getString("url"), "insert");
        }

        // The digest step may send the same request object to the contextinfo endpoint;
        // sendRequest later points it back at finalUrl.
        applyRequestDigest(request, finalUrl);
        // readProperties must run before createEntry, because createEntry reads the shared
        // propertyTypes table.
        readProperties();
        String postData = settings.getString("postdata");
        if (postData == null) {
            postData = "";
        }

        applyAcceptHeader(request);
        applyMaxVersionHeader(request);

        String link = getLink(settings);
        if (dataFormat.equals("ATOM") || dataFormat.equals("XML")) {
            request.setContentType("application/atom+xml");
        } else {
            request.setContentType("application/json");
        }

        // Supplied postdata is sent unchanged, and the properties read above are then not used for
        // the body.
        if (StringUtils.isNullOrEmpty(postData)) {
            if (dataFormat.equals("ATOM") || dataFormat.equals("XML")) {
                postData = ODataUtil.createEntry("", link, "", settings.getString("schemanamespace"), settings.getString("entityname"), propertyTypes, odataVersion,getBodyFormat(odataVersion), "insert");
            } else {
                postData = ODataUtil.createEntry("", link, "", settings.getString("schemanamespace"), settings.getString("entityname"), propertyTypes, odataVersion,getBodyFormat(odataVersion),StringUtils.parseBoolean(settings.getString("excludeType"), false), "insert");
            }

        }

        RequestOptions ro = new RequestOptions(settings);
        ro.byId = true;
        if (!StringUtils.isNullOrEmpty(settings.getString("collectionformat"))) {
            ro.collectionFormat = settings.getString("collectionformat").toLowerCase();
        }

        ServiceResponse response = null;
        if (method.equals("POST")) {
            response = sendRequest(finalUrl, postData, request, ro, "POST", false, Utils.EMPTY_STRING);
        } else if (method.equals("PUT")) {
            response = sendRequest(finalUrl, postData, request, ro, "PUT", false, Utils.EMPTY_STRING);
        } else {
            request.setHeader("x-http-method", method);
            response = sendRequest(finalUrl, postData, request, ro, "POST", false, Utils.EMPTY_STRING);
        }

        // Response header names are looked up in lower case here, e.g. etag and odata-entityid.
        HttpExchange exchange = response.exchange;

        // The returned ETag is written to the output row as entry:entry_etag.
        if (exchange.getHeaders().containsKey("etag")) {
            settings.setValue("entry:entry_etag", (String) exchange.getHeaders().get("etag"));
        }

        // A 204 reply has no body for the writer to emit, so the new entity's id comes from the
        // odata-entityid header and the row is finished here.
        if (exchange.getStatusCode() == 204) {
            if (exchange.getHeaders().containsKey("odata-entityid")) {
                settings.setValue("id", (String) exchange.getHeaders().get("odata-entityid"));
            }

            settings.finish();
        }
    }

    /**
     * Uses the BodyFormat supplied as the odatabodyformat object when there is one. Otherwise it
     * creates V2 for versions up to 3, which includes auto (-1), and V4 above, marked as default.
     * Only a format with an empty name is configured with this service's date, time and time zone
     * settings, so a named format keeps its own.
     */
    private BodyFormat getBodyFormat(double odataVersion) throws AuthException {
        BodyFormat bodyFormat =(BodyFormat) settings.getObject("odatabodyformat");
        if(bodyFormat ==null){
            if(odataVersion <= 3) {
                bodyFormat = new BodyFormatV2();
            } else {
                bodyFormat = new BodyFormatV4();
            }
            bodyFormat.setDefault(true);
        }

        if(StringUtils.isNullOrEmpty(bodyFormat.getName())){
            bodyFormat.configure(dateFormat,dateTimeFormat,timeFormat,dateTimeOffsetFormat, convertToTimezone);
        }
        return bodyFormat;
    }

    /**
     * Updates the entity whose URL is the id setting; a missing id throws before any request is
     * made. With no verb given, PATCH is used for version 3 and above and MERGE below, auto
     * included. POST, PATCH and PUT go out as themselves, and other verbs such as MERGE are
     * tunnelled as POST with x-http-method. No writer is passed, so the reply body is not written
     * out.
     */
    public void update(String method) throws AuthException {
        this.setCharset(this.settings.getString("charset"));

        HttpRequest request = new HttpRequest(settings.getUrl(), HttpUtil.createHeaders(settings));

        request.setLogger((HttpClientContext) settings.getObject("logger"));

        if (dataFormat.equals(Utils.EMPTY_STRING)) {
            dataFormat = "XML";
        }

        if (StringUtils.isNullOrEmpty(method)) {
            if (odataVersion >= 3.0) {
                method = "PATCH";
            } else {
                method = "MERGE";
            }
        } else {
            method = method.toUpperCase();
        }

        String finalUrl = Utils.EMPTY_STRING;
        if (!StringUtils.isNullOrEmpty(settings.getString("id"))) {
            finalUrl = validateUrl(settings.getString("id"));
        } else {

            throw ExceptionBuilder.toException(ExceptionBuilder.begin("You must specify the id in order to perform an update operation.").addParam("exception.required_columns", "Id").build());
        }
        if(!StringUtils.isNullOrEmpty(settings.getString("customurlparams"))){
            finalUrl +="?" + settings.getString("customurlparams");
        }

        applyRequestDigest(request, finalUrl);
        applyAcceptHeader(request);
        applyMaxVersionHeader(request);

        if (dataFormat.equals("JSON")) {
            request.setContentType("application/json");
        } else {
            request.setContentType("application/xml");
        }

        // If-Match carries the etag setting, or "*" to match any version, unless useetags parses
        // as false.
        boolean enableEtag = true;
        if (!StringUtils.isNullOrEmpty(settings.getString("useetags"))) {
            enableEtag = BooleanParser.parse(settings.getString("useetags"));
        }

        if (enableEtag) {
            if (!StringUtils.isNullOrEmpty(settings.getString("etag"))) {
                request.setHeader("If-Match", settings.getString("etag"));
            } else {
                request.setHeader("If-Match", "*");
            }
        }

        readProperties();




        String postdata = settings.getString("postdata");
        if (postdata == null) {
            postdata = "";
        }

        // This content type replaces the one set above, so XML and ATOM updates go out as
        // application/atom+xml.
        String link = getLink(settings);
        if (dataFormat.equals("ATOM") || dataFormat.equals("XML")) {
            request.setContentType("application/atom+xml");
        } else {
            request.setContentType("application/json");
        }

        if (StringUtils.isNullOrEmpty(postdata)) {
            // The entity URL is passed to createEntry only for the Atom body; the JSON body gets
            // an empty first argument.
            if (dataFormat.equals("ATOM") || dataFormat.equals("XML")) {
                postdata = ODataUtil.createEntry(finalUrl, link, Utils.EMPTY_STRING, settings.getString("schemanamespace"), settings.getString("entityname"), propertyTypes, odataVersion,getBodyFormat(odataVersion), "update");
            } else {
                postdata = ODataUtil.createEntry(Utils.EMPTY_STRING,link, Utils.EMPTY_STRING, settings.getString("schemanamespace"), settings.getString("entityname"), propertyTypes, odataVersion,getBodyFormat(odataVersion),StringUtils.parseBoolean(settings.getString("excludeType"), false), "insert");
            }
        }

        ServiceResponse response = null;
        if (method.equals("POST") || method.equals("PATCH") || method.equals("PUT")) {
            response = sendRequest(finalUrl, postdata, request, null, method, false, "id");
        } else {
            request.setHeader("x-http-method", method);
            response = sendRequest(finalUrl, postdata, request, null, "POST", false, "id");
        }

        // With validwritestatuscodes set, a status outside that list, e.g. 200 when only "204" is
        // listed, is reported as a missing entity.
        if (!this.isValidWriteStatus(response.exchange)) {
            throw ErrorFactory.create(new ErrorMessage("The specified entity does not exist."));
        }

        // The output row echoes the id used for the update, with success set to "true".
        settings.setValue("success", "true");
        settings.setValue("id", settings.getString("id"));
        settings.finish();
    }

    /**
     * Deletes the entity at the id URL. The verb defaults to DELETE; POST and DELETE go out as
     * themselves, and others are tunnelled as POST with x-http-method. No body is sent, the same
     * If-Match rules as update apply, and the status is checked against validwritestatuscodes. No
     * output row is finished here.
     */
    public void delete(String method) throws AuthException {
        this.setCharset(this.settings.getString("charset"));

        HttpRequest request = new HttpRequest(settings.getUrl(), HttpUtil.createHeaders(settings));

        request.setLogger((HttpClientContext) settings.getObject("logger"));

        String finalUrl = Utils.EMPTY_STRING;
        if (StringUtils.isNullOrEmpty(method)) {
            method = "DELETE";
        } else {
            method = method.toUpperCase();
        }

        if (!StringUtils.isNullOrEmpty(settings.getString("id"))) {
            finalUrl = validateUrl(settings.getString("id"));
        } else {
            throw ExceptionBuilder.toException(ExceptionBuilder.begin("You must specify the id in order to perform a delete operation.").addParam("exception.required_columns", "Id").build());
        }


        if(!StringUtils.isNullOrEmpty(settings.getString("customurlparams"))){
            finalUrl +="?" + settings.getString("customurlparams");
        }
        applyRequestDigest(request, finalUrl);
        applyMaxVersionHeader(request);

        boolean enableEtag = true;
        if (!StringUtils.isNullOrEmpty(settings.getString("useetags"))) {
            enableEtag = BooleanParser.parse(settings.getString("useetags"));
        }

        if (enableEtag) {
            if (!StringUtils.isNullOrEmpty(settings.getString("etag"))) {
                request.setHeader("If-Match", settings.getString("etag"));
            } else {
                request.setHeader("If-Match", "*");
            }
        }

        ServiceResponse response = null;
        if (method.equals("POST")) {
            response = sendRequest(finalUrl, Utils.EMPTY_STRING, request, null, "POST", false, "id");
        } else if (method.equals("DELETE")) {
            response = sendRequest(finalUrl, Utils.EMPTY_STRING, request, null, "DELETE", false, "id");
        } else {
            request.setHeader("x-http-method", method);
            response = sendRequest(finalUrl, Utils.EMPTY_STRING, request, null, "POST", false, "id");
        }

        if (!this.isValidWriteStatus(response.exchange)) {
            throw ErrorFactory.create(new ErrorMessage("The specified entity does not exist."));
        }
    }

    /**
     * Sends a prepared multipart batch. postdata must already hold a batch body whose boundary is
     * batch_ followed by the batchid setting, because only the Content-Type header is built here.
     * sendRequest reads the reply as text because expectMulti is set, and parseBatchResponse turns
     * it into output rows.
     */
    public void executeBatch() throws AuthException {
        HttpRequest request = new HttpRequest(settings.getUrl(), HttpUtil.createHeaders(settings));

        request.setLogger((HttpClientContext) settings.getObject("logger"));

        String finalUrl = Utils.EMPTY_STRING;
        if (!StringUtils.isNullOrEmpty(serviceUrl)) {
            finalUrl = serviceUrl + (serviceUrl.endsWith("/") ? "" : "/") + "$batch";
        } else {
            finalUrl = settings.getString("url") + (settings.getString("url").endsWith("/") ? "" : "/") + "$batch";
        }

        if(!StringUtils.isNullOrEmpty(settings.getString("customurlparams"))){
            finalUrl +="?" + settings.getString("customurlparams");
        }



        boolean continueOnError = false;
        if(!StringUtils.isNullOrEmpty(settings.getString("continueonerror"))){
            continueOnError = StringUtils.parseBoolean(settings.getString("continueonerror"), false);
        }

        this.applyRequestDigest(request, finalUrl);
        this.applyMaxVersionHeader(request);

        // Continue-on-error is requested only for version 4 and above. ContinueOnErrorFormat
        // defaults to Explicit, which sends ="true"; Implicit sends the bare preference, and any
        // other value sends no Prefer header.
        if(odataVersion >= 4.0 && continueOnError){
            String explicitOrImplicit = StringUtils.defaultIfEmpty(settings.getString("ContinueOnErrorFormat"),"Explicit");
            if(StringUtils.equalsIgnoreCase(explicitOrImplicit,"Explicit")){
                request.setHeader("Prefer","odata.continue-on-error=\"true\"");
            } else if(StringUtils.equalsIgnoreCase(explicitOrImplicit,"Implicit")){
                request.setHeader("Prefer","odata.continue-on-error");
            }
        }

        String postData = settings.getString("postdata");
        String batchid = settings.getString("batchid");
        request.setContentType("multipart/mixed; boundary=batch_" + batchid);
        ServiceResponse response = sendRequest(finalUrl, postData, request, null, "POST", true, Utils.EMPTY_STRING);
        // The parser is given a full header line built from the reply's content type, so it can
        // read the boundary from it.
        String contentType = "Content-Type: " + response.exchange.getContentType();

        this.parseBatchResponse(contentType,response.bodyText,continueOnError);

    }

    /**
     * Walks each part of a batch reply. A multipart/mixed part is parsed recursively with its own
     * nested content type. For any other part, its lines give the entity id and body format, and
     * the text after the first blank line is checked for an OData error. Such a part then yields
     * an error row, written entity data, entity id values or a success row.
     */
    private void parseBatchResponse(String contentType, String batchBody,boolean continueOnError)  throws AuthException {
        MultipartParser parser = new MultipartParser();
        parser.setContentType(contentType);
        parser.setBody(batchBody);
        parser.setOption("MaxParts=-1");
        parser.parse();
        for(int i = 0;i < parser.getPartCount();i++) {
            String partType = parser.getPartType(i);
            String partBody = parser.getPartBody(i);
            String entityId = null;
            if(!StringUtils.isNullOrEmpty(partType) && partType.toLowerCase().contains("multipart/mixed")){
                String nestedContentType  = parser.getPartNested(i);

                this.parseBatchResponse(nestedContentType,partBody,continueOnError);
            } else {
                String[] headerLines = StringUtils.split(partBody, "\r\n");
                String originalFormat = Utils.EMPTY_STRING;
                for (String headerLine : headerLines) {

                    if (headerLine.startsWith("OData-EntityId")) {
                        // The entity id is taken from the first "http" on the header line onward,
                        // so the header name and colon are left out; a relative id is what follows
                        // the colon.
                        entityId = headerLine.indexOf("http") >= 0 ? headerLine.substring(headerLine.indexOf("http")) : headerLine.substring(headerLine.indexOf(':') + 1).trim();
                    }
                    // Only the first Content-Type line decides the format, and "json" is tested
                    // last, so a line mentioning both json and xml ends as JSON.
                    if (originalFormat.equals("") && headerLine.toLowerCase().startsWith("content-type:")) {
                        if (headerLine.indexOf("atom") > 0 || headerLine.indexOf("xml") > 0) {
                            originalFormat = "XML";
                        }
                        if (headerLine.indexOf("json") > 0) {
                            originalFormat = "JSON";
                        }
                    }
                }

                if(partBody.contains("\r\n\r\n")) {
                    // The +2 keeps the second CRLF, so a part with an empty body leaves exactly
                    // "\r\n", which is treated as no body below.
                    String postData = partBody.substring(partBody.indexOf("\r\n\r\n") + 2);
                    RequestOptions ro = new RequestOptions(this.settings);
                    ro.setFormat(originalFormat);
                    String errMsg = ResponseParser.parse(postData, originalFormat, Utils.EMPTY_STRING, Utils.EMPTY_STRING, StringUtils.nullToEmpty(RequestHeaders.HEADER_NAMES), StringUtils.nullToEmpty(RequestHeaders.HEADER_VALUES), null);
                    // With continueOnError the error text becomes its own output row and the loop
                    // goes on to the next part; without it, the first failing part stops the whole
                    // batch.
                    if (!StringUtils.isNullOrEmpty(errMsg) && continueOnError) {
                        this.settings.setValue("error_message",errMsg);
                        this.settings.finish();
                    } else if (!StringUtils.isNullOrEmpty(errMsg)) {
                        throw ExceptionBuilder.newError(errMsg);
                    } else if (!(StringUtils.isNullOrEmpty(postData)) && !postData.equals("\r\n")) {
                        // The part's body is written through a RequestOptions set to this part's
                        // format and treated as a single entity.
                        ro.singleton = true;
                        ro.setBody(postData);
                        ro.execute();
                    } else if (!StringUtils.isNullOrEmpty(entityId)) {
                        // the entity id was only given in the part header
                        for (String ref : ODataUtil.parseEntityIds(entityId)) {
                            // Each reference is split at its first '=', e.g. "OrderID=5" sets
                            // OrderID to 5; a reference with no '=' is stored whole under @id_.
                            int sIndex = ref.indexOf('=') ;
                            if(sIndex==-1){
                                settings.setValue("@id_",ref);
                            }else {
                                settings.setValue(ref.substring(0,sIndex),ref.substring(sIndex+1));
                            }
                        }
                        this.settings.finish();
                    } else {
                        this.settings.setValue("success","true");
                        this.settings.finish();
                    }
                }
            }
        }
    }

    private String validateUrl(String url) throws AuthException {
        if (StringUtils.isNullOrEmpty(url) || (!(url.toLowerCase().indexOf("https://") != -1) && !(url.toLowerCase().indexOf("http://") != -1)) ) {
            throw ExceptionBuilder.newError("The url must be a valid http or https url.");
        }
        return url;
    }

    /**
     * Builds the request URL for an action. "metadata" appends $metadata, and "insert" uses
     * customUrl or the encoded entityset. "search", "id" and "entityhref" either return directurl
     * unchanged or compose a query from the count, apply, select, filter, orderby, skip, top and
     * expand settings, each followed by "&". Any other action returns an empty string.
     */
    public String buildUrl(String baseUrl, String action) throws AuthException {
        baseUrl = validateUrl(baseUrl);
        String finalUrl = Utils.EMPTY_STRING;

        if (!(baseUrl.endsWith("/")) && !action.equals("id") && !action.equals("entityhref")) {
            baseUrl = baseUrl + ("/");
        }

        if (action.equals("metadata")) {
            finalUrl = baseUrl + "$metadata";
            if (!StringUtils.isNullOrEmpty(settings.getString("customurlparams"))) {
                finalUrl = finalUrl + "?" + settings.getString("customurlparams");
            }
        } else if (action.equals("insert")) {
            if (!StringUtils.isNullOrEmpty(settings.getString("customUrl"))) {
                finalUrl = settings.getString("customUrl");
            } else {
                finalUrl = baseUrl + StringUtils.urlEncode(settings.getString("entityset"));
            }

            if(!StringUtils.isNullOrEmpty(settings.getString("customurlparams"))){
                finalUrl +="?" + settings.getString("customurlparams");
            }
        } else if (action.equals("search") || action.equals("id") || action.equals("entityhref")) {
            if (!StringUtils.isNullOrEmpty(settings.getString("directurl"))) {
                return validateUrl(settings.getString("directurl"));
            } else {
                String expand = Utils.EMPTY_STRING;

                if (!StringUtils.isNullOrEmpty(settings.getString("expand"))) {
                    expand = settings.getString("expand");
                    // A value such as "InlineA,InlineB" becomes "A,B": the first 6 characters are
                    // dropped and each later ",Inline" becomes ",".
                    if (expand.startsWith("Inline")) {
                        expand = StringUtils.replace(expand.substring(6, expand.length()), ",Inline", ",");
                    }
                }

                String countType = settings.getString("count");

                // For an id lookup the query starts straight after the entity URL, and only expand
                // and the custom parts further down are added.
                if (action.equals("id")) {
                    finalUrl = baseUrl + "?";
                } else {
                    if (action.equals("entityhref")) {
                        finalUrl = baseUrl;
                    } else if (!StringUtils.isNullOrEmpty(settings.getString("entityset"))) {
                        finalUrl = baseUrl + StringUtils.urlEncode(settings.getString("entityset"));
                    } else {
                        throw ExceptionBuilder.newError("Either specify a directurl, or enter the entityset and url to the Odata services file.");
                    }

                    // Example: entityset Orders with count "countonly" gives .../Orders/$count?.
                    // orderby, skip, top and expand are then left out, because a bare count has no
                    // rows to order or page.
                    if (!StringUtils.isNullOrEmpty(countType) && countType.toLowerCase().equals("countonly")) {
                        finalUrl = finalUrl + "/$count?";
                    } else {
                        finalUrl = finalUrl + "?";
                    }


                    // inlinecount asks for the total alongside the rows: $count=true for version 4
                    // and above, and $inlinecount=allpages otherwise, auto included.
                    if (!StringUtils.isNullOrEmpty(countType) && countType.toLowerCase().equals("inlinecount")) {

                        if(odataVersion >= 4.0){
                            finalUrl += "$count=true&";
                        }else {
                            finalUrl += "$inlinecount=allpages&";
                        }

                    }

                    if(!StringUtils.isNullOrEmpty(settings.getString("apply"))){
                        finalUrl += "$apply=" + settings.getString("apply") + "&";
                    }

                    // Spaces are removed from select before encoding. getMaxSelectLength returns
                    // -1 for no limit; otherwise a select at least as long as the limit is left
                    // out, e.g. 1000 characters against the default 1000.
                    if (!StringUtils.isNullOrEmpty(settings.getString("select"))) {
                        int selectMaxLength = this.getMaxSelectLength();
                        if(selectMaxLength == -1 || settings.getString("select").length() < selectMaxLength) {
                            finalUrl += "$select=" + StringUtils.urlEncode(StringUtils.replace(settings.getString("select")," ","")) + "&";
                        }
                    }

                    if (!StringUtils.isNullOrEmpty(settings.getString("filter"))) {
                        finalUrl += "$filter=" + StringUtils.urlEncode( settings.getString("filter")) + "&";

                    }

                    if (!StringUtils.isNullOrEmpty(settings.getString("orderby")) && !"countonly".equalsIgnoreCase(countType)) {

                        String order = settings.getString("orderby");
                        finalUrl += "$orderby=" + StringUtils.urlEncode(order) + "&";

                    }

                    if (!StringUtils.isNullOrEmpty(settings.getString("skip")) && !"countonly".equalsIgnoreCase(countType)) {
                        finalUrl += "$skip=" + StringUtils.urlEncode(StringUtils.replace(settings.getString("skip")," ","")) + "&";
                    }

                    if (!StringUtils.isNullOrEmpty(settings.getString("top")) && !"countonly".equalsIgnoreCase(countType)) {
                        finalUrl += "$top=" + StringUtils.urlEncode(StringUtils.replace(settings.getString("top")," ","")) + "&";
                    }


                }

                if (!StringUtils.isNullOrEmpty(expand) && !"countonly".equalsIgnoreCase(countType)) {
                    finalUrl += "$expand=" + StringUtils.urlEncode(expand) + "&";

                }

                // customqueryoptions lose one leading "&" because every option above already ends
                // with one. customurlparams and skiptoken are appended as given, so they must
                // carry their own separators.
                String customoptions = null;
                if (!StringUtils.isNullOrEmpty(settings.getString("customqueryoptions"))) {
                    customoptions = settings.getString("customqueryoptions");
                    if (customoptions.startsWith("&")) {
                        customoptions = customoptions.substring(1);
                    }
                    finalUrl += customoptions;
                }

                if (!StringUtils.isNullOrEmpty(settings.getString("customurlparams"))) {
                    finalUrl += settings.getString("customurlparams");
                }

                if (!StringUtils.isNullOrEmpty(settings.getString("skiptoken"))) {
                    finalUrl += settings.getString("skiptoken");
                }
                if (finalUrl.endsWith("&")) {
                    finalUrl = finalUrl.substring(0, finalUrl.length() - 1);
                }
            }
        }

        return finalUrl;
    }

    /**
     * Reads maxselectlength from the connection with 1000 as the default. Only when that result is
     * 1000 is the settings value consulted, again defaulting to 1000, so any other connection
     * value takes precedence.
     */
    private int getMaxSelectLength() throws AuthException {
        Connection2 connection =(Connection2) settings.getObject("connection");
        int selectMaxLength = connection.getInt("maxselectlength",1000);
        if(selectMaxLength==1000){
            selectMaxLength = StringUtils.parseInt(settings.getString("maxselectlength"), 1000);
        }
        return selectMaxLength;
    }

    private void applyRequestDigest(HttpRequest request, String url) throws AuthException {

        if (StringUtils.parseBoolean(this.settings.getString("usesponlineauth"), false) && url.indexOf("/_api/") > -1) {
            Connection2 connection = (Connection2)this.settings.getObject("connection");
            String digest = connection.getProperty("_persist_digestheader");
            if(StringUtils.isNullOrEmpty(digest)||isDigestExpired(connection)){
                // The timestamp is taken before the contextinfo call, so the expiry window counts
                // from just before the digest was issued.
                connection.setProperty("_persist_digestheader_timestamp",System.currentTimeMillis()+"");

                String firstPart = url.substring(0, url.indexOf("/_api/") + 6) + "contextinfo";
                request.setUrl(firstPart);
                HttpExchange exchange = new HttpExchange(request);
                String result = new HttpSender().sendAndReadText(exchange);
                XmlReader xml = new XmlReader();
                xml.parse(result);
                // The digest and its lifetime are read as the second and first values under
                // GetContextWebInformation. A missing lifetime is stored as -1, which
                // isDigestExpired treats as never expiring.
                if(xml.hasPath("/GetContextWebInformation/FormDigestValue")){
                    xml.select("/GetContextWebInformation");
                    digest = xml.getValueAt(1);
                    connection.setProperty("_persist_digestheader",digest);
                    connection.setProperty("_persist_digestheader_expires",StringUtils.defaultIfEmpty(xml.getValueAt(0),"-1"));
                }

            }
            request.setHeader("X-RequestDigest", digest);
        }
    }

    /**
     * The lifetime is stored in seconds and the timestamp in milliseconds. The digest counts as
     * expired once 90% of its lifetime has passed or fewer than 10 seconds remain; with a lifetime
     * of 1800 it expires after 1,620,000 ms. A negative or unparsable value on either side returns
     * false, and a lifetime of "0" makes the check return true.
     */
    private static boolean isDigestExpired(Connection2 connection) throws AuthException {
        long diff = 0;

        long expires = StringUtils.parseLong(connection.getProperty("_persist_digestheader_expires"),-1L)*1000;
        long ts = StringUtils.parseLong(connection.getProperty("_persist_digestheader_timestamp"),-1L);

        if(expires>=0&&ts>=0){
            diff = System.currentTimeMillis()-ts;
            return diff > expires*.9||expires - diff < 10000;
        }
        return false;
    }

    /**
     * Central send routine for every operation. It adds an Authorization header when a token is
     * configured, points the request at cur and attaches postData. The exchange then runs as raw
     * bytes for count-only reads, as text when expectMulti is set, and otherwise through
     * exchange.execute with an ErrorChecker bound to ro. Failures are mapped to specific errors,
     * and an error recorded by the checker is thrown after a send that completes. With a null ro
     * no checker is created.
     */
    private ServiceResponse sendRequest(String cur, String postData, HttpRequest request, OutputWriter ro, String method, boolean expectMulti, String originAction) throws AuthException {
        ServiceResponse serviceResponse = new ServiceResponse();
        HttpExchange exchange = null;
        // With usedotnetspaceescape, $filter=Name+eq+'a' is sent as $filter=Name%20eq%20'a'; a '+'
        // only at index 0 does not trigger the change.
        if (StringUtils.parseBoolean(this.settings.getString("usedotnetspaceescape"), false) && cur.indexOf('+') > 0) {
            cur = cur.replace("+", "%20");
        }

        ErrorChecker ec = null;
        // Atomic batches default to on and continue-on-error to off; together they decide how a
        // failed multipart reply is handled below.
        boolean atomicOperation = StringUtils.toBoolean(settings.getString("enableatomicbatchoperations"), true);
        boolean continueOnError = StringUtils.toBoolean(settings.getString("continueonerror"), false);

        try {
            if (!(StringUtils.isNullOrEmpty(settings.getString("token"))) || !StringUtils.isNullOrEmpty(settings.getString("oauthaccesstoken"))) {
                RequestConfig config = settings.getRequestConfig();
                StringUtils.applyConfig(settings.getUrl(), config, false);
                AuthHelper.configure(config);
                TokenRequest tokenRequest = TokenRequest.create(config);
                tokenRequest.useSettings(settings);

                // The header is first computed for POST. For GET it is computed again with GET as
                // the method argument, so the header matches the verb actually sent.
                String auth = AuthHelper.getAuthHeader(tokenRequest, "POST", cur);
                request.setAuthorization(auth);
                if (method.equals("GET")) {
                    boolean useLowerCaseForBearerToken = StringUtils.parseBoolean(this.settings.getString("UseLowerCaseForBearerToken"), false);
                    String authHeader = AuthHelper.getAuthHeader(tokenRequest, "GET", cur);
                    // Example: "Bearer abc" becomes "bearer abc" when UseLowerCaseForBearerToken
                    // is true; other schemes are left untouched.
                    if (useLowerCaseForBearerToken && authHeader.startsWith("Bearer")) {
                        authHeader = "b" + authHeader.substring(1);
                    }
                    request.setAuthorization(authHeader);
                }
            }
            request.setUrl(cur);
            exchange = new HttpExchange(request);
            serviceResponse.exchange = exchange;
            exchange.setBody(postData);

            if (ro != null) {
                // Response headers reach the writer only when addHeadersToOutput is true. The
                // ErrorChecker is created whenever a writer is given, and it uses this service's
                // charset.
                if(StringUtils.parseBoolean(settings.getString("addHeadersToOutput"),false)){
                    ro.setEnabled(true);
                    ro.setExchange(exchange);
                    ro.setUrl(cur);
                }

                ec = new ErrorChecker(ro, exchange, settings.getString("requireheader"));
                ec.setCharset(charset);
            }



            String countType = settings.getString("count");
            if (!(StringUtils.isNullOrEmpty(countType)) && countType.toLowerCase().equals("countonly")) {
                serviceResponse.bodyBytes = (new HttpSender()).sendAndReadBytes(exchange, method);
            } else {
                if (expectMulti) {
                    HttpSender sender = new HttpSender();
                    try {
                        serviceResponse.bodyText = sender.sendAndReadText(exchange, method, settings.getString("charset"));
                    } catch (Exception sendException) {
                        // For an atomic batch without continue-on-error, the reply body is still
                        // read into bodyText before rethrowing, so the multipart fallback below
                        // can hand it to parseBatchResponse.
                        if (!(!atomicOperation || continueOnError)) {
                            serviceResponse.bodyText = sender.readText(settings.getString("charset"));
                        }
                        throw sendException;
                    }
                } else {
                    exchange.execute(method);
                }
            }
        } catch (AuthException e) {
            String errorDetail;
            // For a text/plain error body, the detail comes from the ErrorChecker. The exception
            // is then rewrapped by kind (access, OAuth, invalid entity, not found, runtime,
            // other), with that detail as its message.
            if (exchange != null && exchange.getContentType() != null && exchange.getContentType().contains("text/plain")) {
                if (ec != null && ec.error != null) {
                    errorDetail = StringUtils.getMessage(ec.error);
                    if (e instanceof AccessException) {
                        e = ErrorFactory.wrap(e, new ErrorMessage(262147, errorDetail));
                    } else if (ErrorFactory.isOAuthError(e)) {
                        e = ErrorFactory.wrap(e, new ErrorMessage(ErrorCategory.OAUTH, errorDetail));
                    } else if (ErrorFactory.isInvalidEntity(e)) {
                        e = ErrorFactory.wrap(e, new ErrorMessage(errorDetail));
                    } else if (ErrorFactory.isNotFound(e)) {
                        e = ErrorFactory.wrap(e, new ErrorMessage(errorDetail));
                    } else if (e instanceof ODataRuntimeException) {
                        e = ErrorFactory.wrap(e, new ErrorMessage.Builder().setCode(e.getError().getCode()).setMessage(errorDetail).build());
                    } else {
                        e = new ODataRuntimeException(ErrorMessage.fromException(e).setMessage(errorDetail));
                    }
                }
            }

            errorDetail = StringUtils.getMessage(e);
            // A failure before the exchange is built, such as in signing, is thrown as it is.
            if (exchange == null) {
                throw e;
            }
            // A 404 on an id lookup becomes a new error built from the message instead of going
            // through the checks below.
            if (exchange.getStatusCode() == 404 && "id".equals(originAction)) {
                throw ErrorFactory.create(new ErrorMessage(0, errorDetail));
            }

            String tokenHeaderName;
            // When refreshTokenHeaderName and refreshTokenHeaderValue are both set and the status
            // is 401, the 429, 403 and batch checks are skipped. The error becomes an OAuth error
            // only if the named response header contains the value.
            if (!(StringUtils.isNullOrEmpty(settings.getString("refreshTokenHeaderName"))) && !StringUtils.isNullOrEmpty(this.settings.getString("refreshTokenHeaderValue")) && exchange.getStatusCode() == 401) {
                tokenHeaderName = this.settings.getString("refreshTokenHeaderName");
                if (StringUtils.containsText(StringUtils.toText(exchange.getHeaders().get(tokenHeaderName.toLowerCase())), this.settings.getString("refreshTokenHeaderValue"), true)) {
                    throw ErrorFactory.wrapOAuthCause(new ErrorMessage(ErrorCategory.OAUTH, errorDetail), e);
                }
            } else {
                // A 429 with retryHeaderTimeToWaitName set always throws here, with a retry delay
                // in milliseconds when the named header gives a positive wait. UnixMilliTimeStamp
                // subtracts the current time in milliseconds, and UnixTimeStamp subtracts seconds
                // and multiplies by 1000. A plain number counts as milliseconds when the unit is
                // empty or MilliSecond and as seconds when it is Second, e.g. "5" with Second
                // gives 5000. Any other unit sets no delay.
                if (!(StringUtils.isNullOrEmpty(settings.getString("retryHeaderTimeToWaitName")))
                        && exchange.getStatusCode() == 429) {
                    tokenHeaderName = settings.getString("retryHeaderTimeToWaitName");
                    Hashtable headers = exchange.getHeaders();
                    ODataRuntimeException er = ErrorFactory.wrap(new ErrorMessage(ErrorCategory.DATA_SOURCE, errorDetail), e);
                    int waitTime = 0;
                    if (StringUtils.equalsIgnoreCase(this.settings.getString("retryHeaderTimeUnit"), "UnixMilliTimeStamp")) {
                        waitTime = (int) (StringUtils.parseLong(StringUtils.toText(headers.get(tokenHeaderName.toLowerCase())), 0L) - TimestampFormatter.getInstance().unixMillis());
                        if (waitTime > 0) {
                            ErrorFactory.setRetryDelay(er, waitTime);
                        }
                    } else if (StringUtils.equalsIgnoreCase(this.settings.getString("retryHeaderTimeUnit"), "UnixTimeStamp")) {
                        waitTime = (int) (StringUtils.parseLong(StringUtils.toText(headers.get(tokenHeaderName.toLowerCase())), 0L) - TimestampFormatter.getInstance().unixSeconds());
                        if (waitTime > 0) {
                            ErrorFactory.setRetryDelay(er, waitTime * 1000);
                        }
                    } else {
                        waitTime = StringUtils.parseInt(StringUtils.toText(headers.get(tokenHeaderName.toLowerCase())), 0);
                        if (waitTime > 0) {
                            if (!StringUtils.isNullOrEmpty(this.settings.getString("retryHeaderTimeUnit")) && !StringUtils.equalsIgnoreCase(this.settings.getString("retryHeaderTimeUnit"), "MilliSecond")) {
                                if (StringUtils.equalsIgnoreCase(this.settings.getString("retryHeaderTimeUnit"), "Second")) {
                                    ErrorFactory.setRetryDelay(er, waitTime * 1000);
                                }
                            } else {
                                ErrorFactory.setRetryDelay(er, waitTime);
                            }
                        }
                    }

                    throw er;
                }

                // A 403 reporting failed security validation sets the cached digest lifetime to 0,
                // so the next applyRequestDigest fetches a new digest.
                if (exchange.getStatusCode() == 403 && StringUtils.containsText(StringUtils.getMessage(e), "The security validation for this page is invalid and might be corrupted.", true)) {
                    ODataRuntimeException er = ErrorFactory.wrap(new ErrorMessage(ErrorCategory.DATA_SOURCE, errorDetail), e);
                    // force a new request digest on the next call
                    ((Connection2)settings.getObject("connection")).setProperty("_persist_digestheader_expires","0");

                    throw er;
                }

                // For batches, a status of 0 with "timeout" in the message becomes a timeout
                // error. For an atomic batch without continue-on-error, an error accepted by
                // ODataUtil.isMultipartFallback with a multipart/mixed reply returns the text read
                // above instead of throwing, so each part can be examined.
                if (expectMulti) {
                    if (exchange.getStatusCode() == 0 && StringUtils.containsText(StringUtils.getMessage(e), "timeout", true)) {
                        throw ErrorFactory.wrap(e, ExceptionBuilder.newBuilder("The operation has Timed Out, try giving a higher value to the connection property Timeout or set it to 0 to wait indefinitely.").setCode(262145).setCategory(ErrorCategory.DATA_SOURCE).build());
                    }

                    if (atomicOperation && !continueOnError && ODataUtil.isMultipartFallback(e)) {
                        if (!StringUtils.isNullOrEmpty(exchange.getContentType()) && StringUtils.containsText(exchange.getContentType(), "multipart/mixed", true)) {
                            return serviceResponse;
                        }
                    }
                }
            }

            String keyNotFoundMsg;
            // Any configured keynotfoundmessage found in the error text turns the error into a
            // plain message error wrapping the original.
            for (int i = 0; i < settings.getCount("keynotfoundmessage"); ++i) {
                keyNotFoundMsg = settings.getValueAt("keynotfoundmessage", i);
                if (!StringUtils.isNullOrEmpty(keyNotFoundMsg) && StringUtils.containsText(StringUtils.getMessage(e), keyNotFoundMsg, true)) {
                    throw ErrorFactory.wrapCause(new ErrorMessage(StringUtils.getMessage(e)), e);
                }
            }
            throw e;
        } finally {
            // The exchange is closed on every path, including the batch fallback return above.
            if (exchange != null) {
                exchange.close();
            }
        }

        if (ec != null && ec.error != null) {
            throw ec.error;
        } else {
            return serviceResponse;
        }
    }

    /**
     * A null or empty value keeps the previous charset, which starts as utf-8.
     */
    private void setCharset(String value) {
        if (!StringUtils.isNullOrEmpty(value)) {
            charset = value;
        }
    }

    /**
     * Returns the link setting, or an empty string when it is unset.
     */
    private String getLink(ClientSettings settings) throws AuthException {
        if (!StringUtils.isNullOrEmpty(settings.getString("link"))) {
            return settings.getString("link");
        }

        return Utils.EMPTY_STRING;
    }

    /**
     * The propertyname, propertyvalue and propertytype lists must have equal counts, and entry i
     * of each forms one property. Literal "null" in any case becomes a Java null only when
     * propertyisnull at the same index is true, e.g. value "NULL" with propertyisnull "true".
     * Unequal counts throw before any property is added.
     */
    protected void readProperties() throws AuthException {
        int nameCount = settings.getCount("propertyname");
        int valuesCount = settings.getCount("propertyvalue");
        int typeCount = settings.getCount("propertytype");


        if (nameCount == valuesCount && valuesCount == typeCount) {
            for (int i = 0; i < nameCount; i++) {
                EntityProperty property = new EntityProperty();
                String propName = settings.getValueAt("propertyname", i);
                String propType = settings.getValueAt("propertytype", i);
                property.value = settings.getValueAt("propertyvalue", i);

                if(StringUtils.equalsIgnoreCase(property.value,"null")) {
                    if (StringUtils.parseBoolean(settings.getValueAt("propertyisnull", i), false)) {
                        property.value = null;
                    }
                }

                this.addProperty(property, propType, propName, i);
            }
        } else {
            throw ExceptionBuilder.newError("The number of property names, values, and types are not equal. " + nameCount + valuesCount + typeCount);
        }
    }

    /**
     * Places one property into propertyTypes, choosing nested, complex or plain handling from the
     * shape of its type string and name.
     */
    private void addProperty(EntityProperty property, String propType, String propName, int i) throws AuthException {
        // "#Collection(Edm.String)" loses its 12-character prefix and closing parenthesis, giving
        // "Edm.String". A type that still holds '|' parts is passed back through addProperty
        // without the wrapper, with isCollection already set.
        if (propType.indexOf("#Collection(") == 0) {
            property.isCollection = true;
            propType = propType.substring(12, propType.length() - 1);
            String[] collInfo = StringUtils.splitChar(propType, true, '|');
            if (collInfo.length != 1) {
                addProperty(property, propType, propName, i);
            } else {
                property.name = propName;
                property.type = propType;
                propertyTypes.put(property.name, property);
            }
        } else {
            // Dotted names describe members of complex types, with one '|'-separated type per
            // level. For example, name "Address.City" with type "NS.Address|Edm.String" creates or
            // reuses the top-level "Address" of type NS.Address and puts "City" of type Edm.String
            // into its children. Only as many levels as both lists have are used.
            if ((propType.indexOf("Edm.")) != 0 && propName.indexOf('.') > 0) {
                String[] pTypes = StringUtils.splitChar(propType, true, '|');
                String[] pNames = StringUtils.splitChar(propName, true, '.');
                int j;
                EntityProperty pTop = null;
                EntityProperty pCur = null;
                int len = (pTypes.length < pNames.length) ? pTypes.length : pNames.length;
                for (j = 0; j < len - 1; j++) {
                    String pType = pNames[j];
                    if (pTop == null && propertyTypes.containsKey(pType)) {
                        pTop = propertyTypes.get(pType);
                        pCur = pTop;
                    } else if (pTop == null) {
                        pTop = new EntityProperty();
                        pCur = pTop;
                        pCur.name = pType;
                        pCur.type = pTypes[j];
                        pCur.children = new Hashtable<String, EntityProperty>();
                        propertyTypes.put(pCur.name, pCur);
                    } else if (pCur.children.containsKey(pType)) {
                        pCur = pCur.children.get(pType);
                    } else {
                        EntityProperty pChild = new EntityProperty();
                        pChild.name = pType;
                        pChild.type = pTypes[j];
                        pChild.children = new Hashtable<String, EntityProperty>();
                        pCur.children.put(pChild.name, pChild);
                        pCur = pChild;
                    }
                }

                // After the loop, j is the index of the last level. A leaf type wrapped as
                // Collection(...) loses its 11-character prefix and its closing parenthesis, and
                // any text before "Edm." is cut, e.g. "Collection(Edm.Int32)" gives Edm.Int32 with
                // isCollection set.
                if (pCur != null) {
                    propType = pTypes[j];
                    if (propType.indexOf("Collection(") == 0) {
                        propType = propType.substring(11, (propType.endsWith(")")) ? propType.length() - 1 : propType.length());
                        property.isCollection = true;
                    }

                    property.name = pNames[j];
                    if (propType.indexOf("Edm.") > -1) {
                        property.type = propType.substring(propType.indexOf("Edm."));
                    } else {
                        property.type = propType;
                    }

                    pCur.children.put(property.name, property);
                }
            } else if ((propType.indexOf("Edm.")) != 0 && (propType.indexOf("Edm.") > -1)) {
                //JSON requires values for complex types
                if (dataFormat.equals("JSON")) {
                    // For JSON this re-reads the raw value, replacing a null set by
                    // readProperties.
                    property.value = settings.getValueAt("propertyvalue", i);
                }
                // Here the type holds "Edm." after a prefix, and the text before ".Edm." becomes
                // the type, e.g. "NS.Address.Edm.String" is stored as NS.Address with isComplex
                // set.
                property.name = propName;
                property.type = propType.substring(0, propType.indexOf(".Edm."));
                property.isComplex = true;
                this.propertyTypes.put(property.name, property);
            } else {
                // Plain properties take their name and type straight from the settings lists at
                // index i.
                property.name = settings.getValueAt("propertyname", i);
                property.type = settings.getValueAt("propertytype", i);
                this.propertyTypes.put(property.name, property);
            }
        }
    }

    /**
     * appendAcceptHeader defaults to true. XML or ATOM formats ask for Atom and XML types, JSON
     * asks for application/json at any version, and an empty format adds no header.
     */
    private void applyAcceptHeader(HttpRequest request) throws AuthException {
        if (StringUtils.parseBoolean(settings.getString("appendAcceptHeader"), true)) {
            if (dataFormat.equals("ATOM") || dataFormat.equals("XML")) {
                request.setHeader("accept", "application/atom+xml,application/atomsvc+xml,application/xml");
            } else if (dataFormat.equals("JSON") && odataVersion >= 4.0) {
                request.setHeader("accept", "application/json");
            } else if (dataFormat.equals("JSON")) {
                request.setHeader("accept", "application/json");
            }
        }
    }

    /**
     * Version 4 and above sends OData-MaxVersion 4.0. Versions from 2 up to 4 send matching
     * MaxDataServiceVersion and MinDataServiceVersion, e.g. both "3.0" for 3, and lower versions,
     * auto (-1) included, send neither.
     */
    private void applyMaxVersionHeader(HttpRequest request) throws AuthException {

        if(odataVersion>=4){
            request.setHeader("OData-MaxVersion", "4.0");
        } else if (odataVersion >= 2 && odataVersion < 4) {
            request.setHeader("MaxDataServiceVersion", getVersionString(odataVersion));
            request.setHeader("MinDataServiceVersion", getVersionString(odataVersion));
        }
    }

    /**
     * Maps a version to header text. Here it is called with the field itself, so 4.1 gives "4.0",
     * 3.5 gives "3.0", 2.0 gives "2.0", 1.0 gives "1.0" and auto (-1) gives "auto".
     */
    public String getVersionString(double odataVersion) {
        String version;
        if (odataVersion >= 4.0) {
            version = "4.0";
        } else if (this.odataVersion >= 3 && this.odataVersion < 4) {
            version="3.0";
        } else if (this.odataVersion >= 2 && this.odataVersion < 3) {
            version="2.0";
        } else if (this.odataVersion >= 1) {
            version="1.0";
        } else {
            version="auto";
        }
        return version;
    }

    /**
     * Accepts text such as "4.0;odata.metadata=minimal" and keeps the part before ';'. "auto" in
     * any case sets -1, and other text is parsed as a number with 3.0 as the fallback. A null or
     * empty value leaves the version unchanged and logs nothing.
     */
    public void setVersion(String value) throws AuthException {
        if (!StringUtils.isNullOrEmpty(value)) {
            if (value.indexOf(';') > 0) {
                value = value.substring(0, value.indexOf(';'));
            }
            if (value.equalsIgnoreCase("auto")) {
                odataVersion = -1;
            } else {
                odataVersion = StringUtils.toDouble(value, 3.0);
            }
            log(5, "Detected ODataVersion set to: " + ((odataVersion == -1) ? "Auto" : odataVersion + Utils.EMPTY_STRING));
        }
    }

    /**
     * JSON and XML are matched in any case but stored as given. "ATOM" only in upper case maps to
     * XML, and any other value leaves the format unchanged.
     */
    public void setFormat(String value) throws AuthException {
        if (value.toUpperCase().equals("JSON") || value.toUpperCase().equals("XML")) {
            this.dataFormat = value;
        } else if (value.equals("ATOM")) {
            this.dataFormat = "XML";
        }
    }

    protected void log(int type, String message) throws AuthException {
        this.logMessage(type, message, LogLevels.ODATA);
    }

    /**
     * Writes only when logfile and verbosity are both set and the verbosity number (1 when
     * unparsable) is at least type. For example, verbosity 5 writes the type-5 version message,
     * while verbosity 3 does not.
     */
    protected void logMessage(int type, String message, LogCategory cat) throws AuthException {
        if (!StringUtils.isNullOrEmpty(this.settings.getString("logfile")) && !StringUtils.isNullOrEmpty(this.settings.getString("verbosity")) && StringUtils.parseInt(this.settings.getString("verbosity"), 1) >= type) {
            HttpClientContext logger = (HttpClientContext) this.settings.getObject("logger");
            logger.write(StringUtils.parseInt(this.settings.getString("verbosity"), 1), cat, message);
        }

    }

    /**
     * An empty validwritestatuscodes accepts any status. Otherwise the status code is compared as
     * text with each comma-separated entry, e.g. "200,204" accepts a 204 and rejects a 201.
     */
    private boolean isValidWriteStatus(HttpExchange exchange) throws AuthException {
        String statuses = settings.getString("validwritestatuscodes");
        if (StringUtils.isNullOrEmpty(statuses)) {
            return true;
        }

        String code = exchange.getCode() + Utils.EMPTY_STRING;
        String[] items = StringUtils.splitText(statuses, true, ",", true);
        for (String item : items) {
            if (code.equals(item)) {
                return true;
            }
        }

        return false;
    }

}
