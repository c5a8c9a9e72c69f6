/*
 * Checks under Robolectric how ColumnGridLayoutManager settles its span count from the laid-out
 * width and the screen configuration, and that CustomCheckboxPreference lets a title set to one
 * line wrap again once bound. Each grid case builds its own activity through spanCountAt.
 */
package com.bramerex.mohmad;

import static com.bramerex.mohmad.TestSupport.app;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Lays out a RecyclerView of the given width with a 3-column ColumnGridLayoutManager.
     */
    private static int spanCountAt(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(width, 100));
        activity.setContentView(root);
        // Runs the pending layout pass on the main looper, so the span count is read after the
        // view has been measured at the given width.
        TestSupport.idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void largeScreenPicksTheColumnsClosestToScreenWidthByDefault() {
        // aims at 1280 / 3 = 426 pixels a column
        assertEquals(5, spanCountAt(2000));
        // At 2000 pixels about 4.7 columns of 426 fit and the count is 5; at 1000 only about 2.3
        // fit, yet the expected count stays at the 3 passed to the constructor.
        assertEquals(3, spanCountAt(1000));
    }

    @Test
    public void smallScreenKeepsTheDefault() {
        // With no qualifiers the default test screen applies, and even a 2000 pixel wide grid
        // keeps the constructor's 3 columns.
        assertEquals(3, spanCountAt(2000));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(app());
        preference.setTitle("A title long enough to need a second line");
        FrameLayout item = new FrameLayout(app());
        TextView title = new TextView(app());
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        item.addView(title);
        // The holder wraps the item, so binding finds the title through android.R.id.title and
        // replaces its one-line limit with Integer.MAX_VALUE lines.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
