/*
 * Shows a paged, pull-to-refresh list of backup records of one recover type, which it takes from
 * the fragment arguments. fetchPage asks the server for one page on a worker thread, stores the
 * parsed records in pages at index page - 1 under the pages lock, and posts a message code to a
 * WeakHandler built with this fragment as its MessageListener. handleMessage then flattens pages
 * into items, the list the adapter holds, and updates the list view, the loading view and the
 * load-more state. currentPage is the next page to request and totalPages comes from the server's
 * all_page. onAttach must run before onCreateView, because the views and adapter use the stored
 * activity.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.BackupAdapter;
import com.pelvevik.autorun.bean.TaskRecord;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllBackUpRecoveryListFragment extends Fragment implements MessageListener{
    /**
     * Argument key read by readArguments; with no arguments bundle recoverType stays -1, and with
     * a bundle lacking the key it becomes 0.
     */
    public static final String RECOVER_TYPE = "recover_type";

    private static final int MSG_REFRESH_FAIL = 1;
    private static final int MSG_LOAD_FAIL = 2;
    private static final int MSG_REFRESH_FAIL_OTHER = 3;
    private static final int MSG_REFRESH_SUCC = 4;
    private static final int MSG_LOAD_COMPLETE = 5;
    private static final int MSG_LOAD_END = 6;

    private Activity activity;
    private View rootView;
    private final String TAG = AllBackUpRecoveryListFragment.class.getSimpleName();
    /**
     * This exact list instance is given to the adapter and is refilled in place by mergePages, so
     * replacing the reference would leave the adapter showing stale data.
     */
    private List<TaskRecord> items = new ArrayList<TaskRecord>();
    /**
     * One list per stored page, in page order; also the lock shared by the worker thread and the
     * UI code.
     */
    private List<List<TaskRecord>> pages = new ArrayList<List<TaskRecord>>();
    private BackupAdapter adapter;
    private CommonLoadAnimView loadView;
    private PullToRefreshListView listView;
    private final int firstPage = 1;
    /**
     * Advanced only when a page is actually stored, so retry and load-more both request the first
     * page not yet held.
     */
    private int currentPage = 1;
    /**
     * Zero means the page count is unknown yet, and loadPage then never reports the end.
     */
    private int totalPages = 0;
    private Handler handler = new WeakHandler(this);
    private int recoverType = -1;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        // Views are set up before showLoading so loadView exists, and arguments are read before
        // loadPage so the request carries the right type.
        rootView = inflater.inflate(R.layout.fragment_all_backup_recovery_list_layout, container, false);
        //读取参数
        readArguments();
        //初始化界面
        initViews();
        //显示loading
        showLoading();
        //加载数据
        loadPage(firstPage, true);
        return rootView;
    }

    private void initViews() {
        try{
            listView = (PullToRefreshListView)rootView.findViewById(R.id.listView);
            loadView = (CommonLoadAnimView)rootView.findViewById(R.id.common_loadview);
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoading();
                    // Retries the page that failed without clearing the pages already held.
                    loadPage(currentPage, false);
                }
            });

            listView.setAutoRefresh(false);
            listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Logger.e(TAG, "下拉刷新");
                    // Resetting to the first page together with clearOld makes loadPage drop every
                    // stored page before fetching again.
                    currentPage = firstPage;
                    loadPage(currentPage, true);
                }
            });
            listView.setLoadMoreEnabled(true);
            listView.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    loadPage(currentPage, false);
                }
            });

            adapter = new BackupAdapter(activity.getApplicationContext(), items);
            listView.setAdapter(adapter);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Appends each parsed record to list, skipping null results; a null array adds nothing, and an
     * exception stops parsing but keeps the records added so far.
     */
    private void parseItems(JSONArray array, List<TaskRecord> list){
        if(array == null){
            return ;
        }
        try{
            for(int i=0; i<array.length(); ++i){
                JSONObject jsonObject = (JSONObject)array.opt(i);
                TaskRecord item = TaskRecord.fromJson(TAG, jsonObject);
                if(item != null){
                    list.add(item);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showLoading(){
        if(loadView != null){
            loadView.showLoading();
        }
    }

    private void hideLoading(){
        if(loadView != null){
            loadView.hideLoading();
        }
    }

    // 合并所有的页面
    private void mergePages() {
        // items is cleared outside the lock but rebuilt inside it, so a page being stored at the
        // same moment cannot be half-copied.
        try{
            items.clear();
            synchronized (pages) {
                if (pages != null && pages.size() > 0) {
                    Logger.e(TAG, "pageList.size=" + pages.size());
                    int len = pages.size();
                    for(int i=0; i<len; ++i){
                        List<TaskRecord> list = pages.get(i);
                        items.addAll(list);
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    private void loadPage(int page, boolean clearOld) {
        // 页码为1到totalPages，超出总页数时提示已经到底部
        if (totalPages != 0 && (page - 1) >= totalPages) {
            handler.sendEmptyMessageDelayed(MSG_LOAD_END, 500);
        } else {
            Logger.e(TAG, "获取第" + page + "页的数据");

            if (clearOld) {

                //清空原来的数据
                Logger.e(TAG, "刷新首页");
                synchronized (pages) {
                    currentPage = page;
                    pages.clear();
                }
            }
            fetchPage(page);
        }
    }

    private void fetchPage(final int page){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", recoverType);
                    // The server is asked for the page argument, which also chooses where
                    // the result is stored.
                    jsonObject.put("page", page);
                    String parmStr = jsonObject.toString();
                    Logger.e(TAG, "parmStr=" + parmStr);
                    String dataStr = ServerApi.backupDevice("restore_mirrorList", parmStr);
                    Logger.e(TAG, "get backup recover data:" + dataStr);

                    if(dataStr == null){
                        handler.sendEmptyMessage(MSG_REFRESH_FAIL);
                        return ;
                    }

                    JSONObject jobject = new JSONObject(dataStr);
                    // A response without a code field makes getString throw, which is caught and
                    // ends in MSG_REFRESH_FAIL.
                    String code = jobject.getString("code");
                    if ("200".equals(code)) { // 刷新成功
                        JSONObject data = JsonUtils.getJSONObject("data", jobject);
                        int allPage = JsonUtils.getInt("all_page", data);
                        // A negative all_page keeps the previous total.
                        if (allPage >= 0) {
                            totalPages = allPage;
                        }
                        List<TaskRecord> items = new ArrayList<>();
                        parseItems(JsonUtils.getJSONArray("data", data), items);
                        if (items.size() > 0) {
                            // 避免页的列表顺序乱了，把每页的数据存放于集合的指定位置
                            synchronized (pages) {
                                // A page is stored only if it is exactly the next one: with two
                                // pages held, a page 3 response goes to index 2 and currentPage
                                // becomes 4, while a second page 2 response finds 1 != 2 and is
                                // dropped.
                                if (page - 1 == pages.size()) {
                                    pages.add(page - 1, items);
                                    currentPage++;
                                }
                            }
                        }

                        // 刷新
                        if (page == firstPage) {
                            handler.sendEmptyMessage(MSG_LOAD_COMPLETE);
                        } else {
                            handler.sendEmptyMessage(MSG_REFRESH_SUCC);
                        }
                        return ;

                    } else {

                        // A force-login code fails with the login-invalid text and redirects; any
                        // other non-200 code falls through to the plain failure below.
                        if (UserInfo.isForceLoginCode(code)) {
                            // 强制要登录
                            Message message = handler.obtainMessage();
                            message.what = MSG_REFRESH_FAIL;
                            message.obj = getString(R.string.login_invalid);
                            handler.sendMessage(message);
                            UserInfo.redirectOnLoginCodeAlt(activity, code);
                            return ;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_REFRESH_FAIL);
            }

        }
        ).start();
    }

    /**
     * A missing arguments bundle throws inside the try and is only logged, leaving recoverType at
     * -1.
     */
    private void readArguments() {
        try{
            Bundle bundle = getArguments();
            recoverType = bundle.getInt(RECOVER_TYPE);
            Logger.e(TAG, "recover type = " + recoverType);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {

        try{
            // Messages are ignored once the activity is gone, and every other message first hides
            // the loading view.
            if (NetworkUtils.isActivityDestroyed(activity)) {
                return;
            }
            hideLoading();
            switch (msg.what) {
                // 停止上拉或下拉，并提示错误消息
                case MSG_REFRESH_FAIL: {
                    listView.setLoadEnd(false);
                    listView.setRefreshFinished(false);
                    if (msg.obj != null) {
                        Toast.makeText(activity.getApplicationContext(),
                                (String) msg.obj, Toast.LENGTH_SHORT)
                                .show();
                    }
                    // currentPage still at the first page means no page is stored, as after a
                    // failed first load or a failed pull-to-refresh, so the full fail view is
                    // shown; otherwise only a toast.
                    if (currentPage == firstPage) {
                        handler.sendEmptyMessage(MSG_LOAD_FAIL);
                    } else {
                        handler.sendEmptyMessage(MSG_REFRESH_FAIL_OTHER);
                    }
                }break;

                // 刷新成功
                case MSG_REFRESH_SUCC: {

                    listView.setLoadEnd(false);
                    listView.setRefreshFinished(false);
                    // 合并各个页码，形成一个列表
                    mergePages();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } break;

                // 加载成功
                case MSG_LOAD_COMPLETE: {

                    listView.setLoadEnd(false);
                    listView.setRefreshFinished(false);
                    hideLoading();
                    // 合并各个页码，形成一个列表
                    mergePages();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    // An empty first page shows the empty view; a single-page result disables
                    // load-more and marks the end; otherwise load-more is turned back on.
                    if (items.size() <= 0) {
                        loadView.showEmpty();
                    } else if(1 == totalPages){
                        //如果该页面只有一页，则不允许再上拉加载
                        //提示已经到底部
                        listView.setLoadMoreEnabled(false);
                        //关闭上拉Footer
                        handler.sendEmptyMessage(MSG_LOAD_END);
                    }else {
                        listView.setLoadMoreEnabled(true);
                    }
                    listView.setVisibility(View.VISIBLE);
                    listView.setRefreshFinished(true);
                } break;

                // 加载失败...
                case MSG_LOAD_FAIL: {
                    hideLoading();
                    if (!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
                        Toast.makeText(activity.getApplicationContext(),
                                R.string.no_network, Toast.LENGTH_SHORT).show();
                    }
                    // The fail view's retry listener, set in initViews, reloads currentPage.
                    loadView.showFailView();
                } break;

                // 加载失败
                case MSG_REFRESH_FAIL_OTHER: {
                    hideLoading();
                    Toast.makeText(activity.getApplicationContext(),
                            R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                } break;

                //已经是到底部
                case MSG_LOAD_END:
                    listView.setLoadEnd(true);
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page session named by TAG; onResume starts it, so the two stay paired
        // with the fragment's visible time.
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

}
