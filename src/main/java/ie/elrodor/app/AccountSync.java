package ie.elrodor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The signed-in account and everything that talks to the server on its behalf. */
final class AccountSync {
    /** Called on the UI thread with null on success or a message on failure. */
    interface Done {
        void done(String failure);
    }

    /** Called on the UI thread with the library state or a failure message. */
    interface LibraryReply {
        void reply(JSONObject state, String failure);
    }

    /** Called on the UI thread with JSON text or a failure message. */
    interface JsonReply {
        void reply(String json, String failure);
    }

    /**
     * One background thread for every call, so syncs and library changes reach the server in the
     * order they were made and two syncs never send the same outbox at once. Daemon, so it never
     * keeps the process alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "account-sync");
        thread.setDaemon(true);
        return thread;
    });
    private static final String UNREACHABLE = "Could not reach the server. Your changes are kept on this phone.";

    /** A reply other than 200; its message is the server's own text. */
    private static final class Refused extends IOException {
        Refused(String message) {
            super(message);
        }
    }

    /** A 200 reply: its content type and body. */
    private static final class Reply {
        final String type;
        final byte[] body;

        Reply(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private AccountSync() {}

    private static SharedPreferences account(Context context) {
        return context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /** The signed-in name, "" when signed out. */
    static String username(Context context) {
        return account(context).getString("username", "");
    }

    /**
     * Signs in on the server and keeps the session. On this device's first sign-in to the account
     * the local collection is queued once into the account's store, for the next sync to send.
     */
    static void signIn(Context context, String name, String password, Done done) {
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            String failure = null;
            try {
                JSONObject session = new JSONObject(request(app, "POST", "/api/account/sign-in",
                        new JSONObject().put("username", name).put("password", password).toString()
                                .getBytes(StandardCharsets.UTF_8)).text());
                String user = session.getString("username");
                account(app).edit().putString("username", user)
                        .putString("session", session.getString("session")).commit();
                CollectionStore.forAccount(app, user).queueImport(CollectionStore.forAccount(app, ""));
            } catch (Refused refused) {
                failure = refused.getMessage();
            } catch (IOException unreachable) {
                failure = "Could not reach the server.";
            } catch (JSONException | RuntimeException broken) {
                Log.w("BinderBeast", "Sign-in failed", broken);
                failure = "Sign-in failed. Try again.";
            }
            post(done, failure);
        });
    }

    /** Forgets the session here at once and tells the server in the background. */
    static void signOut(Context context) {
        Context app = context.getApplicationContext();
        String session = account(app).getString("session", "");
        account(app).edit().clear().commit();
        WORKER.execute(() -> {
            try {
                send("POST", "/api/account/sign-out", session, new byte[0]);
            } catch (IOException ignored) {
                // The session is forgotten here either way.
            }
        });
    }

