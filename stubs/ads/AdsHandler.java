package ads;

/**
 * Stand-in for the ad service's handler type, which LanmeVexFree only declares a field of.
 * Nothing is loaded or shown.
 */
public class AdsHandler {
}
