package ie.elrodor.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the screen tests share: finding views by their text, tapping them and waiting. */
final class OfflineUi {
    // Printings of tools/catalogue.sql.
    static final String PITCH_BLACK = "caec1283-ab6d-5995-b17e-9f3566e8cf6b";
    static final String UMBREON = "cd22667b-badb-4c7e-a275-25ca8e12a172";
    static final String UMBREON_REVERSE = "62228c4e-e8b0-4a14-9d40-f8ff0f59c576";
    static final String UMBREON_STAFF = "16c6d498-bb8f-4b30-b5a1-07151c94b4c1";
    static final String PIKACHU = "77cc72dd-9cb7-4b52-b3f1-ffe33c8a12b7";
    static final String PIKACHU_REVERSE = "11b127d4-49da-427c-91e6-e9485c854944";
    static final String GENGAR = "be245948-32be-4044-a548-1a75bec8312d";
    static final String HOUNDOUR = "7fa80c64-e5b4-4a5d-93cf-924f50a3c386";
    static final String UMBREON_FULL_ART = "22789cd4-61fc-4120-80e5-a3cd02aa6a4e";
    static final String GENGAR_PROMO = "74e34eb2-7876-4aaf-a19a-07c4446dd6a5";
    static final String SKY_PIKACHU = "a53e29f0-1a31-4b2b-918c-eda6df45936f";

    private OfflineUi() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The local store, empty. CollectionStore keeps one helper per account for the whole process,
     * and under Robolectric that outlives each test's application and data folder; dropping the
     * cached helpers makes this test's store open in this test's own folder.
     */
    static CollectionStore freshStore() {
        try {
            Field cached = CollectionStore.class.getDeclaredField("STORES");
            cached.setAccessible(true);
            Map<?, ?> stores = (Map<?, ?>) cached.get(null);
            synchronized (CollectionStore.class) {
                for (Object store : stores.values()) ((CollectionStore) store).close();
                stores.clear();
            }
        } catch (ReflectiveOperationException unexpected) {
            throw new AssertionError(unexpected);
        }
        return CollectionStore.get(context());
    }

    /** A catalogue printing, read through the app's own catalogue. */
    static CardResult printing(String id) {
        try (FixtureCatalogue catalogue = new FixtureCatalogue(context())) {
            return catalogue.scanResults(new String[] {id}).get(0);
        }
    }

    /**
     * Shown views under root whose text equals text; a trailing "*" matches the start only and a
     * leading one the end only.
     */
    static List<TextView> all(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    private static void collect(View view, String text, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (text.endsWith("*") ? shown.startsWith(text.substring(0, text.length() - 1))
                    : text.startsWith("*") ? shown.endsWith(text.substring(1))
                    : shown.equals(text)) found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** Waits up to ten seconds, running the main looper, until text shows on the activity. */
    static TextView find(Activity activity, String text) {
        return await(() -> {
            List<TextView> found = all(activity.getWindow().getDecorView(), text);
            return found.isEmpty() ? null : found.get(0);
        }, text);
    }

    /** Taps the view showing text, or the nearest clickable view holding it. */
    static void tap(Activity activity, String text) {
        View view = find(activity, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the view with this content description. */
    static void press(Activity activity, String description) {
        await(() -> {
            ArrayList<View> found = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(found, description,
                    View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return found.isEmpty() ? null : found.get(0);
        }, description).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the field with this hint. */
    static void type(View root, String hint, String text) {
        if (root instanceof EditText && hint.contentEquals(((EditText) root).getHint())) {
            ((EditText) root).setText(text);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                type(((ViewGroup) root).getChildAt(i), hint, text);
            }
        }
    }

    /** The dialog showing now, once its title is title. */
    static AlertDialog dialog(String title) {
        return await(() -> {
            AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return shown != null && shown.isShowing()
                    && title.contentEquals(shadowOf(shown).getTitle()) ? shown : null;
        }, "dialog " + title);
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static void button(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks the item labelled label from a list dialog. */
    static void choose(AlertDialog dialog, String label) {
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(label)) {
                shadowOf(dialog).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("No item " + label);
    }

    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T> T await(Supplier<T> probe, String what) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            T found = probe.get();
            if (found != null) return found;
            if (System.currentTimeMillis() > end) fail("Not shown: " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException stop) {
                throw new AssertionError(stop);
            }
        }
    }
}
