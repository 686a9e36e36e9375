/*
 * Draws a line through geographic points on an osmdroid map and reports taps near it. setPoints
 * stores points as E6 latitude and longitude, adding great-circle points when geodesic is set;
 * projectPoints then turns pending entries into projected pixels in place. draw converts them to
 * screen pixels, splits segments crossing the map's wrap edges and paints the path directly or
 * through a shared bitmap, while tap handling measures the touch against the same segments.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.GeometryMath;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.overlay.OverlayWithIW;
import app.overlay.core.TapListener;

/**
 * The first pointCount entries of points hold projected pixel coordinates, overwritten in place.
 * Later entries and all of rawPoints hold raw latitude/longitude E6 values.
 */
public class PolylineOverlay extends OverlayWithIW {
    public static String TAG = "BmpPolyline";
    /**
     * Static, so all instances share one bitmap; draw replaces it when its size no longer matches
     * the view.
     */
    public static Bitmap cacheBitmap = null;
    public ArrayList<Point> points;
    public ArrayList<Point> rawPoints;
    /**
     * projectPoints moves it forward, reprojectAll recounts from zero, and isNearTouch tests only
     * segments below it.
     */
    public int pointCount;
    protected boolean geodesic;
    protected Paint paint;
    public String title;
    private final Path path;
    private final Rect segmentBB;
    /**
     * E6 latitude and longitude of each setPoints input, without the added great-circle points.
     */
    private int[][] coords;
    public boolean wrapAround = false;
    /** Taps on the line are handled only while this is set. */
    public boolean clickable = true;
    public String id;
    /** Gets the tapped point; by default it opens the line's info window there. */
    public TapListener listener = (line, point, offsetX, offsetY) -> {
        if (line.getInfoWindow() != null)
            line.getInfoWindow().open(line, point, offsetX, offsetY);
    };

    // scratch variables
    final private Point scratch1 = new Point();
    final private Point scratch2 = new Point();
    
    /**
     * Twice the signed area of the triangle i, j, k; it is zero when k lies on the line through i
     * and j.
     */
    private double crossProduct(Point i, Point j, Point k) {
        return (double) (j.x - i.x) * (k.y - i.y) - (double) (j.y - i.y) * (k.x - i.x);
    }

    private double distance(Point i, Point j) {
        return Math.sqrt(((double) (i.x - j.x) * (i.x - j.x)) + ((double) (i.y - j.y) * (i.y - j.y)));
    }

    /**
     * Dot of the vector from i to j with the one from j to k, positive when k lies past j going
     * from i: i (0,0), j (10,0), k (15,0) gives 50.
     */
    private double dotProduct(Point i, Point j, Point k) {
        return (double) (j.x - i.x) * (k.x - j.x) + (double) (j.y - i.y) * (k.y - j.y);
    }

    /**
     * Distance from k to the line through i and j or, with segment set, to the part between them,
     * using the nearer end when k lies past it. Example: i (0,0), j (10,0), k (5,3) gives 30 / 10
     * = 3; k (15,3) gives about 5.83 to j.
     */
    private double distanceToSegment(Point i, Point j, Point k, boolean segment) {
        double length = distance(i, j);
        if (length == 0) {
            return distance(i, k);
        }

        double cp = crossProduct(i, j, k) / length;

        if (segment) {
            double dp = dotProduct(i, j, k);
            if (dp > 0) {
                return distance(j, k);
            }

            dp = dotProduct(j, i, k);
            if (dp > 0) {
                return distance(i, k);
            }
        }

        return Math.abs(cp);
    }

