/*
 * Draws the eclipse as an Android view: a sun disc of pixel radius radius, a disc in ringColor for
 * the covering body that is offset along vertexAngle by an amount set by obscuration, and a thin
 * arc close to totality, with a sun bitmap on black above 0.998. setSolution and updateSolution
 * copy magnitude, minorRatio and vertexAngle from an EclipseResult, set shadowColor through
 * setBackgroundColor and then setBackgroundTransparency, and invalidate so onDraw repaints. Size,
 * offsets and scale are static, so every instance shares them, and onMeasure requests an exact
 * size derived from them.
 */
package app.astro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import app.astro2.AstronomyMath;

public class EclipseView extends View {

    /**
     * Resource id decoded by loadBitmap; any exception while decoding or scaling turns
     * imageEnabled off.
     */
    public static int sunImageResource;
    /**
     * Sun disc radius in pixels; it also sets the bitmap size and the measured size.
     */
    public static int radius = 70;
    public static int offsetX = 0, offsetY = 0;

    public static double scaleX = 1.2, scaleY = 1.2;
    final int ringColor = 0xe02b2b38;
    final int diskColor = 0xffd3c47e;
    final double fullThreshold = 0.999;
    final double partialThreshold = 0.98;
    public static String logTag = "LanmeVex";
    /**
     * Holds the magnitude from setSolution, not the percent from computeObscuration; the
     * constructor's -10 keeps onDraw from drawing discs until a solution arrives.
     */
    public double obscuration, minorRatio = 1.0;
    public double vertexAngle = 0.7;
    public int shadowColor = 0xff000000;
    public boolean imageEnabled = true;
    Bitmap sunBitmap = null;

