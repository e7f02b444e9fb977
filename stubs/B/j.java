/*
 * Stand-in for a shrunken notification-compat class that no registry serves under this name: the
 * expanded big-text style, with the one member Overlay sets.
 */
package B;

public final class j {
    /** The big text. */
    public CharSequence k;

    public j(int kind, boolean unused) { }
}
