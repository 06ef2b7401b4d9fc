package ie.elrodor.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's account side (a part of StubServer, itself a stand-in): sign-in,
 * collection sync, the binder workspace library with every change the workspace's save() allows,
 * binder cover images and collection prices. Sign-in is a plain stand-in: any non-empty name made of
 * letters, digits, '.', '-' and '_' and any non-empty password are accepted and get a new session.
 * Everything an account changes is kept as files under StubServer.state:
 * sessions/TOKEN (the account name), accounts/NAME/library.json (its state, plus the op ids already
 * applied) and accounts/NAME/art/ID (its cover images).
 *
 * <h2>Routes</h2>
 * Calls other than sign-in carry "Authorization: Bearer TOKEN"; an unknown session is a 401
 * "Sign in again.". A refusal is a 4xx with the message as text/plain.
 * <ul>
 * <li>POST /api/account/sign-in {"username", "password"} → {"username", "session"}.
 * POST /api/account/sign-out → 204, the session is forgotten.</li>
 * <li>POST /api/sync {"operations": [op, ...]} (CollectionStore.outbox()) → the library. Each op is
 * applied once by its "op" id; an op that can't apply is dropped with a note in "conflicts".</li>
 * <li>GET /api/library → the library. POST /api/library with one change (below) → the library after
 * it, or 409 with the refusal; a change with an "op" id already applied changes nothing.</li>
 * <li>GET /api/binder-art → {"images": [{"id", "size"}]}. POST /api/binder-art with the image bytes
 * (PNG, JPEG or WebP, at most 350 KiB) → {"id", "size"}. GET /api/binder-art/ID → the image bytes.
 * DELETE /api/binder-art/ID → {"deleted": ID}; binders with that cover lose it.</li>
 * <li>GET /api/collection-prices (no session) → {"PRINTING_ID": {"day": "2024-05-31", "amount":
 * 1250}, ...}: the latest Cardmarket (EUR, minor units) point of every printing in
 * stubs/data/market/prices.tsv, the issue's market data.</li>
 * </ul>
 *
 * <h2>The library</h2>
 * <pre>
 * {"owned": {"PRINTING_ID": 2, ...},          copies owned; never 0 (a last copy drops the key)
 *  "cart": {"PRINTING_ID": 1, ...},
 *  "lists": [{"id", "name", "lines": ["2x ...", ...], "withheld": ["...", ...],
 *             "printings": {"PRINTING_ID": 2, ...}}, ...],   saved Cardmarket lists, newest first
 *  "inventory": {"revision": 7,                 raised by every change to owned, places or allocations
 *                "places": [{"id", "name"}, ...],            storage places other than binders
 *                "allocations": {"PRINTING_ID": {"PLACE_ID": 1, ...}, ...}},
 *                                               PLACE_ID is a binder id or a places id; the
 *                                               unassigned copies of a printing are owned minus the
 *                                               sum of its allocations
 *  "binders": [{"id", "name", "cover": ART_ID or null, "cards": {"PRINTING_ID": 1, ...}}, ...],
 *                                               cards are the binder's allocations, read-only
 *  "wishlists": [{"id", "name", "printings": ["PRINTING_ID", ...]}, ...],
 *  "conflicts": [{"id", "message"}, ...]}      sync changes that could not apply as sent
 * </pre>
 *
 * <h2>Changes</h2>
 * Every change is {"action": ..., "op": optional id, ...}. Ids may be given for new items; a missing
 * one gets a random id. From CollectionStore's outbox (and accepted from the workspace too):
 * <ul>
 * <li>adjust {kind: "owned"|"cart", printing, delta}: quantity + delta, at least 0. Owned copies
 * that no longer exist are taken out of their places (unassigned ones first).</li>
 * <li>bulk_owned / bulk_cart {printings: [ids]}: each one not there yet is added once.</li>
 * <li>empty: the cart is emptied.</li>
 * <li>save_snapshot {op, name, lines, withheld, printings}: a list whose id is the op id.</li>
 * <li>delete {id}: the list goes.</li>
 * <li>import {owned, cart, lists}: quantities are added, lists not there yet are added.</li>
 * </ul>
 * From the workspace (BinderEditorActivity.save):
 * <ul>
 * <li>binder_save {id?, name, cover?}: creates or renames; "cover" an ART_ID from binder-art, or
 * null to remove it (left as it was when the key is absent).</li>
 * <li>binder_delete {id}: its copies become unassigned.</li>
 * <li>binder_assign {binder, printing, quantity}: sets how many copies sit in the binder (0 takes
 * them out); only owned copies not kept elsewhere can go in.</li>
 * <li>inventory_move {revision, printing, from, to, quantity}; inventory_remove {revision,
 * printing, place, quantity} removes owned copies taken from that place; inventory_place_save
 * {revision, id?, name}; inventory_place_delete {revision, id} (its copies become unassigned).
 * from/to/place are "unassigned", a binder id or a place id. Every inventory_* carries the
 * inventory revision it was based on; any other revision is refused as stale.</li>
 * <li>save {id?, name, lines, withheld, printings}: saves a list, like save_snapshot.
 * cart_restore {list}: the cart becomes that list's printings.</li>
 * <li>wishlist_save {id?, name, printings?}; wishlist_cart {id}: each of its printings not in the
 * cart is added once.</li>
 * <li>ack_sync_conflicts: the conflicts are cleared.</li>
 * </ul>
 */
