/*
 * Shows a dialog with a grid of platforms for one game, loaded by a signed HTTP GET on a
 * background thread. The result is handed back to the handler, which swaps between the grid, a
 * status text and a loading animation. In plain mode, tapping an item dismisses the dialog and
 * passes the item to the listener. In preInstall mode, a tap marks one item as selected, and the
 * confirm button opens the payment screen with payTag and that item's id. showWithOptions sets the
 * mode fields before showDialog, which reads preInstall, and loads only after the views exist.
 */
package com.pelvevik.autorun.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.NewBuyPaymentActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.GifView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.download.AppInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamePlatformDialog
{
    private static final String TAG = "h";

    private static final int MSG_LOAD_SUCCESS = 1;
    private static final int MSG_LOAD_FAILED = 2;

    private AlertDialog dialog;
    private View dialogView;
    private LayoutInflater inflater;
    private GridView gridView;
    private TextView resultView;
    private GifView loadingView;
    private PlatformClickListener listener;

    private View bottomLine;
    private View confirmButton;

    private boolean preInstall = false;
    private AppInfo selectedPlatform = null;
    private String payTag;

    public interface PlatformClickListener
    {
        public void onPlatformClick(View v, AppInfo appInfo);
    }

    /**
     * The handler is built with no Looper argument, so it binds to the thread that constructs this
     * object; that must be the main thread for the view updates below. It reads activity, which is
     * assigned in the constructor after this initializer runs. That is fine because messages are
     * only handled later.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                if (NetworkUtils.isActivityInvalid(activity))
                {
                    return;
                }
                Logger.log(TAG, "msg.what=" + msg.what);
                switch (msg.what)
                {
                    case MSG_LOAD_SUCCESS:
                        // Success is only sent with a non-null list. An empty list here means
                        // every array element failed to parse. The server returning an empty data
                        // array instead gives null from parsePlatforms, which ends up as
                        // MSG_LOAD_FAILED.
                        List<AppInfo> platforms = (List<AppInfo>) msg.obj;
                        if (platforms.size() > 0)
                        {
                            PlatformAdapter adapter = new PlatformAdapter(activity.getApplicationContext(), platforms);
                            gridView.setAdapter(adapter);
                            gridView.setVisibility(View.VISIBLE);
                            resultView.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            resultView.setText(R.string.data_is_empty);
                            resultView.setVisibility(View.VISIBLE);
                            gridView.setVisibility(View.INVISIBLE);
                        }
                        loadingView.setVisibility(View.INVISIBLE);
                        break;
                    case MSG_LOAD_FAILED:
                        gridView.setVisibility(View.INVISIBLE);
                        loadingView.setVisibility(View.INVISIBLE);
                        resultView.setVisibility(View.VISIBLE);
                        resultView.setText(R.string.please_load_again);
                        break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    public class PlatformAdapter extends BaseAdapter
    {
        private Context context;
        private List<AppInfo> platforms;

        public PlatformAdapter(Context context, List<AppInfo> objects)
        {
            this.context = context;
            this.platforms = objects;
        }

        @Override
        public int getCount()
        {
            return platforms == null ? 0 : platforms.size();
        }

        @Override
        public Object getItem(int position)
        {
            return (platforms != null && position < platforms.size()) ? platforms.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            try
            {
                ViewHolder holder = null;

                // A recycled view without a holder tag is inflated again, so the holder cast below
                // only runs on views this adapter created.
                if ((convertView == null) || (convertView.getTag() == null))
                {
                    holder = new ViewHolder();
                    if (inflater == null)
                    {
                        inflater = LayoutInflater.from(context);
                    }
                    convertView = inflater.inflate(R.layout.gridview_game_platinfo_item, parent, false);
                    holder.nameView = (TextView) convertView.findViewById(R.id.textView);
                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder) convertView.getTag();
                }

                final AppInfo platform = platforms.get(position);
                // The label shows versionCode, which parsePlatform fills from the "typename"
                // field.
                holder.nameView.setText(platform.versionCode);
                // The installed flag doubles as the selection marker, and setSelected drives the
                // text view's selected look.
                if (platform.installed)
                {
                    holder.nameView.setSelected(true);
                }
                else
                {
                    holder.nameView.setSelected(false);
                }

                final View itemView = convertView;
                convertView.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // This is single selection: the previous choice is cleared before the new
                        // one is marked. notifyDataSetChanged then redraws the grid so only one
                        // item appears selected. For example, tapping B after A leaves A.installed
                        // false and B.installed true.
                        if (preInstall)
                        {
                            if (selectedPlatform != null)
                                selectedPlatform.installed = false;
                            platform.installed = true;
                            selectedPlatform = platform;
                            notifyDataSetChanged();
                        }
                        else
                        {
                            // In plain mode the dialog closes before the listener runs. The
                            // listener gets the tapped cell view and its AppInfo.
                            if (dialog != null)
                            {
                                dialog.dismiss();
                            }
                            if (listener != null)
                            {
                                listener.onPlatformClick(itemView, platform);
                            }
                        }
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return convertView;
        }

        private class ViewHolder
        {
            TextView nameView;
        }
    }

    private Activity activity;

    public GamePlatformDialog(Activity activity)
    {
        this.activity = activity;
        preInstall = false;
    }

    private String gameName;

    private void loadGamePlatforms(final String gameName)
    {
        Logger.log(TAG, "getGamePlatInfo  gameName=" + gameName);
        if (NetworkUtils.isNetworkAvailable(activity))
        {
            // loadingView is null when this runs before showDialog has inflated the layout.
            if (loadingView != null)
                loadingView.setVisibility(View.VISIBLE);
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("plat", AppConstants.PLATFORM_ID);
                        params.put("t", String.valueOf(System.currentTimeMillis()));
                        params.put("spid", AppConstants.getChannelId(activity.getApplicationContext()));
                        // The t timestamp and the raw game name are both among the signed
                        // parameters.
                        params.put("sname", gameName);
                        params.put("client", "1");
                        // 先用原始游戏名计算签名,再对游戏名进行URL编码
                        String sign = NetworkUtils.sign(params, "SIGN_KEY_PLACEHOLDER", "#");
                        // The sign value itself is not in params. It is appended as the c
                        // parameter after the query is built.
                        params.put("sname", URLEncoder.encode(gameName, "UTF-8"));
                        String query = NetworkUtils.buildQuery(params, null);
                        String url = AppConstants.getBaseUrl() + AppConstants.VR_GAME_LIST_API + query
                                + "&c=" + sign;
                        Logger.log(TAG, "getGamePlat url=" + url);
                        String result = NetworkUtils.httpGet(url);
                        // The response body is decrypted before it is parsed as JSON.
                        result = NetworkUtils.decrypt(result);
                        Logger.log(TAG, "getGamePlat data:" + result);
                        if (!TextUtils.isEmpty(result))
                        {
                            JSONObject jsonObject = new JSONObject(result);
                            String code = jsonObject.getString("code");
                            // code is compared as a string; org.json's getString also turns a
                            // numeric 200 into "200".
                            if ("200".equals(code))
                            {
                                JSONArray platInfoJsonArray = JsonUtils.getJSONArray("data", jsonObject);
                                List<AppInfo> platforms = parsePlatforms(platInfoJsonArray);
                                if (platforms != null)
                                {
                                    Message message = handler.obtainMessage();
                                    message.what = MSG_LOAD_SUCCESS;
                                    message.obj = platforms;
                                    handler.sendMessage(message);
                                    // Returning here skips the failure message below, which every
                                    // other path reaches, including caught exceptions and a null
                                    // parse result.
                                    return;
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(MSG_LOAD_FAILED);
                }
            }.start();
        }
        else
        {
            // With no network, the grid is hidden and the retry text is shown at once, and no
            // thread is started.
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    public static AppInfo parsePlatform(JSONObject jsonObject)
    {
        AppInfo platform = new AppInfo();
        try
        {
            // The fields are copied from response keys as they stand: name repeats the title,
            // versionName comes from show_img, versionCode comes from typename, and both sortOrder
            // and subscription are read from is_sj. handled defaults to "0".
            platform.id = JsonUtils.getString("id", jsonObject);
            platform.shortName = JsonUtils.getString("title", jsonObject);
            platform.name = platform.shortName;
            platform.iconUrl = JsonUtils.getString("icon", jsonObject);
            platform.downloadUrl = JsonUtils.getString("down_url", jsonObject);
            platform.description = JsonUtils.getString("des", jsonObject);
            platform.packageSize = JsonUtils.getString("bsize", jsonObject);
            platform.displayName = JsonUtils.getString("sname", jsonObject);
            platform.downloadCount = JsonUtils.getString("down_num", jsonObject);
            platform.score = JsonUtils.getString("g_score", jsonObject);
            platform.handled = JsonUtils.getStringOrDefault("is_handle", jsonObject, "0");
            platform.launchPackage = JsonUtils.getStringOrDefault("l_pack", jsonObject, "");
            platform.sortOrder = JsonUtils.getInt("is_sj", jsonObject, 0);
            platform.versionName = JsonUtils.getString("show_img", jsonObject);
            platform.versionCode = JsonUtils.getString("typename", jsonObject);
            platform.subscription = JsonUtils.getString("is_sj", jsonObject);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            platform = null;
        }
        return platform;
    }

    public static List<AppInfo> parseValidPlatforms(JSONArray jsonArray)
    {
        List<AppInfo> platforms = null;
        // A null or empty array returns null, not an empty list.
        if (jsonArray != null && jsonArray.length() > 0)
        {
            try
            {
                platforms = new ArrayList<AppInfo>();

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    // An element that is not a JSONObject throws ClassCastException here. The
                    // catch then turns the whole result into null.
                    JSONObject jobObject = (JSONObject) jsonArray.opt(i);
                    AppInfo appInfo = parsePlatform(jobObject);
                    if (appInfo != null)
                    {
                        // Only entries whose isSubscribed() returns true are kept, and entries
                        // that failed to parse are dropped.
                        if (appInfo.isSubscribed())
                            platforms.add(appInfo);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                platforms = null;
            }
        }
        return platforms;
    }

    /**
     * Keeps every entry that parsed, with the same null rules as parseValidPlatforms.
     */
    public static List<AppInfo> parsePlatforms(JSONArray jsonArray)
    {
        List<AppInfo> platforms = null;
        if (jsonArray != null && jsonArray.length() > 0)
        {
            try
            {
                platforms = new ArrayList<AppInfo>();

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject jobObject = (JSONObject) jsonArray.opt(i);
                    AppInfo appInfo = parsePlatform(jobObject);
                    if (appInfo != null)
                        platforms.add(appInfo);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                platforms = null;
            }
        }
        return platforms;
    }

    public static List<AppInfo> parsePlatformsByHandle(JSONArray jsonArray, String handle)
    {
        List<AppInfo> platforms = null;
        if (jsonArray != null && jsonArray.length() > 0)
        {
            try
            {
                platforms = new ArrayList<AppInfo>();

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject jobObject = (JSONObject) jsonArray.opt(i);
                    AppInfo appInfo = parsePlatform(jobObject);
                    if (appInfo != null)
                        if (handle.equals(appInfo.handled))
                        {
                            platforms.add(appInfo);
                        }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                platforms = null;
            }
        }
        return platforms;
    }

    private void showDialog()
    {
        Logger.log(TAG, "showDialog");
        try
        {
            if (inflater == null)
            {
                inflater = LayoutInflater.from(activity.getApplicationContext());
            }
            // The inflater comes from the application context, and the whole view tree is inflated
            // again on each show. The field references below therefore always point at the current
            // dialog's views.
            inflater = LayoutInflater.from(activity.getApplicationContext());
            dialogView = (LinearLayout) inflater.inflate(R.layout.dlg_game_platinfo_layout, null);
            gridView = (GridView) dialogView.findViewById(R.id.gridview);
            resultView = (TextView) dialogView.findViewById(R.id.resultView);
            loadingView = (GifView) dialogView.findViewById(R.id.loading);

            bottomLine = dialogView.findViewById(R.id.bottomLine);
            confirmButton = dialogView.findViewById(R.id.dlg_confirm);
            resultView.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    resultView.setVisibility(View.INVISIBLE);
                    // Tapping the status text retries the load with the game name stored by
                    // showWithOptions.
                    loadGamePlatforms(gameName);
                }
            });
            if (preInstall)
            {
                bottomLine.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                confirmButton.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // Confirming with nothing selected only shows a toast and leaves the
                            // dialog open.
                            if (selectedPlatform == null)
                            {
                                Toast.makeText(activity, R.string.please_choice_pre_install_game, Toast.LENGTH_SHORT)
                                        .show();
                            }
                            else
                            {
                                if (dialog != null)
                                    dialog.dismiss();
                                // Starts payment with the payTag and the id of the selected
                                // platform.
                                NewBuyPaymentActivity.start(activity, payTag, selectedPlatform.id);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            else
            {
                confirmButton.setVisibility(View.GONE);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            dialog = builder.create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            // The dialog is shown before its window content is replaced. This ensures the
            // replacement layout is the one that stays on screen.
            dialog.show();
            // 使用window.setContentView,替换整个对话框窗口的布局
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);
            window.setContentView(dialogView);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setListener(PlatformClickListener l)
    {
        this.listener = l;
    }

    public void show(String gameName)
    {
        // Plain mode: no preInstall selection and no payTag.
        showWithOptions(gameName, false, null);
    }

    public void showWithOptions(String gameName, boolean preInstall,String payTag)
    {
        this.gameName = gameName;
        this.preInstall = preInstall;
        this.payTag = payTag;
        // The dialog is built first so the loading view exists when loading starts.
        showDialog();
        loadGamePlatforms(gameName);
    }
}
