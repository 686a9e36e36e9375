/*
 * Checks that an EclipseView solution set without the background update restores a fixed shadow
 * colour after an earlier update darkened it.
 */
package app.astro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EclipseViewTest {

    /** Without the background update (slow animation) the shadow takes the undarkened sky colour. */
    @Test
    public void solutionWithoutBackgroundUpdateResetsTheShadowColour() {
        EclipseView view = new EclipseView(RuntimeEnvironment.getApplication());
        EclipseResult solution = new EclipseResult();
        solution.magnitude = 0.9;
        // The first call, with the background update, leaves the shadow state changed; the second
        // call, without it, must reset the colour.
        view.setSolution(solution, true, true);
        view.setSolution(solution, false, true);
        assertEquals(0xff304080, view.shadowColor);
    }
}
