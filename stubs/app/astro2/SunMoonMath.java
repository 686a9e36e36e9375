// Stand-in for Google Play services sign-in, which can't be had here: the message type its options observer receives (the name is a wrong rename in the
// first commit; no astronomy here).
package app.astro2;

public final class SunMoonMath {
}
