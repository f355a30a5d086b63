/*
 * Stand-in for a Salesforce org, which can't be had here: a small server on 127.0.0.1 that answers
 * the calls this plugin makes, and no others, from a JSON data file (users, access tokens, page size,
 * queue delay, and the org's records by object).
 * - SOAP partner API under /services/Soap/u/41.0: login, create of ApexTestQueueItem, query and
 *   queryMore; every call but login needs a session it issued or one of the file's access tokens.
 * - Tooling REST API /services/data/v41.0/tooling/query?q=...: needs such a session as a Bearer token.
 * Queries take one object (FROM), WHERE conditions "=", "!=", "IN (...)" joined by AND, ORDER BY one
 * field, and relationship fields (ApexClass.Name) filled from the record that the Id field points at.
 * A queue item completes a set time after it was queued (one of the data file, after the first
 * query): its class's newest run is recorded again for the item's job.
 * Arguments: the data file, the port, and optionally the page size.
 */
package com.ralnobex.sonar.salesforce.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sforce.soap.partner.CreateResponse_element;
import com.sforce.soap.partner.Create_element;
import com.sforce.soap.partner.LoginResponse_element;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.Login_element;
import com.sforce.soap.partner.QueryMore_element;
import com.sforce.soap.partner.QueryResponse_element;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.Query_element;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.SessionHeader_element;
import com.sforce.soap.partner.StatusCode;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.bind.XmlObject;
import com.sforce.ws.parser.PullParserException;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.xml.namespace.QName;

public class SalesforceOrg {

    private static final String SOAP_PATH = "/services/Soap/u/41.0";
    private static final String QUERY_PATH = "/services/data/v41.0/tooling/query";
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String PARTNER = "urn:partner.soap.sforce.com";
    private static final Pattern QUERY = Pattern.compile(
            "select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?(?:\\s+order\\s+by\\s+([\\w.]+)(?:\\s+(asc|desc))?)?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CONDITION = Pattern.compile(
            "([\\w.]+)\\s*(?:(=|!=)\\s*(null|'[^']*')|\\s+in\\s*\\(([^)]*)\\))", Pattern.CASE_INSENSITIVE);

    private final JsonObject data;
    private final JsonObject objects;
    private final int pageSize;
    private final HttpServer server;
    /**
     * Sessions issued by login are kept for the life of the server and never time out, unlike
     * Salesforce sessions, which expire after inactivity.
     */
    private final Set<String> sessions = new HashSet<>();
    /**
     * Cursors are never dropped, so a query locator stays usable indefinitely, whereas Salesforce
     * expires idle locators.
     */
    private final Map<String, List<JsonObject>> cursors = new HashMap<>();
    private final Map<String, Long> queuedAt = new HashMap<>();
    private int counter;

