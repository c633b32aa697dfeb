package com.dalteria.securetrackweb;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs reached from the dashboard's drawer, the demo user signed in and synced; polling stops after each test. */
public abstract class DashboardJobTest extends AppTest {
    ActivityController<DashboardTabs> dashboard;

    DashboardTabs dashboard() {
        dashboard = Robolectric.buildActivity(DashboardTabs.class, DashboardTest.sync(USER, PASS)).setup();
        await(() -> !dashboard.get().storedData.isEmpty());
        return dashboard.get();
    }

    /** Taps a drawer item and builds the screen it starts, as the user's tap does. */
    <T extends Activity> T drawer(int group, Class<T> screen) {
        ExpandableListView list = dashboard.get().findViewById(R.id.dashboard_drawer);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Intent next = shadowOf(dashboard.get()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @After
    public void stopPolling() {
        if (dashboard != null) dashboard.pause();
    }
}
