package ie.elrodor.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CardScan {
    /**
     * Set codes that may lead a collector number; SVP precedes SV and HGSS precedes H, so the
     * longer code is tried first in the alternation.
     */
    private static final String PREFIX =
            "MEP|MEE|SCAV|SVP|SWSH|HGSS|GG|TG|SV|RC|XY|BW|SL|SH|DP|SM|H";
    /**
     * A plain fraction such as "045/198" or "45 | 198": a numerator of one to three characters and
     * a denominator of two or three, neither touching another letter or digit, so "SV045/198" is
     * left to PREFIXED_FRACTION.
     */
    private static final Pattern NUMBER = Pattern.compile(
            "(?<![A-Z0-9])([0-9OIL]{1,3})\\s*[/|]\\s*([0-9OIL]{2,3})(?![A-Z0-9])");
    /**
     * Either MEP or MEE before a two- or three-character number, as in "MEP-05", or B, R or G
     * before RGB, as in "G/RGB".
     */
    private static final Pattern SPECIAL = Pattern.compile(
            "(?<![A-Z0-9])(?:(MEP|MEE)\\s*[-:]?\\s*([0-9OIL]{2,3})|([BRG])\\s*/?\\s*RGB)(?![A-Z0-9])");
    /**
     * A prefixed fraction such as "TG05/TG30" or "TG05/30"; group 3 holds the denominator's own
     * code only when one is printed.
     */
    private static final Pattern PREFIXED_FRACTION = Pattern.compile(
            "(?<![A-Z0-9])(" + PREFIX + ")\\s*([0-9OIL]{1,3})\\s*[/|]\\s*(?:(" + PREFIX + ")\\s*)?"
                    + "([0-9OIL]{1,3})(?![A-Z0-9])");
    /** The number holds at least one real digit, so a set code such as "SVI" is not a promo. */
    private static final Pattern PROMO_NUMBER = Pattern.compile(
            "(?<![A-Z0-9])(" + PREFIX + ")\\s*[-:]?\\s*(?=[OIL]*[0-9])([0-9OIL]{1,3})(?![A-Z0-9])");
    /**
     * A fraction whose numerator carries an A or B suffix, such as "12A/100".
     */
    private static final Pattern ALTERNATE_FRACTION = Pattern.compile(
            "(?<![A-Z0-9])([0-9OIL]{1,3})([AB])\\s*[/|]\\s*([0-9OIL]{2,3})(?![A-Z0-9])");
    /**
     * Combining marks left by NFD decomposition, removed so accented letters compare as plain
     * ones.
     */
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern NON_WORD = Pattern.compile("[^A-Z0-9]+");
    /**
     * Straight and curly apostrophes, deleted rather than spaced so a possessive stays one word.
     */
    private static final Pattern APOSTROPHES = Pattern.compile("['’‘]");

    private CardScan() {
    }

    /**
     * Printings are filed by canonical collector key, by numerator and by printing id. Every
     * collection keeps insertion order.
     */
    static final class Index {
        /**
         * Collector key, or "classic" for every classic printing, mapped to the printings filed at
         * that number, keyed by set, raw collector number and title word form.
         */
        private final Map<String, Map<String, Candidate>> cards = new LinkedHashMap<>();

        /**
         * Returns the one printing at a collector location read in the text whose title appears
         * whole, or else within one edit; null when no read number is indexed, no title fits, or
         * two printings fit equally well.
         */
        Match match(String source) {
            String normalised = normalized(source);
            String scanned = " " + words(normalised) + " ";
            Set<String> locations = collectorLocations(normalised);
            Candidate found = null;
            boolean wholeTitle = false;
            boolean ambiguous = false;
            for (String location : locations) {
                Map<String, Candidate> candidates = cards.get(location);
                if (candidates == null) continue;
                for (Candidate candidate : candidates.values()) {
                    boolean complete = scanned.contains(" " + candidate.words + " ");
                    boolean close = complete || nearTitle(scanned, candidate.words);
                    if (!close) continue;
                    // A whole-title hit replaces an earlier near hit and clears ambiguity; a near
                    // hit after a whole one is ignored. Example: near A, near B, whole C gives C;
                    // whole C then whole D gives null.
                    if (found == null || complete && !wholeTitle) {
                        found = candidate;
                        wholeTitle = complete;
                        ambiguous = false;
                    } else if (wholeTitle == complete && found != candidate) {
                        ambiguous = true;
                    }
                }
            }
            return found == null || ambiguous ? null : new Match(found, wholeTitle);
        }

        // Reads the title together with the collector line; when no indexed
        // number is found there, tries repaired readings of the collector line.
        Match collectorMatch(String title, String collector) {
            Match whole = match(title + "\n" + collector);
            // Only an exact reading returns here; a near-title reading falls through to the repair
            // attempts below.
            if (whole != null && whole.exact) return whole;
            String line = normalized(collector);
            // A number that is already indexed needs no repair.
            if (collectorLocations(line).stream().anyMatch(cards::containsKey)) return null;
            // A trailing 0 or O read right after a three-digit denominator is
            // split off and the reading retried.
            String separatedRarity = line.replaceAll(
                    "(?<![A-Z0-9])([0-9OIL]{1,3}\\s*[/|]\\s*[0-9OIL]{3})[O0](?![A-Z0-9])",
                    "$1 ");
            // Example: "12/1980" becomes "12/198 " and is matched again together with the title.
            Match rarityRecovery = match(title + "\n" + separatedRarity);
            if (rarityRecovery != null && rarityRecovery.exact) return rarityRecovery;
            // Reads two three-character runs with an optional separator as numerator and
            // denominator, so "045198" or "045 198" is retried as "045/198", which
            // collectorLocations turns into "45/198".
            Pattern joined = Pattern.compile(
                    "(?<![A-Z0-9])([0-9OIL]{3})\\s*[/|]?\\s*([0-9OIL]{3})(?![A-Z0-9])");
            Matcher readings = joined.matcher(line);
            Match result = null;
            while (readings.find()) {
                Match candidate = match(title + "\n" + readings.group(1) + "/" + readings.group(2));
                if (candidate == null || !candidate.exact) continue;
                // Every exact reading must name the same printing group; readings that name
                // different cards give null instead of a pick.
                if (result == null || result.sameCard(candidate)) {
                    result = candidate;
                } else {
                    return null;
                }
            }
            return result;
        }

        // Numerator is authoritative only among cards whose title was literally
        // recognised; attack words confirm, and artwork decides what remains.
        Match nameNumberMatch(String title, String collector, byte[] live) {
            return nameNumberMatch(title, collector, live, true);
        }

        Match fractionNameMatch(String text, byte[] artwork) {
            return nameNumberMatch(text, text, artwork, false);
        }

        /**
         * Looks printings up by numerator alone through byNumerator, so a misread denominator does
         * not hide the card. The candidates whose whole title appears are then narrowed by promo
         * code, then attack words, then artwork.
         */
        private Match nameNumberMatch(String title, String collector, byte[] live,
                                      boolean bareAllowed) {
            String scanned = " " + words(title) + " ";
            String line = normalized(collector);
            Set<String> numerators = new LinkedHashSet<>();
            // Only a digit is barred before the numerator, so "SV12/" still yields "12", and an A
            // or B suffix is kept, as in "12A".
            Matcher fraction = Pattern.compile("(?<![0-9])([0-9OIL]{1,3})([AB]?)\\s*[/|]")
                    .matcher(line);
            while (fraction.find()) {
                numerators.add(digits(fraction.group(1)) + fraction.group(2));
            }
            // A promo code that was read becomes mandatory: only printings whose collector key
            // starts with one of the read codes stay, so "SVP 12" keeps keys starting with SVP.
            Set<String> required = new LinkedHashSet<>();
            Matcher promo = PROMO_NUMBER.matcher(line);
            while (promo.find()) {
                numerators.add(digits(promo.group(2)));
                required.add(promo.group(1));
            }
            // Bare numbers count only when allowed and no fraction or promo
            // number was read.
            if (bareAllowed && numerators.isEmpty()) {
                Matcher bare = Pattern.compile("(?<![0-9])([0-9]{1,3})([AB]?)(?![0-9])").matcher(line);
                while (bare.find()) numerators.add(digits(bare.group(1)) + bare.group(2));
            }

            Set<Candidate> readCards = new LinkedHashSet<>();
            for (String numerator : numerators) {
                for (Candidate candidate : byNumerator.getOrDefault(numerator, Collections.emptyList())) {
                    if (!scanned.contains(" " + candidate.words + " ")) continue;
                    if (!required.isEmpty() && required.stream().noneMatch(prefix ->
                            candidate.collector != null && candidate.collector.startsWith(prefix))) continue;
                    readCards.add(candidate);
                }
            }
            if (readCards.size() == 1) return new Match(readCards.iterator().next(), true);
            if (readCards.isEmpty()) return null;

            Set<Candidate> spoken = new LinkedHashSet<>();
            for (Candidate candidate : readCards) {
                // A printing counts as spoken only with at least two attack words, all present in
                // the title text. One spoken printing wins outright; several replace the field for
                // the artwork step.
                boolean complete = candidate.attackWords.size() >= 2;
                for (String word : candidate.attackWords) {
                    if (!scanned.contains(" " + word + " ")) {
                        complete = false;
                        break;
                    }
                }
                if (complete) spoken.add(candidate);
            }
            if (spoken.size() == 1) return new Match(spoken.iterator().next(), true);
            if (!spoken.isEmpty()) readCards = spoken;
            Candidate best = null;
            // A candidate without any stored artwork key keeps this value and so always fails the
            // threshold below.
            int firstDistance = 161;
            int secondDistance = 161;
            for (Candidate candidate : readCards) {
                int distance = 161;
                for (byte[] stored : candidate.visuals) distance = Math.min(distance, CardVisuals.distance(live, stored));
                if (distance < firstDistance) {
                    best = candidate;
                    secondDistance = firstDistance;
                    firstDistance = distance;
                } else {
                    secondDistance = Math.min(secondDistance, distance);
                }
            }
            // The best distance must be at most 27 and lead the runner-up by at least 9: distances
            // 12 and 25 give the first card, while 12 and 18 give null.
            return best == null || firstDistance > 27 || secondDistance - firstDistance < 9
                    ? null : new Match(best, true);
        }

        /**
         * Numerator text such as "45" or "12A" mapped to printings in the order they were first
         * added; each printing is listed once.
         */
        private final Map<String, List<Candidate>> byNumerator = new LinkedHashMap<>();

        // Returns the single card name supported either by its title plus all of
        // its attack words, or by its artwork; empty when none or several are.
        String corroboratedTitle(String proposed, String evidence, byte[] live) {
            String candidateName = " " + words(proposed) + " ";
            String evidenceName = " " + words(evidence) + " ";
            // The artwork match reads both texts together, so its collector-number filter also
            // uses numbers found in the evidence.
            Match artwork = visualMatch(proposed + "\n" + evidence, live);
            String supported = "";
            for (Candidate candidate : groups) {
                if (!candidateName.contains(" " + candidate.words + " ")) continue;
                boolean attack = candidate.attackWords.size() >= 2;
                for (String word : candidate.attackWords) {
                    if (!evidenceName.contains(" " + word + " ")) {
                        attack = false;
                        break;
                    }
                }
                boolean title = evidenceName.contains(" " + candidate.words + " ")
                        || nearTitle(evidenceName, candidate.words);
                boolean visual = artwork != null && artwork.group.equals(candidate.group);
                // A printing named in the proposal counts when all of its two or more attack words
                // and its title (exactly or within one edit) are in the evidence, or when the
                // artwork match names this very group.
                if (!(attack && title) && !visual) continue;
                // Printings that share one name agree; a second, different name ends the search
                // with an empty string.
                if (!supported.isEmpty() && !supported.equals(candidate.name)) return "";
                supported = candidate.name;
            }
            return supported;
        }

        // Picks the candidate whose artwork is clearly closest among the titles
        // read in the text. 161 exceeds the largest possible distance of 160 bits.
        Match visualMatch(String source, byte[] live) {
            String normalised = normalized(source);
            Set<String> numerators = new LinkedHashSet<>();
            Set<String> candidateNumbers = collectorLocations(normalised);
            boolean hasCandidateNumber = candidateNumbers.stream().anyMatch(cards::containsKey);
            Matcher readNumbers = NUMBER.matcher(normalised);
            while (readNumbers.find()) numerators.add(digits(readNumbers.group(1)));
            String scanned = " " + words(normalised) + " ";
            Candidate best = null;
            int firstDistance = 161;
            int secondDistance = 161;
            for (Candidate candidate : groups) {
                if (!scanned.contains(" " + candidate.words + " ")) continue;
                // Classic printings share one location, so they are checked by numerator against
                // the plain fractions read. Others are checked by collector key, but only when the
                // text holds some indexed key, so an unreadable number excludes nothing.
                if (candidate.classic
                        ? !numerators.isEmpty() && !numerators.contains(digits(candidate.number))
                        : hasCandidateNumber && !candidateNumbers.contains(candidate.collector)) continue;
                int distance = 161;
                for (byte[] stored : candidate.visuals) distance = Math.min(distance, CardVisuals.distance(live, stored));
                if (distance < firstDistance) {
                    best = candidate;
                    secondDistance = firstDistance;
                    firstDistance = distance;
                } else {
                    secondDistance = Math.min(secondDistance, distance);
                }
            }
            return best == null || firstDistance > 27 || secondDistance - firstDistance < 9
                    ? null : new Match(best, false);
        }

        /**
         * True when any indexed title word form appears as whole words in the text.
         */
        boolean hasTitle(String title) {
            String scanned = " " + words(title) + " ";
            for (String indexed : words) {
                if (scanned.contains(" " + indexed + " ")) return true;
            }
            return false;
        }

        /**
         * Adds a printing's attack text as corroborating words for its Candidate; ids not yet
         * added through add are ignored.
         */
        void addIdentity(String printingId, String attacks) {
            Candidate candidate = byId.get(printingId);
            if (candidate == null) return;
            // Parenthesised text is dropped; the remaining words outside the
            // title identify the card.
            String withoutBrackets = attacks.replaceAll("\\([^)]*\\)", " ");
            // Title words and one-character words are skipped. Example: "Quick Strike (20) Tackle"
            // adds QUICK, STRIKE and TACKLE. Every id of one group feeds the same set, so words
            // from each id accumulate.
            Set<String> titleWords = new LinkedHashSet<>(Arrays.asList(candidate.words.split(" ")));
            for (String word : words(withoutBrackets).split(" ")) {
                if (word.length() > 1 && !titleWords.contains(word))
                    candidate.attackWords.add(word);
            }
        }

        /**
         * Tries artwork first; otherwise accepts the single candidate whose title and all of at
         * least two attack words appear, limited to the read keys when an indexed key was read.
         * Two such candidates give null, and exact is false either way.
         */
        Match evidenceMatch(String source, byte[] live) {
            Match visual = visualMatch(source, live);
            if (visual != null) return visual;
            String scanned = " " + words(source) + " ";
            Set<String> locations = collectorLocations(normalized(source));
            boolean numberRead = locations.stream().anyMatch(cards::containsKey);
            Candidate found = null;
            for (Candidate candidate : groups) {
                if (!scanned.contains(" " + candidate.words + " ")
                        || candidate.attackWords.size() < 2
                        || (numberRead && !locations.contains(candidate.collector))) continue;
                boolean visible = true;
                for (String word : candidate.attackWords) {
                    if (!scanned.contains(" " + word + " ")) {
                        visible = false;
                        break;
                    }
                }
                if (!visible) continue;
                if (found != null) return null;
                found = candidate;
            }
            if (found == null) return null;
            return new Match(found, false);
        }

        /**
         * Names of every set with at least one indexed printing, in first-seen order,
         * comma-separated.
         */
        String coverage() {
            return String.join(", ", sets);
        }

        // Word forms of every indexed title.
        private final Set<String> words = new LinkedHashSet<>();
        private final Set<String> sets = new LinkedHashSet<>();
        /**
         * Every distinct printing group in insertion order; the visual, evidence and title checks
         * scan all of it.
         */
        private final Set<Candidate> groups = new LinkedHashSet<>();
        /**
         * Printing id to its group; several ids may share one Candidate.
         */
        private final Map<String, Candidate> byId = new LinkedHashMap<>();
        /**
         * Printings with an unrecognised collector number are dropped unless they belong to the
         * classic set, whose printings all share the single "classic" location.
         */
        void add(String printingId, String name, String set, String collector) {
            String key = collectorKey(collector);
            boolean classic = set.equals("30th Classic Collection");
            if (key == null && !classic) return;
            sets.add(set);
            String fullName = words(name);
            words.add(fullName);
            // Printings with the same set, raw collector number and title word form collapse into
            // one Candidate that collects all their ids.
            String card = set + "|" + collector + "|" + fullName;
            Map<String, Candidate> locationCards = cards.computeIfAbsent(
                    classic ? "classic" : key, ignored -> new LinkedHashMap<>());
            Candidate record = locationCards.computeIfAbsent(card, ignored -> new Candidate(
                    name, set, collector, card, classic, key));
            groups.add(record);
            // Each printing is indexed once by its first numeral and any A/B variant.
            if (record.ids.isEmpty()) {
                // Only real digits are read from the raw collector number: "045/198" files under
                // "45" and "12A/100" under "12A"; a number with no digit is not filed here.
                Matcher numeral = Pattern.compile("([0-9]{1,3})([AB]?)").matcher(collector);
                if (numeral.find()) byNumerator.computeIfAbsent(digits(numeral.group(1))
                        + numeral.group(2), ignored -> new ArrayList<>()).add(record);
            }
            record.ids.add(printingId);
            byId.put(printingId, record);
        }

        /**
         * Keys are appended, not replaced; matching uses the smallest distance over all of them.
         * Unknown ids are ignored.
         */
        void addVisual(String printingId, byte[] visual) {
            Candidate record = byId.get(printingId);
            if (record != null) record.visuals.add(visual);
        }
    }

    /**
     * number is the collector number as given, collector its canonical key (null for a classic
     * printing whose number is unrecognised), group the set|collector|title identity used for
     * equality, and words the title word form.
     */
    private static final class Candidate {
        final String name;
        final String set;
        final String number;
        final String group;
        final boolean classic;
        final String collector;
        final String words;
        final List<String> ids = new ArrayList<>();
        final List<byte[]> visuals = new ArrayList<>();
        final Set<String> attackWords = new LinkedHashSet<>();
        Candidate(String name, String set, String number, String group, boolean classic, String collector) {
            this.name = name;
            this.set = set;
            this.number = number;
            this.group = group;
            this.classic = classic;
            this.collector = collector;
            this.words = CardScan.words(name);
        }
    }

    /**
     * A snapshot of a Candidate. exact is true for a whole-title or numerator-backed match and
     * false for near-title, artwork or attack-word matches; confirmPrinting is set for classic
     * printings, which share one location.
     */
    static final class Match {
        final String name;
        final String set;
        final String number;
        private final String group;
        final String[] ids;
        final boolean exact;
        final boolean confirmPrinting;
        Match(Candidate card, boolean exact) {
            this.name = card.name;
            this.set = card.set;
            this.number = card.number;
            this.group = card.group;
            this.ids = card.ids.toArray(new String[0]);
            this.exact = exact;
            this.confirmPrinting = card.classic;
        }

        /**
         * Two matches name the same card when their group strings are equal, even if built from
         * different Candidate objects.
         */
        boolean sameCard(Match other) {
            return other != null && group.equals(other.group);
        }
    }

    // Canonical key of a printed collector number, or null when it is not recognised.
    private static String collectorKey(String value) {
        // Forms are tried in a fixed order against the whole string: "045/198" gives "45/198",
        // "MEP 05" gives "MEP 5", "G RGB" gives "G/RGB", "TG05/30" gives "TG5/TG30", "012A/100"
        // gives "12A/100", and "SVP-012" gives "SVP 12".
        String normalised = normalized(value);
        Matcher fraction = NUMBER.matcher(normalised);
        if (fraction.matches()) {
            return digits(fraction.group(1)) + "/" + digits(fraction.group(2));
        }
        Matcher special = SPECIAL.matcher(normalised);
        if (special.matches()) {
            return special.group(1) == null
                    ? special.group(3) + "/RGB"
                    : special.group(1) + " " + digits(special.group(2));
        }
        Matcher prefixedFraction = PREFIXED_FRACTION.matcher(normalised);
        if (prefixedFraction.matches()) return prefixedFractionKey(prefixedFraction);
        Matcher alternate = ALTERNATE_FRACTION.matcher(normalised);
        if (alternate.matches()) {
            return digits(alternate.group(1)) + alternate.group(2) + "/" + digits(alternate.group(3));
        }
        Matcher promo = PROMO_NUMBER.matcher(normalised);
        if (promo.matches()) return promo.group(1) + " " + digits(promo.group(2));
        return null;
    }

    /**
     * Without a denominator code the numerator's code is repeated, so "TG05/30" and "TG05/TG30"
     * share the key "TG5/TG30".
     */
    private static String prefixedFractionKey(Matcher match) {
        return match.group(1) + digits(match.group(2)) + "/"
                + (match.group(3) == null ? match.group(1) : match.group(3)) + digits(match.group(4));
    }

    /**
     * Gathers every key form found anywhere in the text, in the formats collectorKey produces, so
     * they can be looked up in the index. One reading can yield several keys: "TG 05/30" gives
     * both "5/30" and "TG5/TG30". Only the RGB forms of SPECIAL are collected; an MEP or MEE
     * number arrives through PROMO_NUMBER in the same "MEP 5" form.
     */
    private static Set<String> collectorLocations(String normalised) {
        Set<String> values = new LinkedHashSet<>();
        Matcher fraction = NUMBER.matcher(normalised);
        while (fraction.find()) {
            values.add(digits(fraction.group(1)) + "/" + digits(fraction.group(2)));
        }
        Matcher prefixedFraction = PREFIXED_FRACTION.matcher(normalised);
        while (prefixedFraction.find()) values.add(prefixedFractionKey(prefixedFraction));
        Matcher alternate = ALTERNATE_FRACTION.matcher(normalised);
        while (alternate.find()) {
            values.add(digits(alternate.group(1)) + alternate.group(2)
                    + "/" + digits(alternate.group(3)));
        }
        Matcher promo = PROMO_NUMBER.matcher(normalised);
        while (promo.find()) values.add(promo.group(1) + " " + digits(promo.group(2)));
        Matcher special = SPECIAL.matcher(normalised);
        while (special.find()) if (special.group(3) != null) values.add(special.group(3) + "/RGB");
        return values;
    }

    private static String digits(String run) {
        return Integer.toString(Integer.parseInt(run
                .replace('O', '0').replace('I', '1').replace('L', '1')));
    }

    /**
     * Uppercases in the root locale and turns fraction and fullwidth slashes into "/", so "é"
     * compares as "E" and "12⁄100" as "12/100".
     */
    private static String normalized(String value) {
        return MARKS.matcher(Normalizer.normalize(value, Normalizer.Form.NFD))
                .replaceAll("").toUpperCase(Locale.ROOT)
                .replace('⁄', '/').replace('／', '/');
    }

    // Uppercase, accent-free words separated by single spaces.
    private static String words(String value) {
        // Example: "Café's Hat-Trick" becomes "CAFES HAT TRICK".
        String stripped = APOSTROPHES.matcher(normalized(value)).replaceAll("");
        return NON_WORD.matcher(stripped).replaceAll(" ").trim();
    }

    // Joins each run of as many scanned words as the title has and accepts one
    // edit against the title without spaces. Titles shorter than seven letters
    // must be read exactly.
    private static boolean nearTitle(String scanned, String title) {
        String compact = title.replace(" ", "");
        if (compact.length() < 7) return false;
        String[] words = scanned.trim().split(" ");
        // Example: title "GREAT BALL" against the words "GRFAT BALL" joins the pair to
        // "GRFATBALL", one substitution from "GREATBALL", so it is near.
        int width = title.split(" ").length;
        for (int start = 0; start + width <= words.length; start++) {
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < width; i++) joined.append(words[start + i]);
            if (oneEdit(compact, joined.toString())) return true;
        }
        return false;
    }

    /**
     * Reports whether two strings differ by at most one substitution, insertion or deletion. After
     * the swap the first argument is never the longer, so an unequal length is handled by skipping
     * a character of observed.
     */
    private static boolean oneEdit(String expected, String observed) {
        if (Math.abs(expected.length() - observed.length()) > 1) return false;
        if (expected.length() > observed.length()) return oneEdit(observed, expected);
        int e = 0, o = 0, edits = 0;
        while (e < expected.length() && o < observed.length()) {
            if (expected.charAt(e) == observed.charAt(o)) {
                e++;
                o++;
                continue;
            }
            if (++edits > 1) return false;
            if (expected.length() == observed.length()) e++;
            o++;
        }
        // A character left at the end of the longer string counts as the one edit: "ABC" against
        // "ABCD" ends with no edits and one character left, so true.
        return edits + observed.length() - o <= 1;
    }

}
