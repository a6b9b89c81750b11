/*
 * Checks how BackupListAdapter draws a single task row for each state value. row builds an adapter
 * over one TaskInfo and asks it for a view with no recycled view. It then packs the state label
 * and the visibility of the use, edit, recreate and delete buttons into one string, which each
 * assertion compares.
 */
package com.pelvevik.autorun.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.TaskInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What each backup task state shows and offers: label, use, edit, back up again, delete. */
@RunWith(RobolectricTestRunner.class)
public class BackupListAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** "label use edit recreate delete" of a row, with - for a hidden label and 0/1 per button. */
    private String row(String state) {
        TaskInfo task = new TaskInfo();
        task.state = state;
        List<TaskInfo> tasks = new ArrayList<TaskInfo>();
        tasks.add(task);
        View v = new BackupListAdapter(context, tasks).getView(0, null, new FrameLayout(context));
        TextView label = (TextView) v.findViewById(R.id.tv_backup_create_state);
        // For example, state "1" yields the create_fail text followed by "0011": only recreate and
        // delete are visible.
        return (label.getVisibility() == View.VISIBLE ? label.getText() : "-") + " " + shown(v, R.id.tv_use)
                + shown(v, R.id.tv_edit) + shown(v, R.id.tv_recreate) + shown(v, R.id.tv_delete);
    }

    private static int shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
    }

    private String text(int id) {
        return context.getString(id);
    }

    @Test
    public void eachStateHasItsLabelAndActions() {
        assertEquals(text(R.string.creating) + " 0000", row("0"));
        assertEquals(text(R.string.create_fail) + " 0011", row("1"));
        // State "2" hides the label and offers use, edit and delete.
        assertEquals("- 1101", row("2"));
        assertEquals(text(R.string.backup_disable) + " 1101", row("3"));
        // While syncing, no button is offered.
        assertEquals(text(R.string.backup_sync) + " 0000", row("4"));
        // An unlisted state such as "9" has no label and offers only delete.
        assertEquals("- 0001", row("9"));
    }
}
