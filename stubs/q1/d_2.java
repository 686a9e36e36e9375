// Stand-in for the Google Mobile Ads SDK, which can't be had here: a video-controller type of its native ads (obfuscated name kept, real name unknown).
package q1;

public interface d_2 {
}
