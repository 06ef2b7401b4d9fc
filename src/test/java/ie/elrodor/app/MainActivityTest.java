package ie.elrodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher activity starts and shows the home page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherShowsTheHomePage() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = home.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, "Open card scanner", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertTrue(hasSearchBox(root));
    }

    private static boolean hasSearchBox(View view) {
        if (view instanceof EditText) {
            return "Search name or card number".contentEquals(((EditText) view).getHint());
        }
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasSearchBox(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }
}
