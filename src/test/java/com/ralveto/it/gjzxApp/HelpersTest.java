/*
 * Checks small helpers that need an Android context or looper, each built directly without a
 * server. It covers the search adapter's id-based selection and row binding, a font callback
 * dispatcher that hands results to a Handler's looper, a text item's type, a password character
 * counter, and a range tracker that shifts ranges as text is edited. Tests read public fields or
 * callbacks rather than going through screens.
 */
package com.ralveto.it.gjzxApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.core.provider.FontsContractCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void searchResultsSelectByIdAndBindRows() {
        ContactItem a = new ContactItem("u1", "张三", 0, null);
        List<SelectableItem<ContactItem>> rows = new ArrayList<>(Arrays.asList(
                new SelectableItem<>(a), new SelectableItem<>(new ContactItem(null, "无编号", 1, null))));
        // The adapter works on the list passed in. Row 1 holds an item whose id is null.
        SearchResultAdapter adapter = new SearchResultAdapter(RuntimeEnvironment.getApplication(), rows);
        // Toggling is by row position, while the isSelected checks below compare items by id.
        adapter.toggleSelection(0);
        // A different object with the same id counts as selected and toggles off.
        assertTrue(adapter.isSelected(new ContactItem("u1", "x", 0, null)));
        adapter.toggleSelection(0);
        assertTrue(adapter.getSelected().isEmpty());
        // Entries without an id never match, not even themselves.
        adapter.toggleSelection(1);
        assertFalse(adapter.isSelected(rows.get(1).node.data));
        // A null convertView makes the adapter inflate a fresh row, which is then checked for the
        // bound name.
        View row = adapter.getView(0, null, null);
        assertEquals("张三", ((TextView) row.findViewById(R.id.tv_lv_item_name)).getText().toString());
    }

    @Test
    public void dispatcherDeliversOnHandlerLooper() {
        final Object[] got = new Object[2];
        FontCallbackDispatcher dispatcher = new FontCallbackDispatcher(new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                got[0] = typeface;
            }

            @Override
            public void onTypefaceRequestFailed(int reason) {
                got[1] = reason;
            }
        }, new Handler(Looper.getMainLooper()));
        // Both results are only posted to the handler's looper, so the callback sees nothing until
        // that queue runs.
        dispatcher.dispatchResult(new FontLoader.FontRequestResult(Typeface.DEFAULT, 0));
        dispatcher.dispatchResult(new FontLoader.FontRequestResult(null, 3));
        assertNull(got[0]);
        assertNull(got[1]);
        // Running the queue delivers the success as the typeface and the failure as its reason
        // code, 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Typeface.DEFAULT, got[0]);
        assertEquals(3, got[1]);
    }

    @Test
    public void textItemType() {
        assertEquals(-1, new TextItem("hi").getItemType());
    }

    @Test
    public void passwordStrengthCountsDigitsLettersAndPunctuation() {
        // counts holds digits, letters and punctuation in that order. "Tr0ub4dor&3" has 0, 4 and 3
        // (3 digits), T r u b d o r (7 letters) and & (1).
        assertArrayEquals(new Object[]{3, 7, 1}, new PasswordStrengthChecker("Tr0ub4dor&3").counts);
        // "CORRECT horse 9" gives 12 letters and one digit. The two spaces are not counted as
        // punctuation.
        assertArrayEquals(new Object[]{1, 12, 0}, new PasswordStrengthChecker("CORRECT horse 9").counts);
    }

    /**
     * Range is filled through its public start and end fields, so this helper sets them directly.
     */
    private static RangeTracker.Range range(int start, int end) {
        RangeTracker.Range r = new RangeTracker.Range();
        r.start = start;
        r.end = end;
        return r;
    }

    @Test
    public void rangeTrackerFollowsEdits() {
        RangeTracker t = new RangeTracker();
        RangeTracker.Range a = range(2, 5), b = range(10, 14), c = range(20, 22);
        t.ranges = new ArrayList<>(Arrays.asList(a, b, c));
        t.onTextInserted(0, "ab");          // before every range: all shift by 2
        assertEquals(4, a.start);
        assertEquals(7, a.end);
        t.onTextDeleted(8, 4);              // deletes 4..7, the whole of a
        assertFalse(t.ranges.contains(a));
        // b moved from 12, after the first insert, back to 8 because 4 characters were removed
        // before it.
        assertEquals(8, b.start);
        t.onTextInserted(10, "x");          // inside b: grows and turns dirty
        // b's end went 14, then 16, then 12, and the insert inside it adds 1 to give 13.
        assertEquals(13, b.end);
        assertTrue(b.dirty);
        assertNull(t.findRange(14));        // b ends at 13 but is dirty
        // After the edits c spans 19 to 21. Position 22, one past its end, still finds it, so only
        // b's dirty flag kept 14 from matching b.
        assertSame(c, t.findRange(c.end + 1));
        // The dirty range b counts as pending.
        assertTrue(t.hasPendingRanges());
    }
}
