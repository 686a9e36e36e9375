/*
 * Walks the free main screen's options menu and its Local button. For each entry it checks that
 * the next recorded activity intent names the expected screen, then starts that screen with the
 * intent and requires a content view. Static switches (EclipseActivity.useOsm,
 * EclipseFlight.enabled) and an installed maps package decide which screen a shared menu id opens.
 * The test therefore sets each switch just before the matching selection and resets it afterwards.
 * All opened screens are kept in a static list and ended at the close of the test.
 */
package com.lanmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import app.actions.EclipseActivity;
import com.eclipsedroidfree.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowZoomButtonsController;

/** Every screen that the main menu and the main screen's buttons open comes up with its layout. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainMenuWalkTest.ZoomButtons.class)
public class MainMenuWalkTest {

    /** Robolectric's zoom buttons make no controls, which osmdroid's map enables at start. */
    @Implements(android.widget.ZoomButtonsController.class)
    public static class ZoomButtons extends ShadowZoomButtonsController {
        /**
         * Does nothing, so enabling zoom in or out reaches no controls.
         */
        @Implementation
        protected void setZoomInEnabled(boolean enabled) {
        }

        @Implementation
        protected void setZoomOutEnabled(boolean enabled) {
        }
    }

    /**
     * The opened screens, ended with the test: a screen left started (Clock_Correction's clock)
     * goes on posting to the shared main looper during the next tests.
     */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Test
    public void eachScreenOpensFromItsMenuItemOrButton() {
        // The Maps app is there, so the map item can open the Google map as well as the OSM one.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
        ActivityController<LanmeVexFree> controller = Robolectric.buildActivity(LanmeVexFree.class).setup();
        LanmeVexFree main = controller.get();

        assertOpens(main, 6, Eclipse_ListView.class);
        assertOpens(main, 2, sylelor.eclipse_utils.Location_Input_Map.class);
        assertOpens(main, 9, Clock_Correction.class);
        assertOpens(main, 1, Date_Input.class);
        // Kept as Settings so its own click handler can be called with the Actions_Edit_TXT view,
        // which must open Actions_Edit.
        Settings settings = (Settings) assertOpens(main, 12, Settings.class);
        settings.onClick(settings.findViewById(R.id.Actions_Edit_TXT));
        open(settings, Actions_Edit.class);
        // The same menu id 17 opens EclipseOSM while useOsm is set and EclipseMap once it is
        // cleared.
        EclipseActivity.useOsm = true;
        assertOpens(main, 17, sylelor.eclipse_utils.EclipseOSM.class);
        EclipseActivity.useOsm = false;
        assertOpens(main, 17, sylelor.eclipse_utils.EclipseMap.class);
        main.findViewById(R.id.LocalClick).performClick();
        open(main, sylelor.eclipse_utils.Local_Circumstances.class);
        // With flights enabled, menu id 2 opens Eflight_Input instead of Location_Input_Map; the
        // flag is cleared again for later tests.
        app.astro.EclipseFlight.enabled = true;
        assertOpens(main, 2, Eflight_Input.class);
        app.astro.EclipseFlight.enabled = false;

        // About and upgrade are dialogs of the main screen.
        main.onOptionsItemSelected(new RoboMenuItem(4));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        about.dismiss();
        main.onOptionsItemSelected(new RoboMenuItem(24));
        Dialog upgrade = ShadowDialog.getLatestDialog();
        // The upgrade dialog must be a new dialog, not the dismissed about dialog found again as
        // the latest one.
        assertTrue(upgrade != about && upgrade.isShowing());
        controller.pause().stop().destroy();
        for (ActivityController<? extends Activity> screen : screens)
            screen.pause().stop().destroy();
    }

    private static Activity assertOpens(Activity main, int menuId, Class<? extends Activity> screen) {
        // A true return shows the screen handled the item; the opened screen is then checked
        // through its recorded intent.
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(menuId)));
        return open(main, screen);
    }

    private static Activity open(Activity from, Class<? extends Activity> screen) {
        // Pops the oldest recorded start, so each selection must be checked before the next one,
        // or the intents would be matched to the wrong screens.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Started with the recorded intent so its extras reach it, and kept in screens so the test
        // can end it later.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        Activity opened = controller.get();
        // Runs what the new screen posted during setup before its layout is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(opened.getWindow().getDecorView().findViewById(android.R.id.content));
        return opened;
    }
}
