package com.pelvevik.autorun.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.AppItem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The script files (*.mqb, *.lua, *.t) at the top of storage, one of which is picked. */
@RunWith(RobolectricTestRunner.class)
public class ScriptFileFragmentTest {

    /** Receives the pick, as the upload screen does. */
    public static class Host extends FragmentActivity implements AppItem.Callback {
        AppItem picked;

        @Override
        public void onItemSelected(AppItem item) {
            picked = item;
        }
    }

    @Test
    public void onlyScriptFilesAreListedAndThePickIsReported() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        for (String name : new String[] {"a.lua", "b.t", "c.mqb", "d.LUA", "e.txt"}) {
            Files.write(new File(dir, name).toPath(), name.getBytes("UTF-8"));
        }
        new File(dir, "sub.lua").mkdir();

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ScriptFileFragment())
                .commitNow();
        ListView list = host.findViewById(R.id.listView);
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((AppItem) list.getAdapter().getItem(i)).packageName);
        }
        Collections.sort(names);
        assertEquals("[a.lua, b.t, c.mqb]", names.toString());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppItem picked = (AppItem) list.getAdapter().getItem(0);
        assertTrue(picked == host.picked && picked.selected && picked.isSystemApp);
        assertEquals(new File(dir, picked.packageName).getAbsolutePath(), picked.path);
    }
}
