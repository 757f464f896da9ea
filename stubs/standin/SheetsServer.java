// Stand-in for the Google Sheets API v4 and its OAuth token endpoint (the real service can't be
// reached here): a small working server on loopback that keeps spreadsheets in memory and really
// reads, writes and sorts them. Start: java standin.SheetsServer <port> <key file> <spreadsheet id>
// (see the README).
package standin;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetResponse;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesResponse;
import com.google.api.services.sheets.v4.model.GridRange;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.Response;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.SortRangeRequest;
import com.google.api.services.sheets.v4.model.SortSpec;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class SheetsServer {
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final String WRITE_SCOPE = "https://www.googleapis.com/auth/spreadsheets";
    private static final Pattern PATH = Pattern.compile("/v4/spreadsheets/([^/:]+)(.*)");
    private static final Pattern CELL = Pattern.compile("([A-Z]+)(\\d+)");
    private static final Pattern ROW = Pattern.compile("(\\d+):\\d+");

    private final HttpServer mServer;
    private final Map<String, PublicKey> mServiceAccounts = new HashMap<>();
    /** The scopes of each access token that the token endpoint gave. */
    private final Map<String, List<String>> mTokenScopes = new HashMap<>();
    /** Spreadsheet id, then its sheets in order (the first has sheet id 0), then rows of cells. */
    private final Map<String, LinkedHashMap<String, List<List<String>>>> mSpreadsheets = new HashMap<>();

    /** An answer other than 200, with the status and message that the API gives. */
    private static class Failure extends Exception {
        final int mCode;

        Failure(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    public SheetsServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getRootUrl() {
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Lets the token endpoint trust the service account of a key file, given as its JSON text. */
    public synchronized void addServiceAccount(String keyJson) throws IOException, GeneralSecurityException {
        GenericJson key = JSON.fromString(keyJson, GenericJson.class);
        String pem = ((String) key.get("private_key")).replaceAll("-----[A-Z ]+-----|\\s", "");
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        mServiceAccounts.put((String) key.get("client_email"),
                rsa.generatePublic(new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent())));
    }

    /** Replaces a sheet's rows, making the spreadsheet and the sheet when they are new. */
    public synchronized void putRows(String spreadsheetId, String sheetName, List<List<String>> rows) {
        List<List<String>> copy = new ArrayList<>();
        for (List<String> row : rows) copy.add(new ArrayList<>(row));
        mSpreadsheets.computeIfAbsent(spreadsheetId, id -> new LinkedHashMap<>()).put(sheetName, copy);
    }

    /** A sheet's rows as the API gives them: no empty cells or rows at their ends. */
    public synchronized List<List<String>> getRows(String spreadsheetId, String sheetName) {
        List<List<String>> rows = new ArrayList<>();
        for (List<String> row : mSpreadsheets.get(spreadsheetId).get(sheetName)) {
            int end = row.size();
            while (end > 0 && row.get(end - 1).isEmpty()) end--;
            rows.add(new ArrayList<>(row.subList(0, end)));
        }
        while (!rows.isEmpty() && rows.get(rows.size() - 1).isEmpty()) rows.remove(rows.size() - 1);
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange, body);
        } catch (Failure failure) {
            code = failure.mCode;
            GenericJson error = new GenericJson().set("code", code).set("message", failure.getMessage());
            answer = JSON.toString(new GenericJson().set("error", error));
        } catch (RuntimeException | IOException | GeneralSecurityException e) {
            code = 400;
            answer = JSON.toString(new GenericJson().set("error", "invalid_request").set("error_description", e.getMessage()));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(HttpExchange exchange, String body) throws Failure, IOException, GeneralSecurityException {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/token") && method.equals("POST")) {
            return token(body);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer token passes here, even one the token endpoint never issued, and
        // such a token has no recorded scopes, so it may also write; the real API answers 401 to a
        // token it does not recognise.
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
            throw new Failure(401, "Request is missing required authentication credential.");
        }
        Matcher matcher = PATH.matcher(path);
        if (!matcher.matches() || !mSpreadsheets.containsKey(matcher.group(1))) {
            throw new Failure(404, "Requested entity was not found.");
        }
        String id = matcher.group(1);
        String rest = matcher.group(2);
        List<String> scopes = mTokenScopes.get(authorization.substring(7));
        if (method.equals("POST") && scopes != null && !scopes.contains(WRITE_SCOPE)) {
            throw new Failure(403, "Request had insufficient authentication scopes.");
        }
        if (method.equals("GET") && rest.isEmpty()) {
            List<Sheet> sheets = new ArrayList<>();
            for (String title : mSpreadsheets.get(id).keySet()) {
                // Sheet ids here are the sheets' positions, with the first at 0; the real API
                // keeps each sheet's own id, which need not follow its position.
                sheets.add(new Sheet().setProperties(new SheetProperties().setSheetId(sheets.size()).setTitle(title)));
            }
            return JSON.toString(new Spreadsheet().setSpreadsheetId(id).setSheets(sheets));
        }
        if (method.equals("GET") && rest.startsWith("/values/")) {
            // The whole path after /values/ is taken as a sheet name, so an A1 range such as
            // "Sheet1!A1:B2", which the real API reads, fails here with 400.
            String sheet = URLDecoder.decode(rest.substring(8), StandardCharsets.UTF_8);
            sheet(id, sheet);
            ValueRange range = new ValueRange().setRange(sheet).setMajorDimension("ROWS");
            List<List<Object>> rows = new ArrayList<>();
            for (List<String> row : getRows(id, sheet)) rows.add(new ArrayList<>(row));
            if (!rows.isEmpty()) range.setValues(rows);
            return JSON.toString(range);
        }
        if (method.equals("POST") && rest.equals("/values:batchUpdate")) {
            return JSON.toString(writeValues(id, JSON.fromString(body, BatchUpdateValuesRequest.class)));
        }
        if (method.equals("POST") && rest.equals(":batchUpdate")) {
            return JSON.toString(sort(id, JSON.fromString(body, BatchUpdateSpreadsheetRequest.class)));
        }
        throw new Failure(404, "Unknown method " + method + " " + rest);
    }

    /** Answers an access token for a service account's signed JWT. */
    private String token(String body) throws Failure, IOException, GeneralSecurityException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        if (!JWT_BEARER.equals(form.get("grant_type"))) throw new Failure(400, "unsupported_grant_type");
        String[] jwt = String.valueOf(form.get("assertion")).split("\\.");
        if (jwt.length != 3) throw new Failure(400, "invalid_grant: not a signed JWT");
        GenericJson claims = JSON.fromString(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8), GenericJson.class);
        PublicKey key = mServiceAccounts.get((String) claims.get("iss"));
        if (key == null) throw new Failure(400, "invalid_grant: unknown service account");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        if (!signature.verify(Base64.getUrlDecoder().decode(jwt[2]))) throw new Failure(400, "invalid_grant: bad signature");
        // Unlike Google's token endpoint, the stub does not check the audience claim, and the
        // access tokens it issues never expire here despite expires_in.
        if (((Number) claims.get("exp")).longValue() * 1000 < System.currentTimeMillis()) throw new Failure(400, "invalid_grant: expired");
        String token = "ya29." + UUID.randomUUID();
        mTokenScopes.put(token, Arrays.asList(String.valueOf(claims.get("scope")).split(" ")));
        return JSON.toString(new GenericJson().set("access_token", token)
                .set("token_type", "Bearer").set("expires_in", 3600));
    }

    private List<List<String>> sheet(String spreadsheetId, String sheetName) throws Failure {
        List<List<String>> rows = mSpreadsheets.get(spreadsheetId).get(sheetName);
        if (rows == null) throw new Failure(400, "Unable to parse range: " + sheetName);
        return rows;
    }

    /** Writes each range's values from its first cell ("Sheet1!B3") or its row ("Sheet1!6:6"). */
    private BatchUpdateValuesResponse writeValues(String id, BatchUpdateValuesRequest request) throws Failure {
        int cells = 0;
        // Only a first cell or a single row is understood as a range, where the real API also
        // takes ranges such as "A1:C3"; the value input option is ignored, and every value is
        // stored as its text, whereas the real API parses numbers and formulas for USER_ENTERED.
        for (ValueRange data : request.getData()) {
            String[] range = data.getRange().split("!", 2);
            List<List<String>> rows = sheet(id, range[0]);
            int row, column = 0;
            Matcher cell = CELL.matcher(range[1]);
            Matcher whole = ROW.matcher(range[1]);
            if (cell.matches()) {
                for (char letter : cell.group(1).toCharArray()) column = column * 26 + letter - 'A' + 1;
                column--;
                row = Integer.parseInt(cell.group(2)) - 1;
            } else if (whole.matches()) {
                row = Integer.parseInt(whole.group(1)) - 1;
            } else {
                throw new Failure(400, "Unable to parse range: " + data.getRange());
            }
            for (List<Object> values : data.getValues()) {
                while (rows.size() <= row) rows.add(new ArrayList<>());
                List<String> target = rows.get(row++);
                for (int i = 0; i < values.size(); i++, cells++) {
                    while (target.size() <= column + i) target.add("");
                    target.set(column + i, String.valueOf(values.get(i)));
                }
            }
        }
        return new BatchUpdateValuesResponse().setSpreadsheetId(id).setTotalUpdatedCells(cells);
    }

    /** Sorts the rows of a range on the columns of its sort specs; no other request is known. */
    private BatchUpdateSpreadsheetResponse sort(String id, BatchUpdateSpreadsheetRequest request) throws Failure {
        List<Response> replies = new ArrayList<>();
        for (Request each : request.getRequests()) {
            SortRangeRequest sortRange = each.getSortRange();
            if (sortRange == null) throw new Failure(400, "Only sortRange requests are served.");
            GridRange range = sortRange.getRange();
            int sheetId = range.getSheetId() == null ? 0 : range.getSheetId();
            List<List<List<String>>> sheets = new ArrayList<>(mSpreadsheets.get(id).values());
            if (sheetId >= sheets.size()) throw new Failure(400, "No grid with id: " + sheetId);
            List<List<String>> rows = sheets.get(sheetId);
            int start = Math.min(range.getStartRowIndex() == null ? 0 : range.getStartRowIndex(), rows.size());
            int end = Math.min(range.getEndRowIndex() == null ? rows.size() : range.getEndRowIndex(), rows.size());
            Comparator<List<String>> order = (a, b) -> 0;
            for (SortSpec spec : sortRange.getSortSpecs()) {
                int column = spec.getDimensionIndex();
                // Cells compare as strings, so "10" sorts before "9"; the real API orders numbers
                // by value.
                Comparator<List<String>> byColumn = Comparator.comparing(row -> column < row.size() ? row.get(column) : "");
                order = order.thenComparing("DESCENDING".equals(spec.getSortOrder()) ? byColumn.reversed() : byColumn);
            }
            Collections.sort(rows.subList(start, end), order);
            replies.add(new Response());
        }
        return new BatchUpdateSpreadsheetResponse().setSpreadsheetId(id).setReplies(replies);
    }

    public static void main(String[] args) throws Exception {
        SheetsServer server = new SheetsServer(Integer.parseInt(args[0]));
        server.addServiceAccount(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        server.putRows(args[2], "Sheet1", new ArrayList<>());
        System.out.println("Sheets stand-in at " + server.getRootUrl() + " with spreadsheet " + args[2]);
    }
}
