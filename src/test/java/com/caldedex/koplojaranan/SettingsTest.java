/*
 * Robolectric tests for the settings screen and for how its auto-fit preference sets the track
 * grid's column count. Each test gets a fresh Services, whose bound cache service the player
 * activity uses when AudioplayerActivityTest starts it. The first test opens settings from the
 * player's menu and toggles the auto-fit row. The other two fix the screen at 640dp wide and read
 * the grid's span count with auto-fit on or off.
 */
package com.caldedex.koplojaranan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test, so each test also starts with a new
     * LocalBroadcastManager.
     */
    private final Services services = new Services();

    @Before
    public void setUp() {
        // The playlist and cache must be set before any test starts the player, which reads them
        // on start.
        AudioplayerPlaylistManager.setCurrentPlaylist(PlaylistManagerTest.playlist("grid", "One", "Two", "Three"));
        AudioCacheService.registerCache("grid.cache", null);
        // Registers the real binder so the player's bindService reaches this service.
        services.cacheService();
    }

    private RecyclerView grid() {
        return AudioplayerActivityTest.start(services).findViewById(R.id.track_grid);
    }

    private static int columns(RecyclerView grid) {
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMenuOpensSettingsWhereTheWrappedCheckboxTurnsAutoFitOffAndOn() {
        AudioplayerActivity player = AudioplayerActivityTest.start(services);
        shadowOf(player).clickMenuItem(R.id.settings);
        Intent opened = shadowOf(player).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        // Lets posted main-looper work run before the fragment's list is read.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        View row = fragment.getListView().getChildAt(0);
        TextView title = row.findViewById(android.R.id.title);
        assertEquals(app.getString(R.string.pref_auto_fit_title), title.getText().toString());
        // The title wraps only under NATIVE graphics, which measures text for real.
        assertTrue(title.getLineCount() > 1);

        assertTrue(GridSettings.isAutoFitEnabled(app));
        row.performClick();
        assertFalse(GridSettings.isAutoFitEnabled(app));
        row.performClick();
        assertTrue(GridSettings.isAutoFitEnabled(app));
    }

    @Test
    @Config(qualifiers = "w640dp-h480dp")
    public void withAutoFitAGridWiderThanThePreferredWidthGetsMoreColumns() {
        // Precondition: auto-fit adds columns only when the screen is wider than the preferred
        // width.
        assertTrue(640 > GridSettings.getPreferredGridWidth(app));
        RecyclerView grid = grid();
        assertEquals(4, columns(grid));

        // Detaching and re-adding the grid must not change the span count that auto-fit chose.
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(4, columns(grid));
    }

    @Test
    @Config(qualifiers = "w640dp-h480dp")
    public void withoutAutoFitTheGridKeepsTheInitialColumnCount() {
        // commit writes at once, so the activity started by grid() already sees auto-fit off.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_auto_fit_key), false).commit();
        assertEquals(app.getResources().getInteger(R.integer.grid_columns), columns(grid()));
    }
}