final class AccountRoutes {
    private static final String ID = "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}";
    private static final int MAX_IMAGE = 350 * 1024;
    private final StubServer server;

    /** A change the account's state does not allow; the message is shown to the user. */
    private static final class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    /** A route's work; a JSON error in a request answers 400. */
    private interface Handler {
        void handle(HttpExchange exchange) throws IOException, JSONException;
    }

    private void route(String prefix, Handler handler) {
        server.route(prefix, exchange -> {
            try {
                handler.handle(exchange);
            } catch (JSONException invalid) {
                text(exchange, 400, "Invalid request.");
            }
        });
    }

    AccountRoutes(StubServer server) {
        this.server = server;
        route("/api/account/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/account/sign-in") && post(exchange)) {
                signIn(exchange);
            } else if (path.equals("/api/account/sign-out") && post(exchange)) {
                String token = token(exchange);
                if (token != null) new File(server.state, "sessions/" + token).delete();
                StubServer.send(exchange, 204, "text/plain", new byte[0]);
            } else {
                text(exchange, 404, "Not found");
            }
        });
        route("/api/sync", exchange -> {
            String user = user(exchange);
            if (user == null || !post(exchange)) return;
            JSONArray operations = new JSONObject(new String(StubServer.body(exchange),
                    StandardCharsets.UTF_8)).getJSONArray("operations");
            synchronized (this) {
                JSONObject state = load(user);
                for (int i = 0; i < operations.length(); i++) {
                    JSONObject operation = operations.optJSONObject(i);
                    if (operation == null || applied(state, operation)) continue;
                    try {
                        state = apply(user, state, operation, true);
                    } catch (Refusal | JSONException | RuntimeException refused) {
                        // The op is still marked applied below, so a change that can't apply
                        // doesn't block the outbox; the workspace shows the note.
                        state.getJSONArray("conflicts").put(new JSONObject()
                                .put("id", UUID.randomUUID().toString())
                                .put("message", "A change from your phone ("
                                        + operation.optString("action") + ") was not applied: "
                                        + refused.getMessage()));
                    }
                    markApplied(state, operation);
                }
                save(user, state);
                json(exchange, library(state));
            }
        });
        route("/api/library", exchange -> {
            String user = user(exchange);
            if (user == null) return;
            synchronized (this) {
                JSONObject state = load(user);
                if (exchange.getRequestMethod().equals("POST")) {
                    JSONObject change = new JSONObject(
                            new String(StubServer.body(exchange), StandardCharsets.UTF_8));
                    try {
                        if (!applied(state, change)) {
                            state = apply(user, state, change, false);
                            markApplied(state, change);
                            save(user, state);
                        }
                    } catch (Refusal refused) {
                        text(exchange, 409, refused.getMessage());
                        return;
                    }
                }
                json(exchange, library(state));
            }
        });
        route("/api/binder-art", exchange -> {
            String user = user(exchange);
            if (user == null) return;
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            File art = new File(server.state, "accounts/" + user + "/art");
            if (path.equals("/api/binder-art") && method.equals("GET")) {
                JSONArray images = new JSONArray();
                File[] files = art.listFiles();
                if (files != null) {
                    for (File file : files) {
                        images.put(new JSONObject().put("id", file.getName()).put("size", file.length()));
                    }
                }
                json(exchange, new JSONObject().put("images", images));
            } else if (path.equals("/api/binder-art") && method.equals("POST")) {
                byte[] image = StubServer.body(exchange);
                if (image.length > MAX_IMAGE) {
                    text(exchange, 413, "Choose a smaller image.");
                } else if (imageType(image) == null) {
                    text(exchange, 415, "Choose a PNG, JPEG or WebP image.");
                } else {
                    String id = UUID.randomUUID().toString();
                    art.mkdirs();
                    write(new File(art, id), image);
                    json(exchange, new JSONObject().put("id", id).put("size", image.length));
                }
            } else if (path.matches("/api/binder-art/" + ID)) {
                File file = new File(art, path.substring("/api/binder-art/".length()));
                if (!file.isFile()) {
                    text(exchange, 404, "That image is gone.");
                } else if (method.equals("GET")) {
                    byte[] image = Files.readAllBytes(file.toPath());
                    StubServer.send(exchange, 200, imageType(image), image);
                } else if (method.equals("DELETE")) {
                    synchronized (this) {
                        file.delete();
                        JSONObject state = load(user);
                        JSONArray binders = state.getJSONArray("binders");
                        for (int i = 0; i < binders.length(); i++) {
                            if (file.getName().equals(binders.getJSONObject(i).optString("cover"))) {
                                binders.getJSONObject(i).put("cover", JSONObject.NULL);
                            }
                        }
                        save(user, state);
                    }
                    json(exchange, new JSONObject().put("deleted", file.getName()));
                } else {
                    text(exchange, 405, "Not allowed");
                }
            } else {
                text(exchange, 404, "Not found");
            }
        });
        route("/api/collection-prices", exchange -> {
            // The latest Cardmarket point of each id, as the set prices route picks it.
            Map<String, String[]> latest = new TreeMap<>();
            File prices = new File(server.data, "market/prices.tsv");
            if (prices.isFile()) {
                for (String line : Files.readAllLines(prices.toPath(), StandardCharsets.UTF_8)) {
                    String[] row = line.split("\t");
                    if (line.startsWith("#") || row.length < 4 || !row[1].equals("CM")) continue;
                    String[] known = latest.get(row[0]);
                    if (known == null || row[2].compareTo(known[2]) > 0) latest.put(row[0], row);
                }
            }
            JSONObject reply = new JSONObject();
            for (String[] row : latest.values()) {
                reply.put(row[0], new JSONObject().put("day", row[2])
                        .put("amount", Integer.parseInt(row[3].trim())));
            }
            json(exchange, reply);
        });
    }

    private void signIn(HttpExchange exchange) throws IOException, JSONException {
        JSONObject form = new JSONObject(new String(StubServer.body(exchange), StandardCharsets.UTF_8));
        String name = form.optString("username").trim();
        String password = form.optString("password");
        if (name.isEmpty() || password.isEmpty()) {
            text(exchange, 400, "Enter your name and password.");
        } else if (!name.matches("[A-Za-z0-9._-]{1,40}") || name.matches("\\.+")) {
            // The name names the account's folder here and its database on the phone.
            text(exchange, 400, "Use only letters, digits, '.', '-' and '_' in your name.");
        } else {
            String token = UUID.randomUUID().toString();
            File session = new File(server.state, "sessions/" + token);
            session.getParentFile().mkdirs();
            write(session, name.getBytes(StandardCharsets.UTF_8));
            json(exchange, new JSONObject().put("username", name).put("session", token));
        }
    }

    /** The account of the request's session, or null after answering 401. */
    private String user(HttpExchange exchange) throws IOException {
        String token = token(exchange);
        File session = token == null ? null : new File(server.state, "sessions/" + token);
        if (session == null || !session.isFile()) {
            text(exchange, 401, "Sign in again.");
            return null;
        }
        return new String(Files.readAllBytes(session.toPath()), StandardCharsets.UTF_8);
    }

    private static String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        String token = header.substring("Bearer ".length());
        // Only well-formed tokens name a file.
        return token.matches(ID) ? token : null;
    }

    private static boolean post(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) return true;
        text(exchange, 405, "Not allowed");
        return false;
    }

    private JSONObject load(String user) throws IOException {
        File file = new File(server.state, "accounts/" + user + "/library.json");
        try {
            JSONObject state = file.isFile()
                    ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    : new JSONObject();
            for (String key : new String[]{"owned", "cart"}) {
                if (!state.has(key)) state.put(key, new JSONObject());
            }
            for (String key : new String[]{"lists", "binders", "wishlists", "conflicts", "applied"}) {
                if (!state.has(key)) state.put(key, new JSONArray());
            }
            if (!state.has("inventory")) {
                state.put("inventory", new JSONObject().put("revision", 0)
                        .put("places", new JSONArray()).put("allocations", new JSONObject()));
            }
            return state;
        } catch (JSONException broken) {
            throw new IOException("Unreadable account state " + file, broken);
        }
    }

    private void save(String user, JSONObject state) throws IOException {
        File file = new File(server.state, "accounts/" + user + "/library.json");
        file.getParentFile().mkdirs();
        write(file, state.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // Written beside and moved in, so a reader never sees half a file.
        File part = new File(file.getPath() + ".part");
        Files.write(part.toPath(), bytes);
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private static boolean applied(JSONObject state, JSONObject change) throws JSONException {
        String op = change.optString("op");
        JSONArray applied = state.getJSONArray("applied");
        for (int i = 0; i < applied.length() && !op.isEmpty(); i++) {
            if (op.equals(applied.getString(i))) return true;
        }
        return false;
    }

    private static void markApplied(JSONObject state, JSONObject change) throws JSONException {
        if (!change.optString("op").isEmpty()) state.getJSONArray("applied").put(change.getString("op"));
    }

    /** The state as clients read it: without the applied op ids, with each binder's cards. */
    private static JSONObject library(JSONObject state) throws JSONException {
        JSONObject library = new JSONObject(state.toString());
        library.remove("applied");
        JSONObject allocations = library.getJSONObject("inventory").getJSONObject("allocations");
        JSONArray binders = library.getJSONArray("binders");
        for (int i = 0; i < binders.length(); i++) {
            JSONObject binder = binders.getJSONObject(i);
            JSONObject cards = new JSONObject();
            for (Iterator<String> ids = allocations.keys(); ids.hasNext();) {
                String id = ids.next();
                int kept = allocations.getJSONObject(id).optInt(binder.getString("id"));
                if (kept > 0) cards.put(id, kept);
            }
            binder.put("cards", cards);
        }
        return library;
    }

    /**
     * The state after one change, or a refusal. The change works on a copy, so a change that fails
     * half way leaves the state as it was. synced is true for a change from the phone's outbox.
     */
    private JSONObject apply(String user, JSONObject original, JSONObject change, boolean synced)
            throws Refusal, JSONException {
        JSONObject state = new JSONObject(original.toString());
        JSONObject owned = state.getJSONObject("owned");
        JSONObject cart = state.getJSONObject("cart");
        JSONObject inventory = state.getJSONObject("inventory");
        JSONObject allocations = inventory.getJSONObject("allocations");
        String before = owned.toString() + inventory;
        String action = change.getString("action");
        if (action.startsWith("inventory_") && change.optInt("revision", -1) != inventory.getInt("revision")) {
            throw new Refusal("Your collection changed since this was shown. Try again.");
        }
        switch (action) {
            case "adjust": {
                JSONObject quantities = change.getString("kind").equals("cart") ? cart : owned;
                String printing = change.getString("printing");
                set(quantities, printing, quantities.optInt(printing) + change.getInt("delta"));
                if (quantities == owned) fitAllocations(state, printing, synced);
                break;
            }
            case "bulk_owned":
            case "bulk_cart": {
                addOnce(action.equals("bulk_cart") ? cart : owned, change.getJSONArray("printings"));
                break;
            }
            case "empty":
                state.put("cart", new JSONObject());
                break;
            case "save_snapshot":
            case "save": {
                String name = change.optString("name").trim();
                if (name.isEmpty()) throw new Refusal("Name the list.");
                String id = change.optString("id", change.optString("op", UUID.randomUUID().toString()));
                removeById(state.getJSONArray("lists"), id);
                prepend(state.getJSONArray("lists"), new JSONObject().put("id", id).put("name", name)
                        .put("lines", array(change, "lines")).put("withheld", array(change, "withheld"))
                        .put("printings", object(change, "printings")));
                break;
            }
            case "delete":
                removeById(state.getJSONArray("lists"), change.getString("id"));
                break;
            case "import": {
                for (String kind : new String[]{"owned", "cart"}) {
                    JSONObject add = change.getJSONObject(kind);
                    JSONObject quantities = state.getJSONObject(kind);
                    for (Iterator<String> ids = add.keys(); ids.hasNext();) {
                        String id = ids.next();
                        set(quantities, id, quantities.optInt(id) + add.getInt(id));
                    }
                }
                JSONArray lists = change.getJSONArray("lists");
                for (int i = lists.length() - 1; i >= 0; i--) {
                    JSONObject list = lists.getJSONObject(i);
                    if (find(state.getJSONArray("lists"), list.getString("id")) != null) continue;
                    prepend(state.getJSONArray("lists"), new JSONObject().put("id", list.getString("id"))
                            .put("name", list.getString("name")).put("lines", array(list, "lines"))
                            .put("withheld", array(list, "withheld")).put("printings", object(list, "printings")));
                }
                break;
            }
            case "binder_save": {
                String name = change.optString("name").trim();
                if (name.isEmpty()) throw new Refusal("Name the binder.");
                String id = change.optString("id", UUID.randomUUID().toString());
                JSONObject binder = find(state.getJSONArray("binders"), id);
                if (binder == null) {
                    binder = new JSONObject().put("id", id).put("cover", JSONObject.NULL);
                    state.getJSONArray("binders").put(binder);
                }
                binder.put("name", name);
                if (change.has("cover")) {
                    String cover = change.isNull("cover") ? null : change.getString("cover");
                    if (cover != null && (!cover.matches(ID)
                            || !new File(server.state, "accounts/" + user + "/art/" + cover).isFile())) {
                        throw new Refusal("That cover image is gone.");
                    }
                    binder.put("cover", cover == null ? JSONObject.NULL : cover);
                }
                break;
            }
            case "binder_delete":
                if (removeById(state.getJSONArray("binders"), change.getString("id"))) {
                    clearPlace(allocations, change.getString("id"));
                }
                break;
            case "binder_assign": {
                String binder = change.getString("binder");
                if (find(state.getJSONArray("binders"), binder) == null) throw new Refusal("That binder is gone.");
                String printing = change.getString("printing");
                int quantity = change.getInt("quantity");
                int free = unassigned(state, printing) + kept(allocations, printing, binder);
                if (quantity < 0 || quantity > free) {
                    throw new Refusal(free == 0 ? "No copy of this card is free to put in the binder."
                            : "Only " + free + " copies are free to put in the binder.");
                }
                keep(allocations, printing, binder, quantity);
                break;
            }
            case "inventory_move": {
                String printing = change.getString("printing");
                int quantity = change.getInt("quantity");
                String from = change.getString("from");
                String to = change.getString("to");
                if (!place(state, from) || !place(state, to)) throw new Refusal("That place is gone.");
                int there = from.equals("unassigned") ? unassigned(state, printing) : kept(allocations, printing, from);
                if (quantity < 1 || quantity > there) throw new Refusal("There are only " + there + " copies there.");
                if (!from.equals("unassigned")) keep(allocations, printing, from, there - quantity);
                if (!to.equals("unassigned")) keep(allocations, printing, to, kept(allocations, printing, to) + quantity);
                break;
            }
            case "inventory_remove": {
                String printing = change.getString("printing");
                String place = change.getString("place");
                int quantity = change.getInt("quantity");
                int there = place.equals("unassigned") ? unassigned(state, printing) : kept(allocations, printing, place);
                if (quantity < 1 || quantity > there) {
                    throw new Refusal(place.equals("unassigned")
                            ? "Every copy of this card is kept in a place. Remove it from there."
                            : "There are only " + there + " copies there.");
                }
                if (!place.equals("unassigned")) keep(allocations, printing, place, there - quantity);
                set(owned, printing, owned.optInt(printing) - quantity);
                break;
            }
            case "inventory_place_save": {
                String name = change.optString("name").trim();
                if (name.isEmpty()) throw new Refusal("Name the place.");
                String id = change.optString("id", UUID.randomUUID().toString());
                JSONObject place = find(inventory.getJSONArray("places"), id);
                if (place == null) inventory.getJSONArray("places").put(place = new JSONObject().put("id", id));
                place.put("name", name);
                break;
            }
            case "inventory_place_delete":
                if (removeById(inventory.getJSONArray("places"), change.getString("id"))) {
                    clearPlace(allocations, change.getString("id"));
                }
                break;
            case "cart_restore": {
                JSONObject list = find(state.getJSONArray("lists"), change.getString("list"));
                if (list == null) throw new Refusal("That list is gone.");
                JSONObject restored = new JSONObject();
                JSONObject printings = object(list, "printings");
                for (Iterator<String> ids = printings.keys(); ids.hasNext();) {
                    String id = ids.next();
                    set(restored, id, printings.getInt(id));
                }
                state.put("cart", restored);
                break;
            }
            case "wishlist_save": {
                String name = change.optString("name").trim();
                if (name.isEmpty()) throw new Refusal("Name the wishlist.");
                String id = change.optString("id", UUID.randomUUID().toString());
                JSONObject wishlist = find(state.getJSONArray("wishlists"), id);
                if (wishlist == null) {
                    wishlist = new JSONObject().put("id", id).put("printings", new JSONArray());
                    state.getJSONArray("wishlists").put(wishlist);
                }
                wishlist.put("name", name);
                if (change.has("printings")) wishlist.put("printings", change.getJSONArray("printings"));
                break;
            }
            case "wishlist_cart": {
                JSONObject wishlist = find(state.getJSONArray("wishlists"), change.getString("id"));
                if (wishlist == null) throw new Refusal("That wishlist is gone.");
                addOnce(cart, wishlist.getJSONArray("printings"));
                break;
            }
            case "ack_sync_conflicts":
                state.put("conflicts", new JSONArray());
                break;
            default:
                throw new Refusal("Unknown change.");
        }
        if (!before.equals(owned.toString() + inventory)) {
            inventory.put("revision", inventory.getInt("revision") + 1);
        }
        return state;
    }

    /** Sets a quantity; 0 or less drops the key, as the phone keeps no row at 0. */
    private static void set(JSONObject quantities, String id, int quantity) throws JSONException {
        if (quantity > 0) quantities.put(id, quantity);
        else quantities.remove(id);
    }

    private static int kept(JSONObject allocations, String printing, String place) {
        JSONObject places = allocations.optJSONObject(printing);
        return places == null ? 0 : places.optInt(place);
    }

    private static void keep(JSONObject allocations, String printing, String place, int quantity)
            throws JSONException {
        JSONObject places = allocations.optJSONObject(printing);
        if (places == null) allocations.put(printing, places = new JSONObject());
        set(places, place, quantity);
        if (places.length() == 0) allocations.remove(printing);
    }

    private static int unassigned(JSONObject state, String printing) throws JSONException {
        int owned = state.getJSONObject("owned").optInt(printing);
        JSONObject places = state.getJSONObject("inventory").getJSONObject("allocations").optJSONObject(printing);
        for (Iterator<String> names = places == null ? null : places.keys(); names != null && names.hasNext();) {
            owned -= places.getInt(names.next());
        }
        return owned;
    }

    /**
     * After owned copies went, takes copies out of places until the rest fit. For a sync from the
     * phone, which knows no places, each is noted in the conflicts.
     */
    private static void fitAllocations(JSONObject state, String printing, boolean synced)
            throws JSONException {
        JSONObject allocations = state.getJSONObject("inventory").getJSONObject("allocations");
        List<String> places = new ArrayList<>();
        JSONObject kept = allocations.optJSONObject(printing);
        if (kept != null) kept.keys().forEachRemaining(places::add);
        for (String place : places) {
            int over = -unassigned(state, printing);
            if (over <= 0) break;
            int there = kept(allocations, printing, place);
            int taken = Math.min(over, there);
            keep(allocations, printing, place, there - taken);
            if (synced) state.getJSONArray("conflicts").put(new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("printing", printing)
                    .put("message", taken + (taken == 1 ? " copy" : " copies")
                            + " removed on your phone came out of " + placeName(state, place) + "."));
        }
    }

    private static String placeName(JSONObject state, String id) throws JSONException {
        JSONObject place = find(state.getJSONArray("binders"), id);
        if (place == null) place = find(state.getJSONObject("inventory").getJSONArray("places"), id);
        return place == null ? "a place" : place.getString("name");
    }

    private static boolean place(JSONObject state, String id) throws JSONException {
        return id.equals("unassigned") || find(state.getJSONArray("binders"), id) != null
                || find(state.getJSONObject("inventory").getJSONArray("places"), id) != null;
    }

    private static void clearPlace(JSONObject allocations, String place) throws JSONException {
        List<String> printings = new ArrayList<>();
        allocations.keys().forEachRemaining(printings::add);
        for (String printing : printings) keep(allocations, printing, place, 0);
    }

    private static JSONObject find(JSONArray items, String id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) return items.getJSONObject(i);
        }
        return null;
    }

    private static boolean removeById(JSONArray items, String id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                items.remove(i);
                return true;
            }
        }
        return false;
    }

    private static void prepend(JSONArray items, JSONObject item) throws JSONException {
        for (int i = items.length(); i > 0; i--) items.put(i, items.get(i - 1));
        items.put(0, item);
    }

    private static JSONArray array(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    private static JSONObject object(JSONObject object, String key) {
        JSONObject value = object.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    /** The image's content type by its first bytes, or null when it is none of PNG, JPEG, WebP. */
    private static String imageType(byte[] image) {
        if (image.length > 8 && (image[0] & 0xff) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G') {
            return "image/png";
        }
        if (image.length > 3 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8) return "image/jpeg";
        if (image.length > 12 && new String(image, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                && new String(image, 8, 4, StandardCharsets.US_ASCII).equals("WEBP")) {
            return "image/webp";
        }
        return null;
    }

    private static void json(HttpExchange exchange, Object json) throws IOException {
        StubServer.send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange exchange, int status, String message) throws IOException {
        StubServer.send(exchange, status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    /** Gives each printing not yet held one copy; those already held keep their quantity. */
    private static void addOnce(JSONObject quantities, JSONArray printings) throws JSONException {
        for (int i = 0; i < printings.length(); i++) {
            if (!quantities.has(printings.getString(i))) quantities.put(printings.getString(i), 1);
        }
    }
}
