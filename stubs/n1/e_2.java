// Stand-in for the Google Mobile Ads SDK, which can't be had here: the supertype of its native-ad templates (obfuscated name kept, real name unknown).
package n1;

public interface e_2 {
}
