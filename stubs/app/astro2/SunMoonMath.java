// Stand-in for Google Play services sign-in, which can't be had here: the message type its options observer receives (despite its name, it holds no
// astronomy).
package app.astro2;

public final class SunMoonMath {
}
