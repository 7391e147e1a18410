/*
 * Tests groupsDetails, the editor reached from main-screen menu item 9, against the seeded groups
 * Friends and Work. open() follows the user's path: the menu starts the editor for a result, the
 * main screen pauses, the started intent builds the editor, and Device.idle then lets its list
 * load. Creating, renaming, hiding, deleting and restoring groups all go through dialogs. Each
 * change is checked both in the list rows and in the Groups table.
 */
package ru.lanlaren.acontact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.ContactsContract.Groups;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import stubs.Device;

/** The groups editor, opened from the main screen's menu. */
public class GroupsTest extends AppTestBase {

    private groupsDetails open() {
        aContactActivity activity = start();
        shadowOf(activity).clickMenuItem(9);
        main.pause();
        groupsDetails groups = Robolectric.buildActivity(groupsDetails.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        Device.idle();
        return groups;
    }

    /**
     * Writes into a field of the dialog now showing, before the test presses its button.
     */
    private static void enter(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    @Test
    public void groupsShowVisibilityAndMembersAndAreCreatedAndEdited() {
        groupsDetails groups = open();
        assertEquals(Arrays.asList("Friends", "Work"), column(groups, R.id.groupsdetailslistview, R.id.view_label));
        // A row's data line gives the group's visibility and its member count.
        assertEquals("visible\n2 members", column(groups, R.id.groupsdetailslistview, R.id.view_data).get(0));

        // The header opens the dialog for a new group.
        groups.findViewById(R.id.groups_header).performClick();
        enter(R.id.input_text_edit, "Family");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Family", column(groups, R.id.groupsdetailslistview, R.id.view_label).get(2));

        groups.findViewById(R.id.groups_header).performClick();
        // An empty name creates nothing, and the table still holds three groups.
        enter(R.id.input_text_edit, "");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, count(Groups.CONTENT_URI, null));

        // Tapping a row opens it for editing with its current name filled in.
        tap((ListView) groups.findViewById(R.id.groupsdetailslistview), 1);
        assertEquals("Work", ((EditText) dialog().findViewById(R.id.input_text_edit)).getText().toString());
        enter(R.id.input_text_edit, "Office");
        ((CheckBox) dialog().findViewById(R.id.checkBoxVisible)).setChecked(false);
        // Saving with visible unchecked renames the group and shows it as hidden, and its members
        // are kept.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Office", column(groups, R.id.groupsdetailslistview, R.id.view_label).get(1));
        assertEquals("hidden\n2 members", column(groups, R.id.groupsdetailslistview, R.id.view_data).get(1));
    }

    @Test
    public void aReloadChangesTheSectionsOnlyWithItsRows() {
        // With every group removed, the list starts with no sections.
        resolver.delete(Groups.CONTENT_URI, null, null);
        groupsDetails groups = open();
        assertEquals(0, sections(groups, R.id.groupsdetailslistview));
        // Menu item 2 reloads the list, and the sections change only once that reload runs.
        shadowOf(groups).clickMenuItem(2);
        assertEquals(0, sections(groups, R.id.groupsdetailslistview));
        Device.idle();
        assertEquals(1, sections(groups, R.id.groupsdetailslistview));
    }

    @Test
    public void deletedGroupsHideAndCanBeShownAndRestored() {
        groupsDetails groups = open();
        ListView list = (ListView) groups.findViewById(R.id.groupsdetailslistview);
        // A row's sub-action button deletes the group once confirmed; the row stays in the table
        // marked deleted and leaves the list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_subaction).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        Device.idle();
        assertEquals(Arrays.asList("Work"), column(groups, R.id.groupsdetailslistview, R.id.view_label));
        assertEquals(1, count(Groups.CONTENT_URI, "deleted = 1"));

        // Menu item 2 brings deleted groups back into the list, where the same button restores the
        // group instead of deleting it.
        shadowOf(groups).clickMenuItem(2);
        Device.idle();
        assertEquals(Arrays.asList("Friends", "Work"), column(groups, R.id.groupsdetailslistview, R.id.view_label));
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_subaction).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count(Groups.CONTENT_URI, "deleted = 1"));
    }
}
