package com.norrerel.jamaica.lang;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.realtime.Affinity;

/**
 * Reads sets of processors from system properties. A set is written in braces, with processor
 * numbers and ranges separated by commas, e.g. "{0,2-3}"; a list of sets is written one set after
 * the other, optionally separated by commas, e.g. "{0,1},{2}".
 */
final class AffinityParser {

    private AffinityParser() {
    }

    /**
     * @return one affinity per set of spec, in order.
     * @throws IllegalArgumentException if spec is not a list of one or more sets.
     */
    static Affinity[] asAffinities(String spec) {
        if (spec == null) {
            throw new IllegalArgumentException("no processor sets given");
        }
        List<Affinity> result = new ArrayList<Affinity>();
        int pos = 0;
        int length = spec.length();
        while (true) {
            pos = skipBlanks(spec, pos);
            int open = pos;
            // A blank or empty spec fails here, so at least one set is required; a trailing comma,
            // as in "{0},", fails here as well.
            if (open >= length || spec.charAt(open) != '{') {
                throw new IllegalArgumentException("'{' expected at " + open + " in \"" + spec + "\"");
            }
            // Sets do not nest; the first '}' after the '{' ends the set.
            int close = spec.indexOf('}', open);
            if (close < 0) {
                throw new IllegalArgumentException("'}' missing in \"" + spec + "\"");
            }
            // An empty set "{}" is refused: its inside splits into one empty item, which is a bad
            // processor number.
            result.add(Affinity.generate(parseSet(spec.substring(open + 1, close), spec)));
            pos = skipBlanks(spec, close + 1);
            if (pos >= length) {
                break;
            }
            // The comma between sets is optional: "{0}{1}" and "{0},{1}" both give two sets.
            if (spec.charAt(pos) == ',') {
                pos++;
            }
        }
        return result.toArray(new Affinity[result.size()]);
    }

    /**
     * @return the affinity of a single set such as "{0,1}".
     * @throws IllegalArgumentException if spec is not exactly one set.
     */
    static Affinity asAffinity(String spec) {
        Affinity[] affinities = asAffinities(spec);
        if (affinities.length != 1) {
            throw new IllegalArgumentException("one processor set expected: \"" + spec + "\"");
        }
        return affinities[0];
    }

    private static int skipBlanks(String s, int pos) {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    /**
     * The processors of the inside of one set, e.g. "0, 2-3".
     */
    private static BitSet parseSet(String inside, String spec) {
        BitSet processors = new BitSet();
        // Limit -1 keeps empty items, so "0,,1" or "0," fail instead of the empty item being
        // skipped.
        for (String item : inside.split(",", -1)) {
            item = item.trim();
            // The search starts at 1, so "-1" is read as a number and refused as negative rather
            // than taken as a range with an empty start.
            int dash = item.indexOf('-', 1);
            try {
                if (dash < 0) {
                    processors.set(processor(item));
                } else {
                    int from = processor(item.substring(0, dash).trim());
                    int to = processor(item.substring(dash + 1).trim());
                    if (from > to) {
                        throw new IllegalArgumentException("empty range " + item + " in \"" + spec + "\"");
                    }
                    // The end of BitSet.set is exclusive: "2-3" gives from 2 and to+1 = 4, setting
                    // processors 2 and 3.
                    processors.set(from, to + 1);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad processor number \"" + item + "\" in \"" + spec + "\"");
            }
        }
        return processors;
    }

    private static int processor(String number) {
        int n = Integer.parseInt(number);
        if (n < 0) {
            // A negative number is reported through the same path as text that is not a number.
            throw new NumberFormatException(number);
        }
        return n;
    }
}
