/*
 * Keeps a per-account SQLite store of owned and cart card printings with their quantities, plus
 * saved Cardmarket lists. For a signed-in account, each local change is also written as a JSON
 * operation to an outbox table. Instances are cached per account string, and get picks the account
 * from AccountSync.username. Each mutating method changes the local tables and enqueues its
 * operation in one transaction, then calls schedule so AccountSync can send the outbox.
 * applyServerState removes acknowledged operations and, once none are left, replaces local data
 * with the server snapshot. queueImport packs another store's contents into a single import
 * operation, guarded by a device_import row.
 */
package ie.elrodor.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CollectionStore extends SQLiteOpenHelper {
    /**
     * One helper per account string, so each database file is opened through a single
     * SQLiteOpenHelper. Because the cache is static, the constructor is handed the application
     * context rather than the caller's context.
     */
    private static final Map<String, CollectionStore> STORES =
            new HashMap<>();
    private final Context context;
    /**
     * An empty account means local-only: enqueue writes no outbox rows and schedule never calls
     * AccountSync.
     */
    final String account;

    /**
     * The result follows whoever is signed in at the time of the call, so callers after a sign-in
     * or sign-out get a different store.
     */
    static CollectionStore get(Context context) {
        return forAccount(context,
                AccountSync.username(context));
    }

    /**
     * Synchronized so that two threads asking for the same new account still share one instance,
     * since HashMap is not thread-safe.
     */
    static synchronized CollectionStore forAccount(
            Context context, String account) {
        return STORES.computeIfAbsent(account, value ->
                new CollectionStore(context.getApplicationContext(),
                        value));
    }

    private CollectionStore(Context context, String account) {
        // An empty account uses personal_collection.db and any other uses binder_<account>.db.
        // Raising the version from 4 needs a matching step in onUpgrade.
        super(context,
                account.isEmpty()
                        ? "personal_collection.db"
                        : "binder_" + account + ".db",
                null, 4);
        this.context = context;
        this.account = account;
    }

    /**
     * The outbox's INTEGER PRIMARY KEY is the rowid, so ids rise with insertion order and outbox()
     * can read the oldest first. synced_list links a local list id to its remote id. device_import
     * only needs to hold a row or not.
     */
    private void createSyncTables(
            SQLiteDatabase database) {
        database.execSQL("CREATE TABLE outbox (id "
                + "INTEGER PRIMARY KEY, payload TEXT "
                + "NOT NULL)");
        database.execSQL("CREATE TABLE synced_list "
                + "(local_id INTEGER PRIMARY KEY, "
                + "remote_id TEXT UNIQUE NOT NULL)");
        database.execSQL("CREATE TABLE device_import "
                + "(id INTEGER PRIMARY KEY)");
    }

    /**
     * Fresh installs get every version-4 table here, so onUpgrade runs only for databases that
     * already exist.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        createPrintings(database, "owned_printing");
        createPrintings(database, "cart_printing");
        createSavedLists(database);
        createSyncTables(database);
    }

    private void createSavedLists(
            SQLiteDatabase database) {
        database.execSQL("CREATE TABLE cardmarket_list "
                + "(id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT NOT NULL, payload TEXT NOT NULL)");
    }

    /**
     * Owned and cart share this schema. The CHECK forbids zero or negative quantities, so a
     * printing at quantity 1 must be deleted rather than decremented.
     */
    private void createPrintings(
            SQLiteDatabase database, String table) {
        database.execSQL("CREATE TABLE " + table + " "
                + "(printing_id TEXT PRIMARY KEY NOT NULL, "
                + "name TEXT NOT NULL, set_name TEXT NOT NULL, "
                + "number TEXT NOT NULL, language TEXT NOT NULL, "
                + "finish TEXT NOT NULL, quantity INTEGER "
                + "NOT NULL CHECK (quantity > 0))");
    }

    /**
     * Each step is guarded by the old version, so steps run cumulatively. For example, a database
     * at version 2 skips the first step and gets the saved-list table and the sync tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        if (oldVersion < 2) {
            createPrintings(database, "cart_printing");
        }
        if (oldVersion < 3) {
            createSavedLists(database);
        }
        if (oldVersion < 4) {
            createSyncTables(database);
        }
    }

    int quantity(String printingId) {
        return quantity(getReadableDatabase(), "owned_printing",
                printingId);
    }

    int cartQuantity(String printingId) {
        return quantity(getReadableDatabase(), "cart_printing",
                printingId);
    }

    /**
     * A missing row reads as 0, because a printing is only stored while its quantity is positive.
     */
    private int quantity(SQLiteDatabase database, String table,
            String printingId) {
        try (Cursor cursor = database.rawQuery("SELECT quantity "
                + "FROM " + table + " WHERE printing_id = ?",
                new String[]{printingId})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    int add(CardResult result) {
        return add("owned_printing", result);
    }

    int addToCart(CardResult result) {
        return add("cart_printing", result);
    }

    /**
     * A new printing starts at quantity 1. applyServerState overwrites this with the server's
     * count.
     */
    private ContentValues printingValues(CardResult result) {
        ContentValues values = new ContentValues();
        values.put("printing_id", result.id);
        values.put("name", result.name);
        values.put("set_name", result.set);
        values.put("number", result.number);
        values.put("language", result.language);
        values.put("finish", result.finish);
        values.put("quantity", 1);
        return values;
    }

    /**
     * Either inserts the printing at 1 or, when the insert is ignored, bumps the existing row. It
     * then reads the count back inside the same transaction. For example, a printing held twice
     * ends at 3, and 3 is returned.
     */
    private int add(
            String table, CardResult result) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // An ignored insert means the printing is already present.
            if (database.insertWithOnConflict(table, null,
                    printingValues(result),
                    SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                increment(database, table, result.id);
            }
            // Queued inside the transaction, so an operation is only kept if the local change
            // commits with it.
            enqueue(database, operation("adjust", "kind",
                    kind(table), "printing", result.id,
                    "delta", 1));
            int quantity = quantity(database, table, result.id);
            database.setTransactionSuccessful();
            return quantity;
        } finally {
            // schedule sits in finally, so it also runs when the transaction was rolled back.
            database.endTransaction();
            schedule();
        }
    }

    /**
     * Only printings not yet in the table are inserted at 1; existing ones keep their quantity.
     * The count returned covers new rows only. For example, three results with one already owned
     * return 2.
     */
    int addVisible(List<CardResult> results, boolean cart) {
        String table = cart ? "cart_printing" : "owned_printing";
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            int added = 0;
            for (CardResult result : results) {
                if (database.insertWithOnConflict(table, null,
                        printingValues(result),
                        SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                    added++;
                }
            }
            JSONArray ids = new JSONArray();
            // Every result's id goes into the bulk operation, including those that were already
            // present and not inserted.
            for (CardResult result : results) ids.put(result.id);
            enqueue(database, operation(
                    cart ? "bulk_cart" : "bulk_owned",
                    "printings", ids));
            database.setTransactionSuccessful();
            return added;
        } finally {
            database.endTransaction();
            schedule();
        }
    }

    /**
     * The UPDATE matches no row when the printing is absent, so it never creates one.
     */
    private void increment(
            SQLiteDatabase database, String table,
            String printingId) {
        database.execSQL("UPDATE " + table + " SET quantity = "
                + "quantity + 1 WHERE printing_id = ?",
                new Object[]{printingId});
    }

    void changeQuantity(
            String printingId, boolean increase, boolean cart) {
        SQLiteDatabase database = getWritableDatabase();
        String table = cart ? "cart_printing" : "owned_printing";
        database.beginTransaction();
        try {
            if (increase) {
                increment(database, table, printingId);
            } else {
                // The delete must run before the decrement. Otherwise a quantity of 2 would drop
                // to 1 and then be deleted by this statement. In this order, 1 is removed and 3
                // becomes 2.
                database.delete(table, "printing_id = ? "
                                + "AND quantity = 1",
                        new String[]{printingId});
                database.execSQL("UPDATE " + table + " SET "
                        + "quantity = quantity - 1 WHERE "
                        + "printing_id = ? AND quantity > 1",
                        new Object[]{printingId});
            }
            // The delta is queued as +1 or -1 whatever the local statements changed.
            enqueue(database, operation("adjust", "kind",
                    kind(table), "printing", printingId,
                    "delta", increase ? 1 : -1));
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            schedule();
        }
    }

    void emptyCart() {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // Clears every cart row and queues one "empty" operation instead of one per printing.
            database.delete("cart_printing", null, null);
            enqueue(database, operation("empty"));
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            schedule();
        }
    }

    List<Entry> entries(boolean cart) {
        String table = cart ? "cart_printing" : "owned_printing";
        List<Entry> entries = new ArrayList<>();
        // number is TEXT, so it sorts as text: within a set, "10" comes before "2". Set, name and
        // finish compare case-insensitively.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT printing_id, name, set_name, number, "
                        + "language, finish, quantity FROM " + table
                        + " ORDER BY set_name COLLATE NOCASE, number, "
                        + "name COLLATE NOCASE, finish COLLATE NOCASE",
                null)) {
            while (cursor.moveToNext()) {
                entries.add(new Entry(cursor.getString(0),
                        cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4),
                        cursor.getString(5), cursor.getInt(6)));
            }
        }
        return entries;
    }

    /**
     * The list row is inserted first so its AUTOINCREMENT id exists before the synced_list row
     * that points to it.
     */
    SavedList saveCardmarketList(
            String name, String payload) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            long id = insertList(database, name, payload);
            if (!account.isEmpty()) {
                // payload must be JSON object text for signed-in accounts; the local account stores
                // any text. The op id is also stored as the list's remote id so a later delete can
                // name it.
                JSONObject operation = new JSONObject(payload)
                        .put("name", name)
                        .put("op",
                                UUID.randomUUID().toString())
                        .put("action", "save_snapshot");
                database.execSQL("INSERT INTO synced_list "
                                + "VALUES (?,?)",
                        new Object[]{id,
                                operation.getString("op")});
                enqueue(database, operation);
            }
            database.setTransactionSuccessful();
            return new SavedList(id, name);
        } catch (JSONException error) {
            // Reaching here skips setTransactionSuccessful, so the list row inserted above is
            // rolled back as well.
            throw new SQLiteException("Invalid Wants List.");
        } finally {
            database.endTransaction();
            schedule();
        }
    }

    /**
     * insertOrThrow raises an exception instead of returning -1, so callers always get a real row
     * id.
     */
    private long insertList(
            SQLiteDatabase database, String name, String payload) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("payload", payload);
        return database.insertOrThrow(
                "cardmarket_list", null, values);
    }

    /**
     * AUTOINCREMENT ids only grow, so id DESC lists the most recently inserted list first.
     */
    List<SavedList> cardmarketLists() {
        List<SavedList> lists = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id, name FROM cardmarket_list "
                        + "ORDER BY id DESC",
                null)) {
            while (cursor.moveToNext()) {
                lists.add(new SavedList(cursor.getLong(0),
                        cursor.getString(1)));
            }
        }
        return lists;
    }

    String cardmarketListPayload(long listId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT payload FROM cardmarket_list "
                        + "WHERE id = ?",
                new String[]{Long.toString(listId)})) {
            // An unknown id is reported as an exception, not as a null payload.
            if (!cursor.moveToFirst()) {
                throw new SQLiteException("Saved list missing");
            }
            return cursor.getString(0);
        }
    }

    /**
     * A delete operation is queued only when the list has a synced_list row, since its remote id
     * is what gets deleted. The mapping row is removed with the list so no stale link remains.
     */
    void removeCardmarketList(long listId) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            try (Cursor cursor = database.rawQuery(
                    "SELECT remote_id FROM synced_list "
                            + "WHERE local_id=?",
                    new String[]{Long.toString(listId)})) {
                if (cursor.moveToFirst()) {
                    enqueue(database, operation("delete",
                            "id", cursor.getString(0)));
                }
            }
            database.delete("synced_list",
                    "local_id=?",
                    new String[]{Long.toString(listId)});
            database.delete("cardmarket_list",
                    "id=?",
                    new String[]{Long.toString(listId)});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            schedule();
        }
    }

    /**
     * Any table name other than cart_printing maps to "owned".
     */
    private String kind(String table) {
        return table.equals("cart_printing")
                ? "cart" : "owned";
    }

    // Extra fields are given as alternating key/value pairs.
    private JSONObject operation(
            String action, Object... values) {
        // Every operation gets a fresh random UUID under "op". An odd number of extra values fails
        // with an index error on the last key.
        try {
            JSONObject operation = new JSONObject()
                    .put("action", action)
                    .put("op",
                            UUID.randomUUID().toString());
            for (int index = 0; index < values.length;
                    index += 2) {
                operation.put((String) values[index],
                        values[index + 1]);
            }
            return operation;
        } catch (JSONException error) {
            throw new SQLiteException(
                    "Invalid collection change.");
        }
    }

    // Only signed-in accounts queue changes for syncing.
    private void enqueue(
            SQLiteDatabase database, JSONObject operation) {
        if (!account.isEmpty()) {
            // SQLite assigns the outbox id, which later becomes the operation's local_sequence.
            database.execSQL("INSERT INTO outbox(payload) "
                    + "VALUES(?)",
                    new Object[]{operation.toString()});
        }
    }

    private void schedule() {
        if (!account.isEmpty()) {
            // Called after endTransaction in every caller, so a sync that starts here reads
            // committed data.
            AccountSync.sync(context, this, null);
        }
    }

    /**
     * Returns at most the 100 oldest operations, each tagged with its outbox id as local_sequence.
     * For example, with 150 queued, ids 1 to 100 come back and the other 50 wait for a later call.
     */
    JSONArray outbox() throws JSONException {
        JSONArray operations = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id,payload FROM outbox ORDER BY id LIMIT 100",
                null)) {
            while (cursor.moveToNext()) {
                operations.put(new JSONObject(cursor.getString(1))
                        .put("local_sequence", cursor.getLong(0)));
            }
        }
        return operations;
    }

    // Drops acknowledged operations; the server state replaces local data
    // only once nothing is left in the outbox.
    boolean applyServerState(
            JSONArray sent, JSONObject state) throws Exception {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // Only the rows named by local_sequence in sent are deleted. Operations queued after
            // that batch was read stay in place.
            for (int index = 0; index < sent.length();
                    index++) {
                database.delete("outbox", "id=?",
                        new String[]{Long.toString(sent
                                .getJSONObject(index)
                                .getLong("local_sequence"))});
            }
            // getReadableDatabase returns the already open writable connection, so this count sees
            // the deletes made in this transaction.
            boolean pending = outbox().length() > 0;
            if (!pending) {
                Map<String, CardResult> cards = new HashMap<>();
                Set<String> printings = new HashSet<>();
                // Printing ids from both owned and cart are pooled so one catalogue lookup
                // resolves them all.
                for (String kind : new String[]{"owned", "cart"}) {
                    Iterator<String> keys = state
                            .getJSONObject(kind).keys();
                    while (keys.hasNext()) printings.add(keys.next());
                }
                // try-with-resources closes the FixtureCatalogue once the identities are copied
                // into cards.
                try (FixtureCatalogue catalogue = new FixtureCatalogue(context)) {
                    cards.putAll(catalogue.collectionIdentities(printings));
                }
                for (String table : new String[]{"owned_printing", "cart_printing"}) {
                    JSONObject quantities = state.getJSONObject(kind(table));
                    database.delete(table, null, null);
                    Iterator<String> ids = quantities.keys();
                    while (ids.hasNext()) {
                        String id = ids.next();
                        CardResult card = cards.get(id);
                        // Printings the catalogue cannot resolve are skipped, since name, set,
                        // number, language and finish are required columns.
                        if (card == null) continue;
                        ContentValues values = printingValues(card);
                        // A server quantity of 0 or less fails the CHECK, and insertOrThrow then
                        // aborts the whole transaction, acknowledged deletes included.
                        values.put("quantity", quantities.getInt(id));
                        database.insertOrThrow(table, null, values);
                    }
                }
                JSONArray lists = state.getJSONArray("lists");
                database.delete("synced_list", null, null);
                database.delete("cardmarket_list", null, null);
                // Walking backwards gives the first server list the highest new id, so
                // cardmarketLists shows the server's order. For example, lists A, B, C are
                // inserted as C, B, A and listed A, B, C.
                for (int index = lists.length() - 1;
                        index >= 0; index--) {
                    JSONObject list = lists.getJSONObject(index);
                    // Local ids are not reused across syncs, because AUTOINCREMENT never hands out
                    // an old id. The stored payload keeps only lines and withheld.
                    long localId = insertList(database,
                            list.getString("name"),
                            new JSONObject()
                                    .put("lines",
                                            list.getJSONArray("lines"))
                                    .put("withheld",
                                            list.getJSONArray(
                                                    "withheld"))
                                    .toString());
                    database.execSQL("INSERT INTO synced_list "
                            + "VALUES(?,?)",
                            new Object[]{localId,
                                    list.getString("id")});
                }
            }
            database.setTransactionSuccessful();
            return pending;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Any row in device_import means an import was already queued for this database.
     */
    boolean hasImported() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM device_import", null)) {
            return cursor.moveToFirst();
        }
    }

    /**
     * The source store is read outside this store's transaction. Each copied list gets a fresh
     * UUID as its id.
     */
    void queueImport(CollectionStore source) throws JSONException {
        JSONObject owned = new JSONObject();
        for (Entry entry : source.entries(false)) {
            owned.put(entry.id, entry.quantity);
        }
        JSONObject cart = new JSONObject();
        for (Entry entry : source.entries(true)) {
            cart.put(entry.id, entry.quantity);
        }
        JSONArray lists = new JSONArray();
        for (SavedList list : source.cardmarketLists()) {
            lists.put(new JSONObject(
                    source.cardmarketListPayload(list.id))
                    .put("name", list.name)
                    .put("id", UUID.randomUUID().toString()));
        }
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // The operation and the device_import row commit together, so a second call queues
            // nothing. For an empty account, enqueue writes nothing but the flag row is still
            // inserted.
            if (!hasImported()) {
                enqueue(database, operation("import",
                        "owned", owned,
                        "cart", cart,
                        "lists", lists));
                database.execSQL("INSERT INTO device_import "
                        + "VALUES(1)");
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * One row of a printing table, in the column order that entries reads.
     */
    static final class Entry {
        final String id;
        final String name;
        final String set;
        final String number;
        final String language;
        final String finish;
        final int quantity;

        Entry(String id, String name, String set,
                String number, String language, String finish,
                int quantity) {
            this.id = id;
            this.name = name;
            this.set = set;
            this.number = number;
            this.language = language;
            this.finish = finish;
            this.quantity = quantity;
        }
    }

    /**
     * id is the cardmarket_list row id that cardmarketListPayload and removeCardmarketList take.
     */
    static final class SavedList {
        final long id;
        final String name;
        SavedList(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
