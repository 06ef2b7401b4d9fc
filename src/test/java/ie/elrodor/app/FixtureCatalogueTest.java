/*
 * Checks FixtureCatalogue.find against the fixture printings, opening the catalogue through the
 * test application's context and closing it with try-with-resources. Every token of a query must
 * match, whatever its order, case or spacing, and a blank query returns all eleven printings. The
 * test also checks what a result carries: set name, related set, remote-art flag and full EU and
 * US price histories. Last, it checks that collectionCards keeps every saved history point.
 */
package ie.elrodor.app;

import static ie.elrodor.app.OfflineUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FixtureCatalogue.find: every token must appear, in any order and case; what a result carries. */
@RunWith(RobolectricTestRunner.class)
public class FixtureCatalogueTest {
    @Test
    public void findMatchesEveryTokenInAnyOrder() throws Exception {
        try (FixtureCatalogue catalogue = new FixtureCatalogue(context())) {
            // A query of spaces alone has no tokens, so nothing filters and all 11 printings come
            // back.
            assertEquals(11, catalogue.find("  ").size());
            assertEquals(Arrays.asList(PIKACHU, PIKACHU_REVERSE, SKY_PIKACHU), ids(catalogue.find(" Pika  CHU ")));
            // The tokens hit different fields here: set name, number and card name. Together they
            // narrow the results to the full-art printing.
            assertEquals(Arrays.asList(UMBREON_FULL_ART), ids(catalogue.find("BLACK 170 umbreon")));
            // Each token matches some printing, but no printing matches both, so the result is
            // empty.
            assertTrue(catalogue.find("umbreon gengar").isEmpty());

            CardResult promo = catalogue.find("svp").get(0);
            assertEquals("Black Star Promos|Pitch Black|false", promo.set + "|" + promo.relatedSet + "|" + promo.remoteArt);
            CardResult gengar = catalogue.find("094/165").get(0);
            // An expected "|true" means relatedSet is an empty string, since a null would
            // concatenate as "null".
            assertEquals("|true", gengar.relatedSet + "|" + gengar.remoteArt);
            CardResult umbreon = catalogue.find("012/165 standard").get(0);
            assertEquals(UMBREON, umbreon.id);
            // The points come oldest day first, with amounts as whole minor units.
            assertEquals("2025-05-01 410, 2025-05-02 425, 2025-05-03 398, 2025-05-04 440, 2025-05-05 450",
                    umbreon.eu.stream().map(point -> point.day + " " + point.amountMinor)
                            .collect(Collectors.joining(", ")));
            assertEquals(5, umbreon.us.size());
            // The workspace's cards carry every saved point, not only the latest.
            JSONArray cards = catalogue.collectionCards();
            int points = 0;
            for (int i = 0; i < cards.length(); i++) {
                if (cards.getJSONObject(i).getString("id").equals(UMBREON))
                    points = cards.getJSONObject(i).getJSONObject("history").getJSONArray("EU").length();
            }
            assertEquals(5, points);
        }
    }

    /**
     * Maps the results to their ids and keeps find's order, so the assertions also check ordering.
     */
    private static List<String> ids(List<CardResult> results) {
        return results.stream().map(result -> result.id).collect(Collectors.toList());
    }
}
