/*
 * Tests the upload function of the detail screen. It asks whether to go by LAN or online, then
 * opens a picker of installed apps and script files. The chosen file must reach the device. The
 * LAN way starts the phone's web service, binds it and sends the device a fetch task; the test
 * builds that service itself and registers its binder so binding works. The online way starts no
 * service and uploads through the backend's game uploads for the device's id. Network type is set
 * on the connectivity shadow before each choice, since uploading off Wi-Fi asks first.
 */
package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.pelvevik.autorun.bean.AppItem;
import com.torreria.PersonalService;

import backend.DeviceApi;
import backend.GameApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device's upload entry: the user chooses the LAN or the online way and a file of either tab, and it reaches the device. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadChoiceTest extends DeviceTestSupport {

    /**
     * Sets the active network to a connected one of this type, read by the screens' Wi-Fi checks.
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Writes a small apk file and registers a package whose source is that file, so the app list
     * gets exactly this one entry and the uploaded bytes are known.
     */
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

    /** Taps the upload function, answers the way question with this button and picks the installed app. */
    private static FileUploadSelectActivity choose(Activity detail, int button) throws Exception {
        // Each call asks again, so it can run once for each way within one test.
        clickFunction(detail, R.string.upload_app);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.upload_choose_way), Shadows.shadowOf(question).getMessage().toString());
        question.getButton(button).performClick();
        // Either button must close the question before the picker opens.
        assertFalse(question.isShowing());
        Intent intent = nextStarted();
        // Builds the picker from the started intent, since started intents are only recorded.
        FileUploadSelectActivity select = Robolectric.buildActivity(FileUploadSelectActivity.class, intent).setup().get();
        final ListView apps = select.findViewById(R.id.listView);
        // Waits for one row, the single installed app, then clicks it to select it.
        waitFor(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 1);
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        return select;
    }

    @Test
    public void theUserChoosesTheLanOrTheOnlineWayAndTheFileReachesTheDevice() throws Exception {
        DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 86400);
        DeviceDetailActivity detail = openDetail(d.id);
        installApp();
        network(ConnectivityManager.TYPE_WIFI);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the main screen's

        // LAN: the phone's web server is started, the device is told at its own address to fetch the file
        // from the phone's IPv4 address and fetches it
        FileUploadSelectActivity lan = choose(detail, AlertDialog.BUTTON_POSITIVE);
        // The LAN answer must have started the web service; it is recorded, not run.
        Intent web = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PersonalService.class.getName(), web.getComponent().getClassName());
        // Creates the service by hand and registers its binder, so the screen's bind request gets
        // that binder.
        ServiceController<PersonalService> server = Robolectric.buildService(PersonalService.class, web).create();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                web.getComponent(), server.get().onBind(web));
        // The finally block destroys the service even when a check fails.
        try {
            lan.findViewById(R.id.uploadView).performClick();
            Intent local = nextStarted();
            assertEquals(LocalWebServerActivity.class.getName(), local.getComponent().getClassName());
            // The screen is given the device's own address to send the task to.
            assertEquals(backend.devices.deviceAddress(), local.getStringExtra("intent_device_id"));
            // Running the screen sends the fetch task; the wait passes once the device has fetched
            // the file's exact contents.
            Robolectric.buildActivity(LocalWebServerActivity.class, local).setup();
            waitFor(() -> backend.devices.fetchedFiles().containsValue("notes app\n"));
        } finally {
            server.destroy();
        }

        // online: no local server; the file goes to object storage for the device named by its id
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The negative button is the online way.
        FileUploadSelectActivity online = choose(detail, AlertDialog.BUTTON_NEGATIVE);
        // Online must not start the web service.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        online.findViewById(R.id.uploadView).performClick();
        Intent upload = nextStarted();
        assertEquals(FileUploadingActivity.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildActivity(FileUploadingActivity.class, upload).setup();
        // Waits for one upload whose result is 1, the value the test takes as finished.
        waitFor(() -> backend.games.uploads().size() == 1 && backend.games.uploads().get(0).result == 1);
        GameApi.Upload sent = backend.games.uploads().get(0);
        // The upload is filed under the device's id.
        assertEquals(d.id, sent.tid);
        assertEquals("notes app\n", sent.content);
        // Exactly one upload task reaches the device's host.
        assertEquals(1, backend.devices.hostRequests().stream().filter(r -> r.startsWith("upload ")).count());
    }

    @Test
    public void aLanUploadWhoseWebServerDoesNotBindEndsWithoutSendingTheTask() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        network(ConnectivityManager.TYPE_WIFI);
        File apk = new File(app.getFilesDir(), "notes.apk");
        Files.write(apk.toPath(), "notes app\n".getBytes(StandardCharsets.UTF_8));
        // Declares the web service unbindable, so the screen's bind fails.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(app, PersonalService.class));
        // Starts the LAN screen directly with an address and file path, without the detail screen
        // or picker.
        Intent intent = new Intent(app, LocalWebServerActivity.class)
                .putExtra("intent_device_id", backend.devices.deviceAddress())
                .putExtra("intent_file_path", apk.getPath());
        LocalWebServerActivity screen = Robolectric.buildActivity(LocalWebServerActivity.class, intent).setup().get();

        // A failed bind must end with the error toast and close the screen.
        waitForToast(screen.getString(R.string.upload_error));
        assertTrue(screen.isFinishing());
        // No upload task was sent to the device.
        assertEquals(0, backend.devices.hostRequests().stream().filter(r -> r.startsWith("upload ")).count());
    }

    @Test
    public void theFileTabListsScriptFilesFromStorageAndPickedFiles() throws Exception {
        // Puts a script file and a text file in external storage; only the script is expected in
        // the file tab.
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        Files.write(new File(storage, "bot.lua").toPath(), "print('hello')\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(storage, "notes.txt").toPath(), "not a script\n".getBytes(StandardCharsets.UTF_8));
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "macro.mqb");
        Files.write(picked.toPath(), "tap 1 2\n".getBytes(StandardCharsets.UTF_8));
        DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 86400);
        DeviceDetailActivity detail = openDetail(d.id);
        network(ConnectivityManager.TYPE_WIFI);

        clickFunction(detail, R.string.upload_app);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // online
        FileUploadSelectActivity select = Robolectric.buildActivity(FileUploadSelectActivity.class, nextStarted()).setup().get();
        select.findViewById(R.id.sub_menu2).performClick();
        // The file tab shows one row, so the text file is left out.
        ListView files = waitForRows(select, 1);
        assertEquals("bot.lua", ((AppItem) files.getAdapter().getItem(0)).packageName);

        select.findViewById(R.id.chooseFileView).performClick();
        // Choosing a file sends an ACTION_GET_CONTENT request for a result.
        Intent pick = Shadows.shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returns the picked file's URI as the chooser would, adding it as a second row.
        Shadows.shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        files = waitForRows(select, 2);
        assertEquals("macro.mqb", ((AppItem) files.getAdapter().getItem(1)).packageName);

        // the script listed from storage uploads under its file name
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        // The first row is selected before this tap, so the storage script is uploaded.
        select.findViewById(R.id.uploadView).performClick();
        Intent upload = nextStarted();
        assertEquals(FileUploadingActivity.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildActivity(FileUploadingActivity.class, upload).setup();
        waitFor(() -> backend.games.uploads().size() == 1 && backend.games.uploads().get(0).result == 1);
        // The upload keeps the script's file name and its exact contents.
        assertEquals("bot.lua", backend.games.uploads().get(0).fileName);
        assertEquals("print('hello')\n", backend.games.uploads().get(0).content);
    }

    @Test
    public void onlineOffWifiAsksBeforeUploading() throws Exception {
        DeviceApi.Device d = backend.devices.addDevice(user, "Phone A", "Office", 86400);
        DeviceDetailActivity detail = openDetail(d.id);
        installApp();
        // A mobile network makes the online upload ask first.
        network(ConnectivityManager.TYPE_MOBILE);

        FileUploadSelectActivity online = choose(detail, AlertDialog.BUTTON_NEGATIVE);
        online.findViewById(R.id.uploadView).performClick();
        // No upload screen starts before the question is answered.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AlertDialog notWifi = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(online.getString(R.string.upload_not_in_wifi), Shadows.shadowOf(notWifi).getMessage().toString());
        // Confirming goes on to the upload screen, passing the device id.
        notWifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent upload = nextStarted();
        assertEquals(FileUploadingActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(d.id, upload.getStringExtra(FileUploadingActivity.KEY_DEVICE_ID));
    }
}
