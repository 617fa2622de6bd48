/*
 * Robolectric tests for screen helpers, run on one activity at a fixed 1080x1920 dp configuration.
 * They check that the column grid takes its span count from the measured RecyclerView width, and
 * that the custom checkbox preference lifts its one-line title limit when bound. They also check
 * that the animation starter skips gone views, and that the two stock interstitial helpers refuse
 * to show while a subclass whose hooks all return true can show. Views get a width only after the
 * main looper is idled, so tests that need one idle it first.
 */
package com.zenrobex.audiolibros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The grid, the preference, the animation starter and the interstitial helpers on screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ScreensTest extends HostSupport {
    /**
     * Built and taken through setup once per test instance. Every view and the preference manager
     * in this class use it as their context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Puts the recycler in a fixed 1500x600 px slot under a new content root. Its width stays zero
     * until the main looper is idled and layout runs.
     */
    private RecyclerView recyclerOf1500px() {
        RecyclerView recycler = new RecyclerView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recycler, new FrameLayout.LayoutParams(1500, 600));
        activity.setContentView(root);
        return recycler;
    }

    @Test
    public void gridRefitsItsColumnsOnceTheWidthIsKnown() {
        RecyclerView recycler = recyclerOf1500px();
        // Asks for 3 columns before the recycler has been measured.
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(grid);
        assertEquals("no width yet", 3, grid.getSpanCount());

        // Runs the pending layout pass, which gives the recycler its 1500 px width and makes the
        // grid refit.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1500, recycler.getWidth());
        assertEquals(4, grid.getSpanCount());

        // Detaching and reattaching the recycler must not drift the count. The grid refits from
        // the 3 it was asked for, not from the 4 it last had, so the result is again 4.
        FrameLayout root = (FrameLayout) recycler.getParent();
        root.removeView(recycler);
        root.addView(recycler);
        assertEquals("attached again, it fits from the requested 3", 4, grid.getSpanCount());
    }

    @Test
    public void gridOnALaidOutViewFitsAtOnce() {
        RecyclerView recycler = recyclerOf1500px();
        // Idling before the manager is set means the width is already known, so fitting happens on
        // attach with no further idle.
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 1);

        recycler.setLayoutManager(grid);

        // Target 1080 px: 1500 (diff 420), 750 (diff 330), 500 (diff 580) gives 2
        assertEquals(2, grid.getSpanCount());
    }

    @Test
    public void checkboxTitleWrapsOnceBound() {
        PreferenceManager manager = new PreferenceManager(activity);
        PreferenceScreen screen = manager.createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        screen.addPreference(preference);
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        // Creating the holder inflates the row layout without binding, so the title still has its
        // single-line limit.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), adapter.getItemViewType(0));
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertEquals(1, title.getMaxLines());

        // Binding is what clears the single-line setting and removes the line cap.
        adapter.onBindViewHolder(holder, 0);

        assertFalse(title.isSingleLine());
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void animationStartsOnAVisibleViewOnly() {
        Animation animation = new AlphaAnimation(0f, 1f);
        View visible = new View(activity);
        View gone = new View(activity);
        gone.setVisibility(View.GONE);

        // The same animation is offered to both views. Only the visible one keeps it; the gone
        // view is left with none.
        new AnimationStarter(visible, animation).run();
        new AnimationStarter(gone, animation).run();

        assertSame(animation, visible.getAnimation());
        assertNull(gone.getAnimation());
    }

    @Test
    public void interstitialHelpersNeverShow() {
        InterstitialHelperBase appBrain = new AppBrainInterstitialHelper();
        InterstitialHelperBase none = new NullInterstitialHelper();
        // Neither stock helper can show here, whatever the activity.
        assertFalse(appBrain.canShowNow(activity));
        assertFalse(none.canShowNow(activity));
        assertEquals("appbrain", appBrain.getProviderName());
        assertEquals("none", none.getProviderName());

        // Every hook is forced to allow showing, so canShowNow sees nothing that would refuse.
        InterstitialHelperBase ready = new InterstitialHelperBase() {
            @Override protected int getAdType() { return 1; }
            @Override protected boolean canShowFrom(Activity a) { return true; }
            @Override protected boolean isEnabled() { return true; }
            @Override protected void release() { }
            @Override protected boolean shouldShowAd(Activity a) { return true; }
            @Override protected boolean isPreloaded() { return true; }
        };
        assertTrue(ready.canShowNow(activity));
    }
}
