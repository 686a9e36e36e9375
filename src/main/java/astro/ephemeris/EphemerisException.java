/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package astro.ephemeris;

public class EphemerisException extends Exception {

    public EphemerisException( String s ) { super(s); }
}
