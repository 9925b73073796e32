/*
 * Robolectric tests of how DialApplicationDescription starts and stops an app through intents.
 * setUp registers a launcher activity for the test package in the shadow package manager and
 * starts CoreService; historySettings writes the action and category of the history broadcast into
 * the shared settings. The tests cover a default launch, which opens the launcher activity with
 * the DIAL parameter and sends one history broadcast; custom start and stop actions, which target
 * the package directly; and a package with no launch intent, which starts and broadcasts nothing.
 */
package com.amazon.whisperlink.core.android.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.whisperlink.core.android.CoreService;
import com.amazon.whisperlink.platform.DialApplicationDescriptionParameters;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DialApplicationDescriptionTest {
    private static final String PACKAGE = "com.example.tv";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".Main");
    private ServiceController<CoreService> controller;

    @Before
    public void setUp() {
        // Together with the MAIN and LAUNCHER filter added below, this lets the package manager
        // resolve a launch intent for the package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Each test gets a fresh CoreService, which tearDown destroys.
        controller = Robolectric.buildService(CoreService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void historySettings(String action, String category) {
        // A null value given to putString removes that key, so the category can be left unset.
        app.getSharedPreferences(WhisperLinkUtil.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("dialDetailsAction", action).putString("dialDetailsCategory", category).commit();
    }

    /**
     * A null start or stop action means the default launch or no stop action, as the tests below
     * show.
     */
    private DialApplicationDescription application(String start, String stop) {
        return new DialApplicationDescription(new DialApplicationDescriptionParameters(PACKAGE, start, stop, app));
    }

    @Test
    public void defaultLaunchWithParameterAndHistory() {
        historySettings("com.example.HISTORY", "com.example.DIAL");
        // "v=42" should appear both on the started activity and on the history broadcast.
        application(null, null).startService("v=42");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertEquals("v=42", started.getStringExtra("com.amazon.extra.DIAL_PARAM"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast is expected: the history one built from the stored action and
        // category.
        assertEquals(1, broadcasts.size());
        Intent history = broadcasts.get(0);
        assertEquals("com.example.HISTORY", history.getAction());
        assertTrue(history.hasCategory("com.example.DIAL"));
        assertEquals(PACKAGE, history.getStringExtra("com.amazon.extra.DIAL_PACKAGE"));
        assertEquals("v=42", history.getStringExtra("com.amazon.extra.DIAL_PARAM"));
    }

    @Test
    public void customActionLaunchAndStop() {
        // The call without a parameter must leave the DIAL parameter extra unset.
        application("com.example.PLAY", "com.example.STOP").startService();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.PLAY", started.getAction());
        assertEquals(PACKAGE, started.getPackage());
        // The custom start intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(started.getStringExtra("com.amazon.extra.DIAL_PARAM"));
        // This test stores no history settings, so no broadcast is expected.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // With no stop action set, sendStopAction broadcasts nothing.
        application("com.example.PLAY", null).sendStopAction();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        application("com.example.PLAY", "com.example.STOP").sendStopAction();
        // Index 0 is the stop broadcast, since the earlier calls broadcast nothing.
        Intent stop = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.example.STOP", stop.getAction());
        assertEquals(PACKAGE, stop.getPackage());
    }

    @Test
    public void packageWithoutLaunchIntentStartsNothing() {
        // The history action is set but the category is removed; even so, a package with no launch
        // intent must trigger no broadcast.
        historySettings("com.example.HISTORY", null);
        // This package was never registered with the package manager, so it has no launch intent.
        new DialApplicationDescription(new DialApplicationDescriptionParameters("com.example.absent", null,
                null, app)).startService("v=42");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
