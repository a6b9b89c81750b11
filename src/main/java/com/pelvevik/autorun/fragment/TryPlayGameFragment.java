/*
 * Hosts a five-tab menu above a content area, with each tab backed by its own
 * TryPlayGameTypeFragment in the child fragment manager. onCreateView inflates the layout, and
 * initViews then wires the nested-scroll listener, builds the menu arrays and tab fragments
 * through initFragmentManager, styles tab 0 and places its fragment. A tab click restyles the menu
 * through selectMenu, and switchFragment then hides the current child and adds or shows the chosen
 * one. The scroll listener moves the menu row between an inline slot and a floating slot, and it
 * asks the shown child whether its list is at its top or bottom. After the first layout, each
 * child is told the height left below the inline menu slot.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.MyNestedScrollChild;
import com.pelvevik.autorun.view.MyNestedScrollParent;

import java.util.ArrayList;
import java.util.List;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

//试玩列表界面
public class TryPlayGameFragment extends Fragment implements MessageListener, View.OnClickListener {
    private static final String TAG = TryPlayGameFragment.class.getSimpleName();
    private static final int DEFAULT_INDEX = 0;

    private Activity activity;
    private View rootView;
    /**
     * Root view height, read once in the first global layout.
     */
    private int viewHeight;
    private int subMenuTop;//nextParent子View下菜单跟顶部距离

    private MyNestedScrollParent nestedScrollParent;
    private MyNestedScrollChild nestedScrollChild;
    private LinearLayout subMenuLayout;
    private LinearLayout floatMenuLayout;
    private LinearLayout menuLayout;
    /**
     * These arrays run parallel by tab index: menuItemViews[i], menuTexts[i], menuImages[i] and
     * typeFragments.get(i) all belong to tab i.
     */
    private View[] menuItemViews;
    private TextView[] menuTexts;
    private View[] menuImages;

    private FragmentManager childFragmentManager;
    private List<TryPlayGameTypeFragment> typeFragments;
    /**
     * The shown child. The scroll listener queries it, so it has to be set before any scroll
     * callback arrives.
     */
    private TryPlayGameTypeFragment currentFragment;
    private CommonLoadAnimView loadAnimView;

    /**
     * Message codes handled in handleMessage.
     */
    private final int MSG_LOAD_SUCCESS = 1;
    private final int MSG_LOAD_FAILED = 2;

    private int menuCount = 0;
    /**
     * Index of the styled tab; selectMenu unstyles it before styling the new one.
     */
    private int selectedIndex = DEFAULT_INDEX;
    private Handler handler;
    /**
     * Dismissed through DialogUtils and reset to null on either load message.
     */
    private AlertDialog progressDialog = null;

    public TryPlayGameFragment() {
        // WeakHandler is given this fragment, which implements MessageListener.
        handler = new WeakHandler(this);
    }

    /**
     * Puts the load view into its fail state after a failed load.
     */
    private void hideLoadingAnim() {
        if (loadAnimView != null) {
            loadAnimView.showFailView();
        }
    }

    /**
     * The old tab gets font_size_7, no fake bold and a hidden indicator image. The new tab gets
     * font_size_8, fake bold and a visible image.
     */
    private void selectMenu(int index, boolean changeViewPager) {
        try {
            // With index equal to selectedIndex, as in the first call from initViews with 0, the
            // same tab is unstyled and then restyled.
            if (selectedIndex >= 0) {
                menuItemViews[selectedIndex].setSelected(false);
                menuTexts[selectedIndex].setSelected(false);
                menuTexts[selectedIndex].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_7));
                menuTexts[selectedIndex].getPaint().setFakeBoldText(false);
                menuImages[selectedIndex].setVisibility(View.INVISIBLE);
            }
            menuItemViews[index].setSelected(true);
            menuTexts[index].setSelected(true);
            menuTexts[index].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_8));
            menuTexts[index].getPaint().setFakeBoldText(true);
            menuImages[index].setVisibility(View.VISIBLE);
            selectedIndex = index;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hiding the current child instead of removing it keeps its state. toFragment is added into
     * fragmentContent the first time and only shown after that. Switching to the fragment already
     * shown does nothing.
     */
    private synchronized void switchFragment(TryPlayGameTypeFragment toFragment, int index) {
        try {
            if (currentFragment != toFragment) {
                FragmentTransaction ft = childFragmentManager.beginTransaction();
                if (!toFragment.isAdded()) {    // 先判断是否被add过
                    ft.hide(currentFragment).add(R.id.fragmentContent, toFragment).commit(); // 隐藏当前的fragment，add下一个
                } else {
                    ft.hide(currentFragment).show(toFragment).commit(); // 隐藏当前的fragment，显示下一个
                }
                // currentFragment moves at once, while commit runs the transaction later on the
                // main thread.
                currentFragment = toFragment;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This must run after menuLayout is found, because initMenus looks its views up there. It is
     * also reached from MSG_LOAD_SUCCESS.
     */
    private synchronized void initFragmentManager() {
        try {
            childFragmentManager = getChildFragmentManager();
            initMenus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMenus() {
        try {
            // A second call clears the list and creates new child fragments; currentFragment is
            // not reset here.
            if (typeFragments == null) {
                typeFragments = new ArrayList<TryPlayGameTypeFragment>();
            } else {
                typeFragments.clear();
            }

            // The arrays are sized by menuCount and filled from ids menu1 to menu5 inside
            // menuLayout.
            menuCount = 5;
            menuItemViews = new View[menuCount];
            menuTexts = new TextView[menuCount];
            menuImages = new View[menuCount];
            menuItemViews[0] = menuLayout.findViewById(R.id.menu1Lay);
            menuTexts[0] = (TextView) menuLayout.findViewById(R.id.menu1Text);
            menuImages[0] = menuLayout.findViewById(R.id.menu1Image);

            TryPlayGameTypeFragment fragment = new TryPlayGameTypeFragment();
            Bundle bundle = new Bundle();
            // Tab 0 gets the tid argument "1", and tabs 1 to 4 get "0".
            bundle.putString("tid", "1");
            fragment.setArguments(bundle);
            typeFragments.add(fragment);

            menuItemViews[1] = menuLayout.findViewById(R.id.menu2Lay);
            menuTexts[1] = (TextView) menuLayout.findViewById(R.id.menu2Text);
            menuImages[1] = menuLayout.findViewById(R.id.menu2Image);

            fragment = new TryPlayGameTypeFragment();
            bundle = new Bundle();
            bundle.putString("tid", "0");
            fragment.setArguments(bundle);
            typeFragments.add(fragment);

            menuItemViews[2] = menuLayout.findViewById(R.id.menu3Lay);
            menuTexts[2] = (TextView) menuLayout.findViewById(R.id.menu3Text);
            menuImages[2] = menuLayout.findViewById(R.id.menu3Image);

            fragment = new TryPlayGameTypeFragment();
            bundle = new Bundle();
            bundle.putString("tid", "0");
            fragment.setArguments(bundle);
            typeFragments.add(fragment);


            menuItemViews[3] = menuLayout.findViewById(R.id.menu4Lay);
            menuTexts[3] = (TextView) menuLayout.findViewById(R.id.menu4Text);
            menuImages[3] = menuLayout.findViewById(R.id.menu4Image);


            fragment = new TryPlayGameTypeFragment();
            bundle = new Bundle();
            bundle.putString("tid", "0");
            fragment.setArguments(bundle);
            typeFragments.add(fragment);


            menuItemViews[4] = menuLayout.findViewById(R.id.menu5Lay);
            menuTexts[4] = (TextView) menuLayout.findViewById(R.id.menu5Text);
            menuImages[4] = menuLayout.findViewById(R.id.menu5Image);

            fragment = new TryPlayGameTypeFragment();
            bundle = new Bundle();
            bundle.putString("tid", "0");
            fragment.setArguments(bundle);
            typeFragments.add(fragment);


            for (int i = 0; i < menuCount; i++) {
                // The tag holds the tab index, which the shared listener reads back; only the text
                // view is clickable.
                menuTexts[i].setTag(i);
                menuTexts[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int index = Integer.parseInt(v.getTag().toString());
                            Logger.e(TAG, "点击菜单按钮 index = " + index);
                            // A click on the tab already selected does nothing. Otherwise the menu
                            // is restyled first, then the child at the same index is shown.
                            if (selectedIndex != index) {
                                selectMenu(index, true);
                                switchFragment(typeFragments.get(index), index);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        try {
            nestedScrollParent = (MyNestedScrollParent) rootView.findViewById(R.id.nestScrollParent);
            nestedScrollChild = (MyNestedScrollChild) rootView.findViewById(R.id.nestScrollChild);
            subMenuLayout = (LinearLayout) rootView.findViewById(R.id.subMenuLay);
            floatMenuLayout = (LinearLayout) rootView.findViewById(R.id.floatMenuLay);
            menuLayout = (LinearLayout) rootView.findViewById(R.id.menuLay);
            // The parent and the child scroll views share this one listener.
            MyNestedScrollParent.ScrollBoundaryListener listener = new MyNestedScrollParent.ScrollBoundaryListener() {
                @Override
                public void onScrollPosition(int t, int oldt, boolean show) {
                    int childCount = floatMenuLayout.getChildCount();
                    if (show) {
                        // The child-count and visibility checks make repeated callbacks in the
                        // same state do nothing.
                        if (childCount <= 0 && floatMenuLayout.getVisibility() == View.INVISIBLE) {
                            subMenuLayout.removeView(menuLayout);
                            floatMenuLayout.addView(menuLayout);
                            floatMenuLayout.setVisibility(View.VISIBLE);
                            Logger.e(TAG, "onScrollChanged show");
                        }
                    } else {
                        if (childCount > 0 && floatMenuLayout.getVisibility() == View.VISIBLE) {
                            floatMenuLayout.removeView(menuLayout);
                            floatMenuLayout.setVisibility(View.INVISIBLE);
                            subMenuLayout.addView(menuLayout);
                            Logger.e(TAG, "onScrollChanged hide");
                        }
                    }
                }

                @Override
                public boolean isAtTop() {
                    // Both boundary checks ask the list of the child shown at that moment.
                    return currentFragment.isListAtTop();
                }

                @Override
                public boolean isAtBottom() {
                    return currentFragment.isListAtBottom();
                }
            };
            nestedScrollParent.setScrollListener(listener);
            nestedScrollChild.setScrollListener(listener);
            initFragmentManager();

            // Sizes are known only after layout, so they are read in the first global layout, and
            // the listener removes itself to run once.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        viewHeight = rootView.getHeight();
                        int top = subMenuLayout.getTop();
                        subMenuTop = top;
                        Logger.e(TAG, "viewHeight=" + viewHeight + ",top=" + top);
                        for (int i = 0; i < typeFragments.size(); i++) {
                            // Each child gets the root height minus subMenuLayout's top within its
                            // parent, for example 1920 - 600 = 1320 px.
                            typeFragments.get(i).setViewHeight(viewHeight - top);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // replace also drops any child already in fragmentContent, so tab 0's fragment starts
            // as the only one there.
            selectedIndex = DEFAULT_INDEX;
            selectMenu(DEFAULT_INDEX, true);

            currentFragment = typeFragments.get(DEFAULT_INDEX);
            FragmentTransaction ft = childFragmentManager.beginTransaction();
            ft.replace(R.id.fragmentContent, currentFragment);
            ft.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoadingAnim() {
        if (loadAnimView != null)
            loadAnimView.showLoading();
    }

    public void stopLoadingAnim() {
        Logger.e(TAG, "stopLoadingAnim");
        if (loadAnimView != null) {
            Logger.e(TAG, "stopLoadingAnim do");
            loadAnimView.hideLoading();
        }
    }

    /**
     * MessageListener callback. Messages are ignored once NetworkUtils reports the activity
     * destroyed.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetworkUtils.isActivityDestroyed(activity))
                return;
            switch (msg.what) {
                case MSG_LOAD_SUCCESS:
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    loadAnimView.showContent();
                    // On success, content is shown, and the menus and tab fragments are rebuilt
                    // through initFragmentManager.
                    initFragmentManager();
                    break;
                case MSG_LOAD_FAILED:
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    stopLoadingAnim();
                    hideLoadingAnim();
                    // The failure toast uses the first case that applies: no network, then the
                    // String in msg.obj, then a generic load-failure text when obj is null or
                    // empty.
                    if (!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
                        Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                    } else {
                        String error = null;
                        if (msg.obj != null) {
                            // msg.obj must be a String here. Any other type throws
                            // ClassCastException, the catch below takes it, and no toast is shown.
                            error = (String) msg.obj;
                        }
                        if (TextUtils.isEmpty(error)) {
                            Toast.makeText(activity.getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity ctx) {
        super.onAttach(ctx);
        // Kept for toasts, the application context and the destroyed-activity check in
        // handleMessage.
        activity = ctx;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews reads rootView, so it runs only after the inflate.
        rootView = inflater.inflate(R.layout.fragment_tryplay_game_layout, container, false);
        initViews();
        return rootView;
    }

}
