package ie.elrodor.app;

import android.content.Context;

/**
 * The card search that MainActivity holds: the bundled catalogue, opened on first use and closed
 * with the activity.
 */
final class CardLookup extends FixtureCatalogue {
    CardLookup(Context context) {
        super(context);
    }
}
