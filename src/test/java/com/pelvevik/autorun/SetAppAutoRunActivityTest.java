/*
 * Checks that the boot-start screen saves one package name from each non-blank line, trimmed, onto
 * the backend's device, and then closes.
 */
package com.pelvevik.autorun;

import static com.pelvevik.autorun.DeviceTestSupport.clickFunction;
import static com.pelvevik.autorun.DeviceTestSupport.nextStarted;
import static com.pelvevik.autorun.DeviceTestSupport.openDetail;
import static com.pelvevik.autorun.DeviceTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import backend.DeviceApi;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The apps a device starts when it boots, one package name a line. */
@RunWith(RobolectricTestRunner.class)
public class SetAppAutoRunActivityTest extends DeviceTestSupport {

    @Test
    public void savesThePackageNamesOfEveryLine() throws Exception {
        DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 86400);
        DeviceDetailActivity detail = openDetail(d.id);

        clickFunction(detail, R.string.auto_run_when_reboot);
        SetAppAutoRunActivity screen = DeviceTestSupport.open(nextStarted());
        ((EditText) screen.findViewById(R.id.codeEditText)).setText("com.example.one\n \n com.example.two \n");
        screen.findViewById(R.id.jihuo).performClick();
        waitForToast(screen.getString(R.string.save_succ));
        assertTrue(screen.isFinishing());
        // Only the two real names are saved, in the order they were typed.
        assertEquals(Arrays.asList("com.example.one", "com.example.two"), d.startupApps);
    }
}
