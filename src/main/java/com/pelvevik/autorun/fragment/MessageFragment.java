/*
 * Fills a list with either public or private notices read from MessageCache, choosing the kind
 * once from the "message_type" argument, which defaults to public when the arguments or the key
 * are missing. The single messages list is both the adapter's data and the lookup for clicks by
 * position, so it is cleared and refilled in place and never replaced. It is re-read from the
 * cache on every resume. Opening a notice records it as seen, flips its read flag and asks the
 * activity to refresh before the dialog starts.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvevik.autorun.MessageActivity;
import com.pelvevik.autorun.MessageDialogActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.MessageListAdapter;
import com.pelvevik.noticemanager.MessageCache;
import com.pelvevik.noticemanager.NoticeMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of MessageActivity: the saved public notices (argument "message_type" true) or the
 * account's private ones (false). Tapping a notice marks it seen, opens it in
 * MessageDialogActivity and lets the activity refresh its red dots.
 */
public class MessageFragment extends Fragment {

    private Activity activity;
    private View rootView;
    private ListView listView;
    private MessageListAdapter adapter;
    /**
     * Built once and handed to the adapter. It must stay the same object, because clicks index
     * into it by position and the adapter was built on it.
     */
    private final List<NoticeMessage> messages = new ArrayList<NoticeMessage>();
    private boolean isPublic = true;
    private MessageActivity.RefreshListener refreshListener;

    public void setRefreshListener(MessageActivity.RefreshListener listener) {
        this.refreshListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        if (getArguments() != null) {
            isPublic = getArguments().getBoolean("message_type", true);
        }
        rootView = inflater.inflate(R.layout.fragment_message, container, false);
        listView = (ListView) rootView.findViewById(R.id.messageListView);
        listView.setEmptyView(rootView.findViewById(R.id.messageEmptyView));
        adapter = new MessageListAdapter(messages, activity, isPublic);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMessage(messages.get(position));
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadMessages();
    }

    /**
     * Exceptions from the cache are printed and otherwise ignored, so a failed read does not close
     * the screen.
     */
    private void loadMessages() {
        try {
            messages.clear();
            if (isPublic) {
                messages.addAll(MessageCache.getPublicMessages(activity.getApplicationContext()));
            } else {
                messages.addAll(MessageCache.getPrivateMessages(activity.getApplicationContext()));
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openMessage(NoticeMessage msg) {
        try {
            // The seen id is stored as the decimal string of msg.id, in the public or private
            // store that matches this tab.
            if (isPublic) {
                MessageCache.saveSawPublicMessage(activity.getApplicationContext(), String.valueOf(msg.id));
            } else {
                MessageCache.saveSawPrivateMessage(activity.getApplicationContext(), String.valueOf(msg.id));
            }
            // Setting read on the shared object and notifying the adapter redraws the row as read
            // without reloading the cache. The listener then lets the activity recount its dots
            // before the dialog opens.
            msg.read = true;
            adapter.notifyDataSetChanged();
            if (refreshListener != null) {
                refreshListener.onRefresh();
            }
            MessageDialogActivity.start(activity, msg, isPublic, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
