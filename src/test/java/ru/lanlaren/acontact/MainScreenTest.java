/*
 * Drives the main screen through its widgets as a user would, then checks the list and its header
 * against the seeded sample of four contacts and eight calls. Each test gets the activity from
 * start() and acts by clicks, long clicks, menu items or synthetic touches. Headers read as the
 * mode name followed by the row count in brackets.
 */
package ru.lanlaren.acontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.robolectric.Robolectric;

import org.junit.Test;

import stubs.Device;

import java.util.Arrays;

/** The main screen: start, T9 search, view modes, sub-modes and the section navigator. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void startShowsContactsWithCountDialpadAndKeyLabels() {
        // On start the screen opens in the all-contacts mode with the keypad up. Rows are sorted
        // by name, and the first row carries the section letter of its name.
        aContactActivity activity = start();
        assertEquals("All (4)", header(activity));
        assertEquals(Arrays.asList("Anna Smirnova", "Boris Ivanov", "Ivan Petrov", "Maria Kuznetsova"), names(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keypad).getVisibility());
        assertEquals("ABC", text(activity.findViewById(R.id.btn2Primary)));
        assertEquals("A", text(row(activity, 0).findViewById(R.id.header_text)));
    }

    @Test
    public void dialpadDigitsFilterTheListAndHighlightTheMatch() {
        aContactActivity activity = start();
        // Keys 4 and 8 cover GHI and TUV, so "48" finds the pair "Iv" in Boris Ivanov and in Ivan
        // Petrov; the other two names hold no such pair, so the count falls to 2.
        click(activity, R.id.button4);
        click(activity, R.id.button8);
        assertEquals("48", text(activity.findViewById(R.id.digitsText)));
        assertEquals("All (2)", header(activity));
        assertEquals(Arrays.asList("Boris Ivanov", "Ivan Petrov"), names(activity));
        Spanned name = (Spanned) ((android.widget.TextView) row(activity, 0).findViewById(R.id.name)).getText();
        StyleSpan[] bold = name.getSpans(0, name.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        // In "Boris Ivanov" the bold span starts after the six characters of "Boris " and covers
        // the two matched letters, giving 6 to 8.
        assertEquals(6, name.getSpanStart(bold[0]));
        assertEquals(8, name.getSpanEnd(bold[0]));

        // A short press removes the last digit, a long press clears all digits and brings back the
        // full list, and a long press on 0 types a plus sign.
        click(activity, R.id.deleteButton);
        assertEquals("4", text(activity.findViewById(R.id.digitsText)));
        longClick(activity, R.id.deleteButton);
        assertEquals("", text(activity.findViewById(R.id.digitsText)).trim());
        assertEquals("All (4)", header(activity));
        longClick(activity, R.id.button0);
        assertEquals("+", text(activity.findViewById(R.id.digitsText)));
    }

    @Test
    public void aNumberOfTheContactMatchesAndBecomesTheRowsNumber() {
        aContactActivity activity = start();
        // "111" occurs only in Ivan Petrov's Work number, so the row shows that number and its
        // label rather than his mobile one.
        for (int id : new int[] { R.id.button1, R.id.button1, R.id.button1 }) {
            click(activity, id);
        }
        assertEquals(Arrays.asList("Ivan Petrov"), names(activity));
        assertEquals("8 495 111-22-33", text(row(activity, 0).findViewById(R.id.data)));
        assertEquals("Work", text(row(activity, 0).findViewById(R.id.label)));
    }

    @Test
    public void typedDigitsMatchANumberAcrossItsSeparators() {
        aContactActivity activity = start();
        // The typed 51112 is found in "8 495 111-22-33" even though a space and a dash lie between
        // its digits. The bold span runs from index 4, the 5, to index 11, just past the first 2,
        // so it covers seven characters for five digits.
        for (int id : new int[] { R.id.button5, R.id.button1, R.id.button1, R.id.button1, R.id.button2 }) {
            click(activity, id);
        }
        assertEquals(Arrays.asList("Ivan Petrov"), names(activity));
        Spanned number = (Spanned) ((android.widget.TextView) row(activity, 0).findViewById(R.id.data)).getText();
        assertEquals("8 495 111-22-33", number.toString());
        StyleSpan[] bold = number.getSpans(0, number.length(), StyleSpan.class);
        assertEquals(4, number.getSpanStart(bold[0]));
        assertEquals(11, number.getSpanEnd(bold[0]));
    }

    @Test
    public void bottomButtonsAndMenuSwitchTheViewAndTheHeader() {
        aContactActivity activity = start();
        click(activity, R.id.btnFavorites);
        assertEquals("Starred (2)", header(activity));
        assertEquals(Arrays.asList("Ivan Petrov", "Maria Kuznetsova"), names(activity));
        click(activity, R.id.btnHistory);
        assertEquals("Calls grouped by number and day (7)", header(activity));
        // Menu items are picked by id: 2 gives all contacts, 3 the starred ones and 1 the grouped
        // call log, the same modes the bottom buttons reach.
        shadowOf(activity).clickMenuItem(2);
        Device.idle();
        assertEquals("All (4)", header(activity));
        shadowOf(activity).clickMenuItem(3);
        Device.idle();
        assertEquals("Starred (2)", header(activity));
        shadowOf(activity).clickMenuItem(1);
        Device.idle();
        assertTrue(header(activity).startsWith("Calls grouped"));
    }

    /** A horizontal fling over a view of the screen, from x1 to x2 in 100 ms. */
    private static void swipe(View view, float x1, float x2) {
        // All events share one down time and come 20 ms apart, so the five events after the down
        // span 100 ms. With x1 = 400 and x2 = 50 they land at 330, 260, 190, 120 and 50, the last
        // one as ACTION_UP, all at height 50.
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x1, 50, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i,
                    i < 5 ? android.view.MotionEvent.ACTION_MOVE : android.view.MotionEvent.ACTION_UP,
                    x1 + (x2 - x1) * i / 5, 50, 0));
        }
        Device.idle();
    }

    @Test
    public void swipesOverTheListOrTheDigitsMoveBetweenTheViews() {
        aContactActivity activity = start();
        click(activity, R.id.btnFavorites);
        // A leftward fling over the digits moves from Starred on to the call history, and a
        // rightward one over the list moves back.
        swipe(activity.findViewById(R.id.digitsText), 400, 50);
        assertTrue(header(activity).startsWith("Calls grouped"));
        swipe(activity.findViewById(R.id.contactlist), 50, 400);
        assertTrue(header(activity).startsWith("Starred"));
    }

    @Test
    public void longPressOnAModeButtonChoosesItsSubMode() {
        aContactActivity activity = start();
        // Sub-mode 1 of Favorites is Most contacted, and the following press of the button shows
        // Anna and Ivan.
        longClick(activity, R.id.btnFavorites);
        choose(1);
        click(activity, R.id.btnFavorites);
        assertEquals("Most contacted (2)", header(activity));
        assertEquals(Arrays.asList("Anna Smirnova", "Ivan Petrov"), names(activity));

        click(activity, R.id.btnHistory);
        // Sub-mode 0 of History shows every call ungrouped, 8 rows against 7 groups, and stores
        // "0" as the default history mode.
        longClick(activity, R.id.btnHistory);
        choose(0);
        assertEquals("Every call (8)", header(activity));
        assertEquals("0", prefs().getString("default_history_mode", null));

        click(activity, R.id.btnContacts);
        // Menu item 8 in the contacts view lists the groups with their member counts after an All
        // entry; index 1 picks Friends.
        shadowOf(activity).clickMenuItem(8);
        Device.idle();
        assertEquals(Arrays.asList("All", "Friends (2)", "Work (2)"), items());
        choose(1);
        assertEquals("Friends (2)", header(activity));
        assertEquals(Arrays.asList("Anna Smirnova", "Ivan Petrov"), names(activity));
    }

    @Test
    public void sectionNavigatorScrollsTheListToTheChosenSection() {
        aContactActivity activity = start();
        click(activity, R.id.btnContacts);
        // Pressing Contacts while the contacts view already shows opens the section navigator,
        // handed the first letters of the sorted names.
        Intent intent = nextStarted(activity);
        assertEquals(LVFastSectionNavigator.class.getName(), intent.getComponent().getClassName());
        assertEquals(Arrays.asList("A", "B", "I", "M"), Arrays.asList(intent.getStringArrayExtra("sectionsarray")));

        LVFastSectionNavigator navigator = Robolectric.buildActivity(LVFastSectionNavigator.class, intent).setup().get();
        TableLayout table = (TableLayout) navigator.findViewById(R.id.fast_scroll_table);
        TableRow tableRow = (TableRow) table.getChildAt(0);
        assertEquals(4, tableRow.getChildCount());
        // The third button, "I", answers with result code 3, which the main screen turns into list
        // position 2, where Ivan Petrov stands.
        Button section = (Button) tableRow.getChildAt(2);
        assertEquals("I", section.getText().toString());
        section.performClick();
        assertEquals(3, shadowOf(navigator).getResultCode());

        shadowOf(activity).receiveResult(intent, 3, null);
        Device.idle();
        assertEquals(2, ((ListView) activity.findViewById(R.id.contactlist)).getSelectedItemPosition());
    }
}
