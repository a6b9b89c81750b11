package com.pelvevik.autorun.frp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.AccountApi;
import backend.BackendServer;
import box.FrpBoxStub;

import com.pelvevik.autorun.LibraryState;
import com.pelvevik.autorun.MainActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.frp.fragment.FrpBoxListFragment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * What the box and NPS tests share: the backend stand-in with a logged-in user, FRP box stand-ins handed
 * out by the backend, and driving the screens from MainActivity the way a user does.
 */
public class BoxScreens {
    public final BackendServer backend = new BackendServer();
    public final AccountApi.User user;
    private final List<FrpBoxStub> boxes = new ArrayList<FrpBoxStub>();
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    public BoxScreens() throws IOException {
        // as the app's process starts: a new EventBus (the default one may hold earlier tests' screens)
        LibraryState.newEventBus();
        backend.start();
        user = backend.accounts.addUser("demo", "123456");
        user.token = "tok-" + user.uid;
        UserInfo info = new UserInfo();
        info.uid = user.uid;
        info.token = user.token;
        AppConstants.setCurrentUser(info, "demo", "123456");
    }

    /** A box of this user, of box type "1" or "2", listed by the backend. */
    public FrpBoxStub addBox(String type, String notes, int slots) throws IOException {
        FrpBoxStub box = new FrpBoxStub(user, slots);
        box.start();
        backend.boxes.addBox(user, type, notes, box.host(), box.port());
        boxes.add(box);
        return box;
    }

    public void stop() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<?> screen = screens.get(i);
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        for (FrpBoxStub box : boxes) {
            box.stop();
        }
        backend.stop();
        AppConstants.currentUser = null;
    }

    // ---------------- waiting ----------------

    public static void idle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the value is non-null (background threads call the stand-ins meanwhile). */
    public static <T> T waitFor(String what, Callable<T> value) throws Exception {
        Throwable last = null;
        for (int i = 0; i < 400; i++) {
            idle(20);
            try {
                T v = value.call();
                if (v != null && !Boolean.FALSE.equals(v)) {
                    return v;
                }
            } catch (Exception | AssertionError e) {
                last = e; // not there yet
            }
            Thread.sleep(5);
        }
        throw new AssertionError("timed out waiting for " + what, last);
    }

    // ---------------- screens ----------------

    public MainActivity startMain() {
        return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public <A extends Activity> A start(Class<A> cls, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The app goes to the background and comes back to this screen. */
    public void backgroundAndBack(Activity screen) {
        for (ActivityController<?> controller : screens) {
            if (controller.get() == screen) {
                controller.pause().stop().restart().resume();
            }
        }
    }

    /** Starts the activity the given one started last, as Android would. */
    public Activity startNext(Activity from) throws Exception {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        @SuppressWarnings("unchecked")
        Class<Activity> cls = (Class<Activity>) Class.forName(next.getComponent().getClassName());
        return start(cls, next);
    }

    /** Opens an entry of the box tab's top menu (a box must be listed) and the screen it starts. */
    public Activity openFromBoxMenu(int entry) throws Exception {
        MainActivity main = startMain();
        FrpBoxListFragment tab = fragment(main, FrpBoxListFragment.class);
        currentPage(tab.getView());
        tab.getView().findViewById(R.id.menu3).performClick();
        clickMenu(main.getString(entry));
        return startNext(main);
    }

    /** Clicks a bottom tab of MainActivity. */
    public static void clickTab(MainActivity main, int tab) {
        ((ViewGroup) main.findViewById(R.id.menu_layout)).getChildAt(tab).performClick();
        idle(50);
    }

    /** The visible fragment of this class, at any depth, once its view exists. */
    public static <F extends Fragment> F fragment(final Activity activity, final Class<F> cls) throws Exception {
        return waitFor(cls.getSimpleName(), new Callable<F>() {
            @Override
            public F call() {
                return find(((FragmentActivity) activity).getSupportFragmentManager(), cls);
            }
        });
    }

    private static <F extends Fragment> F find(FragmentManager manager, Class<F> cls) {
        for (Fragment f : manager.getFragments()) {
            if (cls.isInstance(f) && f.isVisible()) {
                return cls.cast(f);
            }
            F child = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The page a ViewPager shows now, once its view exists. */
    public static Fragment currentPage(final View root) throws Exception {
        return waitFor("current page", new Callable<Fragment>() {
            @Override
            public Fragment call() {
                ViewPager pager = root.findViewById(R.id.viewPager);
                if (pager.getAdapter() == null || pager.getAdapter().getCount() == 0) {
                    return null;
                }
                Fragment f = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
                return f.getView() != null ? f : null;
            }
        });
    }

    /** The list of a page once it shows at least `count` rows besides the refresh header. */
    public static RecyclerView rows(final Fragment page, final int count) throws Exception {
        return waitFor("rows", new Callable<RecyclerView>() {
            @Override
            public RecyclerView call() {
                RecyclerView list = page.getView().findViewById(R.id.recyclerView);
                return list.getAdapter() != null && list.getAdapter().getItemCount() >= count + 1
                        && list.getChildCount() > 0 ? list : null;
            }
        });
    }

    /** The view of a row (adapter position; 0 is the refresh header), scrolled into view. */
    public static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            list.scrollToPosition(position);
            idle(50);
            holder = list.findViewHolderForAdapterPosition(position);
        }
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The root view of the window opened last (a popup or dialog). */
    public static View topWindow() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        return views.get(views.size() - 1);
    }

    /** Clicks the entry of the popup's ListView whose text is `label`. */
    public static void clickMenu(String label) {
        ListView list = topWindow().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (label.equals(text(row, R.id.textView))) {
                list.performItemClick(row, i, i);
                idle(50);
                return;
            }
        }
        fail("no menu entry " + label);
    }

    /** Drags a view down by `dy` pixels and lets go. */
    public static void pullDown(View view, int dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 10; y <= 10 + dy; y += dy / 4) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
        idle(50);
    }

    /** Confirms the dialog opened last (its right-hand button). */
    public static void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    /** Types into the input dialog opened last and confirms it. */
    public static void answerInput(String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(value);
        confirmDialog();
    }

    public static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