    public EclipseView(Context context) {
        super(context);
        obscuration = -10.0;

    }
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and asks for exactly offset plus scaled diameter: radius 70
        // and scale 1.2 give 168 pixels.
        final int desiredWidth = View.MeasureSpec.makeMeasureSpec((int) (offsetX+scaleX*radius*2), View.MeasureSpec.EXACTLY);
        final int desiredHeight = View.MeasureSpec.makeMeasureSpec((int)( offsetY+scaleY*radius*2), View.MeasureSpec.EXACTLY);
        super.onMeasure(desiredWidth, desiredHeight);
    }
    public static void setOffsetY(int offsetY){
        // Stores what remains after the scaled diameter, so onMeasure then yields the given size:
        // 200 with scale 1.2 and radius 70 stores 32.
        EclipseView.offsetY = (int) (offsetY-scaleY*radius*2);
    }
    public static void setOffsetX(int offsetX){
        EclipseView.offsetX = (int) (offsetX-scaleX*radius*2);
    }
    public static void setScale(int imageWidth){
        // Only scaleX follows imageWidth; scaleY keeps its current value.
        scaleX = 1.0*imageWidth/(radius*2);

    }
    public void loadBitmap() {
        try {
            Matrix matrix = new Matrix();

            matrix.postScale(radius/150f, radius/150f);
            Bitmap decoded = BitmapFactory.decodeResource(getResources(), sunImageResource);
            // Four times radius is twice the disc diameter; onDraw centres the bitmap on the disc.
            sunBitmap=Bitmap.createScaledBitmap(decoded,4*radius, 4*radius, true);
        }catch (Exception ex){
            imageEnabled = false;
            ex.printStackTrace();
        }
    }

    public static int withAlpha(int color, int alpha ) {
        // Replaces the top byte: withAlpha(0xffd3c47e, 0x80) gives 0x80d3c47e.
        return ((alpha & 0xff) << 24) | (color & 0x00ffffff);
    }

    /**
     * A null solution changes nothing. For contactState 2 the background uses the magnitude capped
     * at 0.90; updateBg false uses 0.0, the brightest colour. setBackgroundColor must come before
     * setBackgroundTransparency because it resets alpha to 0xff.
     */
    public void setSolution(EclipseResult sol, boolean updateBg, boolean update) {
        if (sol == null) return;
        obscuration = sol.magnitude;
        minorRatio = sol.minorRatio;
        vertexAngle = sol.vertexAngle;
        double d = sol.magnitude;
        if (sol.contactState == 2)
            d = 0.90;
        if (updateBg) {
            setBackgroundColor(Math.min(sol.magnitude, d));
        } else
            setBackgroundColor(0.0);
        d = obscuration;
        if (update)
            setBackgroundTransparency(d);
        invalidate();
    }


    // Returns 0 and the two intersection points of the circles, or a negative code when there are none
    public static int circleIntersection(double center1[], double r1, double center2[], double r2, double pointR[], double pointS[]) {
        double dx = center2[0] - center1[0], dy = center2[1] - center1[1];
        
        // Calculate the euclidian distance between the two points
        double d = Math.sqrt(dx * dx + dy * dy);
        
        // Check for solvability
        if (d > r1 + r2)
            return -1;
        if (Math.abs(d) < 1e-8)
            return -2;
        if (Math.abs(r2 - r1) > d)
            return -3;

        // a is the distance from center1 along the centre line to the common chord and p is half
        // that chord. Example: centres (0,0) and (6,0) with radii 5 and 5 give a 3, p 4, and
        // points (3,4) and (3,-4).
        double a = (r1 * r1 - r2 * r2 + d * d) / (2.0 * d);
        double p = Math.sqrt(r1 * r1 - a * a);

        double x0 = a * dx / d, y0 = p * dy / d, x1 = a * dy / d, y1 = p * dx / d;

        pointR[0] = center1[0] + x0 - y0;
        pointR[1] = center1[1] + x1 + y1;
        pointS[0] = center1[0] + x0 + y0;
        pointS[1] = center1[1] + x1 - y1;
        return 0;
    }
    /**
     * Strokes the part of the sun's outline from the angle of pointR to that of pointS, where the
     * outline meets the inner disc.
     */
    void drawAnnularArc(int x, int y, double cX, double cY, double cR, Canvas canvas) {

        double pointR[] = new double[2], pointS[] = new double[2];
        double centerX = x, centerY = y;
        double center[] = new double[]{centerX, centerY};
        double moonCenter[] = new double[]{cX, cY};

        int intersectionType = circleIntersection(center, radius, moonCenter, cR, pointR, pointS);
        if (intersectionType < 0)
            Log.d(logTag, "circleIntersection: " + intersectionType + "  " + obscuration);
        if (intersectionType == 0) {
            // Start angle and sweep of the arc between the two intersection points
            float startAngle = (float) AstronomyMath.modulo(Math.toDegrees(Math.atan2(pointR[1] - centerY, pointR[0] - centerX)), 360);
            float sweepAngle = (float) AstronomyMath.modulo(Math.toDegrees(Math.atan2(pointS[1] - centerY, pointS[0] - centerX)), 360) - startAngle;
            // Keeps the sweep within 0..360 so the arc runs from pointR to pointS.
            if (sweepAngle < 0) {
                sweepAngle = sweepAngle + 360.0f;
                Log.d(logTag, "Switch angle:");
            }
            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setAntiAlias(true);

            float strokeWidth = 2;

            // Between 0.98 and 0.99 the factor rises from 0 to 1 and then stays 1; alpha and
            // stroke width follow it, so 0.985 gives 0.5, alpha 127 and width 1.
            double fillFactor = 1;
            if (obscuration < 0.99)
                fillFactor = (obscuration - 0.98) * 2/(1.00 - 0.98);
            else
                fillFactor = 1;

            int alpha = (int) (255 * fillFactor);
            strokeWidth = (float) (2 * fillFactor);
           
            p.setStrokeWidth(strokeWidth);
             p.setColor(withAlpha(diskColor, alpha));
            canvas.drawArc(new RectF(x - radius, y - radius, x + radius, y + radius), startAngle, sweepAngle, false, p);
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap is loaded on the first draw, once resources are reachable through the view.
        if (sunBitmap==null&&imageEnabled){
            loadBitmap();
        }
        int sx = radius, sy = radius;

        // innerRadius is the inner disc radius in pixels.
        double innerRadius = minorRatio * sx;
        // The disc centre lies one scaled radius in from the offset origin.
        double at = sx * scaleX;
        double ao = sy * scaleY;

        int cX = (int) at;
        int cY = (int) ao;

        int x = cX + offsetX;
        int y = cY + offsetY;
        int right = x + cX;
        int bottom = y + cY;
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        canvas.clipRect(offsetX, offsetY, right + offsetX, bottom + offsetY);
        // With the image available, black and the bitmap are drawn first; at obscuration 1 or more
        // the shadow fill below is skipped, so the bitmap stays visible.
        if (obscuration > 0.998&&imageEnabled) {
            p.setColor(0xff000000);
            canvas.drawRect(offsetX, offsetY, offsetX + right, offsetY + bottom, p);
            canvas.drawBitmap(sunBitmap, x - sunBitmap.getWidth()/2, y - sunBitmap.getHeight()/2, null);
        }
        if (obscuration < 1||!imageEnabled) {
            p.setColor(shadowColor);
            canvas.drawRect(offsetX, offsetY, right + offsetX, bottom + offsetY, p);
        }
        // This range excludes the constructor's -10, so nothing is drawn before a solution is set.
        if (obscuration > -1&&obscuration <2){
            if ((radius> 0)) {


                // The offset from the sun centre is (1 - 2*obscuration)*radius + innerRadius.
                // Obscuration 0 puts the discs just touching, and 0.5 puts the offset at innerRadius.
                double x1 = x - Math.sin(vertexAngle) * ((1 - obscuration * 2 ) * radius + innerRadius);
                double y1 = y - Math.cos(vertexAngle) * ((1 - obscuration * 2 ) * radius + innerRadius);
                // At obscuration 1 or more with the image, the sun disc is drawn black so the
                // bitmap shows only around it.
                p.setColor(obscuration<1||!imageEnabled?diskColor:0xff000000);
              canvas.drawCircle(x, y, radius, p);
                p.setColor(ringColor);
                canvas.drawCircle((float) x1, (float) y1, (float) innerRadius, p);

              if (obscuration <=1&&obscuration >partialThreshold)
                    drawAnnularArc(x, y, x1, y1, innerRadius, canvas);

            }

        }
    }
    

    public void setBackgroundColor(double magnitude) {
        // dp = 1 - magnitude^8. magnitude 0.9 gives dp 0.5695 and colour 0xff1b2448. magnitude <= 0
        // gives 0xff304080.
        if (magnitude < 1) {
            double dp = 1.0;
            if (magnitude > 0.0) {
                dp = magnitude * magnitude;
                dp = dp * dp;
                dp = 1.0 - dp * dp;
            }
            // Each channel is scaled separately and masked to its own byte, so dp 1 gives 0x30,
            // 0x40 and 0x80; magnitude 1 or more gives opaque black.
            int ip = (int) (0x300000 * dp);
            ip = ip & 0x00ff0000;
            int ip2 = (int) (0x4000 * dp);
            ip2 = ip2 & 0x0000ff00;
            int ip3 = (int) (0x80 * dp);
            ip3 = ip3 & 0x000000ff;
            ip = 0x00000000 | ip | ip2 | ip3;
            ip |= 0xff000000;
            shadowColor = ip;
        } else {
            shadowColor = 0xff000000;
        }
    }

    /**
     * Alpha stays 255 except for dp in [0.999, 1), where it falls linearly: dp 0.9995 gives 127.
     */
    public void setBackgroundTransparency( double dp) {
        int ai = 0xff;
        if ((dp >= fullThreshold) && dp < 1.0) {
            ai = 0xff & (int) ((1.0 - dp) / (1.0 - fullThreshold) * 255);
        }
        shadowColor =  EclipseView.withAlpha(shadowColor, ai);
    }


    /**
     * Always applies the transparency step, unlike setSolution with update false.
     */
    public void updateSolution(EclipseResult sol, boolean updateBg) {
        setSolution(sol, updateBg, true);
    }

}
