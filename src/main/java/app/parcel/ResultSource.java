package app.parcel;

import app.flow.Flow;

/**
 * Supplies SourceResult values through the Flow returned by load.
 */
public interface ResultSource {
  Flow<SourceResult> load();
}
