/*
 * Backend stand-in for the OMS and CRM servers that the app talks to (it takes the place of both, on
 * one loopback port). The OMS role maps a tenant code to the tenant's server URL, which is this
 * server's own base URL; the CRM role serves login, versions, downloads, profile and the uploads.
 * Everything is computed from data.json and from what the app sends; what it receives is kept in
 * memory for tests to read back. Built with the test build; `main` starts it alone.
 *
 * It speaks plain HTTP/1.1 over a ServerSocket rather than through com.sun.net.httpserver: the app
 * asks for some attachments as "//FileDownloadHandler.ashx?..." (base URL + "/..."), a request
 * target that the JDK server reads as a host name and answers 404 without calling any handler.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BackendServer {

    /**
     * DES key (also the CBC vector) and mode of the passwords and the tenant code, Base64 text.
     * They must match DES_KEY and DES_MODE of corelib's CryptographyUtils: change both together.
     */
    static final String DES_KEY = "gXc8Kp2m";
    static final String DES_MODE = "DES/CBC/PKCS5Padding";

    static final String DEFAULT_DATA = "stubs/backend/data.json";

    /** What one call brought: the body as sent, with the user and tenant it came from. */
    public static final class Received {
        public final String user;
        public final String tenant;
        public final JSONObject body;

        Received(String user, String tenant, JSONObject body) {
            this.user = user;
            this.tenant = tenant;
            this.body = body;
        }
    }

    /** A refused call: its status, and the message that goes back as the body. */
    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Request {
        String method, path;
        Map<String, String> query, headers;
        JSONObject body;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final JSONObject data;
    private final Path h5Dir;
    private final ServerSocket socket;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Thread acceptor = new Thread(this::acceptLoop, "backend-stand-in-accept");
    private final String baseUrl;
    private final Map<String, JSONObject[]> sessions = new ConcurrentHashMap<>(); // token -> {tenant, user}
    private final Map<String, String> avatars = new ConcurrentHashMap<>();        // object id -> base64
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Received> logins = new CopyOnWriteArrayList<>();
    private final List<Received> suggestions = new CopyOnWriteArrayList<>();
    private final List<Received> phoneChanges = new CopyOnWriteArrayList<>();
    private final List<Received> passwordChanges = new CopyOnWriteArrayList<>();
    private final List<Received> uploads = new CopyOnWriteArrayList<>();
    private final List<Received> avatarUploads = new CopyOnWriteArrayList<>();
    private final List<Received> h5Errors = new CopyOnWriteArrayList<>();
    private final List<Received> logs = new CopyOnWriteArrayList<>();

    private BackendServer(Path dataFile) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        h5Dir = dataFile.toAbsolutePath().getParent().resolve("h5");
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        baseUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        acceptor.setDaemon(true);
    }

    /** Starts on a free loopback port with the data file at the given path (null: stubs/backend/data.json). */
    public static BackendServer start(String dataFile) throws IOException {
        BackendServer backend = new BackendServer(Paths.get(dataFile == null ? DEFAULT_DATA : dataFile));
        backend.acceptor.start();
        return backend;
    }

    public static BackendServer start() throws IOException {
        return start(null);
    }

    /** Starts the stand-in alone (optional argument: the data file), prints its URL and serves until killed. */
    public static void main(String[] args) throws Exception {
        BackendServer backend = start(args.length > 0 ? args[0] : null);
        System.out.println("Backend stand-in (OMS and CRM server) at " + backend.baseUrl());
        backend.acceptor.join();
    }

    /** The base URL with its trailing slash; it is both the OMS URL and every tenant's server URL. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        workers.shutdownNow();
    }

    // What the server holds and received, for tests.
    public JSONObject data() { return data; }
    public List<String> requests() { return requests; }
    public List<Received> logins() { return logins; }
    public List<Received> suggestions() { return suggestions; }
    public List<Received> phoneChanges() { return phoneChanges; }
    public List<Received> passwordChanges() { return passwordChanges; }
    public List<Received> uploads() { return uploads; }
    public List<Received> avatarUploads() { return avatarUploads; }
    public List<Received> h5Errors() { return h5Errors; }
    public List<Received> logs() { return logs; }
    public Map<String, String> avatars() { return avatars; }

    /** The user a login token was issued to, or null. */
    public JSONObject userOfToken(String token) {
        JSONObject[] session = token == null ? null : sessions.get(token);
        return session == null ? null : session[1];
    }

    /** Opens a session for the user, as a login does (tests that start behind the login use it too). */
    public String issueToken(String tenantCode, String userCode) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new JSONObject[]{tenant(tenantCode), user(tenantCode, userCode)});
        return token;
    }

    public JSONObject tenant(String code) {
        for (Object t : data.getJSONArray("tenants")) {
            if (((JSONObject) t).getString("code").equalsIgnoreCase(code == null ? "" : code.trim())) return (JSONObject) t;
        }
        return null;
    }

    public JSONObject user(String tenantCode, String userCode) {
        JSONObject tenant = tenant(tenantCode);
        if (tenant == null || userCode == null) return null;
        for (Object u : tenant.getJSONArray("users")) {
            if (((JSONObject) u).getString("code").equalsIgnoreCase(userCode.trim())) return (JSONObject) u;
        }
        return null;
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                try {
                    workers.execute(() -> serve(connection));
                } catch (RuntimeException e) {
                    connection.close(); // stopped meanwhile: the client is not left waiting for an answer
                }
            } catch (IOException | RuntimeException e) {
                // closed by stop()
            }
        }
    }

    /** One request per connection: request line, headers, a Content-Length body; the answer closes it. */
    private void serve(Socket connection) {
        try (Socket c = connection) {
            c.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] line = String.valueOf(readLine(in)).split(" ");
            if (line.length < 2) return;
            Request r = new Request();
            r.method = line[0];
            r.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) r.headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(r.headers.getOrDefault("Content-Length", "0")));
            requests.add(r.method + " " + line[1]);
            int q = line[1].indexOf('?');
            String path = (q < 0 ? line[1] : line[1].substring(0, q)).replaceAll("/+", "/").toLowerCase();
            r.path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            r.query = parseQuery(q < 0 ? null : line[1].substring(q + 1));
            Reply reply;
            try {
                r.body = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                reply = handle(r);
            } catch (HttpError e) {
                reply = new Reply(e.status, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                reply = new Reply(400, "text/plain", ("请求无效: " + e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                reply = new Reply(500, "text/plain", ("服务器错误: " + e).getBytes(StandardCharsets.UTF_8));
            }
            String type = reply.type.startsWith("text/") || reply.type.endsWith("json") ? reply.type + "; charset=utf-8" : reply.type;
            OutputStream out = c.getOutputStream();
            out.write(("HTTP/1.1 " + reply.status + " " + (reply.status == 200 ? "OK" : "Error") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private Reply handle(Request r) throws IOException {
        switch (r.method + " " + r.path) {
            case "GET /api/app/connect":
                return text("true");
            case "GET /api/csmcustomerapi/getcsmcustomerweburlbycode":
                // The tenant's server URL as a JSON string; an unknown tenant gets nothing.
                JSONObject tenant = tenant(decryptOrNull(r.query.get("code")));
                return new Reply(200, "application/json", tenant == null ? new byte[0] : JSON.toJSONString(baseUrl).getBytes(StandardCharsets.UTF_8));
            case "GET /api/v/get":
                return text(data.getString("serverVersion"));
            case "GET /api/update/getupdateinfo":
                return json(updateInfo(r.query.get("clienttype"), r.query.get("versioncode")));
            case "GET /filedownloadhandler.ashx":
                return download(r);
            case "POST /api/authentication2/login":
            case "POST /api/authentication/login":
                return json(login(r));
            case "GET /api/systemuser/getcurrentuserinfo":
                return json(profile(session(r, null)[1]));
            case "GET /api/avatarfile/getbase64filecontentbyobjectid":
                session(r, null);
                return text(avatars.getOrDefault(String.valueOf(r.query.get("objectid")), ""));
            case "GET /api/avatarfile/getbase64filecontentbyfileid":
                session(r, null);
                JSONObject file = findUpload(r.query.get("fileid"));
                if (file == null) throw new HttpError(404, "文件不存在");
                return text(field(file, "fileBase64Content"));
            case "POST /api/avatarfile/uploadbase64filecontent":
                return text(uploadAvatar(r));
            case "POST /api/authentication/changepassword":
                return text(changePassword(r));
            case "POST /api/systemuser/setuserinfo":
                return text(setUserInfo(r));
            case "POST /api/setting/save":
                return text(saveSuggestion(r));
            case "POST /api/file/uploadfile":
                return text(uploadFile(r));
            case "POST /api/apph5errorlogging/postapph5errorinfo":
                received(session(r, null), r.body, h5Errors);
                return text("true");
            case "POST /api":
                // The log upload of LoggingService: it sends no token, the user is named in the User-Agent.
                if (field(r.body, "content") == null) throw new HttpError(400, "日志内容为空");
                logs.add(new Received(agent(r, "UserCode"), agent(r, "TenantCode"), r.body));
                return text("true");
            default:
                throw new HttpError(404, "接口不存在: " + r.method + " " + r.path);
        }
    }

    private JSONObject updateInfo(String clientType, String versionCode) {
        JSONObject newest = data.getJSONObject("versions").getJSONObject(String.valueOf(clientType));
        if (newest == null) throw new HttpError(400, "未知的客户端类型: " + clientType);
        boolean isUpdate = compareVersions(versionCode, newest.getString("versionCode")) < 0;
        JSONObject answer = new JSONObject(true);
        answer.put("IsUpdate", isUpdate);
        answer.put("VersionCode", newest.getString("versionCode"));
        answer.put("FileId", newest.getString("fileId"));
        answer.put("IsForceUpdate", isUpdate && newest.getBooleanValue("forceUpdate"));
        answer.put("UpdateComment", newest.getString("comment"));
        return answer;
    }

    /** Dotted versions compared number by number, a missing part counting as 0 ("4.13.6.20110601"). */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private Reply download(Request r) throws IOException {
        String fileId = r.query.get("fileid");
        if ("version".equalsIgnoreCase(r.query.get("moduletype"))) {
            for (Map.Entry<String, Object> e : data.getJSONObject("versions").entrySet()) {
                JSONObject v = (JSONObject) e.getValue();
                if (!v.getString("fileId").equals(fileId)) continue;
                if ("4".equals(e.getKey())) return new Reply(200, "application/zip", zipH5());
                return new Reply(200, "application/vnd.android.package-archive",
                        ("APK stand-in, version " + v.getString("versionCode")).getBytes(StandardCharsets.UTF_8));
            }
            throw new HttpError(404, "版本文件不存在");
        }
        // An attachment: the token comes in the header or as the token parameter of the link.
        session(r, r.query.get("token"));
        JSONObject file = findUpload(fileId);
        String ext = r.query.get("fileext");
        if (file == null && fileId != null && ext != null) file = findUpload(fileId + (ext.startsWith(".") ? "" : ".") + ext);
        if (file == null) throw new HttpError(404, "附件不存在");
        return new Reply(200, "application/octet-stream", Base64.getMimeDecoder().decode(field(file, "fileBase64Content")));
    }

    /** The H5 package: the h5 folder zipped, its files at the root of the zip (index.html, vue/index.html). */
    private byte[] zipH5() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(h5Dir)) {
            for (Path p : (Iterable<Path>) files.sorted()::iterator) {
                if (p.equals(h5Dir)) continue;
                String name = h5Dir.relativize(p).toString().replace('\\', '/');
                zip.putNextEntry(new ZipEntry(Files.isDirectory(p) ? name + "/" : name));
                if (!Files.isDirectory(p)) zip.write(Files.readAllBytes(p));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private JSONObject login(Request r) {
        String tenantCode = r.query.containsKey("tenantcode") ? r.query.get("tenantcode") : agent(r, "TenantCode");
        JSONObject tenant = tenant(tenantCode);
        if (tenant == null) throw new HttpError(400, "企业账号不存在");
        String userCode = field(r.body, "uid");
        if (userCode == null || userCode.isEmpty()) throw new HttpError(400, "用户名不能为空");
        JSONObject user = user(tenantCode, userCode);
        String password = decryptOrNull(field(r.body, "pwd"));
        if (user == null || password == null || !password.equals(user.getString("password"))) {
            throw new HttpError(401, "用户名或密码错误");
        }
        String token = issueToken(tenantCode, userCode);
        logins.add(new Received(user.getString("code"), tenant.getString("code"), r.body));
        JSONObject answer = new JSONObject(true);
        answer.put("SystemUserId", user.getString("id"));
        answer.put("UserName", user.getString("name"));
        answer.put("UserCode", user.getString("code"));
        answer.put("FriendlyName", user.getString("friendlyName"));
        answer.put("AuthType", 0);
        answer.put("AuthToken", token);
        answer.put("IsLoginFirst", user.getBooleanValue("loginFirst"));
        return answer;
    }

    private static JSONObject profile(JSONObject user) {
        JSONObject answer = new JSONObject(true);
        answer.put("SystemUserId", user.getString("id"));
        answer.put("UserName", user.getString("name"));
        answer.put("UserCode", user.getString("code"));
        answer.put("BusinessUnitName", user.getString("businessUnit"));
        answer.put("EmailAddress", user.getString("email"));
        answer.put("Phone", user.getString("phone"));
        return answer;
    }

    private synchronized String changePassword(Request r) {
        JSONObject[] session = session(r, null);
        JSONObject user = session[1];
        String oldPwd = decryptOrNull(field(r.body, "oldPwd"));
        String newPwd = decryptOrNull(field(r.body, "newPwd"));
        if (oldPwd == null || !oldPwd.equals(user.getString("password"))) throw new HttpError(400, "原密码不正确");
        if (newPwd == null || newPwd.isEmpty()) throw new HttpError(400, "新密码不能为空");
        received(session, r.body, passwordChanges);
        user.put("password", newPwd);
        user.put("loginFirst", false);
        return "true";
    }

    private synchronized String setUserInfo(Request r) {
        JSONObject[] session = session(r, null);
        String phone = field(r.body, "phoneNumber");
        if (phone == null || phone.trim().isEmpty()) throw new HttpError(400, "电话号码不能为空");
        received(session, r.body, phoneChanges);
        session[1].put("phone", phone.trim());
        return phone.trim();
    }

    private String saveSuggestion(Request r) {
        JSONObject[] session = session(r, null);
        String content = field(r.body, "content");
        if (content == null || content.trim().isEmpty()) throw new HttpError(400, "意见内容不能为空");
        received(session, r.body, suggestions);
        String id = field(r.body, "id");
        return id == null || id.isEmpty() ? UUID.randomUUID().toString() : id;
    }

    private String uploadAvatar(Request r) {
        JSONObject[] session = session(r, null);
        String content = field(r.body, "fileBase64Content");
        if (content == null || content.isEmpty()) throw new HttpError(400, "头像内容为空");
        received(session, r.body, avatarUploads);
        avatars.put(String.valueOf(field(r.body, "objectId")), content);
        return String.valueOf(field(r.body, "fileName"));
    }

    private String uploadFile(Request r) {
        JSONObject[] session = session(r, null);
        if (field(r.body, "fileBase64Content") == null) throw new HttpError(400, "文件内容为空");
        received(session, r.body, uploads);
        String id = field(r.body, "id");
        return id != null ? id : field(r.body, "fileName");
    }

    /** The newest upload whose id or file name is the given one. */
    private JSONObject findUpload(String fileId) {
        if (fileId == null) return null;
        for (int i = uploads.size() - 1; i >= 0; i--) {
            JSONObject body = uploads.get(i).body;
            if (fileId.equals(field(body, "id")) || fileId.equals(field(body, "fileName"))) return body;
        }
        return null;
    }

    /** Checks the login token (header "Authorization: Basic <token>", else the given one): {tenant, user}. */
    private JSONObject[] session(Request r, String fallbackToken) {
        String header = r.headers.get("Authorization");
        String token = header != null && header.startsWith("Basic ") ? header.substring(6).trim() : fallbackToken;
        JSONObject[] session = token == null ? null : sessions.get(token);
        if (session == null) throw new HttpError(401, "登录已失效，请重新登录");
        return session;
    }

    /** Stores a body with the logged-in user and tenant it came from. */
    private static void received(JSONObject[] session, JSONObject body, List<Received> store) {
        store.add(new Received(session[1].getString("code"), session[0].getString("code"), body));
    }

    /** A field of the app's User-Agent header (HeaderModel as JSON, codes URL-encoded). */
    private static String agent(Request r, String name) {
        try {
            String value = JSON.parseObject(r.headers.get("User-Agent")).getString(name);
            return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A body field by name, whatever its case (fastjson writes "fileName" for getFileName). */
    private static String field(JSONObject body, String name) {
        for (Map.Entry<String, Object> e : body.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name) && e.getValue() != null) return e.getValue().toString();
        }
        return null;
    }

    /** Query parameters with lower-case names (the app writes fileid/fileId, moduletype/moduleType) and decoded values. */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8).toLowerCase(), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** Decrypts what CryptographyUtils.encryptDES produced (Base64 text). */
    public static String decryptDES(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance(DES_MODE);
        byte[] key = DES_KEY.getBytes(StandardCharsets.UTF_8);
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)), new IvParameterSpec(key));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static String decryptOrNull(String base64) {
        try {
            return base64 == null ? null : decryptDES(base64);
        } catch (Exception e) {
            return null;
        }
    }

    /** A JSON object travels wrapped as {"data": ...}. */
    private static Reply json(JSONObject value) {
        JSONObject wrapped = new JSONObject();
        wrapped.put("data", value);
        return new Reply(200, "application/json", wrapped.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(String value) {
        return new Reply(200, "text/plain", (value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
    }
}
