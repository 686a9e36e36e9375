package app.astro2;

/**
 * Orbital elements of a body that OrbitTracker computes itself (body code 11); no caller supplies
 * any, so it holds none.
 */
public class CelestialBody {
}
