// Stand-in for the result type of the outside library ResultSource came from (unknown, not served).
package app.parcel;

public final class SourceResult {
}
