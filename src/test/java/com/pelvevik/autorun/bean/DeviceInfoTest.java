/*
 * Checks DeviceInfo's display and ordering helpers. Remaining and used time are formatted from
 * seconds, with optional strings wrapped around each number. UseTimeParser turns a seconds string
 * into whole hours. sortDevices reorders one list in place by id, by name or by remaining time,
 * and each sort starts from the previous one's result.
 */
package com.pelvevik.autorun.bean;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tools.UseTimeParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the device screens show and order devices by. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void remainingTimeIsDaysAndHoursOrHoursAndMinutes() {
        // At a day or more only days and hours are shown: 3*86400+5*3600+59*60 seconds gives 3
        // days 5 hours, and the 59 minutes are dropped.
        assertEquals("3天5小时", DeviceInfo.formatRemainTime(context, "", "", 3 * 86400 + 5 * 3600 + 59 * 60));
        // The wrap strings enclose each number, not the units.
        assertEquals("<b>1</b>天<b>0</b>小时", DeviceInfo.formatRemainTime(context, "<b>", "</b>", 86400));
        // 86399 seconds, one under a day, switches to hours and minutes: 23 and 59.
        assertEquals("23小时59分钟", DeviceInfo.formatRemainTime(context, "", "", 86399));
        // Negative input clamps to zero hours and minutes.
        assertEquals("0小时0分钟", DeviceInfo.formatRemainTime(context, "", "", -30));
        // getRemainTimeText gives the out_of_date string at 0, but 60 seconds still formats as 0
        // hours 1 minute.
        assertEquals(context.getString(R.string.out_of_date), DeviceInfo.getRemainTimeText(context, 0));
        assertEquals("0小时1分钟", DeviceInfo.getRemainTimeText(context, 60));
    }

    @Test
    public void useTimeIsSecondsAsTextAndSharesWholeHours() {
        // The seconds string is trimmed first, and text that is not a number counts as zero.
        assertEquals("2小时0分钟", DeviceInfo.getUseTimeText(context, "", "", " 7200 "));
        assertEquals("0小时0分钟", DeviceInfo.getUseTimeText(context, "", "", "soon"));
        // 86399 seconds floor to 23 whole hours; negative values and null give 0.
        assertEquals(23, UseTimeParser.parseUseTime("86399"));
        assertEquals(0, UseTimeParser.parseUseTime("-3600"));
        assertEquals(0, UseTimeParser.parseUseTime(null));
    }

    private static DeviceInfo device(String id, String name, long remain) {
        DeviceInfo d = new DeviceInfo();
        d.id = id;
        d.name = name;
        d.remainTime = remain;
        return d;
    }

    private static List<String> ids(List<DeviceInfo> devices) {
        List<String> ids = new ArrayList<String>();
        for (DeviceInfo d : devices) {
            ids.add(d.id);
        }
        return ids;
    }

    @Test
    public void devicesSortByIdNameOrRemainingTime() {
        List<DeviceInfo> devices = new ArrayList<DeviceInfo>(Arrays.asList(
                device("10", "b", 50), device("9", null, 70), device("a7", "a", 10)));

        DeviceInfo.sortDevices(devices, DeviceInfo.SORT_BY_ID); // numbers by value, before text
        // "10" follows "9" by numeric value, although plain string order would put it first.
        assertEquals(Arrays.asList("9", "10", "a7"), ids(devices));
        DeviceInfo.sortDevices(devices, DeviceInfo.SORT_BY_NAME); // no name: the id stands in
        // The sort keys are "9" for the unnamed device, then "a", then "b", so the ids come out as
        // 9, a7, 10.
        assertEquals(Arrays.asList("9", "a7", "10"), ids(devices));
        DeviceInfo.sortDevices(devices, DeviceInfo.SORT_BY_REMAIN_TIME); // least time first
        assertEquals(Arrays.asList("a7", "10", "9"), ids(devices));
        // An unknown mode such as 7 leaves the previous order untouched.
        DeviceInfo.sortDevices(devices, 7);
        assertEquals(Arrays.asList("a7", "10", "9"), ids(devices));
    }
}
