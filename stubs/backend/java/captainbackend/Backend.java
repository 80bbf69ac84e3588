// Stand-in for the captain backend (not the real server). Serves on loopback only: the REST API of
// Network/Services.kt under /api/<path> (POST), the Google directions call at /maps/api/directions/json,
// small PNGs under /img/, and the app's socket.io events; all computed from in-memory state seeded from a file.
package captainbackend;

import captainbackend.Model.*;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Simulates the captain-side server for tests. HTTP requests on loopback go three ways: image
 * paths get generated PNGs, the directions path gets a fake route, and POST /api/<name> goes to
 * api(), which reads and changes the Model that load() read from a seed file. socket.io events go
 * through onEvent, which records them and then updates the same model or joins rooms. The api
 * call, onEvent's handling and the test accessors all lock on this instance, so state changes
 * never interleave. The events and calls logs are copy-on-write lists that tests read from their
 * own threads. start() must run before clientSays, which needs the socket.io server.
 */
public class Backend {
  /**
   * Appended by onEvent before any checks, so events that are ignored or rejected are still in the
   * log.
   */
  public record Event(String name, UUID session, Object data) {}
  /**
   * The path is stored without its "/api/" prefix; calls made to fail through failNext are
   * recorded too.
   */
  public record Call(String path, Map<String, String> params, String authorization) {}

  // Order steps a captain holds; the first three can still be withdrawn from.
  static final List<String> HELD = List.of("captain_accept", "captain_in_road", "captain_arrived", "start_journey", "captain_finished_no_payment");
  // path -> from status, to status, message
  static final Map<String, String[]> STEPS = Map.of(
      "CaptainInWayToOrderClient", new String[]{"captain_accept", "captain_in_road", "On the way to the client"},
      "CaptainArrivedToOrderClient", new String[]{"captain_in_road", "captain_arrived", "Arrival confirmed"},
      "CaptainStartJourney", new String[]{"captain_arrived", "start_journey", "The trip started"});
  static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  /**
   * A relative path, resolved against the process's working directory.
   */
  public static final String DEFAULT_SEED = "stubs/backend/seed.json";

  /**
   * Replaced wholesale by load(), so objects handed out earlier by the accessors stop being the
   * live state.
   */
  private Model m;
  private HttpServer http;
  private SocketIOServer io;
  private ExecutorService pool;
  private int restPort, socketPort;
  /**
   * Set from the "lang" header at the start of every api call and read by t(); it only changes
   * under the instance lock.
   */
  private String lang = "ar";
  /**
   * Maps each bearer token to its captain; token() removes a captain's old entry first, so each
   * captain has at most one token.
   */
  private final Map<String, Captain> tokens = new HashMap<>();
  public final List<Event> events = new CopyOnWriteArrayList<>();
  public final List<Call> calls = new CopyOnWriteArrayList<>();
  /** For tests: the next call to this API path fails with HTTP 500; then it is cleared. */
  public volatile String failNext;

  /**
   * Uses the seed file at DEFAULT_SEED.
   */
  public Backend() throws IOException { this(Paths.get(DEFAULT_SEED)); }
  public Backend(Path seed) throws IOException { load(seed); }

  /** Replaces the whole state with the seed file's; issued tokens are dropped. */
  public synchronized void load(Path seed) throws IOException {
    // The model is rebuilt from the seed file; captain token fields keep whatever the seed holds.
    try (Reader r = Files.newBufferedReader(seed, UTF_8)) { m = GSON.fromJson(r, Model.class); }
    // With the map empty, no bearer token works until a captain signs in again.
    tokens.clear();
    failNext = null;
  }

