/*
 * Turns cart entries into a Cardmarket Wants List snapshot, saves it under a name the user picks,
 * and shows saved lists so they can be copied to the clipboard. show reads the bundled identity
 * assets, builds the snapshot once, and on confirmation stores its JSON text and opens showList.
 * showSaved reloads that JSON from the store and opens the same view. The snapshot JSON carries
 * three keys, lines, withheld and printings, which showList reads back. Database and parse
 * failures go to failure, which logs them and shows a closable alert.
 */
package ie.elrodor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.text.InputFilter;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CardmarketExport {
    /**
     * Largest number of lines offered in one clipboard copy; longer lists are split into batches
     * of this size in showList.
     */
    private static final int MAX_LINES = 150;

    private CardmarketExport() {}

    static void show(Activity activity, List<CollectionStore.Entry> entries) {
        try {
            // The snapshot is built once, before the dialog opens, so the saved payload reflects
            // the entries as passed in at this moment.
            JSONObject snapshot = snapshot(entries, readIdentities(activity));
            EditText name = new EditText(activity);
            name.setSingleLine(true);
            name.setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});
            name.setHint("List name");
            name.setText("Cardmarket " + LocalDate.now());
            name.selectAll();

            // Counts come from the snapshot arrays. Printings are not counted because every entry
            // lands in printings, whether or not it was withheld.
            String preview = snapshot.getJSONArray("lines").length() + " Cardmarket import lines · "
                    + snapshot.getJSONArray("withheld").length() + " withheld. All selected printings are saved.";
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("Name your Wants List")
                    .setMessage(preview)
                    .setView(name)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Save list", null)
                    .create();
            // The positive click handler is attached after the dialog shows instead of through
            // setPositiveButton, because the builder's handler always dismisses the dialog; this
            // way an empty name leaves the dialog open with an error on the field.
            dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(view -> {
                        String value = name.getText().toString().trim();
                        if (value.isEmpty()) {
                            name.setError("Enter a name");
                            return;
                        }
                        try {
                            CollectionStore store = CollectionStore.get(activity);
                            // The whole snapshot is stored as JSON text and showSaved later parses
                            // it back with new JSONObject, so the key names here and in showList
                            // must stay in step.
                            CollectionStore.SavedList saved = store.saveCardmarketList(value, snapshot.toString());
                            dialog.dismiss();
                            showList(activity, store, saved, snapshot);
                        } catch (SQLiteException error) {
                            failure(activity, "The Wants List could not be saved.", error);
                        }
                    }));
            dialog.show();
        } catch (IOException | JSONException error) {
            failure(activity, "The saved Cardmarket identities could not be loaded.", error);
        }
    }

    static void showSaved(Activity activity, CollectionStore store) {
        try {
            List<CollectionStore.SavedList> lists = store.cardmarketLists();
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                    .setTitle("Cardmarket lists")
                    .setNegativeButton("Close", null);
            if (lists.isEmpty()) {
                dialog.setMessage("Export your cart to save your first Wants List.");
            } else {
                // Item positions in the dialog match indexes in lists, which the click handler
                // uses to pick the saved list.
                String[] names = lists.stream().map(list -> list.name).toArray(String[]::new);
                dialog.setItems(names, (view, index) -> {
                    CollectionStore.SavedList list = lists.get(index);
                    try {
                        // Only the id and name come from the listing; the payload is fetched on
                        // demand, so a bad payload fails only that one list.
                        showList(activity, store, list, new JSONObject(store.cardmarketListPayload(list.id)));
                    } catch (SQLiteException | JSONException error) {
                        failure(activity, "This Wants List could not be opened.", error);
                    }
                });
            }
            dialog.show();
        } catch (SQLiteException error) {
            failure(activity, "Saved Wants Lists could not be loaded.", error);
        }
    }

    /**
     * Shared error path: logs under the app tag with the stack trace, then shows the message in a
     * one-button alert.
     */
    private static void failure(Activity activity, String message, Exception error) {
        Log.w("BinderBeast", message, error);
        new AlertDialog.Builder(activity)
                .setTitle("Cardmarket lists")
                .setMessage(message)
                .setPositiveButton("Close", null)
                .show();
    }

    /**
     * Builds one lookup object keyed by entry id. The JSON asset supplies records that may hold an
     * identity and a reason. Each tab-separated line of the TSV asset then adds or replaces a
     * record holding only an identity, so a TSV key also present in the JSON drops that record's
     * reason.
     */
    static JSONObject readIdentities(Context context) throws IOException, JSONException {
        StringBuilder json = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("cardmarket-wants.json"), StandardCharsets.UTF_8))) {
            // readLine strips line breaks, which the JSON parse does not need.
            String line;
            while ((line = reader.readLine()) != null) json.append(line);
        }
        JSONObject identities = new JSONObject(json.toString());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("cardmarket-connected.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 2 splits at the first tab only, so an identity may itself contain
                // tabs; a line without any tab gives one field and is skipped.
                String[] fields = line.split("\t", 2);
                if (fields.length == 2) {
                    identities.put(fields[0], new JSONObject().put("identity", fields[1]));
                }
            }
        }
        return identities;
    }

    /**
     * Merges entries that map to the same Cardmarket identity into one quantity line and records
     * each entry that cannot be exported as a readable withheld note.
     */
    private static JSONObject snapshot(List<CollectionStore.Entry> entries, JSONObject identities)
            throws JSONException {
        // Insertion order keeps lines in the order their identity first appeared among the
        // entries.
        Map<String, Long> quantities = new LinkedHashMap<>();
        JSONArray withheld = new JSONArray();
        for (CollectionStore.Entry entry : entries) {
            JSONObject record = identities.optJSONObject(entry.id);
            String identity = record == null ? "" : record.optString("identity");
            // An entry is withheld when no identity is known or its quantity is outside 1 to
            // 1,000,000.
            if (identity.isEmpty() || entry.quantity < 1 || entry.quantity > 1_000_000) {
                // With no record the note says so; with a record, its own reason text is used,
                // falling back to the quantity-limit text when it has none.
                String reason = record == null
                        ? "No saved Cardmarket identity."
                        : record.optString("reason", "Quantity exceeds the import limit.");
                withheld.put(entry.name + " · " + entry.number + " · " + entry.finish + "\n" + reason);
                continue;
            }
            quantities.merge(identity, (long) entry.quantity, Long::sum);
        }
        JSONArray lines = new JSONArray();
        for (Map.Entry<String, Long> row : quantities.entrySet()) {
            // The limit is checked again on the merged total: 600,000 plus 500,000 for one
            // identity gives 1,100,000, which is withheld as a whole rather than emitted.
            if (row.getValue() <= 1_000_000) {
                lines.put(row.getValue() + "x " + row.getKey());
            } else {
                withheld.put(row.getKey() + "\nCombined quantity exceeds the import limit.");
            }
        }
        // Every entry is recorded by id with its quantity, withheld or not; an id repeated in
        // entries keeps the last quantity.
        JSONObject printings = new JSONObject();
        for (CollectionStore.Entry entry : entries) {
            printings.put(entry.id, entry.quantity);
        }
        return new JSONObject()
                .put("lines", lines)
                .put("withheld", withheld)
                .put("printings", printings);
    }

    /**
     * Returns an empty list for a missing array, so a payload without that key still opens.
     */
    private static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                values.add(array.optString(index));
            }
        }
        return values;
    }

    /**
     * Shows one saved list as a count note, the ready lines, then the withheld notes, with buttons
     * to go back to showSaved, to delete after confirmation, or to copy. Each nested dialog that
     * closes reopens this view or the saved-list picker, so the user lands on a screen rather than
     * back on the activity.
     */
    private static void showList(Activity activity, CollectionStore store, CollectionStore.SavedList list, JSONObject snapshot) {
        List<String> lines = strings(snapshot.optJSONArray("lines"));
        List<String> withheld = strings(snapshot.optJSONArray("withheld"));
        String note = lines.size() + " Wants List lines · " + withheld.size()
                + " withheld.\nFoil, language and condition preferences are set in Cardmarket after pasting.";
        String preview = note + "\n\n" + (lines.isEmpty() ? "No lines are ready to copy." : String.join("\n", lines));
        if (!withheld.isEmpty()) preview += "\n\nWithheld from export\n" + String.join("\n\n", withheld);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(list.name)
                .setMessage(preview)
                .setNegativeButton("Back", (view, which) -> showSaved(activity, store))
                .setNeutralButton("Delete list", (view, which) -> new AlertDialog.Builder(activity)
                        .setTitle("Delete " + list.name + "?")
                        .setNegativeButton("Cancel", (value, choice) -> showList(activity, store, list, snapshot))
                        .setPositiveButton("Delete", (value, choice) -> {
                            try {
                                store.removeCardmarketList(list.id);
                                showSaved(activity, store);
                            } catch (SQLiteException error) {
                                failure(activity, "This Wants List could not be deleted.", error);
                            }
                        })
                        .show());
        // No copy button is added when nothing is exportable.
        if (!lines.isEmpty()) {
            if (lines.size() <= MAX_LINES) {
                dialog.setPositiveButton("Copy list", (view, which) -> copy(activity, lines));
            } else {
                dialog.setPositiveButton("Copy batch", (view, which) -> {
                    // Ceiling division: 151 lines give (151 + 149) / 150 = 2 batches, and 300
                    // lines give exactly 2.
                    int count = (lines.size() + MAX_LINES - 1) / MAX_LINES;
                    String[] labels = new String[count];
                    for (int index = 0; index < count; index++) {
                        labels[index] = "Batch " + (index + 1);
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle("Cardmarket allows 150 lines per list")
                            .setItems(labels, (picker, batch) -> {
                                // For batch index 1 with 151 lines, start is 150 and end is
                                // min(300, 151) = 151, so the last batch holds a single line.
                                int start = batch * MAX_LINES;
                                int end = Math.min(start + MAX_LINES, lines.size());
                                copy(activity, lines.subList(start, end));
                                // Choosing an item closes the picker, so the list view is reopened
                                // for copying the next batch.
                                showList(activity, store, list, snapshot);
                            })
                            .setNegativeButton("Back", (picker, batch) -> showList(activity, store, list, snapshot))
                            .show();
                });
            }
        }
        dialog.show();
    }

    /**
     * Lines are joined with newlines, one want per line, and replace whatever the clipboard held.
     */
    private static void copy(Activity activity, List<String> lines) {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("Cardmarket Wants List", String.join("\n", lines)));
        Toast.makeText(activity, "Cardmarket list copied.", Toast.LENGTH_SHORT).show();
    }
}
