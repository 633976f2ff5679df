/*
 * Expands a compact trie-encoded string into a map from keys to Separator values. Each label ends
 * at one of '&', '?', '!', ':' or ','. Labels are reversed and stacked on a deque, and the joined
 * stack forms the key. '!', '?', ':' or ',' records an entry. '?' or ',' closes the node. Other
 * terminators descend into children until a '?' or ',' follows a child. Example: "ku:oc,?" gives
 * "uk"→PRIVATE and "couk"→PRIVATE. Guava's builder throws IllegalArgumentException on duplicate
 * keys.
 */
package app.parse;

import com.google.common.annotations.GwtCompatible;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Queues;

import java.util.ArrayDeque;

@GwtCompatible
public final class MapParser {
    public static final Joiner joiner;

    // Reads one node starting at start, recursing into its children, and returns the number of characters consumed.
    public static int parseEntry(final ArrayDeque<StringBuilder> path, final String s, final int start, final ImmutableMap.Builder<String, Separator> builder) {
        final int length = s.length();
        char code = '\0';
        int i = start;
        while (i < length) {
            code = s.charAt(i);
            if (code == '&' || code == '?' || code == '!' || code == ':' || code == ',') {
                break;
            }
            ++i;
        }
        // Joiner walks the deque head first, so the newest, deepest label comes first in the key.
        path.push(new StringBuilder(s.subSequence(start, i)).reverse());
        matched:
        {
            if (code == '!' || code == '?' || code == ':' || code == ',') {
                final String join = MapParser.joiner.join(path);
                // An empty key makes no entry, but the node's children are still read.
                if (join.length() > 0) {
                    for (final Separator separator : Separator.values()) {
                        if (separator.firstChar == code || separator.secondChar == code) {
                            builder.put(join, separator);
                            break matched;
                        }
                    }
                    final StringBuilder sb = new StringBuilder(38);
                    sb.append("No enum corresponding to given code: ");
                    sb.append(code);
                    throw new IllegalArgumentException(sb.toString());
                }
            }
        }
        // Steps past the terminator. The child loop then reads until a '?' or ',' follows a child
        // and consumes it.
        ++i;
        if (code != '?' && code != ',') {
            while (i < length) {
                i += parseEntry(path, s, i, builder);
                if (s.charAt(i) == '?' || s.charAt(i) == ',') {
                    ++i;
                    break;
                }
            }
        }
        path.pop();
        return i - start;
    }

    public static ImmutableMap parse(final String s) {
        final ImmutableMap.Builder<String, Separator> builder = ImmutableMap.builder();
        int i = 0;
        final int length = s.length();
        while (i < length) {
            i += parseEntry(Queues.newArrayDeque(), s, i, builder);
        }
        return builder.build();
    }

    static {
        joiner = Joiner.on("");
    }
}
