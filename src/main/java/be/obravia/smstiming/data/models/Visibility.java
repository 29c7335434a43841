/*
 * Converts visibility levels to and from integer codes equal to their declaration position.
 */
package be.obravia.smstiming.data.models;

public enum Visibility {
    MeOnly, FriendsOnly, Everyone;

    public static int parse(Visibility visibility) {
        return visibility.ordinal();
    }

    public static Visibility parse(int visibility) {
        // Codes outside 0..2, such as 5, default to Everyone.
        return visibility >= 0 && visibility < Visibility.values().length ? Visibility.values()[visibility] : Everyone;
    }
}