    public SalesforceOrg(File dataFile, int port, Integer pageSize) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        objects = data.getAsJsonObject("objects");
        this.pageSize = pageSize != null ? pageSize : data.has("pageSize") ? data.get("pageSize").getAsInt() : 2000;
        for (JsonElement token : data.getAsJsonArray("accessTokens")) {
            sessions.add(token.getAsString());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(SOAP_PATH, this::soap);
        server.createContext(QUERY_PATH, this::tooling);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SalesforceOrg org = new SalesforceOrg(new File(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? Integer.valueOf(args[2]) : null);
        System.out.println("Salesforce stand-in at " + org.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void tooling(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !sessions.contains(auth.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, "application/json",
                    "[{\"message\":\"Session expired or invalid\",\"errorCode\":\"INVALID_SESSION_ID\"}]");
            return;
        }
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String locator = exchange.getRequestURI().getPath().substring(QUERY_PATH.length()).replaceFirst("^/", "");
        try {
            // The SOQL is read as everything after the first two characters of the raw query
            // string, so a request must send q= as its only parameter; Salesforce reads q by name.
            JsonObject page = page(locator.isEmpty() ? query(URLDecoder.decode(rawQuery.substring(2), "UTF-8")) : locator);
            page.addProperty("nextRecordsUrl", page.get("locator").isJsonNull() ? null : QUERY_PATH + "/" + page.get("locator").getAsString());
            page.remove("locator");
            send(exchange, 200, "application/json", page.toString());
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "application/json", "[{\"message\":\"" + e.getMessage() + "\",\"errorCode\":\"MALFORMED_QUERY\"}]");
        }
    }

    private synchronized void soap(HttpExchange exchange) throws IOException {
        TypeMapper mapper = new TypeMapper();
        try {
            XmlInputStream in = new XmlInputStream();
            boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            in.setInput(gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody(), "UTF-8");
            in.nextTag();
            String session = null;
            in.peekTag();
            if ("Header".equals(in.getName())) {
                in.nextTag();
                while (in.peekTag() == XmlInputStream.START_TAG) {
                    if ("SessionHeader".equals(in.getName())) {
                        SessionHeader_element header = new SessionHeader_element();
                        header.load(in, mapper);
                        session = header.getSessionId();
                    } else {
                        new XmlObject().load(in, mapper);
                    }
                }
                in.nextTag();
            }
            in.nextTag();
            in.peekTag();
            String operation = in.getName();
            if (!"login".equals(operation) && !sessions.contains(session)) {
                fault(exchange, "UnexpectedErrorFault", "INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
                return;
            }
            XMLizable response;
            if ("login".equals(operation)) {
                Login_element login = new Login_element();
                login.load(in, mapper);
                LoginResult result = login(login.getUsername(), login.getPassword());
                if (result == null) {
                    fault(exchange, "LoginFault", "INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
                    return;
                }
                LoginResponse_element loggedIn = new LoginResponse_element();
                loggedIn.setResult(result);
                response = loggedIn;
            } else if ("create".equals(operation)) {
                Create_element create = new Create_element();
                create.load(in, mapper);
                CreateResponse_element created = new CreateResponse_element();
                created.setResult(create(create.getSObjects()));
                response = created;
            } else if ("query".equals(operation) || "queryMore".equals(operation)) {
                String locator;
                if ("query".equals(operation)) {
                    Query_element query = new Query_element();
                    query.load(in, mapper);
                    locator = query(query.getQueryString());
                } else {
                    QueryMore_element queryMore = new QueryMore_element();
                    queryMore.load(in, mapper);
                    locator = queryMore.getQueryLocator();
                }
                QueryResponse_element queried = new QueryResponse_element();
                queried.setResult(queryResult(page(locator)));
                response = queried;
            } else {
                // Only login, create, query and queryMore are answered; every other partner call
                // gets this fault, though Salesforce serves it.
                fault(exchange, "UnexpectedErrorFault", "UNKNOWN_EXCEPTION", "Not served by the stand-in: " + operation);
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            XmlOutputStream out = new XmlOutputStream(bytes, false);
            out.setPrefix("soapenv", ENV);
            out.setPrefix("", PARTNER);
            out.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            out.setPrefix("sf", "urn:sobject.partner.soap.sforce.com");
            out.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
            out.startDocument();
            out.writeStartTag(ENV, "Envelope");
            out.writeStartTag(ENV, "Body");
            response.write(new QName(PARTNER, operation + "Response"), out, mapper);
            out.writeEndTag(ENV, "Body");
            out.writeEndTag(ENV, "Envelope");
            out.endDocument();
            send(exchange, 200, "text/xml; charset=utf-8", bytes.toString("UTF-8"));
        } catch (ConnectionException | PullParserException | IllegalArgumentException e) {
            fault(exchange, "MalformedQueryFault", "MALFORMED_QUERY", String.valueOf(e.getMessage()));
        }
    }

    private LoginResult login(String username, String password) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            JsonObject u = user.getAsJsonObject();
            if (u.get("username").getAsString().equals(username) && u.get("password").getAsString().equals(password)) {
                String session = newId("00D") + "!" + newId("");
                sessions.add(session);
                // Only the session, server URL and user Id are filled in; the rest of Salesforce's
                // login result, such as the session's validity and the user information, stays
                // unset here.
                LoginResult result = new LoginResult();
                result.setSessionId(session);
                result.setServerUrl(url() + SOAP_PATH + "/00D000000000001");
                result.setUserId(u.has("Id") ? u.get("Id").getAsString() : newId("005"));
                return result;
            }
        }
        return null;
    }

    private SaveResult[] create(SObject[] sObjects) {
        // The queue advances only when create or query is called, whereas Salesforce works through
        // queued tests in the background whatever the client does.
        runQueue();
        SaveResult[] results = new SaveResult[sObjects.length];
        String jobId = newId("707");
        for (int i = 0; i < sObjects.length; i++) {
            String classId = (String) sObjects[i].getField("ApexClassId");
            results[i] = new SaveResult();
            boolean active = records("ApexTestQueueItem").stream().anyMatch(item -> classId.equals(string(item, "ApexClassId")) && isActive(item));
            // Only ApexTestQueueItem records are inserted; a record of any other type gets the
            // same "already enqueued" error, where Salesforce would create it.
            if (!"ApexTestQueueItem".equals(sObjects[i].getType()) || active) {
                com.sforce.soap.partner.Error error = new com.sforce.soap.partner.Error();
                error.setStatusCode(StatusCode.CANNOT_INSERT_UPDATE_ACTIVATE_ENTITY);
                error.setMessage("This Apex class has already been enqueued for execution.");
                results[i].setErrors(new com.sforce.soap.partner.Error[] { error });
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("Id", newId("709"));
            item.addProperty("ApexClassId", classId);
            item.addProperty("ParentJobId", jobId);
            item.addProperty("Status", "Queued");
            item.add("ExtendedStatus", JsonNull.INSTANCE);
            objects.getAsJsonArray("ApexTestQueueItem").add(item);
            queuedAt.put(item.get("Id").getAsString(), System.currentTimeMillis());
            results[i].setId(item.get("Id").getAsString());
            results[i].setSuccess(true);
        }
        return results;
    }

    /**
     * Completes the queue items whose time has come: each records its class's newest run again.
     */
    private void runQueue() {
        long now = System.currentTimeMillis();
        long delay = data.has("queueMillis") ? data.get("queueMillis").getAsLong() : 1000;
        for (JsonObject item : records("ApexTestQueueItem")) {
            queuedAt.putIfAbsent(string(item, "Id"), now); // a pending item of the data file counts from the first query
            if (isActive(item) && queuedAt.get(string(item, "Id")) + delay <= now) {
                List<JsonObject> results = records("ApexTestResult");
                String classId = string(item, "ApexClassId");
                String newestRun = results.stream().filter(r -> classId.equals(string(r, "ApexClassId")))
                        .max(Comparator.comparing(r -> string(r, "TestTimestamp"))).map(r -> string(r, "ApexTestRunResultId")).orElse(null);
                String runId = newId("05m");
                String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(now));
                int methods = 0;
                for (JsonObject result : new ArrayList<>(results)) {
                    if (newestRun != null && newestRun.equals(string(result, "ApexTestRunResultId"))) {
                        JsonObject copy = result.deepCopy();
                        copy.addProperty("Id", newId("07M"));
                        copy.addProperty("AsyncApexJobId", string(item, "ParentJobId"));
                        copy.addProperty("QueueItemId", string(item, "Id"));
                        copy.addProperty("ApexTestRunResultId", runId);
                        copy.addProperty("TestTimestamp", timestamp);
                        objects.getAsJsonArray("ApexTestResult").add(copy);
                        methods++;
                    }
                }
                item.addProperty("Status", "Completed");
                item.addProperty("ExtendedStatus", "(" + methods + "/" + methods + ")");
            }
        }
    }

    private static boolean isActive(JsonObject queueItem) {
        return "Queued".equals(string(queueItem, "Status")) || "Processing".equals(string(queueItem, "Status"));
    }

    /**
     * Runs a query and keeps its rows under a new locator; returns the locator.
     */
    private String query(String soql) {
        runQueue();
        Matcher m = QUERY.matcher(soql.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported query: " + soql);
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject record : records(m.group(2))) {
            if (m.group(3) == null || matches(record, m.group(3))) {
                rows.add(record);
            }
        }
        if (m.group(4) != null) {
            // Values are compared as their JSON text, so numbers sort as strings (10 before 9) and
            // a missing value compares as the text null; SOQL sorts numbers by value and puts
            // nulls first in ascending order.
            Comparator<JsonObject> order = Comparator.comparing(r -> String.valueOf(value(r, m.group(4))));
            rows.sort("desc".equalsIgnoreCase(m.group(5)) ? order.reversed() : order);
        }
        List<JsonObject> selected = new ArrayList<>();
        for (JsonObject row : rows) {
            JsonObject out = new JsonObject();
            for (String field : m.group(1).split("\\s*,\\s*")) {
                select(out, row, m.group(2), field.trim());
            }
            selected.add(out);
        }
        String cursor = newId("01g");
        cursors.put(cursor, selected);
        return cursor + "-0";
    }

    /**
     * One page from a locator "cursor-offset": size, totalSize, done, records and the next locator.
     */
    private JsonObject page(String locator) {
        int dash = locator.lastIndexOf('-');
        List<JsonObject> rows = cursors.get(locator.substring(0, Math.max(dash, 0)));
        if (rows == null) {
            throw new IllegalArgumentException("invalid query locator: " + locator);
        }
        int from = Integer.parseInt(locator.substring(dash + 1));
        int to = Math.min(rows.size(), from + pageSize);
        JsonObject page = new JsonObject();
        page.addProperty("size", rows.size());
        page.addProperty("totalSize", rows.size());
        page.addProperty("done", to == rows.size());
        page.addProperty("locator", to == rows.size() ? null : locator.substring(0, dash) + "-" + to);
        JsonArray records = new JsonArray();
        rows.subList(from, to).forEach(records::add);
        page.add("records", records);
        return page;
    }

    private QueryResult queryResult(JsonObject page) {
        QueryResult result = new QueryResult();
        result.setSize(page.get("size").getAsInt());
        result.setDone(page.get("done").getAsBoolean());
        result.setQueryLocator(page.get("locator").isJsonNull() ? null : page.get("locator").getAsString());
        List<SObject> records = new ArrayList<>();
        page.getAsJsonArray("records").forEach(r -> records.add(sObject(r.getAsJsonObject())));
        result.setRecords(records.toArray(new SObject[0]));
        return result;
    }

    private static SObject sObject(JsonObject row) {
        SObject sObject = new SObject(row.getAsJsonObject("attributes").get("type").getAsString());
        for (Map.Entry<String, JsonElement> field : row.entrySet()) {
            if (field.getValue().isJsonObject() && !"attributes".equals(field.getKey())) {
                sObject.setField(field.getKey(), sObject(field.getValue().getAsJsonObject()));
            } else if (field.getValue().isJsonPrimitive()) {
                sObject.setField(field.getKey(), field.getValue().getAsString());
            }
        }
        return sObject;
    }

    private boolean matches(JsonObject record, String where) {
        for (String condition : where.split("(?i)\\s+and\\s+")) {
            Matcher c = CONDITION.matcher(condition.trim());
            if (!c.matches()) {
                throw new IllegalArgumentException("Unsupported condition: " + condition);
            }
            String value = string(value(record, c.group(1)));
            boolean ok;
            if (c.group(4) != null) {
                ok = false;
                for (String item : c.group(4).split(",")) {
                    ok |= item.trim().replaceAll("^'|'$", "").equals(value);
                }
            } else {
                String expected = "null".equalsIgnoreCase(c.group(3)) ? null : c.group(3).substring(1, c.group(3).length() - 1);
                // Both this and the IN test above match text exactly, case included, while SOQL
                // compares text fields without regard to case.
                ok = "=".equals(c.group(2)) == (expected == null ? value == null : expected.equals(value));
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts a selected field, such as Name or ApexClass.Name, into the row under its own name.
     */
    private void select(JsonObject out, JsonObject record, String type, String path) {
        if (!out.has("attributes")) {
            JsonObject attributes = new JsonObject();
            attributes.addProperty("type", type);
            out.add("attributes", attributes);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            String key = key(record, path);
            // A field absent from the record comes back as null, even one the object never has,
            // where Salesforce rejects a query that names an unknown field.
            out.add(key == null ? path : key, key == null ? JsonNull.INSTANCE : record.get(key));
            return;
        }
        String idKey = key(record, path.substring(0, dot) + "Id");
        String relation = idKey == null ? path.substring(0, dot) : idKey.substring(0, idKey.length() - 2);
        String[] target = referenced(record, path.substring(0, dot));
        if (target == null) {
            out.add(relation, JsonNull.INSTANCE);
            return;
        }
        JsonObject nested = out.has(relation) ? out.getAsJsonObject(relation) : new JsonObject();
        select(nested, find(target[0], target[1]), target[0], path.substring(dot + 1));
        out.add(relation, nested);
    }

    private JsonElement value(JsonObject record, String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            String key = key(record, path);
            return key == null ? JsonNull.INSTANCE : record.get(key);
        }
        String[] target = referenced(record, path.substring(0, dot));
        return target == null ? JsonNull.INSTANCE : value(find(target[0], target[1]), path.substring(dot + 1));
    }

    /**
     * The type and Id of the record that the relation's Id field points at, or null.
     */
    private String[] referenced(JsonObject record, String relation) {
        String id = string(value(record, relation + "Id"));
        for (String type : objects.keySet()) {
            if (id != null && find(type, id) != null) {
                return new String[] { type, id };
            }
        }
        return null;
    }

    private JsonObject find(String type, String id) {
        return records(type).stream().filter(r -> id.equals(string(r, "Id"))).findFirst().orElse(null);
    }

    private List<JsonObject> records(String type) {
        String key = key(objects, type);
        if (key == null) {
            // An object type missing from the data file is created empty, so a query on an unknown
            // object returns no rows instead of Salesforce's INVALID_TYPE error.
            objects.add(type, new JsonArray());
            key = type;
        }
        List<JsonObject> list = new ArrayList<>();
        objects.getAsJsonArray(key).forEach(r -> list.add(r.getAsJsonObject()));
        return list;
    }

    private static String key(JsonObject object, String name) {
        return object.keySet().stream().filter(name::equalsIgnoreCase).findFirst().orElse(null);
    }

    private static String string(JsonObject record, String field) {
        return string(record.get(field));
    }

    private static String string(JsonElement value) {
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * Ids have 18 characters but end in a fixed AAA rather than Salesforce's case checksum, and
     * find matches Ids exactly, so a 15-character form of an Id finds nothing, unlike Salesforce.
     */
    private String newId(String prefix) {
        return String.format("%s0S%010dAAA", prefix, ++counter); // "0S" keeps them apart from the data file's Ids
    }

    private static void fault(HttpExchange exchange, String type, String code, String message) throws IOException {
        send(exchange, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"" + ENV + "\" xmlns:sf=\"urn:fault.partner.soap.sforce.com\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><soapenv:Fault>"
                + "<faultcode>sf:" + code + "</faultcode><faultstring>" + code + ": " + message + "</faultstring>"
                + "<detail><sf:" + type + " xsi:type=\"sf:" + type + "\"><sf:exceptionCode>" + code + "</sf:exceptionCode>"
                + "<sf:exceptionMessage>" + message + "</sf:exceptionMessage></sf:" + type + "></detail>"
                + "</soapenv:Fault></soapenv:Body></soapenv:Envelope>");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
