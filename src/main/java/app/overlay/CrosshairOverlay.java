/*
 * Map overlay that draws a plus-shaped crosshair at the centre of the map view on each non-shadow
 * pass, each line crossSize pixels end to end, rebuilt into one reused path and stroked with an
 * anti-aliased paint.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.osmdroid.views.MapView;

import org.osmdroid.views.overlay.Overlay;
import app.astro2.SystemUtils;

public class CrosshairOverlay extends Overlay {

    private final Path crossPath;
    public final Paint crossPaint;
    protected MapView mapView;
    public int crossSize;

    public CrosshairOverlay(MapView mapView) {
        super(mapView.getContext());
        crossSize = 50;
        this.crossPath = new Path();
        this.mapView = mapView;
        this.crossPaint = new Paint();
        // Width zero gives Android's hairline stroke, one pixel wide at any scale.
        this.crossPaint.setStrokeWidth(0.0f);
        this.crossPaint.setColor(1073741824);
        this.crossPaint.setAntiAlias(true);
        this.crossPaint.setStyle(Paint.Style.STROKE);
    }

    public CrosshairOverlay(MapView mapView, int crosshairSize) {
        this(mapView);
        this.mapView = mapView;
        // The size is multiplied by the value from SystemUtils.getDensity and truncated, so 30
        // with 1.5 gives 45.
        this.crossSize = (int) (crosshairSize * SystemUtils.getDensity(mapView.getContext()));
    }

    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if(shadow){
            return;
        }

        this.crossPath.rewind();
        // Integer halves: a 1081-wide view centres at 540, and size 50 gives a line from 515 to
        // 565.
        this.crossPath.moveTo(mapView.getWidth() / 2 - crossSize / 2, mapView.getHeight()/ 2);
        this.crossPath.lineTo(mapView.getWidth() / 2 + crossSize / 2, mapView.getHeight()/ 2);
        this.crossPath.moveTo(mapView.getWidth() / 2, mapView.getHeight()/ 2 - crossSize / 2);
        this.crossPath.lineTo(mapView.getWidth() / 2, mapView.getHeight()/ 2 + crossSize / 2);
        canvas.drawPath(this.crossPath, this.crossPaint);
    }
}
