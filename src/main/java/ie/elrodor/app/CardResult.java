package ie.elrodor.app;

import java.time.LocalDate;
import java.util.List;

/**
 * One printing of a card as the catalogue gives it: identity, finish and where it sits in its set,
 * with its EU and US price lists in day order.
 */
final class CardResult {
    final String id;
    final String name;
    final String set;
    final String number;
    final String language;
    final String finish;
    final String rarity;
    final String section;
    final List<PricePoint> eu;
    final List<PricePoint> us;
    /** True when the artwork comes from the server rather than from the packaged images. */
    final boolean remoteArt;
    /** The set this printing is also listed under, or "" when none. */
    final String relatedSet;

    CardResult(String id, String name, String set, String number, String language, String finish,
            String rarity, String section, List<PricePoint> eu, List<PricePoint> us,
            boolean remoteArt, String relatedSet) {
        this.id = id;
        this.name = name;
        this.set = set;
        this.number = number;
        this.language = language;
        this.finish = finish;
        this.rarity = rarity;
        this.section = section;
        this.eu = eu;
        this.us = us;
        this.remoteArt = remoteArt;
        this.relatedSet = relatedSet;
    }

    /**
     * Without the art flag and related set: packaged art, no related set.
     */
    CardResult(String id, String name, String set, String number, String language, String finish,
            String rarity, String section, List<PricePoint> eu, List<PricePoint> us) {
        this(id, name, set, number, language, finish, rarity, section, eu, us, false, "");
    }

    /** One observed price: the day as an ISO date (2024-05-31) and the amount in minor units. */
    static final class PricePoint {
        final LocalDate day;
        final int amountMinor;

        PricePoint(String day, int amountMinor) {
            this.day = LocalDate.parse(day);
            this.amountMinor = amountMinor;
        }
    }
}
