package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.pelvevik.autorun.bean.DeviceGroup;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.config.HttpHelper;

import backend.DeviceApi;
import backend.GameApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device's upload entry: the user chooses the LAN or the online way, and each reaches the device. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadChoiceTest extends DeviceTestSupport {

    /** The LAN upload screen on a phone whose Wi-Fi address is 127.0.0.1. */
    public static class OnLoopbackWifi extends LocalWebServerActivity {
        @Override
        public String getLocalIp() {
            return "127.0.0.1";
        }
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The device as the device list gives it to the detail screen. */
    private static DeviceInfo listed(String id) throws Exception {
        JSONObject groups = new JSONObject(HttpHelper.getUserInfo()).getJSONObject("data");
        for (Iterator<String> it = groups.keys(); it.hasNext(); ) {
            String key = it.next();
            for (DeviceInfo d : DeviceGroup.fromJson("test", key, groups.getJSONObject(key)).items) {
                if (d.getId().equals(id)) {
                    return d;
                }
            }
        }
        throw new AssertionError("device not listed: " + id);
    }

    private static void installApp() throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.apk");
        Files.write(apk.toPath(), "notes app\n".getBytes(StandardCharsets.UTF_8));
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.notes";
        pi.versionName = "2.1";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = "com.notes";
        pi.applicationInfo.sourceDir = apk.getAbsolutePath();
        pi.applicationInfo.nonLocalizedLabel = "Notes";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /** Opens the upload entry, answers the way question with this button and picks the installed app. */
    private static FileUploadSelectActivity choose(Activity detail, DeviceInfo device, int button) throws Exception {
        FileUploadSelectActivity.startFromDevice(detail, device);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.upload_choose_way), Shadows.shadowOf(question).getMessage().toString());
        question.getButton(button).performClick();
        assertFalse(question.isShowing());
        Intent intent = nextStarted();
        FileUploadSelectActivity select = Robolectric.buildActivity(FileUploadSelectActivity.class, intent).setup().get();
        final ListView apps = select.findViewById(R.id.listView);
        waitFor(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 1);
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        return select;
    }

    @Test
    public void theUserChoosesTheLanOrTheOnlineWayAndTheFileReachesTheDevice() throws Exception {
        DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 86400);
        DeviceDetailActivity detail = openDetail(d.id);
        DeviceInfo device = listed(d.id);
        installApp();
        network(ConnectivityManager.TYPE_WIFI);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the main screen's

        // LAN: the phone's web server is started and the device is told at its own address to fetch the file
        FileUploadSelectActivity lan = choose(detail, device, AlertDialog.BUTTON_POSITIVE);
        assertEquals(com.torreria.PersonalService.class.getName(),
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        lan.findViewById(R.id.uploadView).performClick();
        Intent local = nextStarted();
        assertEquals(LocalWebServerActivity.class.getName(), local.getComponent().getClassName());
        assertEquals(backend.devices.deviceAddress(), local.getStringExtra("intent_device_id"));
        Robolectric.buildActivity(OnLoopbackWifi.class, local).setup();
        waitFor(() -> backend.devices.hostRequests().contains("upload http://127.0.0.1:18082/Notes.apk"));

        // online: no local server; the file goes to object storage for the device named by its id
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        FileUploadSelectActivity online = choose(detail, device, AlertDialog.BUTTON_NEGATIVE);
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        online.findViewById(R.id.uploadView).performClick();
        Intent upload = nextStarted();
        assertEquals(FileUploadingActivity.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildActivity(FileUploadingActivity.class, upload).setup();
        waitFor(() -> backend.games.uploads().size() == 1 && backend.games.uploads().get(0).result == 1);
        GameApi.Upload sent = backend.games.uploads().get(0);
        assertEquals(d.id, sent.tid);
        assertEquals("notes app\n", sent.content);
        assertEquals(1, backend.devices.hostRequests().stream().filter(r -> r.startsWith("upload ")).count());
    }

    @Test
    public void onlineOffWifiAsksBeforeUploading() throws Exception {
        DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 86400);
        DeviceDetailActivity detail = openDetail(d.id);
        DeviceInfo device = listed(d.id);
        installApp();
        network(ConnectivityManager.TYPE_MOBILE);

        FileUploadSelectActivity online = choose(detail, device, AlertDialog.BUTTON_NEGATIVE);
        online.findViewById(R.id.uploadView).performClick();
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AlertDialog notWifi = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(online.getString(R.string.upload_not_in_wifi), Shadows.shadowOf(notWifi).getMessage().toString());
        notWifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent upload = nextStarted();
        assertEquals(FileUploadingActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(d.id, upload.getStringExtra(FileUploadingActivity.KEY_DEVICE_ID));
    }
}