    /**
     * Appends parts points strictly between the ends via addPoint: d is the haversine central
     * angle, and each f = i / (parts + 1) is placed by spherical interpolation of the ends' unit
     * vectors, so parts 2 gives f 1/3 and 2/3 and parts 0 adds none.
     */
    protected void addGreatCirclePoints(GeoPoint startGP,
                                        GeoPoint endGP, int parts) {
        double lat1 = startGP.getLatitude() * 0.01745329238474369;
        double lon1 = startGP.getLongitude() * 0.01745329238474369;
        double lat2 = endGP.getLatitude() * 0.01745329238474369;
        double lon2 = endGP.getLongitude() * 0.01745329238474369;

        double d = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((lat1 - lat2) / 2), 2) +
                Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon1 - lon2) / 2), 2)));
        double bearing = Math.atan2(Math.sin(lon1 - lon2)
                        * Math.cos(lat2), Math.cos(lat1) * Math.sin(lat2) -
                        Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon1 - lon2));

        double fLat, fLon;
        double A, B, x, y, z;
        for (int i = 1; i <= parts; i++) {
            double f = 1.0 * i / (parts + 1);
            A = Math.sin((1 - f) * d) / Math.sin(d);
            B = Math.sin(f * d) / Math.sin(d);
            x = A * Math.cos(lat1) * Math.cos(lon1) + B * Math.cos(lat2) * Math.cos(lon2);
            y = A * Math.cos(lat1) * Math.sin(lon1) + B * Math.cos(lat2) * Math.sin(lon2);
            z = A * Math.sin(lat1) + B * Math.sin(lat2);

            fLon = Math.atan2(y, x);
            fLat = Math.atan2(z, Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)));
            // Back to degrees, times a million and truncated, to match the E6 storage.
            addPoint((int) (fLat * 57.295780181884766 * 1E6), (int) (fLon * 57.295780181884766 * 1E6));
        }
    }

    public PolylineOverlay(Context context) {
        super(context);

        title = "";
        path = new Path();
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(10.0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        segmentBB = new Rect();

        clearPoints();
        
        coords = new int[0][2];
        
        geodesic = false;
    }

    /**
     * A hit is within the full stroke width, so at width 10 a touch 10 pixels away counts; a hit
     * goes to the listener and consumes the event, while a miss or an unclickable line returns
     * false.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        if (!clickable)
            return false;
        GeoPoint touchedGeoPoint = (GeoPoint) mapView.getProjection()
                .fromPixels((int) event.getX(), (int) event.getY());

        boolean touched = isNearTouch(touchedGeoPoint, paint.getStrokeWidth(), mapView);

        if (touched) {
            return handleTap(this, mapView, touchedGeoPoint);
        }

        return touched;
    }

    protected void addGeoPoint(GeoPoint p) {
        addPoint(p.getLatitudeE6(), p.getLongitudeE6());
    }
    
    /**
     * Appends to both lists so they stay index-aligned, with x as latitude; pointCount is
     * unchanged, so the entry waits for projectPoints.
     */
    protected void addPoint(int latE6, int lonE6) {
        points.add(new Point(latE6, lonE6));
        rawPoints.add(new Point(latE6, lonE6));
    }
    
    /**
     * Reprojects only the first raw point and compares it with the first stored entry, giving true
     * when nothing is projected yet. A mismatch makes draw call reprojectAll.
     */
    protected boolean isProjectionCurrent(Projection pj) {
        if (pointCount > 0) {
            Point savedProjectedPoint = new Point(rawPoints.get(0));
            pj.toProjectedPixels(savedProjectedPoint.x, savedProjectedPoint.y, savedProjectedPoint);
            return savedProjectedPoint.equals(points.get(0));
        }
        
        return true;
    }

    protected void clearPoints() {
        points = new ArrayList<>();
        rawPoints = new ArrayList<>();
        pointCount = 0;
    }

    /**
     * Walks projected points as screen-pixel segments; each segment's end in scratch2 becomes the
     * next start in scratch1, so each point converts once. True at the first segment within
     * tolerance, false with under two projected points.
     */
    public boolean isNearTouch(GeoPoint geoPoint, double tolerance, MapView view) {
        Projection pj = view.getProjection();

        projectPoints(pj);

        Point touchPoint = pj.toPixels(geoPoint, null);

        for (int i = 0; i < pointCount - 1; i++) {
            Point p1 = points.get(i);
            if (i == 0) {
                pj.toPixelsFromProjected(p1, scratch1);
            } else {
                scratch1.set(scratch2.x, scratch2.y);
            }

            p1 = points.get(i + 1);
            pj.toPixelsFromProjected(p1, scratch2);

            if (distanceToSegment(scratch1, scratch2, touchPoint, true) <= tolerance) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Converts only entries from pointCount on; entries already projected are not rechecked
     * against pj.
     */
    protected void projectPoints(Projection pj) {
        final int cnt = points.size();
        while (pointCount < cnt) {
            Point savedProjectedPoint = points.get(pointCount);
            pj.toProjectedPixels(savedProjectedPoint.x, savedProjectedPoint.y, savedProjectedPoint);

            pointCount++;
        }
    }

    /**
     * Starts again from the raw E6 values in rawPoints, since the entries in points already
     * hold pixels.
     */
    protected void reprojectAll(Projection pj) {
        pointCount = 0;
        final int cnt = this.points.size();

        while (pointCount < cnt) {
            Point savedProjectedPoint = new Point(rawPoints.get(pointCount));
            pj.toProjectedPixels(savedProjectedPoint.x, savedProjectedPoint.y, savedProjectedPoint);
            this.points.set(pointCount, savedProjectedPoint);

            pointCount++;
        }
    }

    /**
     * With geodesic set, each pair of neighbours gets great-circle points before the later one, so
     * inputs A and B read A, the added points, then B. Nothing is projected until the next draw or
     * tap test.
     */
    public void setPoints(List<GeoPoint> mpoints) {
        clearPoints();
        final int len = mpoints.size();
        coords = new int[len][2];
        for (int i = 0; i < len; i++) {
            GeoPoint p = mpoints.get(i);
            coords[i][0] = p.getLatitudeE6();
            coords[i][1] = p.getLongitudeE6();
            
            if (!geodesic) {
                addGeoPoint(p);
            } else {
                if (i > 0) {
                    GeoPoint from = mpoints.get(i - 1);
                    // One added point per whole 100 km, as distanceTo gives metres: under 100 km
                    // adds none, 250 km adds two.
                    int cnt = from.distanceTo(p) / 100000;
                    addGreatCirclePoints(from, p, cnt);
                }
                addGeoPoint(p);
            }
        }
    }

    public void fireTap(GeoPoint geoPoint) {
        TapListener listener = this.listener;
        if (listener == null) {
            return;
        }
        listener.onTap(this, geoPoint, 0, 0);
    }

    @Override
    public void draw(Canvas curCanvas, MapView mapView, boolean shadow) {
        // Don't do anything if shadow
        if (shadow) {
            return;
        }

        final int cnt = points.size();
        if (cnt < 2) {
            return;
        }

        final Projection pj = mapView.getProjection();
        final int zoom = pj.getZoomLevel();
        // yt*2 is the wrap distance used to shift coordinates below; if MapSize returns 512,
        // points shift by 512.
        final int yt = TileSystem.MapSize(zoom) / 2;
        final int yl = -yt*2;
        // y0 is one pixel above the screen row of the map's bottom edge and yn one map size
        // higher; points above ynp1 move down one map size, so all y values fall within one map
        // height.
        final int y0 = pj.toPixelsFromMercator(0, yt*2, null).y-1;
        final int yn = y0 -yt*2;
        final int ynp1 = yn +1;
        final Rect clipBounds = new Rect(0, 0, mapView.getWidth() - 1, mapView.getHeight() - 1);
        // When the map is rotated, culling uses the box around the rotated screen, so segments
        // that rotation brings into view are kept.
        if( 0 != mapView.getMapOrientation())
            GeometryMath.getBoundingBoxForRotatatedRectangle(clipBounds, mapView.getMapOrientation(), clipBounds);
        final Rect bounds = new Rect(clipBounds);


        projectPoints(pj);
        if( !isProjectionCurrent(pj)){
            reprojectAll(pj);
        }

        Point cursor = pj.toPixelsFromProjected(points.get(0), scratch1);
        path.rewind();

        if (cursor.y < ynp1){
            cursor.y += yt*2;
        }

        boolean pathModified = false;

        for (int i = 1; i < cnt; i++) {
            Point next;
            try {
                next = points.get(i);
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
                return;
            }

            next = pj.toPixelsFromProjected(next, scratch2);

            if (next.y < ynp1){
                next.y+= yt*2;
            }

            // Points within one pixel of the cursor, x and y steps added, are skipped and the
            // cursor stays, so (100,100) then (101,100) merges into the next segment; points on
            // row y0 are always handled.
            if( 1 < Math.abs( next.x - cursor.x)+Math.abs(next.y - cursor.y)
                ||     next.y == y0 || cursor.y == y0 ) {


                // More than half a map apart horizontally, or on opposite sides of y0, means a
                // wrap edge is crossed and the segment is drawn in two pieces.
                if (Math.abs(next.x - cursor.x) > yt
                        || next.y > y0 != cursor.y > y0) {

                    int cx = cursor.x;
                    int cy = cursor.y;
                    int nx = next.x;
                    int ny = next.y;

                    // Example, yt 256, view 400 wide: cursor x 450 and next x 20 differ by 430;
                    // next is left of centre, so the first piece ends at nx 532 and the second
                    // starts at cx -62.
                    if (Math.abs(nx - cx) > yt) {
                        if (next.x < mapView.getWidth() / 2) {
                            nx += yt*2;
                            cx -= yt*2;
                        } else {
                            nx -= yt*2;
                            cx += yt*2;
                        }
                    }

                        // Same split vertically: next moves one map size toward the cursor for the
                        // first piece, and the cursor moves the other way for the second.
                        if ((next.y > y0 || next.y < yn) != cursor.y > y0) {
                            if (next.y > y0) {
                                ny -= yt*2;
                                cy += yt*2;
                            } else {
                                ny += yt*2;
                                cy -= yt*2;
                            }
                        }

                    segmentBB.set(Math.min(cursor.x, nx), Math.min(cursor.y, ny),
                            Math.max(cursor.x, nx), Math.max(cursor.y, ny));

                    if (Rect.intersects(clipBounds, segmentBB)) {
                        path.moveTo(cursor.x, cursor.y);
                        path.lineTo(nx, ny);
                        bounds.union(segmentBB);
                        pathModified = true;
                    }
                    cursor.x = cx;
                    cursor.y = cy;
                }

                segmentBB.set(Math.min(cursor.x, next.x), Math.min(cursor.y, next.y),
                        Math.max(cursor.x, next.x), Math.max(cursor.y, next.y));

                if (Rect.intersects(clipBounds, segmentBB) ) {
                    path.moveTo(cursor.x, cursor.y);
                    path.lineTo(next.x, next.y);
                    bounds.union(segmentBB);
                    pathModified = true;
                }

                cursor.x = next.x;
                cursor.y = next.y;
            }
        }

        if (pathModified) {
            // Paths whose covered box fits within 2048 pixels per side go straight to the canvas;
            // larger ones go through the shared bitmap, which is copied over the whole view.
            if (Math.max(bounds.width(), bounds.height()) <= 2048) {
                curCanvas.drawPath(path, paint);
            } else {
                final Rect wholeCanvasBB= new Rect(0, 0, mapView.getWidth() - 1, mapView.getHeight() - 1) ;

                Bitmap bitmap = cacheBitmap;
                if (cacheBitmap == null || cacheBitmap.getWidth() != mapView.getWidth() ||
                        cacheBitmap.getHeight() != mapView.getHeight()) {
                    bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    cacheBitmap = bitmap;
                    Log.d(TAG, String.format("***** created Bitmap: %d x %d", bitmap.getWidth(),
                            cacheBitmap.getHeight()));
                }
                // The reused bitmap still holds the previous frame's strokes.
                cacheBitmap.eraseColor(Color.TRANSPARENT);

                final Canvas cacheCanvas = new Canvas(cacheBitmap);

                if (0 != mapView.getMapOrientation()) {
                    cacheCanvas.rotate(mapView.getMapOrientation(),
                            mapView.getWidth() / 2,
                            mapView.getHeight() / 2);
                }

                cacheCanvas.drawPath(path, paint);

                // Unrotates the map canvas so the bitmap, drawn already rotated, sits square with
                // the view, then rotates back for whatever draws next.
                if (0 != mapView.getMapOrientation()) {
                    curCanvas.rotate(-mapView.getMapOrientation(),
                            mapView.getWidth() / 2,
                            mapView.getHeight() / 2);
                }
                curCanvas.drawBitmap(cacheBitmap, wholeCanvasBB, wholeCanvasBB, null);

                if (0 != mapView.getMapOrientation()) {
                    curCanvas.rotate(mapView.getMapOrientation(),
                            mapView.getWidth() / 2,
                            mapView.getHeight() / 2);
                }
            }
        }
        // repeat the path one map width/height away so it shows across the wrap
        if (wrapAround && mapView.getHeight() > yt) {
            Path datelinePathLeft = new Path(path);
            datelinePathLeft.offset(yl,0);
            if(yt*2 < mapView.getWidth()) {
                datelinePathLeft.addPath(path, yt*2, 0);
            }
            if(yt*2 < mapView.getHeight() ) {
                // Shifting the combined path drops the side copies one map size down as well.
                datelinePathLeft.addPath(datelinePathLeft,0,  yt*2);
                datelinePathLeft.addPath(path,0,  yt*2);
            }
            datelinePathLeft.addPath(path, 0, yl);
            curCanvas.drawPath(datelinePathLeft, paint);

        }
    }
    
    /**
     * Reports the tap as consumed even when fireTap finds no listener.
     */
    private boolean handleTap(PolylineOverlay line, MapView mapView, GeoPoint tappedGeoPoint) {
        line.fireTap(tappedGeoPoint);
        return true;
    }

    public void setColor(int color) {
        this.paint.setColor(color);
    }

    public void setStrokeWidth(float width) {
        this.paint.setStrokeWidth(width);
    }

    public void setGeodesic(boolean geodesic) {
        this.geodesic = geodesic;
    }
}
