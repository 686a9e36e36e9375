/*
 * Fills the map's info bubble for a tapped item. open records where the bubble opens, then onOpen
 * writes the title and snippet and adds or hides a coordinates line built from that point. Markers
 * go through the base class, and any other item, or any item when alternate is set, has its text
 * written straight into the views. The flags alternate and compact and the coordFormat string are
 * read on every opening, so changing them affects the next bubble shown.
 */
package app.overlay;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.eclipsedroidfree.R;

import org.osmdroid.compatibility.OsmMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import app.astro2.LocationUtils;

/**
 * The info bubble of the map's markers and lines: osmdroid's MarkerInfoWindow showing the item's
 * title and snippet, and below them the coordinates of the point where the bubble opened.
 */
public class MarkerStyle extends MarkerInfoWindow {
    public static String tag = "MarkerStyle";
    /** Angle format of the coordinates line, as LocationUtils.formatLatLon takes it. */
    public String coordFormat = "dms1";
    /** Shows any item, marker or line, by its title and snippet only, with no marker image. */
    public boolean alternate;
    /** Leaves the coordinates line out. */
    public boolean compact;
    /** Where the bubble was last opened: the marker's position or the tapped point of a line. */
    public GeoPoint position;

    public MarkerStyle(int layoutResId, OsmMapView mapView) {
        super(layoutResId, mapView);
    }

    @Override
    public void open(Object item, GeoPoint position, int offsetX, int offsetY) {
        // Stored before super.open so that onOpen, which runs as the window opens, formats this
        // opening's point and not the previous one.
        this.position = position;
        super.open(item, position, offsetX, offsetY);
    }

    @Override
    public void onOpen(Object item) {
        if (item instanceof Marker && !alternate) {
            super.onOpen(item);
        } else {
            // MarkerInfoWindow takes only markers; lines are shown through their title and snippet.
            OverlayWithIW overlay = (OverlayWithIW) item;
            ((TextView) mView.findViewById(R.id.bubble_title)).setText(overlay.getTitle());
            ((TextView) mView.findViewById(R.id.bubble_description)).setText(overlay.getSnippet());
            mView.findViewById(R.id.bubble_image).setVisibility(View.GONE);
        }
        TextView coordinates = (TextView) mView.findViewById(R.id.bubble_subdescription);
        // The line is hidden when compact is set or no point was recorded. Otherwise it is made
        // visible again, since the same bubble view may have been hidden by an earlier compact
        // opening.
        if (compact || position == null) {
            coordinates.setVisibility(View.GONE);
        } else {
            coordinates.setText(LocationUtils.formatLatLon(position.getLatitude(), position.getLongitude(), coordFormat));
            coordinates.setVisibility(View.VISIBLE);
        }
        Log.d(tag, "MarkerStyle.onOpen " + ((OverlayWithIW) item).getTitle());
    }
}
