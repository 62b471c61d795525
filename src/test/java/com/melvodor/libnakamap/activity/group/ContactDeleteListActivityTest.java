/*
 * Tests the multi-select contact deletion screen for user u1. The activity fills contactAdapter
 * from the local contact cache, or from the server when the cache is stale or empty. A tap on a
 * row toggles its selection, and the action bar title shows the selected count. The trash button
 * asks for confirmation in a CustomDialog before deleting on the server, in the cache and from the
 * list. The helpers build rows straight from the adapter and read each name from the row's
 * ViewHolder.
 */
package com.melvodor.libnakamap.activity.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.CustomCheckbox;
import com.melvodor.libnakamap.components.CustomDialog;
import com.melvodor.libnakamap.value.UserContactValue;
import com.melvodor.nakamap.sdk.ContactListAdapter;
import com.melvodor.nakamap.sdk.ContactsQuery;
import com.melvodor.nakamap.sdk.ContactsReader;
import com.melvodor.nakamap.sdk.ContactsWriter;
import com.melvodor.nakamap.sdk.LocalStore;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.StyleableView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.SdkSession;

@RunWith(RobolectricTestRunner.class)
public class ContactDeleteListActivityTest {
    @Rule
    public final SdkSession.Rule sdk = new SdkSession.Rule("u1");

    /**
     * Waits until the adapter holds the expected number of rows, since contacts can arrive from
     * the server after setup.
     */
    static ContactDeleteListActivity openDelete(int rows) throws Exception {
        ContactDeleteListActivity a = Robolectric.buildActivity(ContactDeleteListActivity.class).setup().get();
        SdkSession.await(() -> a.contactAdapter.getCount() == rows);
        return a;
    }

