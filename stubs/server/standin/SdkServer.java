// Stands in for the game SDK's server (the /ghlctxzg/..., /yszs/... and /api/cpEvent/event paths
// HttpApi and WolfSdk call): a plain JDK HTTP server on 127.0.0.1 that keeps accounts, tokens,
// emails, orders and events in memory and computes each answer from the request. Every answer is
// {"code":int,"msg":string,"data":...} with the field names of com.dordanor.oversea.http.bean;
// code 200 is success. The port is the caller's choice, 0 for any free port; the SDK reaches it
// through OkGo's okgo.baseUrl setting.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SdkServer {
    public static final String SLUG = "example-game";

    /** An account; email "" while none is bound. */
    public static class Account {
        public final String id, account;
        public String password, email = "";

        Account(String id, String account, String password) {
            this.id = id;
            this.account = account;
            this.password = password;
        }
    }

    /** A pay order; state "created", then "paid" (purchase validated), then "delivered". */
    public static class Order {
        public final String fsNumber, account, googleProductId, params;
        public String state = "created", purchaseToken;

        Order(String fsNumber, String account, String googleProductId, String params) {
            this.fsNumber = fsNumber;
            this.account = account;
            this.googleProductId = googleProductId;
            this.params = params;
        }
    }

    private final HttpServer server;
    private final Map<String, String> products;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    /** Each cpEvent as "name params", each reset mail's address, each request as "METHOD path". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public final List<String> mails = Collections.synchronizedList(new ArrayList<>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private int next = 10001;

    /** products: game_product_id -> google_product_id, the catalogue google/product lists. */
    public SdkServer(int port, Map<String, String> products) throws IOException {
        this.products = new LinkedHashMap<>(products);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** An account the server already knows (email "" for none). */
    public synchronized Account addAccount(String account, String password, String email) {
        Account a = new Account(String.valueOf(next++), account, password);
        a.email = email;
        accounts.put(account, a);
        return a;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> p = parse(query == null ? "" : query);
        p.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Object[] answer;
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + path);
            answer = answer(path, p, exchange.getRequestHeaders().getFirst("Authorization"));
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("code", answer[0]);
        json.put("msg", answer[1]);
        json.put("data", answer[2]);
        System.out.println("SDK " + exchange.getRequestMethod() + " " + path + " " + p + " -> " + answer[0] + " " + answer[1]);
        byte[] body = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object[] answer(String path, Map<String, String> p, String token) {
        Account user = token == null ? null : accounts.get(tokens.get(token));
        switch (path) {
            case "/ghlctxzg/user": {
                String account = p.getOrDefault("account", ""), password = p.getOrDefault("password", "");
                if (account.isBlank() || password.isBlank()) return fail(422, "account and password are required");
                if (!password.equals(p.get("password_confirmation"))) return fail(422, "passwords differ");
                if (accounts.containsKey(account)) return fail(409, "account already exists");
                return ok(Map.of("account", addAccount(account, password, "").account));
            }
            case "/ghlctxzg/user_login": {
                Account a = accounts.get(p.getOrDefault("username", ""));
                if (a == null) return fail(404, "account not found");
                if (!a.password.equals(p.get("password"))) return fail(401, "wrong password");
                String t = hex(a.account + ":" + System.nanoTime());
                tokens.put(t, a.account);
                return ok(user(a, t));
            }
            case "/ghlctxzg/user/account": {
                String account;
                do account = "guest" + next++; while (accounts.containsKey(account));
                return ok(Map.of("account", account, "password", hex(account + System.nanoTime()).substring(0, 8)));
            }
            case "/ghlctxzg/hello/world":
                return ok(Map.of("param", p.getOrDefault("param", "")));
            case "/yszs/reset/email_check_gid": {
                Account a = accounts.get(p.getOrDefault("username", ""));
                return a == null ? fail(404, "account not found") : ok(Map.of("email", a.email));
            }
            case "/ghlctxzg/email/reset/password":
                for (Account a : accounts.values()) {
                    if (!a.email.isEmpty() && a.email.equals(p.get("email"))) {
                        mails.add(a.email);
                        return ok(null);
                    }
                }
                return fail(404, "no account has this email");
            case "/ghlctxzg/google/product": {
                List<Map<String, String>> list = new ArrayList<>();
                products.forEach((game, google) -> list.add(Map.of("game_product_id", game, "google_product_id", google)));
                return ok(list);
            }
            case "/api/cpEvent/event":
                events.add(p.get("event_name") + " " + p.get("event_params"));
                return ok(null);
        }
        if (user == null) return fail(401, "unknown token");
        switch (path) {
            case "/ghlctxzg/info":
                return ok(user(user, token));
            case "/ghlctxzg/logout":
                tokens.remove(token);
                return ok(null);
            case "/ghlctxzg/email/bind": {
                String email = p.getOrDefault("email", "");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(422, "malformed email");
                if (!user.email.isEmpty()) return fail(409, "an email is already bound");
                user.email = email;
                return ok(null);
            }
            case "/ghlctxzg/role/create":
            case "/ghlctxzg/role/level":
                events.add(path.substring(path.lastIndexOf('/') + 1) + " " + new TreeMap<>(p));
                return ok(null);
            case "/ghlctxzg/get_user_money_set_info":
                if (!SLUG.equals(p.get("game_slug"))) return fail(404, "unknown game");
                return ok(Map.of("desc", "Items of " + SLUG + " arrive within 5 minutes of payment. Help: support@sdkhost.example"));
            case "/ghlctxzg/google/jzac": {
                TreeMap<String, String> signed = new TreeMap<>(p);
                String sign = signed.remove("sign");
                StringBuilder text = new StringBuilder();
                signed.forEach((k, v) -> text.append(text.length() == 0 ? "" : "&").append(k).append('=').append(v));
                if (!hex(text.toString()).equals(sign)) return fail(403, "bad sign");
                if (!products.containsValue(p.get("google_product_id"))) return fail(404, "unknown product");
                Order order = new Order("FS" + next++, user.account, p.get("google_product_id"), signed.toString());
                orders.put(order.fsNumber, order);
                return ok(Map.of("fs_number", order.fsNumber));
            }
            case "/ghlctxzg/google/pay/state":
            case "/ghlctxzg/google/order/state": {
                boolean deliver = path.endsWith("order/state");
                Order order = orders.get(p.getOrDefault("order_number", ""));
                String purchase = p.getOrDefault("token", "");
                if (order == null || !order.account.equals(user.account)) return fail(404, "unknown order");
                if (!order.googleProductId.equals(p.get("product_id"))) return fail(422, "product differs from the order");
                if (purchase.isBlank() || (order.purchaseToken != null && !order.purchaseToken.equals(purchase)))
                    return fail(422, "purchase token does not match");
                if (order.state.equals("delivered")) return fail(409, "order already delivered");
                order.purchaseToken = purchase;
                order.state = deliver ? "delivered" : "paid";
                return ok(Map.of("fs_number", order.fsNumber, "state", order.state));
            }
        }
        return fail(404, "no such path " + path);
    }

    private static Map<String, Object> user(Account a, String token) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", a.id);
        data.put("account", a.account);
        data.put("email", a.email);
        data.put("contact_way", "support@sdkhost.example");
        data.put("token", token);
        data.put("slug", SLUG);
        data.put("nick_name", a.account);
        data.put("use_third_pay", 1);
        return data;
    }

    private static Object[] ok(Object data) {
        return new Object[]{200, "ok", data};
    }

    private static Object[] fail(int code, String msg) {
        return new Object[]{code, msg, null};
    }

    /** Lower-case hex MD5 of the UTF-8 text, the sign rule of DensityUtils.generateSign. */
    static String hex(String text) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