    /**
     * Sends the store's outbox and hands the reply to applyServerState, again while it reports
     * pending operations. A store of the local account has nothing to sync.
     */
    static void sync(Context context, CollectionStore store, Done done) {
        if (store.account.isEmpty()) {
            post(done, null);
            return;
        }
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            String failure = null;
            try {
                if (!store.account.equals(username(app))) throw new Refused("Sign in to sync.");
                boolean pending = true;
                while (pending) {
                    JSONArray sent = store.outbox();
                    JSONObject state = new JSONObject(request(app, "POST", "/api/sync",
                            new JSONObject().put("operations", sent).toString()
                                    .getBytes(StandardCharsets.UTF_8)).text());
                    pending = store.applyServerState(sent, state);
                }
            } catch (Refused refused) {
                failure = refused.getMessage();
            } catch (IOException unreachable) {
                failure = UNREACHABLE;
            } catch (Exception broken) {
                Log.w("BinderBeast", "Sync failed", broken);
                failure = "Sync failed. Try again.";
            }
            post(done, failure);
        });
    }

    /** Calls back with the printing's illustrator only when the server knows one. */
    static void illustratorCredit(String printingId, Consumer<String> credit) {
        WORKER.execute(() -> {
            try {
                String name = send("GET", "/api/illustrator/" + printingId, "", null).text().trim();
                if (!name.isEmpty()) new Handler(Looper.getMainLooper()).post(() -> credit.accept(name));
            } catch (IOException unknown) {
                // No credit is shown.
            }
        });
    }

    /**
     * The account's library (owned, cart, lists, inventory, binders, wishlists, conflicts; see the
     * server's AccountRoutes) after the change, when one is given. The account's store on the phone
     * takes the new owned, cart and lists when nothing of its own waits to be sent.
     */
    static void binderLibrary(Context context, String user, JSONObject change, LibraryReply reply) {
        if (user.isEmpty() || !user.equals(username(context))) {
            new Handler(Looper.getMainLooper()).post(() ->
                    reply.reply(null, "Sign in to use binders, wishlists and your synced collection."));
            return;
        }
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            JSONObject state = null;
            String failure = null;
            try {
                state = new JSONObject((change == null ? request(app, "GET", "/api/library", null)
                        : request(app, "POST", "/api/library",
                                change.toString().getBytes(StandardCharsets.UTF_8))).text());
                CollectionStore.forAccount(app, user).applyServerState(new JSONArray(), state);
            } catch (Refused refused) {
                failure = refused.getMessage();
            } catch (IOException unreachable) {
                failure = "Could not reach the server.";
            } catch (Exception broken) {
                Log.w("BinderBeast", "Library failed", broken);
                failure = "Your library could not load. Try again.";
            }
            JSONObject result = failure == null ? state : null;
            String message = failure;
            new Handler(Looper.getMainLooper()).post(() -> reply.reply(result, message));
        });
    }

    /**
     * A binder cover image request to /api/PATH. A JSON reply is passed on as it is; an image
     * comes back as {"id", "type", "data": Base64}.
     */
    static void artworkOperation(Context context, String user, String method, String path, byte[] body,
            JsonReply reply) {
        if (user.isEmpty() || !user.equals(username(context))) {
            postJson(reply, null, "Sign in to use binder covers.");
            return;
        }
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            try {
                Reply answer = request(app, method, "/api/" + path, method.equals("POST") ? body : null);
                postJson(reply, answer.type.startsWith("application/json") ? answer.text()
                        : new JSONObject().put("id", path.substring(path.lastIndexOf('/') + 1))
                                .put("type", answer.type)
                                .put("data", Base64.encodeToString(answer.body, Base64.NO_WRAP)).toString(),
                        null);
            } catch (Refused refused) {
                postJson(reply, null, refused.getMessage());
            } catch (IOException | JSONException unreachable) {
                postJson(reply, null, "Could not reach the server.");
            }
        });
    }

    /** {"PRINTING_ID": {"day", "amount"}, ...}: the latest Cardmarket price of each printing. */
    static void collectionPrices(JsonReply reply) {
        WORKER.execute(() -> {
            try {
                postJson(reply, send("GET", "/api/collection-prices", "", null).text(), null);
            } catch (IOException unreachable) {
                postJson(reply, null, "Prices could not load.");
            }
        });
    }

    /** A stored binder cover image; called off the UI thread. */
    static byte[] binderArtwork(Context context, String printingId) throws IOException {
        return request(context, "GET", "/api/binder-art/" + printingId, null).body;
    }

    private static void post(Done done, String failure) {
        if (done != null) new Handler(Looper.getMainLooper()).post(() -> done.done(failure));
    }

    private static void postJson(JsonReply reply, String json, String failure) {
        new Handler(Looper.getMainLooper()).post(() -> reply.reply(json, failure));
    }

    /** A request with this device's session. */
    private static Reply request(Context context, String method, String path, byte[] body) throws IOException {
        return send(method, path, account(context).getString("session", ""), body);
    }

    private static Reply send(String method, String path, String session, byte[] body)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.BINDER_API + path).openConnection();
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(10_000);
        try {
            connection.setRequestMethod(method);
            if (!session.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + session);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] reply = input == null ? new byte[0] : BinderEditorActivity.readBytes(input);
            if (status != 200 && status != 204) {
                String message = new String(reply, StandardCharsets.UTF_8).trim();
                throw new Refused(message.isEmpty() ? "The server refused (" + status + ")." : message);
            }
            String type = connection.getContentType();
            return new Reply(type == null ? "" : type, reply);
        } finally {
            connection.disconnect();
        }
    }
}
