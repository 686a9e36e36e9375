/*
 * Supplies a Kotlin flow of SourceResult values through load.
 */
package app.parcel;

import kotlinx.coroutines.flow.Flow;

public interface ResultSource {
  Flow<SourceResult> load();
}
