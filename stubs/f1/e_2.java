// Stand-in for the Google Mobile Ads SDK, which can't be had here: its AdChoices content type (obfuscated name kept, real name unknown).
package f1;

public interface e_2 {
}
