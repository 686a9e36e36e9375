// Stand-in for the Google Mobile Ads SDK, which can't be had here: its internal video-controller interface (obfuscated name kept, real name unknown).
package j1;

public interface m2_2 {
}
