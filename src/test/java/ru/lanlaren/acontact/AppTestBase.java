/*
 * Base class for Robolectric tests that drive the main screen as a user would. Before each test it
 * resets the activity's static flags and seeds the providers with the sample data through Device,
 * and after each test it shuts Device down. start, click, longClick, press and tap each end with
 * Device.idle, so tests see the results of the background loads. pressUpToResults holds the
 * background work back, so a test can check the state in between.
 */
package ru.lanlaren.acontact;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import stubs.Device;

/** Starts the app the way a user does, on the stand-in providers seeded from the sample file. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Taken from the test application before seeding, and used by count to check what the
     * providers hold.
     */
    protected ContentResolver resolver;

    @Before
    public void setUpDevice() throws Exception {
        // The app keeps its state in statics; a new test is a new process.
        aContactActivity.bRunCreateOnce = true;
        aContactActivity.bNeedActivityRestart = false;
        aContactActivity.bNeedActivitySendLogs = false;
        aContactActivity.bOnPhoneCallEvent = false;
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Device.install();
        Device.seed(resolver, Device.SAMPLE);
    }

    @After
    public void shutDownDevice() {
        Device.shutdown();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The main screen last started. */
    protected ActivityController<aContactActivity> main;

    protected aContactActivity start(Intent intent) {
        // setup takes the activity through create, start and resume; Device.idle then lets its
        // loads finish.
        main = Robolectric.buildActivity(aContactActivity.class, intent).setup();
        Device.idle();
        return main.get();
    }

    protected aContactActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Device.idle();
    }

    protected static void longClick(Activity activity, int id) {
        activity.findViewById(id).performLongClick();
        Device.idle();
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected static String header(Activity activity) {
        return text(activity.findViewById(R.id.main_header));
    }

    protected static View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.contactlist);
        // Builds a fresh row from the adapter without a recycled view, so the row shows the
        // adapter's current data even when the list was never laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of one view of each row of a list. */
    protected static List<String> column(Activity activity, int listId, int viewId) {
        ListView list = (ListView) activity.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            values.add(text(adapter.getView(i, null, list).findViewById(viewId)));
        }
        return values;
    }

    /** Presses a dialog button and runs the background work that it starts, but not its results. */
    protected static void pressUpToResults(int button) {
        List<Runnable> background = new ArrayList<>();
        // The executor override collects background tasks instead of running them, so the click
        // and the idle run only the main-thread part.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        dialog().getButton(button).performClick();
        Device.idle();
        // Inline running is restored before the collected tasks run, so any task they start runs
        // at once. The results they post to the main thread wait for the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        background.forEach(Runnable::run);
    }

    /** The number of sections that a list's adapter gives its headers. */
    protected static int sections(Activity activity, int listId) {
        return ((SectionIndexer) ((ListView) activity.findViewById(listId)).getAdapter()).getSections().length;
    }

    protected static List<String> names(Activity activity) {
        return column(activity, R.id.contactlist, R.id.name);
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Lays a list out, as the screen does, and taps one of its rows. */
    protected static void tap(ListView list, int position) {
        // A list that has not been laid out has no child views to click. Measuring and laying it
        // out at 480 by 4000 pixels creates children for the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // getChildAt takes an index among the visible children, hence the offset by the first
        // visible position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        Device.idle();
    }

    /** Chooses an entry of the latest list dialog. */
    protected static void choose(int item) {
        tap(dialog().getListView(), item);
    }

    protected static void choose(String label) {
        // The label is looked up among the toString texts that items returns.
        choose(items().indexOf(label));
    }

    protected static List<String> items() {
        ListAdapter adapter = dialog().getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    protected static void press(int button) {
        dialog().getButton(button).performClick();
        Device.idle();
    }

    protected static Intent nextStarted(Activity activity) {
        // Each call takes the next started intent off the queue, so a second call returns the
        // intent after it.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected int count(Uri uri, String selection) {
        // A null selection counts every row of the URI.
        Cursor cur = resolver.query(uri, null, selection, null, null);
        int n = cur.getCount();
        cur.close();
        return n;
    }
}
