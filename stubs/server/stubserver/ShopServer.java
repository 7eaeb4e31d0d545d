// Stand-in for the shop's API server (the real one does not exist), used by the tests and the start command.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Answers the app's API calls (a POST of a JSON body to /path, replied as {"error","message","data"})
 * from a JSON data file, and serves GET requests for any other path from a files folder.
 * Every order in the data file has a day relative to today ("daysAgo") and a time of that day, so
 * the app's "today" screens always find orders; the real date is rendered when answering.
 */
public class ShopServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final JSONObject data;
    private final Path files;
    /** userCode -> regId of the device that signed in last (starts from the data file). */
    private final Map<String, String> devices = new ConcurrentHashMap<>();

    /** A request the data cannot answer: replied as {"error":1,"message":...}. */
    private static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        Failure(String message) { super(message); }
    }

    private ShopServer(HttpServer http, ExecutorService pool, JSONObject data, Path files) {
        this.http = http;
        this.pool = pool;
        this.data = data;
        this.files = files;
    }

    /** Binds 127.0.0.1:port (0 = any free port), loads dataFile and serves filesDir. */
    public static ShopServer start(int port, File dataFile, File filesDir) throws IOException {
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("cannot read data file " + dataFile + ": " + e.getMessage(), e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "shop-stand-in");
            t.setDaemon(true);
            return t;
        });
        ShopServer server = new ShopServer(http, pool, data, filesDir.toPath().toAbsolutePath().normalize());
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            server.devices.put(u.optString("userCode"), u.optString("regId", ""));
        }
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    /** The base URL; the app appends paths directly, e.g. url() + "Business/Login". */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if ("POST".equals(ex.getRequestMethod())) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(ex, 200, "application/json; charset=utf-8", answer(path, body).getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(ex.getRequestMethod())) {
                Path file = files.resolve(path).normalize();
                if (path.isEmpty() || !file.startsWith(files) || !Files.isRegularFile(file)) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, contentType(path), Files.readAllBytes(file));
                }
            } else {
                send(ex, 405, "text/plain; charset=utf-8", "method not allowed".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    /** The reply text for one API call: the data on success, error 1 with a message otherwise. */
    private String answer(String path, String body) {
        try {
            JSONObject reply = new JSONObject();
            try {
                JSONObject req = new JSONObject(body.trim().isEmpty() ? "{}" : body);
                Object result = call(path, req);
                return reply.put("error", 0).put("message", "").put("data", result).toString();
            } catch (Failure f) {
                return reply.put("error", 1).put("message", f.getMessage()).toString();
            } catch (Exception e) {
                return reply.put("error", 1).put("message", "请求错误: " + e.getMessage()).toString();
            }
        } catch (Exception e) { // only a failing put, which cannot happen with these values
            return "{\"error\":1,\"message\":\"server error\"}";
        }
    }

    private Object call(String path, JSONObject req) throws Exception {
        switch (path) {
            case "Business/Login": return login(req);
            case "Business/CheckLogin": return checkLogin(req);
            case "Version/GetByName": return version(req);
            case "OrderBusiness/PageForBusiness": return pageForBusiness(req);
            case "OrderBusiness/OrderDetail":
            case "OrderBusiness/OrderDetail2": return orderDetail(req);
            case "OrderBusiness/CountForBusiness": return countForBusiness(req);
            case "OrderBusiness/TotalForBusiness": return totalForBusiness(req);
            case "api/AppBusiness/Orders": return erpOrders(req);
            case "api/AppBusiness/OrderDetail": return erpOrderDetail(req);
            default: throw new Failure("接口不存在: " + path);
        }
    }

    private Object login(JSONObject req) throws Exception {
        JSONObject u = first("users", x -> x.optString("phone").equals(req.optString("phone")));
        if (u == null || !u.getString("password").equals(req.optString("password"))) {
            throw new Failure("手机号或密码错误");
        }
        devices.put(u.getString("userCode"), req.optString("regId", ""));
        return new JSONObject()
                .put("user", new JSONObject().put("userCode", u.getString("userCode"))
                        .put("name", u.getString("name")).put("phone", u.getString("phone")))
                .put("userAppInfo", new JSONObject().put("appOs", req.optString("os", ""))
                        .put("regId", req.optString("regId", "")))
                .put("ERPUser", new JSONObject().put("Userid", u.getString("erpUserid")));
    }

    private Object checkLogin(JSONObject req) throws Exception {
        String kept = devices.get(req.optString("userCode"));
        return new JSONObject().put("loginOut", kept == null || !kept.equals(req.optString("regId", "")));
    }

    private Object version(JSONObject req) throws Exception {
        JSONObject versions = data.getJSONObject("versions");
        String name = req.optString("name");
        if (!versions.has(name)) throw new Failure("应用不存在");
        JSONObject v = versions.getJSONObject(name);
        return new JSONObject().put("version", v.getString("version")).put("url", url() + v.getString("file"));
    }

    private Object pageForBusiness(JSONObject req) throws Exception {
        String user = req.optString("userCode");
        Integer status = req.isNull("status") ? null : req.getInt("status");
        String day = req.isNull("createDate") ? "" : req.getString("createDate");
        List<JSONObject> rows = newestFirst("orders", o -> o.optString("user").equals(user)
                && (status == null || o.optInt("status") == status)
                && (day.isEmpty() || dayOf(o).equals(day)));
        JSONArray list = new JSONArray();
        for (JSONObject o : page(rows, req)) {
            list.put(new JSONObject().put("orderBusinessCode", o.getString("code"))
                    .put("createTime", at(o, "time")).put("status", o.getInt("status"))
                    .put("orderType", o.getInt("orderType")).put("price", o.getDouble("price"))
                    .put("listOrderGoodsDTO", goods(o)));
        }
        return new JSONObject().put("pageInfoOrderBusinessDTO", new JSONObject().put("list", list));
    }

    private Object orderDetail(JSONObject req) throws Exception {
        JSONObject o = first("orders", x -> x.optString("code").equals(req.optString("orderBusinessCode")));
        if (o == null) throw new Failure("订单不存在");
        JSONObject to = o.getJSONObject("receiver");
        Object serve = JSONObject.NULL;
        if (!o.isNull("serve")) {
            JSONObject s = o.getJSONObject("serve");
            serve = new JSONObject().put("userDTO", new JSONObject().put("name", s.getString("name")))
                    .put("startTime", at(o, s, "startTime")).put("endTime", at(o, s, "endTime"));
        }
        return new JSONObject()
                .put("order", new JSONObject().put("receiveName", to.getString("name"))
                        .put("receivePhone", to.getString("phone")).put("receiveAddress", to.getString("address")))
                .put("orderBusiness", new JSONObject().put("createTime", at(o, "time"))
                        .put("status", o.getInt("status")).put("orderType", o.getInt("orderType"))
                        .put("price", o.getDouble("price")).put("serialNumber", o.getString("serialNumber")))
                .put("listOrderGoodsDTO", goods(o))
                .put("payType", o.getString("payType"))
                .put("orderServeDTO", serve)
                .put("orderServeRecordDTOStart", record(o, "recordStart"))
                .put("orderServeRecordDTOEnd", record(o, "recordEnd"));
    }

    /** How many of the user's orders (all days) have each home tile's status. */
    private Object countForBusiness(JSONObject req) throws Exception {
        String user = req.optString("userCode");
        String[] keys = {"apply", "receive", "started", "wait_pj", "pj_over"};
        int[] statuses = {11, 12, 13, 14, 16};
        JSONObject counts = new JSONObject();
        for (int i = 0; i < keys.length; i++) {
            int status = statuses[i];
            counts.put(keys[i], newestFirst("orders", o -> o.optString("user").equals(user) && o.optInt("status") == status).size());
        }
        return new JSONArray().put(counts);
    }

    private Object totalForBusiness(JSONObject req) throws Exception {
        String user = req.optString("userCode");
        String asked = req.isNull("createDate") ? "" : req.getString("createDate");
        String day = asked.isEmpty() ? LocalDate.now().toString() : asked; // no date: today
        List<JSONObject> rows = newestFirst("orders", o -> o.optString("user").equals(user) && dayOf(o).equals(day));
        double total = 0;
        for (JSONObject o : rows) total += o.getDouble("price");
        return new JSONObject().put("count", rows.size()).put("total", Math.round(total * 100) / 100.0);
    }

    private Object erpOrders(JSONObject req) throws Exception {
        String userid = req.optString("userid");
        JSONArray list = new JSONArray();
        for (JSONObject o : page(newestFirst("erpOrders", o -> o.optString("userid").equals(userid)), req)) {
            list.put(erpRow(o));
        }
        return new JSONArray().put(new JSONObject().put("ListERPHealthOrderDTO", list));
    }

    private Object erpOrderDetail(JSONObject req) throws Exception {
        JSONObject o = first("erpOrders", x -> x.optString("id").equals(req.optString("orderid")));
        if (o == null) throw new Failure("订单不存在");
        JSONObject to = o.getJSONObject("receiver");
        JSONObject row = erpRow(o).put("ReceiveAddress", to.getString("address"))
                .put("ReceiveMobile", to.getString("phone")).put("ReceiveName", to.getString("name"));
        return new JSONArray().put(new JSONObject().put("ERPHealthOrderDTO", row));
    }

    /** One old-API order row; ImgZhutu is absolute because the app loads it as is. */
    private JSONObject erpRow(JSONObject o) throws Exception {
        JSONObject g = o.getJSONObject("goods");
        return new JSONObject().put("Orderid", o.getString("id"))
                .put("TimeOrder", dayOf(o) + " " + o.getString("time"))
                .put("OrderStatus", o.getString("status")).put("OrderCount", o.getInt("count"))
                .put("SumMoney", o.getDouble("sum")).put("PayStatus", o.getInt("payStatus"))
                .put("PayType", o.getInt("payType"))
                .put("eRPHealthGoodsDTO", new JSONObject().put("ImgZhutu", url() + g.getString("img"))
                        .put("Goodsname", g.getString("name")).put("Price", g.getDouble("price")));
    }

    private JSONArray goods(JSONObject o) throws Exception {
        JSONArray in = o.getJSONArray("goods");
        JSONArray out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject g = in.getJSONObject(i);
            out.put(new JSONObject().put("goodsName", g.getString("name")).put("goodsImg", g.getString("img"))
                    .put("goodsPrice", g.getDouble("price")).put("number", g.getInt("number"))
                    .put("planTime", at(o, g, "planTime")));
        }
        return out;
    }

    /** A start or end service record, or JSON null when the order has none. */
    private Object record(JSONObject o, String key) throws Exception {
        if (o.isNull(key)) return JSONObject.NULL;
        JSONObject r = o.getJSONObject(key);
        JSONArray imgs = r.getJSONArray("imgs");
        JSONArray list = new JSONArray();
        for (int i = 0; i < imgs.length(); i++) list.put(new JSONObject().put("imgPath", imgs.getString(i)));
        return new JSONObject().put("remark", r.getString("remark")).put("listOrderServeRecordImg", list);
    }

    /** The order's real date, yyyy-MM-dd: today minus its daysAgo. */
    private static String dayOf(JSONObject o) {
        return LocalDate.now().minusDays(o.optInt("daysAgo")).toString();
    }

    /** yyyy-MM-dd'T'HH:mm:ss of the time at key of holder, on the order's day; JSON null if none. */
    private static Object at(JSONObject order, JSONObject holder, String key) throws Exception {
        return holder.isNull(key) ? JSONObject.NULL : dayOf(order) + "T" + holder.getString(key);
    }

    private static Object at(JSONObject order, String key) throws Exception {
        return at(order, order, key);
    }

    private JSONObject first(String table, Predicate<JSONObject> match) throws Exception {
        JSONArray rows = data.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            if (match.test(rows.getJSONObject(i))) return rows.getJSONObject(i);
        }
        return null;
    }

    /** The matching rows of a table, newest first (by day, then time). */
    private List<JSONObject> newestFirst(String table, Predicate<JSONObject> match) throws Exception {
        JSONArray rows = data.getJSONArray(table);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            if (match.test(rows.getJSONObject(i))) out.add(rows.getJSONObject(i));
        }
        out.sort(Comparator.comparing((JSONObject o) -> dayOf(o) + " " + o.optString("time")).reversed());
        return out;
    }

    /** Page pageIndex (from 1) of pageSize rows. */
    private static List<JSONObject> page(List<JSONObject> rows, JSONObject req) {
        long size = Math.max(1, req.optInt("pageSize", 10));
        long from = Math.min(rows.size(), (Math.max(1, req.optInt("pageIndex", 1)) - 1) * size);
        return rows.subList((int) from, (int) Math.min(rows.size(), from + size));
    }
}
