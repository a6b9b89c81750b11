/*
 * Stores everything under keys built as a kind plus a suffix. The kind is "public", or "private_"
 * followed by the current account. Seen and unseen ids are string sets, each kind's messages are
 * one JSON array string, and the newest id is an int. saveSaw moves an id into the seen set and
 * out of the unseen set, and getMessages reads the seen set to mark each listed message read. Each
 * write reads the stored value, changes a copy and writes it back with apply.
 */
package com.pelvevik.noticemanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvevik.autorun.config.AppConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the notices in a preferences file: which ids were seen and which are still unseen, the
 * messages themselves for the list screen, and the newest id of each kind that the notice poll
 * sends back to the server. Private notices are kept apart for each account.
 */
public class MessageCache {
    private static final String PREFS_NAME = "notice_message_cache";

    private static final String PUBLIC = "public";
    private static final String PRIVATE = "private_";

    private static final String SAW = "_saw";
    private static final String NO_SAW = "_nosaw";
    private static final String LIST = "_list";
    /**
     * Example key: the current account's unseen set is "private_" + account + "_nosaw".
     */
    private static final String NEWEST_ID = "_newest_id";

    private MessageCache() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Key prefix of the current account's private notices.
     */
    private static String privateKind() {
        // Reads the account on each call, so after an account change every private method here
        // works on the new account's keys.
        return PRIVATE + AppConstants.getCurrentUserAccount();
    }

    private static Set<String> getIds(Context context, String key) {
        // The set returned by the preferences must not be changed, so a copy is handed out.
        return new HashSet<String>(prefs(context).getStringSet(key, new HashSet<String>()));
    }

    private static void putIds(Context context, String key, Set<String> ids) {
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so a read right after sees the new set.
        prefs(context).edit().putStringSet(key, ids).apply();
    }

    private static void saveSaw(Context context, String kind, String id) {
        Set<String> saw = getIds(context, kind + SAW);
        saw.add(id);
        putIds(context, kind + SAW, saw);
        Set<String> noSaw = getIds(context, kind + NO_SAW);
        // The unseen set is written back only when the id was in it.
        if (noSaw.remove(id)) {
            putIds(context, kind + NO_SAW, noSaw);
        }
    }

    private static void saveNoSaw(Context context, String kind, String id) {
        Set<String> noSaw = getIds(context, kind + NO_SAW);
        noSaw.add(id);
        putIds(context, kind + NO_SAW, noSaw);
    }

    /**
     * Adds the message to the kind's list, replacing an earlier one with the same id, and raises the
     * newest id when this one is higher.
     */
    private static void saveMessage(Context context, String kind, NoticeMessage msg) {
        try {
            // An empty array on the first save for a kind.
            JSONArray old = new JSONArray(prefs(context).getString(kind + LIST, "[]"));
            JSONArray list = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject item = old.getJSONObject(i);
                // optInt gives 0 for an item without an id, so such items are dropped when a
                // message with id 0 is saved.
                if (item.optInt("id") != msg.id) {
                    list.put(item);
                }
            }
            JSONObject json = new JSONObject();
            json.put("id", msg.id);
            json.put("title", msg.title);
            json.put("content", msg.content);
            json.put("time", msg.time);
            // The message goes to the end, so the array is in save order.
            list.put(json);
            SharedPreferences.Editor editor = prefs(context).edit();
            editor.putString(kind + LIST, list.toString());
            // With the stored default of 0, ids of 0 or less never set it. With 12 stored, a
            // message with id 9 leaves it at 12.
            if (msg.id > prefs(context).getInt(kind + NEWEST_ID, 0)) {
                editor.putInt(kind + NEWEST_ID, msg.id);
            }
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The kind's saved messages, newest first, each marked read when its id was seen.
     */
    private static List<NoticeMessage> getMessages(Context context, String kind) {
        List<NoticeMessage> messages = new ArrayList<NoticeMessage>();
        try {
            Set<String> saw = getIds(context, kind + SAW);
            JSONArray list = new JSONArray(prefs(context).getString(kind + LIST, "[]"));
            // Walks the array from its end, so the most recently saved message comes first.
            for (int i = list.length() - 1; i >= 0; i--) {
                JSONObject item = list.getJSONObject(i);
                NoticeMessage msg = new NoticeMessage();
                msg.id = item.optInt("id");
                msg.title = item.optString("title");
                msg.content = item.optString("content");
                // A missing time reads as -1.
                msg.time = item.optLong("time", -1);
                // Ids are kept as strings, so message id 7 is looked up as "7".
                msg.read = saw.contains(String.valueOf(msg.id));
                messages.add(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messages;
    }

    public static boolean hasNoSawPublicMessage(Context context) {
        // True while any id of the kind is in the unseen set.
        return !getIds(context, PUBLIC + NO_SAW).isEmpty();
    }

    public static boolean hasNoSawPrivateMessage(Context context) {
        return !getIds(context, privateKind() + NO_SAW).isEmpty();
    }

    public static void saveSawPublicMessage(Context context, String id) {
        saveSaw(context, PUBLIC, id);
    }

    public static void saveSawPrivateMessage(Context context, String id) {
        saveSaw(context, privateKind(), id);
    }

    public static boolean isNoSawPublicMessage(Context context, String id) {
        return getIds(context, PUBLIC + NO_SAW).contains(id);
    }

    public static boolean isNoSawPrivateMessage(Context context, String id) {
        return getIds(context, privateKind() + NO_SAW).contains(id);
    }

    public static boolean isSawPublicMessage(Context context, String id) {
        return getIds(context, PUBLIC + SAW).contains(id);
    }

    public static boolean isSawPrivateMessage(Context context, String id) {
        return getIds(context, privateKind() + SAW).contains(id);
    }

    public static void saveNoSawPublicMessage(Context context, String id) {
        saveNoSaw(context, PUBLIC, id);
    }

    public static void saveNoSawPrivateMessage(Context context, String id) {
        saveNoSaw(context, privateKind(), id);
    }

    /**
     * 0 until a public message has been saved.
     */
    public static int getPublicNewestId(Context context) {
        return prefs(context).getInt(PUBLIC + NEWEST_ID, 0);
    }

    /**
     * Takes the account as given instead of the current one. The key has the same form that
     * privateKind builds.
     */
    public static int getPrivateNewestId(Context context, String account) {
        return prefs(context).getInt(PRIVATE + account + NEWEST_ID, 0);
    }

    public static void savePublicMessage(Context context, NoticeMessage msg) {
        saveMessage(context, PUBLIC, msg);
    }

    public static void savePrivateMessage(Context context, NoticeMessage msg) {
        // Saved under whichever account is current at the call.
        saveMessage(context, privateKind(), msg);
    }

    public static List<NoticeMessage> getPublicMessages(Context context) {
        return getMessages(context, PUBLIC);
    }

    public static List<NoticeMessage> getPrivateMessages(Context context) {
        return getMessages(context, privateKind());
    }
}
