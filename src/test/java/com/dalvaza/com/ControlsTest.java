package com.dalvaza.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** Lays out a grid twice as wide as the screen and returns its span count. */
    private static int laidOutSpanCount(int columns) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, columns);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        // The grid is twice the screen width, so a width-based span count differs from the
        // requested column count.
        int width = 2 * DisplayUtils.getScreenWidth(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(width, 100));
        activity.setContentView(frame);
        // Runs the pending layout pass so the width and span count are set.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms layout really happened at the requested width before the span count is trusted.
        assertEquals(width, recyclerView.getWidth());
        return layoutManager.getSpanCount();
    }

    @Test
    public void columnCountFollowsTheWidthOnLargeScreensOnly() {
        assertEquals(2, laidOutSpanCount(2));
        // The qualifier applies only to activities built after it, which is why the helper builds
        // a fresh one each time.
        RuntimeEnvironment.setQualifiers("large");
        // Columns half the screen wide across twice its width: four.
        assertEquals(4, laidOutSpanCount(2));
    }

    @Test
    public void longTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        CheckBoxPreference plain = new CheckBoxPreference(activity);
        CustomCheckboxPreference custom = new CustomCheckboxPreference(activity);
        plain.setTitle("A title long enough to need a second line on a phone's screen");
        custom.setTitle("A title long enough to need a second line on a phone's screen");
        // The same long title stays on one line in the plain preference but not in the custom one.
        assertTrue(((TextView) plain.getView(null, parent).findViewById(android.R.id.title)).isSingleLine());
        assertFalse(((TextView) custom.getView(null, parent).findViewById(android.R.id.title)).isSingleLine());
    }
}
