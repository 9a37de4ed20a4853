package org.belremex.notepad_shared.api;

/**
 * Immutable holder of two values, either of which may be null.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    private Pair(final F first, final S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> create(final F first, final S second) {
        return new Pair<F, S>(first, second);
    }
}
