/*
 * Binds a list of UserInfo to rows showing remark, and turns a row tap or a delete tap into calls
 * on the AccountActionListener given at construction.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.UserInfo;

import java.util.List;

/**
 * Rows of the saved-accounts dropdown on the login screen: the account (UserInfo.remark) and a
 * delete button. Both taps go to the listener.
 */
public class AccountAdapter extends BaseAdapter {
    private Context context;
    private List<UserInfo> userInfos;
    private AccountActionListener listener;

    public AccountAdapter(Context context, List<UserInfo> userInfos, AccountActionListener listener) {
        this.context = context;
        this.userInfos = userInfos;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list reads as empty, and getItem likewise returns null rather than failing,
        // though getView still indexes the list directly.
        return userInfos == null ? 0 : userInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return userInfos == null ? null : userInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are. There is no holder, so both views are looked up on
        // every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_account_item, parent, false);
        }
        final UserInfo userInfo = userInfos.get(position);
        TextView nameView = (TextView) convertView.findViewById(R.id.accountNameView);
        View deleteView = convertView.findViewById(R.id.accountDeleteView);
        nameView.setText(userInfo.remark);
        // Both click listeners are set again on every bind, so a recycled row always reports the
        // UserInfo now at its position, not the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAccountClick(userInfo);
                }
            }
        });
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The adapter itself is passed along so the listener can change the list and
                    // refresh this adapter after a delete.
                    listener.onAccountDelete(AccountAdapter.this, userInfo);
                }
            }
        });
        return convertView;
    }

    public interface AccountActionListener {
        void onAccountClick(UserInfo userInfo);

        void onAccountDelete(AccountAdapter adapter, UserInfo userInfo);
    }
}
