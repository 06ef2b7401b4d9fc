/*
 * Answers card lookups from a read-only SQLite catalogue that is copied out of the app's assets
 * into the no-backup files directory the first time it is needed. Every query goes through
 * getReadableDatabase, which opens one connection lazily and keeps it until close. find and
 * scanResults build CardResult objects carrying EU and US price histories from the observation
 * table. binderCards and collectionCards turn every card row into JSON for the binder screens,
 * merging identity hints, bundled artwork names and, for the collection, all observations.
 * scannerIndex fills a recognition index from English rows plus optional identity hints and
 * artwork fingerprints.
 */
package ie.elrodor.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FixtureCatalogue implements AutoCloseable {
    private final Context context;
    /**
     * Opened lazily by getReadableDatabase and set back to null by close, so a query after close
     * reopens it.
     */
    private SQLiteDatabase catalogue;

    FixtureCatalogue(Context context) {
        // Keeps the application context, so a long-lived catalogue does not hold on to the
        // activity or service that created it.
        this.context = context.getApplicationContext();
    }

    /**
     * Static and synchronized so that two first callers, even on different instances, cannot both
     * copy at once. The asset is written to a temporary file and then renamed, so a copy cut short
     * never sits under the final name. An interrupted copy leaves only the temporary file, which
     * REPLACE_EXISTING overwrites on the next attempt. Once the destination exists it is returned
     * without any check of its contents.
     */
    private static synchronized File installedCatalogue(Context context) throws IOException {
        File directory = context.getNoBackupFilesDir();
        File destination = new File(directory, "catalogue-77.sqlite");
        if (!destination.isFile()) {
            File temporary = new File(directory, "catalogue-install.tmp");
            try (InputStream source = context.getAssets().open("singles.sqlite")) {
                Files.copy(source, temporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // If the file system cannot rename atomically, the move throws an IOException, which
            // getReadableDatabase rethrows as an IllegalStateException.
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
        return destination;
    }

    /**
     * Install failures become an unchecked IllegalStateException, so the query methods need not
     * declare IOException. The field stays null after a failure, so the next call tries the
     * install again.
     */
    private synchronized SQLiteDatabase getReadableDatabase() {
        if (catalogue == null) {
            try {
                catalogue = SQLiteDatabase.openDatabase(
                        installedCatalogue(context).getPath(), null, SQLiteDatabase.OPEN_READONLY
                );
            } catch (IOException error) {
                throw new IllegalStateException("Could not install the card catalogue", error);
            }
        }
        return catalogue;
    }

    @Override
    public synchronized void close() {
        if (catalogue != null) {
            catalogue.close();
            catalogue = null;
        }
    }

    /**
     * The query is trimmed and lowercased, then split on runs of whitespace, and each token must
     * appear as a substring of search_text. For example "  Blue  Dragon " gives the tokens blue
     * and dragon and two ANDed instr clauses. SQLite's instr is case-sensitive, so the lowercased
     * tokens match only lowercase text in search_text. A blank query returns every card, and a
     * null query throws from trim.
     */
    List<CardResult> find(String query) {
        String text = query.trim().toLowerCase(Locale.ROOT);
        // A blank query needs its own case because splitting an empty string yields one empty
        // token rather than none.
        String[] tokens = text.isEmpty() ? new String[0] : text.split("\\s+");
        StringBuilder sql = new StringBuilder(
            "SELECT id, name, set_name, number, language, finish, rarity, section, " +
            "EXISTS(SELECT 1 FROM remote_art WHERE card_id=card.id), " +
            "COALESCE((SELECT set_name FROM related_card WHERE card_id=card.id),'') " +
            "FROM card WHERE 1=1"
        );
        // Each clause gets a placeholder, and the tokens array is later bound to them in the same
        // order, so token text never becomes part of the SQL.
        for (String token : tokens) {
            sql.append(" AND instr(search_text, ?) > 0");
        }
        // rowid breaks ties between rows with the same number, so the order is repeatable.
        sql.append(" ORDER BY number, rowid");

        SQLiteDatabase db = getReadableDatabase();
        List<CardResult> results = new ArrayList<>();
        // Each matching row runs two more history queries, one for EU and one for US, so n results
        // cost 2n+1 queries on one connection.
        try (Cursor cursor = db.rawQuery(sql.toString(), tokens)) {
            while (cursor.moveToNext()) {
                String printingId = cursor.getString(0);
                // Column 8 is the EXISTS flag for remote artwork, and column 9 is the related
                // card's set name, or an empty string when there is none.
                results.add(new CardResult(
                    printingId,
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    history(db, printingId, "EU"),
                    history(db, printingId, "US"),
                    cursor.getInt(8) != 0,
                    cursor.getString(9)
                ));
            }
        }
        return results;
    }

    /**
     * Identity hints are read first, and their IOException or JSONException escapes to the caller.
     * A missing or unreadable bundled artwork folder only shrinks the artwork set to empty. Every
     * card row becomes one JSON object in number order, and the result is also the base for
     * collectionCards.
     */
    JSONArray binderCards() throws JSONException, IOException {
        JSONArray cards = new JSONArray();
        JSONObject identities = CardmarketExport.readIdentities(context);
        Set<String> artwork;
        try {
            String[] files = context.getAssets().list("cards/pitch-black");
            // AssetManager.list can return null, which is treated as no bundled files.
            artwork = new HashSet<>(Arrays.asList(files == null ? new String[0] : files));
        } catch (IOException unavailable) {
            artwork = Collections.emptySet();
        }
        try (Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT id, name, set_name, number, finish, section, search_text, " +
            "EXISTS(SELECT 1 FROM remote_art WHERE card_id=card.id), " +
            "language, COALESCE((SELECT set_name FROM related_card WHERE card_id=card.id),'') " +
            "FROM card ORDER BY number, rowid", null
        )) {
            while (cursor.moveToNext()) {
                JSONObject card = new JSONObject();
                String id = cursor.getString(0);
                card.put("id", id);
                card.put("name", cursor.getString(1));
                card.put("set_name", cursor.getString(2));
                card.put("number", cursor.getString(3));
                card.put("finish", cursor.getString(4));
                card.put("section", cursor.getString(5));
                card.put("search_text", cursor.getString(6));
                card.put("language", cursor.getString(8));
                card.put("related_set", cursor.getString(9));
                JSONObject identity = identities.optJSONObject(id);
                // The key is added only when an identity entry exists for this id. optString
                // yields an empty string if that entry lacks an identity field.
                if (identity != null) card.put("wants_identity", identity.optString("identity"));
                boolean remoteArt = cursor.getInt(7) != 0;
                // A card counts as having artwork if the catalogue lists remote art for it or a
                // bundled file named "<id>.img" exists.
                card.put("artwork", remoteArt || artwork.contains(id + ".img"));
                // The URL depends only on the remote-art flag, so a card without remote art gets
                // the /card/ path even when no bundled file exists.
                card.put("image_url", remoteArt ? "/printing/" + id : "/card/" + id);
                cards.put(card);
            }
        }
        return cards;
    }

    /**
     * Reuses binderCards and adds a history object to each card, filled from every observation row
     * in a single pass instead of one query per card.
     */
    JSONArray collectionCards() throws JSONException, IOException {
        JSONArray cards = binderCards();
        Map<String, JSONObject> index = new HashMap<>();
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            // EU and US are seeded with empty arrays, so both keys are present even for a card
            // with no observations.
            card.put("history", new JSONObject()
                    .put("EU", new JSONArray())
                    .put("US", new JSONArray()));
            // The id index lets each observation find its card directly; observations whose
            // card_id is not in the catalogue are skipped.
            index.put(card.getString("id"), card);
        }
        try (Cursor rows = getReadableDatabase().rawQuery(
                "SELECT card_id,market,day,amount_minor FROM observation ORDER BY day",
                null)) {
            while (rows.moveToNext()) {
                JSONObject card = index.get(rows.getString(0));
                if (card == null) continue;
                // Rows come ordered by day, so each market's points are appended oldest first. A
                // market other than EU or US adds a new key.
                JSONObject history = card.getJSONObject("history");
                if (!history.has(rows.getString(1))) history.put(rows.getString(1), new JSONArray());
                history.getJSONArray(rows.getString(1)).put(new JSONObject()
                        .put("day", rows.getString(2))
                        .put("amount_minor", rows.getLong(3)));
            }
        }
        return cards;
    }

    /**
     * Looks up many ids at once and returns only those found, keyed by id, so unknown ids are
     * simply absent. An empty set runs no query and returns an empty map. Results carry empty
     * histories and use the shorter CardResult constructor.
     */
    Map<String, CardResult> collectionIdentities(Set<String> ids) {
        Map<String, CardResult> result = new HashMap<>();
        List<String> keys = new ArrayList<>(ids);
        SQLiteDatabase db = getReadableDatabase();
        // Query in batches to stay below SQLite's bound-parameter limit.
        for (int offset = 0; offset < keys.size(); offset += 400) {
            // For example 950 ids are queried as 0–399, 400–799 and 800–949.
            List<String> part = keys.subList(offset, Math.min(offset + 400, keys.size()));
            // Builds exactly one "?" per id in this batch, matching the array bound below.
            String placeholders = String.join(",", Collections.nCopies(part.size(), "?"));
            try (Cursor rows = db.rawQuery(
                    "SELECT id,name,set_name,number,language,finish,rarity,section " +
                    "FROM card WHERE id IN (" + placeholders + ")",
                    part.toArray(new String[0]))) {
                while (rows.moveToNext()) {
                    result.put(rows.getString(0), new CardResult(
                            rows.getString(0), rows.getString(1), rows.getString(2),
                            rows.getString(3), rows.getString(4), rows.getString(5),
                            rows.getString(6), rows.getString(7),
                            Collections.emptyList(), Collections.emptyList()));
                }
            }
        }
        return result;
    }

    /**
     * The English rows are added first, and neither optional step can stop the index from being
     * returned. Both optional readers catch failures outside their loops, so an error partway
     * through keeps every entry added before it and skips the rest.
     */
    CardScan.Index scannerIndex() {
        CardScan.Index index = new CardScan.Index();
        try (Cursor rows = getReadableDatabase().rawQuery(
                "SELECT id, name, set_name, number FROM card "
                        + "WHERE language='English' ORDER BY set_name, number",
                null)) {
            while (rows.moveToNext()) {
                index.add(rows.getString(0), rows.getString(1),
                        rows.getString(2), rows.getString(3));
            }
        }
        // Identity hints are optional; a failure to read them is only logged.
        try {
            JSONObject identities = CardmarketExport.readIdentities(context);
            Iterator<String> ids = identities.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject identity = identities.optJSONObject(id);
                if (identity != null) index.addIdentity(id, identity.optString("identity"));
            }
        } catch (IOException | JSONException unavailable) {
            Log.w("BinderBeast", "Scanner text hints unavailable", unavailable);
        }
        // Artwork fingerprints are optional too; each line is "id<TAB>encoded visual".
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("scanner-art.tsv"),
                        StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of 2 keeps any further tabs inside the encoded field, and a line without
                // a tab is skipped.
                String[] fields = line.split("\t", 2);
                if (fields.length == 2) {
                    index.addVisual(fields[0], CardVisuals.decode(fields[1]));
                }
            }
        } catch (IOException | IllegalArgumentException unavailable) {
            Log.w("BinderBeast", "Scanner artwork catalogue unavailable",
                    unavailable);
        }
        return index;
    }

    /**
     * Runs one query per id in input order plus two history queries for each found card. Ids with
     * no catalogue row are dropped, so the result can be shorter than the input and positions need
     * not line up. A repeated id yields a repeated result.
     */
    List<CardResult> scanResults(String[] ids) {
        SQLiteDatabase db = getReadableDatabase();
        List<CardResult> results = new ArrayList<>();
        for (String id : ids) {
            try (Cursor cursor = db.rawQuery(
                    "SELECT name,set_name,number,language,finish,rarity,section,"
                            + "EXISTS(SELECT 1 FROM remote_art WHERE card_id=card.id), "
                            + "COALESCE((SELECT set_name FROM related_card WHERE card_id=card.id),'') "
                            + "FROM card WHERE id=?", new String[]{id})) {
                if (cursor.moveToFirst()) {
                    results.add(new CardResult(id, cursor.getString(0), cursor.getString(1),
                            cursor.getString(2), cursor.getString(3), cursor.getString(4),
                            cursor.getString(5), cursor.getString(6), history(db, id, "EU"),
                            history(db, id, "US"), cursor.getInt(7) != 0,
                            cursor.getString(8)));
                }
            }
        }
        return results;
    }

    /**
     * Returns one card's observations for one market, oldest day first; an unknown card or market
     * gives an empty list.
     */
    private List<CardResult.PricePoint> history(
        SQLiteDatabase db, String printingId, String market
    ) {
        List<CardResult.PricePoint> points = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(
            "SELECT day, amount_minor FROM observation " +
            "WHERE card_id = ? AND market = ? ORDER BY day",
            new String[]{printingId, market})) {
            while (cursor.moveToNext()) {
                points.add(new CardResult.PricePoint(cursor.getString(0), cursor.getInt(1)));
            }
        }
        return points;
    }
}