    static List<String> names(ContactDeleteListActivity a) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < a.contactAdapter.getCount(); i++) {
            // The shown name is the first text view in each row holder's text block.
            names.add(((ContactListAdapter.ViewHolder) row(a, i).getTag()).text.getTextView(0).getText().toString());
        }
        return names;
    }

    static View row(ContactDeleteListActivity a, int i) {
        return a.contactAdapter.getView(i, null, list(a));
    }

    static ListView list(ContactDeleteListActivity a) {
        return (ListView) a.findViewById(ResourceLookup.getId("id", "lobi_group_contacts_list"));
    }

    static void tap(ContactDeleteListActivity a, int i) {
        // Passes a freshly built row as the clicked view, so the click toggles that row's
        // checkbox; the id argument is simply the position.
        list(a).performItemClick(row(a, i), i, i);
    }

    static String title(ContactDeleteListActivity a) {
        ActionBar bar = (ActionBar) a.findViewById(ResourceLookup.getId("id", "lobi_action_bar"));
        // The title is the second child of the action bar's content group.
        return ((TextView) ((ViewGroup) bar.getContent()).getChildAt(1)).getText().toString();
    }

    static View trash(ContactDeleteListActivity a) {
        ViewGroup bar = (ViewGroup) a.findViewById(ResourceLookup.getId("id", "lobi_action_bar"));
        // The trash button is taken to be the action bar's last child.
        return bar.getChildAt(bar.getChildCount() - 1);
    }

    /**
     * Reads the stored contacts sorted by name, apart from the list, so the cache can be compared
     * with what is shown.
     */
    static List<String> cachedNames() {
        List<String> names = new ArrayList<>();
        for (UserContactValue c : ContactsReader.getContacts("u1", ContactsQuery.Sort.Column.NAME)) {
            names.add(c.getName());
        }
        return names;
    }

    JSONArray friends() throws Exception {
        return sdk.server.find("users", "uid", "u1").getJSONArray("friends");
    }

    @Test
    public void deletesTwoSelectedContactsOnServerInCacheAndList() throws Exception {
        ContactDeleteListActivity a = openDelete(4);
        List<String> all = names(a);
        // Names arrive in alphabetical order, so taps on rows 0 and 2 select Bosun Taro and
        // Lookout Mei.
        assertEquals(List.of("Bosun Taro", "Cook Hana", "Lookout Mei", "Mate Rin"), all);
        assertEquals(all, cachedNames());
        tap(a, 0);
        tap(a, 2);
        // The selected-count title string takes the number of selected contacts as its format
        // argument, here 2.
        assertEquals(a.getString(ResourceLookup.getId("string", "lobi_delete_multipe_contacts_selected_actionbar"), 2), title(a));
        trash(a).performClick();
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(ResourceLookup.getId("id", "lobi_dialog_positive_button")).performClick();
        SdkSession.await(() -> a.contactAdapter.getCount() == 2);
        List<String> rest = List.of("Cook Hana", "Mate Rin");
        assertEquals(rest, names(a));
        assertEquals(rest, cachedNames());
        assertEquals("[\"u2\",\"u4\"]", friends().toString());
        // After a deletion the selection is cleared and the title goes back to its plain form.
        assertTrue(a.selectedContacts.isEmpty());
        assertEquals(a.getString(ResourceLookup.getId("string", "lobi_delete_multipe_contacts_actionbar")), title(a));
    }

    @Test
    public void selectionTogglesRowsTitleAndTrash() throws Exception {
        ContactDeleteListActivity a = openDelete(4);
        // With nothing selected, the trash button raises no CustomDialog.
        trash(a).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof CustomDialog);
        View row = row(a, 1);
        list(a).performItemClick(row, 1, 1);
        assertTrue(((ContactListAdapter.ViewHolder) row.getTag()).checkBox.isChecked());
        assertEquals(a.getString(ResourceLookup.getId("string", "lobi_delete_multipe_contacts_selected_actionbar"), 1), title(a));
        // A second tap on the same row unchecks it and removes it from selectedContacts.
        list(a).performItemClick(row, 1, 1);
        assertFalse(((ContactListAdapter.ViewHolder) row.getTag()).checkBox.isChecked());
        assertTrue(a.selectedContacts.isEmpty());
        assertEquals(a.getString(ResourceLookup.getId("string", "lobi_delete_multipe_contacts_actionbar")), title(a));
        tap(a, 3);
        tap(a, 0);
        // selectedContacts keeps tap order, not list order: row 3, then row 0.
        assertEquals("Mate Rin", a.selectedContacts.get(0).getName());
        assertEquals("Bosun Taro", a.selectedContacts.get(1).getName());
        trash(a).performClick();
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        // Cancelling closes the dialog and leaves the selection, the server's friends and the list
        // unchanged.
        dialog.findViewById(ResourceLookup.getId("id", "lobi_dialog_negative_button")).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, a.selectedContacts.size());
        assertEquals(4, friends().length());
        assertEquals(4, a.contactAdapter.getCount());
    }

    @Test
    public void contactsCachedForTenMinutesElseFetched() throws Exception {
        // Cache timestamps are set relative to this moment, on either side of the ten-minute
        // limit.
        long start = System.currentTimeMillis();
        ContactsWriter.setContacts("u1", List.of(new UserContactValue(new JSONObject().put("uid", "u9").put("name", "Ghost"))));
        // A cache nine minutes old counts as fresh, so the seeded Ghost contact is shown with no
        // server call and no dialog raised.
        LocalStore.setValue("UPDATE_AT", "GET_ME_CONTACTS", start - 9 * 60 * 1000L);
        ContactDeleteListActivity cached = Robolectric.buildActivity(ContactDeleteListActivity.class).setup().get();
        assertEquals(List.of("Ghost"), names(cached));
        assertNull(ShadowDialog.getLatestDialog());

        // A cache eleven minutes old is stale, so the four server contacts replace it and the
        // stored update time moves to start or later.
        LocalStore.setValue("UPDATE_AT", "GET_ME_CONTACTS", start - 11 * 60 * 1000L);
        openDelete(4);
        assertEquals(4, cachedNames().size());
        assertTrue((Long) LocalStore.getValue("UPDATE_AT", "GET_ME_CONTACTS", -1L) >= start);

        // An empty cache forces a fetch, even though the timestamp written by the fetch above is
        // still fresh.
        ContactsWriter.setContacts("u1", List.of());
        openDelete(4);
    }

    @Test
    public void contactRowCheckboxIsCustomWithoutSavedState() throws Exception {
        ContactDeleteListActivity a = openDelete(4);
        ViewGroup row = (ViewGroup) row(a, 0);
        CustomCheckbox box = ((ContactListAdapter.ViewHolder) row.getTag()).checkBox;
        // Android saves hierarchy state only for views that have ids, so one is assigned; even so,
        // the checkbox does not bring its checked state back.
        box.setId(View.generateViewId());
        box.setChecked(true);
        // An empty Style is applied to show that setStyle leaves the checked state as it was.
        box.setStyle(new StyleableView.Style() { });
        assertTrue(box.isChecked());
        SparseArray<Parcelable> state = new SparseArray<>();
        row.saveHierarchyState(state);
        box.setChecked(false);
        row.restoreHierarchyState(state);
        assertFalse(box.isChecked());
    }
}