  /**
   * Passing 0 for either port picks a free one; the ports chosen are read back afterwards.
   */
  public Backend start(int rest, int socket) throws IOException {
    InetAddress lo = InetAddress.getLoopbackAddress();
    http = HttpServer.create(new InetSocketAddress(lo, rest), 0);
    http.createContext("/", this::serve);
    // Daemon threads keep the server from holding the JVM open after the tests end; the cached
    // pool serves requests in parallel.
    http.setExecutor(pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "captain-backend"); t.setDaemon(true); return t; }));
    http.start();
    // Gives the real port when 0 was requested.
    restPort = http.getAddress().getPort();
    // socket.io needs a concrete port, so a ServerSocket briefly binds port 0 to learn a free port
    // and is closed again before socket.io binds it.
    if (socket == 0) try (ServerSocket s = new ServerSocket(0, 1, lo)) { socket = s.getLocalPort(); }
    Configuration cfg = new Configuration();
    cfg.setHostname(lo.getHostAddress());
    cfg.setPort(socketPort = socket);
    // Reuse-address lets socket.io bind the port that was probed and closed moments before.
    cfg.getSocketConfig().setReuseAddress(true);
    io = new SocketIOServer(cfg);
    // Registering with Object.class hands onEvent whatever the JSON decodes to, whether a map, a
    // number or a string; the lambda captures the event name.
    for (String e : List.of("captainjoin", "updatelocation", "adduser", "sendmessage", "exitChat"))
      io.addEventListener(e, Object.class, (c, d, ack) -> onEvent(e, c, d));
    io.start();
    return this;
  }

  /**
   * Can be called before start or twice; the port numbers keep their last values.
   */
  public void stop() {
    if (io != null) io.stop();
    if (http != null) http.stop(0);
    if (pool != null) pool.shutdownNow();
    io = null; http = null;
  }

  public int restPort() { return restPort; }
  public int socketPort() { return socketPort; }
  public String baseUrl() { return "http://127.0.0.1:" + restPort + "/"; }
  public String apiUrl() { return baseUrl() + "api/"; }
  public String socketUrl() { return "http://127.0.0.1:" + socketPort; }

  // ---- accessors and helpers for tests (the returned objects are the live state)
  public synchronized Model model() { return m; }
  /**
   * The lookups return null when nothing matches. setStatus, offerOrder and agreeBid then throw
   * NullPointerException on an unknown phone or order id.
   */
  public synchronized Captain captain(String phone) { return find(m.captains, c -> c.phone.equals(phone)); }
  public synchronized Captain captain(int id) { return find(m.captains, c -> c.id == id); }
  public synchronized Order order(int id) { return find(m.orders, o -> o.id == id); }
  public synchronized Conversation conversation(int id) { return find(m.conversations, v -> v.id == id); }
  public synchronized Client client(int id) { return find(m.clients, v -> v.id == id); }
  public synchronized Card card(String code) { return find(m.cards, v -> v.code.equals(code)); }
  public synchronized void setStatus(String phone, String status) { captain(phone).status = status; }
  /** Offers a pending order to one captain, as the real server does before pushing newOrder. */
  public synchronized void offerOrder(int orderId, String phone) { order(orderId).offered_to = captain(phone).id; }
  /** The client agrees to a captain's price offer on a service order: the captain holds it at that price. */
  public synchronized void agreeBid(int orderId, String phone) {
    // The bid must already be stored by CaptainApplyBid. The order's status is not checked, and
    // assign moves it to captain_accept whatever it was.
    Order o = order(orderId); Captain c = captain(phone);
    if (!o.bids.containsKey(c.id)) throw new IllegalStateException("no offer from " + phone);
    o.price = o.bids.get(c.id);
    assign(o, c);
  }
  /**
   * The id is the highest existing id plus one, so ids 1, 2 and 5 give 6 even after deletions. The
   * date uses the default zone of now().
   */
  public synchronized Notification addNotification(String phone, String title, String body) {
    Notification n = new Notification();
    n.id = m.notifications.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
    n.captain_id = captain(phone).id; n.title_en = n.title_ar = title; n.body_en = n.body_ar = body; n.date = now(null, System.currentTimeMillis());
    m.notifications.add(n);
    return n;
  }
  /**
   * Returns a filtered copy in arrival order.
   */
  public List<Event> events(String name) { return events.stream().filter(e -> e.name.equals(name)).toList(); }
  /** Waits for the count-th event of that name; null on time-out. */
  public Event awaitEvent(String name, int count, long timeoutMs) throws InterruptedException {
    // Polls every 20 ms. count is 1-based: with 2 it returns the second matching event. count must
    // be at least 1, because with 0 the size check passes at once and get(-1) throws.
    for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; Thread.sleep(20))
      if (events(name).size() >= count) return events(name).get(count - 1);
    return null;
  }
  /** The client writes in a conversation: stored, and "message" goes to every socket that joined it (adduser). */
  public synchronized Map<String, Object> clientSays(int conversationId, String content) {
    // Requires start() to have run and the conversation to exist; the message is stored with
    // sender "client".
    Conversation v = conversation(conversationId);
    v.messages.add(msg("client", v.client_id, content, "text"));
    Map<String, Object> p = map("conversation_id", v.id, "sender_id", v.client_id, "content", content, "type", "text");
    // Unlike sendmessage, no socket is excluded, so every member of the room gets the event.
    io.getRoomOperations("conv" + v.id).sendEvent("message", p);
    return p;
  }

  // ---- HTTP
  private void serve(HttpExchange ex) throws IOException {
    // Replies are JSON unless the image branch changes the type; an exception keeps the JSON type.
    byte[] out; String type = "application/json; charset=utf-8"; int code = 200;
    try {
      // String.valueOf turns a missing Content-Type header into the text "null", which simply
      // fails the contains test below.
      String path = ex.getRequestURI().getPath(), ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
      // Query parameters are read first, so a form body value with the same key overrides them.
      Map<String, String> p = form(ex.getRequestURI().getRawQuery());
      String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
      if (ct.contains("x-www-form-urlencoded")) p.putAll(form(body));
      Object reply = null;
      // Any /img/ path gives a 48x48 PNG in one colour taken from the low 24 bits of the path's
      // hash, so the same path always gets the same colour.
      if (path.startsWith("/img/")) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 48 * 48; i++) img.setRGB(i % 48, i / 48, path.hashCode() & 0xffffff);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        out = b.toByteArray(); type = "image/png";
      } else {
        // The directions endpoint answers any HTTP method.
        if (path.equals("/maps/api/directions/json")) { if ("directions".equals(failNext)) failNext = null; else reply = directions(p); }
        else if (path.startsWith("/api/") && ex.getRequestMethod().equals("POST")) {
          // The call is logged before the failNext check, so tests also see calls that were made
          // to fail.
          calls.add(new Call(path.substring(5), p, ex.getRequestHeaders().getFirst("Authorization")));
          if (path.substring(5).equals(failNext)) { failNext = null; code = 500; reply = map("value", false, "msg", "Server error"); }
          else synchronized (this) { reply = api(path.substring(5), p, ex.getRequestHeaders()); }
        }
        // Unknown API names, and /api/ requests that are not POST, end here with HTTP 404.
        if (reply == null) { code = 404; reply = map("value", false, "msg", "Not found: " + path); }
        out = GSON.toJson(reply).getBytes(UTF_8);
      }
    } catch (Exception e) {
      // Any exception in a handler, such as a missing parameter reaching a dereference, becomes
      // HTTP 500 with the exception text as msg.
      e.printStackTrace();
      code = 500; out = GSON.toJson(map("value", false, "msg", String.valueOf(e))).getBytes(UTF_8);
    }
    ex.getResponseHeaders().set("Content-Type", type);
    // The length is exact because the whole body is already built in memory.
    ex.sendResponseHeaders(code, out.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(out); }
  }

  /**
   * Handles sign-in and forgetPassword without a token. Every other name needs a bearer token of
   * an active captain. The three STEPS transitions are table-driven and the rest go through the
   * switch. Returns null for unknown names, which serve turns into a 404.
   */
  private Object api(String name, Map<String, String> p, Headers h) {
    // A missing header means Arabic.
    lang = Optional.ofNullable(h.getFirst("lang")).orElse("ar");
    if (name.equals("captainSignIn") || name.equals("forgetPassword")) {
      Captain c = find(m.captains, x -> x.phone.equals(p.get("phone")));
      if (c == null) return no(null, "This phone is not registered");
      // forgetPassword replies before the password and status checks and issues a fresh token,
      // which user(c) includes. It does not set reset_code; resetPassword compares against the
      // seeded value.
      if (name.equals("forgetPassword")) { token(c); return ok(c, "The reset code was sent to your phone", user(c)); }
      // A missing password parameter gives null, which never equals the stored one.
      if (!c.password.equals(p.get("password"))) return no(c, "The password is wrong");
      if (!"active".equals(c.status)) return no(c, "Your account is not active");
      c.device_id = p.get("device_id");
      // A new token replaces the old one, so an earlier session's token stops working.
      token(c);
      return ok(c, "Signed in", user(c));
    }
    String auth = String.valueOf(h.getFirst("Authorization"));
    // Only an "Authorization: Bearer <token>" header is accepted; the token is trimmed before the
    // lookup.
    Captain c = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
    // Sent with HTTP 200; the 419 code is only in the body.
    if (c == null) return map("value", false, "code", 419, "user_status", "unauthenticated", "msg", "Unauthenticated, please sign in again");
    if (!"active".equals(c.status)) return no(c, "Your account is not active");
    // A non-numeric order_id becomes -1 in toInt, so no order is found and o is null.
    Order o = p.containsKey("order_id") ? order(toInt(p.get("order_id"))) : null;
    // Objects.equals allows orders whose captain_id is null.
    boolean mine = o != null && Objects.equals(o.captain_id, c.id);
    // Example: CaptainInWayToOrderClient on an order in captain_accept moves it to
    // captain_in_road. From any other status it is refused, and the message names the current
    // status.
    String[] step = STEPS.get(name);
    if (step != null) {
      if (!mine) return no(c, "Order not found");
      if (!o.captain_status.equals(step[0])) return no(c, "The order is " + o.captain_status + ", not " + step[0]);
      o.captain_status = step[1];
      // finish() reads started_at to compute the trip's period.
      if (name.equals("CaptainStartJourney")) o.started_at = System.currentTimeMillis();
      // The conversation id is sent as a string, or null when the order has none.
      return ok(c, step[2], map("conversation_id", o.conversation_id == null ? null : "" + o.conversation_id));
    }
    switch (name) {
      case "resetPassword": {
        // getOrDefault makes a missing password fail the length check instead of throwing.
        String pw = p.getOrDefault("password", "");
        // The code is checked before the length, so a wrong code gives that message even when the
        // password is also too short.
        if (c.reset_code == null || !c.reset_code.equals(p.get("code"))) return no(c, "The code is wrong");
        if (pw.length() < 6) return no(c, "The password must be at least 6 characters");
        c.password = pw;
        return ok(c, "Password changed", user(c));
      }
      case "myProfile": return ok(c, "", user(c));
      case "logout":
        // Logging out removes the captain's token mapping and makes them unavailable.
        tokens.values().remove(c); c.token = null; c.available = "false";
        return ok(c, "Signed out", null);
      case "captainCars": return ok(c, "", map("cars", c.cars));
      case "chooseCaptainCar": {
        int id = toInt(p.get("car_id"));
        // Only ids among the captain's own cars are accepted; a non-numeric car_id becomes -1 and
        // is refused.
        if (c.cars.stream().noneMatch(x -> x.id == id)) return no(c, "This car is not yours");
        c.car_id = id;
        return ok(c, "Car chosen", null);
      }
      case "changeAvailable":
        // Turning available on is refused while the captain holds an order; turning it off is
        // always allowed.
        if (c.available.equals("false") && held(c) != null) return no(c, "Finish your current order first");
        c.available = c.available.equals("true") ? "false" : "true";
        return ok(c, c.available.equals("true") ? "You are available" : "You are not available", map("available", c.available));
      case "updateUserlocale":
        // A missing or non-numeric coordinate gives NaN, which fails the range check in
        // position().
        if (!position(c, p)) return no(c, "Invalid location");
        return ok(c, "", map("available", c.available));
      case "CaptainNearOrders": {
        // Stores the position when it is valid; an invalid one is ignored here, not refused.
        position(c, p);
        // The current order is the one held, else the first pending order offered to this captain;
        // with neither, the reply says "pending" and "0".
        Order cur = held(c) != null ? held(c) : find(m.orders, x -> Objects.equals(x.offered_to, c.id) && x.captain_status.equals("pending"));
        return ok(c, "", map("balance", money(c.balance), "captain_have_order", held(c) != null,
            "captain_status", cur == null ? "pending" : cur.captain_status, "current_order_id", cur == null ? "0" : "" + cur.id,
            "rush_hour", rushNow(c), "rush_hour_percentage", m.settings.rush_hour_percentage,
            "num_notifications", (int) m.notifications.stream().filter(n -> n.captain_id == c.id && !n.seen).count()));
      }
      case "orderDetails":
        // Visibility rules live in visible(): the captain's own order, or a pending one offered to
        // nobody or to them.
        if (o == null || !visible(o, c)) return no(c, "Order not found");
        // A coordinate of 0 in the request makes details() fall back to the captain's stored
        // position.
        return ok(c, "", details(o, c, toD(p.get("lat")), toD(p.get("long"))));
      case "CaptainAcceptOrder":
      case "CaptainApplyBid": {
        // Accepting and bidding both need a visible order that is still pending.
        if (o == null || !visible(o, c) || !o.captain_status.equals("pending")) return no(c, "This order is no longer available");
        // Example: CaptainAcceptOrder on a service order, or CaptainApplyBid on any other kind, is
        // refused.
        if (o.order_type.equals("service") != name.equals("CaptainApplyBid"))
          return no(c, "Service orders, and only they, take a price offer");
        if (name.equals("CaptainApplyBid")) {
          double price = toD(p.get("price"));
          // The negated test also refuses NaN from a missing or non-numeric price.
          if (!(price > 0)) return no(c, "Enter a valid price");
          // A later bid from the same captain replaces the earlier one. It is stored formatted, so
          // 12.5 becomes "12.50", and agreeBid copies that into the price.
          o.bids.put(c.id, money(price));
          return ok(c, "Your offer of " + money(price) + " was sent to the client", map());
        }
        // A captain holds at most one order at a time.
        if (held(c) != null) return no(c, "You already have an order");
        assign(o, c);
        return ok(c, "Order accepted", map("conversation_id", "" + o.conversation_id));
      }
      case "CaptainWithdrawOrder": {
        // Withdrawal is only possible in captain_accept, captain_in_road or captain_arrived.
        boolean holding = mine && HELD.subList(0, 3).contains(o.captain_status);
        // A captain who does not hold the order may still decline a pending one that they can see.
        if (!holding && !(o != null && o.captain_status.equals("pending") && visible(o, c)))
          return no(c, "You can't withdraw from this order now");
        // Only a captain who held the order becomes available again; declining an offer leaves
        // availability as it was.
        if (holding) c.available = "true";
        // Clearing offered_to makes the order visible to every captain again.
        o.captain_status = "pending"; o.captain_id = o.offered_to = null; o.withdrawn.add(c.id);
        return ok(c, "You withdrew from the order", map());
      }
      case "CaptainFinishSimpleOrder":
      case "CaptainFinishOrder": {
        if (!mine) return no(c, "Order not found");
        boolean ext = name.equals("CaptainFinishOrder");
        // Internal orders must use CaptainFinishSimpleOrder and external orders
        // CaptainFinishOrder; the other call is refused.
        if (o.order_src.equals("external") != ext) return no(c, "Wrong finish call for this order's source");
        if (!o.captain_status.equals("start_journey")) return no(c, "The order is " + o.captain_status + ", not start_journey");
        o.finish_lat = p.get("lat"); o.finish_long = p.get("long"); o.finished_at = System.currentTimeMillis();
        // Only internal cash orders wait for CaptainConfirmFinishSimpleOrder; all other finished
        // orders are settled at once.
        o.captain_status = !ext && o.payment_type.equals("cash") ? "captain_finished_no_payment" : "finished";
        if (o.captain_status.equals("finished")) settle(o, c);
        return ok(c, "The order is finished", finish(o));
      }
      case "CaptainConfirmFinishSimpleOrder": {
        if (!mine) return no(c, "Order not found");
        if (!o.captain_status.equals("captain_finished_no_payment")) return no(c, "This order is not waiting for payment");
        double amount = toD(p.get("amount"));
        // A missing amount gives NaN and fails. Example: with price "25.00", an amount of 20 is
        // refused. Settlement uses the price, not the amount paid.
        if (!(amount >= toD(o.price))) return no(c, "The amount is less than the required " + o.price);
        o.paid_amount = money(amount); o.captain_status = "finished";
        settle(o, c);
        return ok(c, "Payment confirmed", finish(o));
      }
      case "ratingUser": {
        int uid = toInt(p.get("user_id")); double rating = toD(p.get("rating"));
        // Takes the last matching order in list order, because the reduce keeps the second
        // element; each order can be rated once.
        Order f = m.orders.stream().filter(x -> Objects.equals(x.captain_id, c.id) && x.client_id == uid && x.captain_status.equals("finished") && x.captain_rating == null)
            .reduce((a, b) -> b).orElse(null);
        if (f == null) return no(c, "No finished order with this client to rate");
        if (!(rating >= 1 && rating <= 5)) return no(c, "Choose a rating from 1 to 5");
        f.captain_rating = (float) rating;
        Client cl = client(uid);
        // A running average: a rate of 4 over 3 ratings plus a new 5 gives (12 + 5) / 4 = 4.25.
        if (cl != null) { cl.rate = (cl.rate * cl.ratings + (float) rating) / (cl.ratings + 1); cl.ratings++; }
        return ok(c, "Thank you for rating", null);
      }
      case "conversation": {
        Conversation v = conversation(toInt(p.get("conversation_id")));
        // Only the conversation's own captain may read it.
        if (v == null || !Objects.equals(v.captain_id, c.id)) return no(c, "Conversation not found");
        Client cl = client(v.client_id); Order vo = order(v.order_id);
        List<Object> msgs = new ArrayList<>();
        for (Msg x : v.messages) {
          boolean me = x.from.equals("captain");
          msgs.add(map("avatar", url(me ? c.avatar : cl.avatar), "content", x.content, "date", x.date, "seen", "" + x.seen,
              "sender", me ? "you" : "seconduser", "type", x.type, "user_id", x.user_id, "username", me ? c.name : cl.name));
          // Reading marks the client's messages as seen. The seen value in this reply is the one
          // from before the read, because the map is built first.
          x.seen |= !me;
        }
        return ok(c, "", map("messages", msgs, "order", vo == null ? null : map("id", vo.id, "start_address", vo.start_address, "end_address", vo.end_address),
            "seconduser", map("id", cl.id, "avatar", url(cl.avatar), "name", cl.name),
            "yourinfo", map("id", c.id, "avatar", url(c.avatar), "name", c.name)));
      }
      case "addChargeCard": {
        // String.valueOf turns a missing code into "null", which matches no card.
        Card k = card(String.valueOf(p.get("code")).trim());
        if (k == null) return no(c, "This card code is not valid");
        if (k.used) return no(c, "This card was already used");
        // A card can be used once; its amount is added to the captain's balance.
        k.used = true; k.used_by = c.id; c.balance += k.amount;
        return ok(c, "Charged " + money(k.amount) + ", your balance is " + money(c.balance), null);
      }
      case "getNotifications": {
        // Pages hold 10 items and start at 1; a missing or bad page becomes 1.
        int page = Math.max(1, toInt(p.getOrDefault("page", "1")));
        List<Notification> mine2 = new ArrayList<>(m.notifications.stream().filter(n -> n.captain_id == c.id).toList());
        // Newest first: with 23 notifications, page 3 holds the 3 oldest, and any later page is
        // empty.
        Collections.reverse(mine2);
        List<Object> data = new ArrayList<>();
        for (Notification n : mine2.subList(Math.min(mine2.size(), (page - 1) * 10), Math.min(mine2.size(), page * 10))) {
          // Listing a page marks those notifications seen, which lowers num_notifications in
          // CaptainNearOrders.
          n.seen = true;
          data.add(map("id", n.id, "title", t(n.title_en, n.title_ar), "message", t(n.body_en, n.body_ar), "date", n.date));
        }
        return ok(c, "", data);
      }
      case "deleteNotification":
        // Only the captain's own notifications can be deleted.
        if (!m.notifications.removeIf(n -> n.id == toInt(p.get("id")) && n.captain_id == c.id)) return no(c, "Notification not found");
        return ok(c, "Notification deleted", null);
    }
    return null;
  }

  /**
   * The token is a random UUID without dashes, 32 hex characters, stored on the captain and in the
   * map.
   */
  private void token(Captain c) {
    tokens.values().remove(c);
    tokens.put(c.token = UUID.randomUUID().toString().replace("-", ""), c);
  }

  /**
   * car is the chosen car object, or null when car_id matches none of the captain's cars.
   */
  private Map<String, Object> user(Captain c) {
    return map("id", c.id, "token", c.token, "name", c.name, "phone", c.phone, "email", c.email, "avatar", url(c.avatar),
        "time_zone", c.time_zone, "googlekey", c.googlekey, "available", c.available, "status", c.status,
        "balance", money(c.balance), "rate", c.rate, "car", find(c.cars, x -> Objects.equals(x.id, c.car_id)));
  }

  private void assign(Order o, Captain c) {
    // Holding an order makes the captain unavailable until settle or a withdrawal.
    o.captain_id = c.id; o.offered_to = null; o.captain_status = "captain_accept"; c.available = "false";
    if (o.conversation_id == null) {
      Conversation v = new Conversation();
      // The id is the highest existing conversation id plus one, as for notifications.
      v.id = m.conversations.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
      v.order_id = o.id; v.client_id = o.client_id;
      m.conversations.add(v);
      o.conversation_id = v.id;
    }
    // A reassigned order reuses its conversation, which now belongs to the new captain.
    conversation(o.conversation_id).captain_id = c.id;
  }

  // Cash: the captain collected the price and owes the app its share; visa/stc: the app owes the captain his.
  private void settle(Order o, Captain c) {
    // Example: price 50 with app_percent 15 gives shares 7.50 and 42.50. Cash lowers the balance
    // by 7.50; other payment types raise it by 42.50.
    double[] s = shares(o);
    c.balance += o.payment_type.equals("cash") ? -s[0] : s[1];
    c.available = "true";
  }

  private double[] shares(Order o) {
    // The app's share is rounded to cents: 33.33 at 15 percent gives 499.95, which rounds to 500,
    // so 5.00 to the app and 28.33 to the captain.
    double price = toD(o.price), app = Math.round(price * o.app_percent) / 100.0;
    return new double[]{app, price - app};
  }

  /**
   * Holding includes captain_finished_no_payment, so an unconfirmed cash order still blocks new
   * ones.
   */
  private Order held(Captain c) { return find(m.orders, x -> Objects.equals(x.captain_id, c.id) && HELD.contains(x.captain_status)); }
  private boolean visible(Order o, Captain c) {
    // && binds tighter than ||: the captain's own order in any status, or a pending order offered
    // to nobody or to this captain.
    return Objects.equals(o.captain_id, c.id) || o.captain_status.equals("pending") && (o.offered_to == null || o.offered_to == c.id);
  }

  private boolean position(Captain c, Map<String, String> p) {
    double lat = toD(p.get("lat")), lng = toD(p.get("long"));
    // The negated test also refuses NaN coordinates.
    if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) return false;
    c.lat = lat; c.lng = lng;
    return true;
  }

  private Map<String, Object> details(Order o, Captain c, double lat, double lng) {
    Client cl = client(o.client_id);
    // An order whose client is missing from the model is shown like an external one.
    boolean ext = o.order_src.equals("external") || cl == null;
    // The trip distance is the straight-line distance between start and end, not a route.
    double sLat = toD(o.start_lat), sLng = toD(o.start_long), dist = km(sLat, sLng, toD(o.end_lat), toD(o.end_long));
    // A request position with a zero coordinate is replaced by the captain's stored one, if any.
    if (!(lat != 0 && lng != 0) && c.lat != null) { lat = c.lat; lng = c.lng; }
    double toStart = lat != 0 && lng != 0 ? km(lat, lng, sLat, sLng) : 0;
    double[] s = shares(o);
    // External orders list no clients; their name and phone come from the order itself.
    List<Object> clients = ext ? List.of() : List.of(map("id", cl.id, "client_id", cl.id, "order_id", o.id, "name", cl.name, "phone", cl.phone,
        "avatar", url(cl.avatar), "rate", cl.rate, "role", "client"));
    return map("id", o.id, "conversation_id", "" + (o.conversation_id == null ? 0 : o.conversation_id), "captain_status", o.captain_status,
        "start_lat", o.start_lat, "start_long", o.start_long, "start_address", o.start_address,
        "end_lat", o.end_lat, "end_long", o.end_long, "end_address", o.end_address,
        "captain_inway_expected_period", minutes(toStart) + " min", "expected_period", minutes(dist) + " min",
        "current_distance", km1(toStart), "distance", km1(dist), "period", "" + minutes(dist), "price", o.price, "required_price", o.price,
        "app_percentage", money(s[0]), "captain_percentage", money(s[1]), "rush_hour_percentage", rushNow(c) ? m.settings.rush_hour_percentage : "0",
        "datetime", o.datetime, "notes", o.notes, "clients", clients, "user_name", ext ? o.user_name : cl.name, "user_phone", ext ? o.user_phone : cl.phone,
        "client_phone", ext ? o.user_phone : cl.phone, "client_avatar", url(ext ? "img/client.png" : cl.avatar), "cartype", o.cartype,
        "payment_type", o.payment_type, "order_type", o.order_type, "order_src", o.order_src, "package_type", o.package_type,
        "service_name", o.service_name, "num_hours", o.num_hours, "icon", url(o.icon == null ? "img/place.png" : o.icon), "place_name", o.place_name,
        "time_zone", c.time_zone);
  }

  private Map<String, Object> finish(Order o) {
    Client cl = client(o.client_id);
    double[] s = shares(o);
    double dist = km(toD(o.start_lat), toD(o.start_long), toD(o.finish_lat), toD(o.finish_long));
    // The period is in whole minutes from start to finish, at least 1, and 1 when the journey
    // never started. Missing finish coordinates give a distance of 0.
    return map("order_id", o.id, "client_id", o.client_id, "name", cl == null ? o.user_name : cl.name, "avatar", url(cl == null ? "img/client.png" : cl.avatar),
        "payment_type", o.payment_type, "price", o.price, "required_price", o.price, "app_percentage", money(s[0]), "captain_percentage", money(s[1]),
        "distance", km1(Double.isNaN(dist) ? 0 : dist), "period", "" + (o.started_at == 0 ? 1 : Math.max(1, (o.finished_at - o.started_at) / 60000)));
  }

  private boolean rushNow(Captain c) {
    // Rush hours are judged in the captain's own time zone.
    LocalTime now = LocalTime.now(ZoneId.of(c.time_zone));
    for (String r : m.settings.rush_hours) {
      String[] a = r.split("-");
      // Each range is "HH:mm-HH:mm", start inclusive and end exclusive, so "17:00-19:00" matches
      // from 17:00 through 18:59.
      if (!now.isBefore(LocalTime.parse(a[0].trim())) && now.isBefore(LocalTime.parse(a[1].trim()))) return true;
    }
    return false;
  }

  // ---- directions: an L-shaped route, along the origin's latitude then the destination's longitude
  private Object directions(Map<String, String> p) {
    double[] a = latLng(p.get("origin")), b = latLng(p.get("destination")), corner;
    // Malformed input still gets HTTP 200, with status INVALID_REQUEST in the body.
    if (a == null || b == null) return map("status", "INVALID_REQUEST", "error_message", "origin and destination must be \"lat,lng\"", "routes", List.of());
    synchronized (this) {
      // The key must equal some captain's googlekey. Only this check needs the model, so only it
      // runs under the lock.
      if (m.captains.stream().noneMatch(c -> c.googlekey != null && c.googlekey.equals(p.get("key"))))
        return map("status", "REQUEST_DENIED", "error_message", "The provided API key is invalid.", "routes", List.of());
    }
    // Example: from (24, 46) to (25, 47) the corner is (24, 47).
    corner = new double[]{a[0], b[1]};
    List<Object> steps = new ArrayList<>();
    List<double[]> all = new ArrayList<>();
    double total = 0;
    for (double[][] seg : new double[][][]{{a, corner}, {corner, b}}) {
      List<double[]> pts = new ArrayList<>();
      // Five evenly spaced points per leg, for i = 0 to 4, both ends included.
      for (int i = 0; i <= 4; i++) pts.add(new double[]{seg[0][0] + (seg[1][0] - seg[0][0]) * i / 4, seg[0][1] + (seg[1][1] - seg[0][1]) * i / 4});
      double d = km(seg[0][0], seg[0][1], seg[1][0], seg[1][1]);
      total += d;
      steps.add(map("distance", dist(d), "duration", dur(d), "polyline", map("points", encode(pts))));
      // The second leg skips its first point, the corner, so the overview has 9 points rather than
      // 10.
      all.addAll(all.isEmpty() ? pts : pts.subList(1, pts.size()));
    }
    return map("status", "OK", "routes", List.of(map("summary", "Stand-in route", "overview_polyline", map("points", encode(all)),
        "legs", List.of(map("distance", dist(total), "duration", dur(total), "start_address", p.get("origin"), "end_address", p.get("destination"), "steps", steps)))));
  }

  /** Google's encoded polyline algorithm format. */
  public static String encode(List<double[]> pts) {
    // Coordinates are rounded to 1e-5 degrees and each value is encoded as the difference from the
    // previous point.
    StringBuilder sb = new StringBuilder();
    long pLat = 0, pLng = 0;
    for (double[] pt : pts) {
      long lat = Math.round(pt[0] * 1e5), lng = Math.round(pt[1] * 1e5);
      for (long v : new long[]{lat - pLat, lng - pLng}) {
        // Zigzag then base-32: a delta of 1 becomes 2 and encodes as 'A'; -1 becomes ~(-2) = 1,
        // giving 'B'. Chunks of 5 bits carry 0x20 while more follow, and 63 is added to each.
        for (v = v < 0 ? ~(v << 1) : v << 1; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
        sb.append((char) (v + 63));
      }
      pLat = lat; pLng = lng;
    }
    return sb.toString();
  }

  /**
   * The value is in metres, the text in km with one decimal.
   */
  private static Map<String, Object> dist(double km) { return map("text", km1(km) + " km", "value", Math.round(km * 1000)); }
  private Map<String, Object> dur(double km) { return map("text", minutes(km) + " mins", "value", minutes(km) * 60); }
  /**
   * Example: 10 km at 40 km/h gives 15 minutes; a zero distance still gives 1.
   */
  private int minutes(double km) { return (int) Math.max(1, Math.ceil(km / m.settings.speed_kmh * 60)); }
  /**
   * Locale.US keeps the decimal point a dot whatever the default locale.
   */
  private static String km1(double km) { return String.format(Locale.US, "%.1f", km); }

  private static double[] latLng(String s) {
    // A null string, a missing comma or non-numeric parts all end in the catch and give null.
    try { String[] a = s.split(","); return new double[]{Double.parseDouble(a[0].trim()), Double.parseDouble(a[1].trim())}; }
    catch (Exception e) { return null; }
  }

  static double km(double lat1, double lng1, double lat2, double lng2) {
    // Haversine great-circle distance, using an Earth radius of 6371 km.
    double h = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
    return 6371 * 2 * Math.asin(Math.sqrt(h));
  }

  // ---- socket.io
  private void onEvent(String name, SocketIOClient s, Object d) {
    events.add(new Event(name, s.getSessionId(), d));
    // A payload that is not a map is read as an empty one, so its lookups give null.
    Map<?, ?> o = d instanceof Map ? (Map<?, ?>) d : Map.of();
    synchronized (this) {
      switch (name) {
        case "captainjoin": {
          // captainjoin's payload is the captain id itself, and the socket joins room
          // "captain<id>".
          Captain c = captain(toInt(d));
          if (c != null) s.joinRoom("captain" + c.id);
          break;
        }
        case "updatelocation": {
          Captain c = captain(toInt(o.get("captain_id")));
          double lat = toD(o.get("lat")), lng = toD(o.get("lng"));
          // The zone may arrive JSON-quoted; unquote strips the quotes.
          String tz = unquote(o.get("time_zone"));
          if (c == null || !(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) break;
          c.lat = lat; c.lng = lng;
          // An unknown zone id is ignored and the old zone kept, so rushNow and now never see an
          // invalid id from here.
          if (ZoneId.getAvailableZoneIds().contains(tz)) c.time_zone = tz;
          break;
        }
        case "adduser": {
          // adduser names the conversation under "conversation", while sendmessage uses
          // "conversation_id".
          Conversation v = conversation(toInt(o.get("conversation")));
          if (v != null) s.joinRoom("conv" + v.id);
          break;
        }
        case "sendmessage": {
          Conversation v = conversation(toInt(o.get("conversation_id")));
          int sender = toInt(o.get("sender_id"));
          // Only the conversation's captain or client may send; messages from any other sender are
          // dropped without a reply.
          String from = v == null ? null : Objects.equals(v.captain_id, sender) ? "captain" : v.client_id == sender ? "client" : null;
          if (from == null) break;
          String content = String.valueOf(o.get("content")), type = o.get("type") == null ? "text" : String.valueOf(o.get("type"));
          v.messages.add(msg(from, sender, content, type));
          // The sending socket is excluded, so only the other members of the room get the message.
          io.getRoomOperations("conv" + v.id).sendEvent("message", s, map("conversation_id", v.id, "sender_id", sender, "content", content, "type", type));
          break;
        }
        case "exitChat":
          // Leaves only chat rooms; the captain's own room is kept.
          for (String r : s.getAllRooms()) if (r.startsWith("conv")) s.leaveRoom(r);
      }
    }
  }

  private Msg msg(String from, int uid, String content, String type) {
    Msg x = new Msg();
    // Only a captain sender has a zone; client messages use the default zone of now().
    Captain c = find(m.captains, k -> k.id == uid && from.equals("captain"));
    x.from = from; x.user_id = uid; x.content = content; x.type = type; x.date = now(c == null ? null : c.time_zone, System.currentTimeMillis());
    return x;
  }

  // ---- helpers
  private Map<String, Object> ok(Captain c, String msg, Object data) {
    // Replies without a known captain report user_status "active".
    Map<String, Object> r = map("value", true, "msg", msg, "user_status", c == null ? "active" : c.status);
    if (data != null) r.put("data", data);
    return r;
  }
  private Map<String, Object> no(Captain c, String msg) {
    // Built from ok() so the key order stays the same; only value is flipped.
    Map<String, Object> r = ok(c, msg, null);
    r.put("value", false);
    return r;
  }
  /**
   * Any lang other than "en", including a missing one, gives the Arabic text.
   */
  private String t(String en, String ar) { return "en".equals(lang) ? en : ar; }
  /**
   * Relative paths are prefixed with baseUrl; absolute http or https URLs and null pass unchanged.
   */
  private String url(String path) { return path == null || path.startsWith("http") ? path : baseUrl() + path; }
  private static String money(double v) { return String.format(Locale.US, "%.2f", v); }
  /**
   * Times are formatted as "yyyy-MM-dd HH:mm", in Asia/Riyadh when no zone is given.
   */
  private static String now(String tz, long ms) {
    return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(Instant.ofEpochMilli(ms).atZone(ZoneId.of(tz == null ? "Asia/Riyadh" : tz)));
  }

  static Map<String, Object> map(Object... kv) {
    Map<String, Object> r = new LinkedHashMap<>();
    // Arguments alternate key and value; keys must be Strings, and an odd count throws.
    // LinkedHashMap keeps the order in the JSON output.
    for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
    return r;
  }

  /**
   * Returns the first match, or null when there is none.
   */
  private static <T> T find(List<T> l, Predicate<T> p) { return l.stream().filter(p).findFirst().orElse(null); }

  /** Values may arrive as numbers, strings or JSON-quoted strings ("\"24.5\""); all are read. */
  static String unquote(Object v) {
    String s = String.valueOf(v).trim();
    // Example: "\"24.5\"" becomes "24.5"; a lone quote character is left as it is.
    return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
  }
  /**
   * Null reads as "null" and gives NaN, as does any other unparsable value.
   */
  static double toD(Object v) { try { return Double.parseDouble(unquote(v)); } catch (Exception e) { return Double.NaN; } }
  /**
   * Unparsable input gives -1 and decimals are truncated, so 3.9 gives 3.
   */
  static int toInt(Object v) { double d = toD(v); return Double.isNaN(d) ? -1 : (int) d; }

  static Map<String, String> form(String q) {
    Map<String, String> r = new LinkedHashMap<>();
    if (q != null && !q.isEmpty()) for (String kv : q.split("&")) {
      int i = kv.indexOf('=');
      // A pair without '=' gets an empty value; a later duplicate key overwrites an earlier one;
      // URLDecoder turns '+' into a space.
      r.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
    }
    return r;
  }
}
