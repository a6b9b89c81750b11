/*
 * Keeps the current step (1 to 3) and an empty flag as plain fields, so callers can set adapters
 * and picks before or after the sheet is shown. Each setter records its value. showStep and
 * updateTitle touch the views only when they exist, and onCreateView replays the stored step once
 * the views are built. showStep picks the adapter for the step or shows the empty text instead,
 * and updateTitle prefixes the prompt with the selected device's devId and the chosen terminal.
 * onDestroyView drops the view references so later setters only store state, and onDismiss tells
 * the caller the sheet has closed.
 */
package com.pelvevik.autorun.nps.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.nps.adapter.BoundDeviceAdapter;
import com.pelvevik.autorun.nps.adapter.DeviceNameAdapter;
import com.pelvevik.autorun.nps.adapter.StringDeviceAdapter;

import app.cloud.ConnectInfo;

/**
 * Bottom sheet that walks through the three picks of binding a window: NPS client (step 1), its
 * host (step 2), the host's terminal (step 3). The caller loads each step and hands its adapter in;
 * the header shows the path picked so far and the step's prompt. The row clicks are the adapters'.
 */
public class SelectBindDeviceDialog extends DialogFragment {

    public interface DismissListener {
        void onDismiss();
    }

    private DeviceNameAdapter nameAdapter;
    private StringDeviceAdapter terminalAdapter;
    private BoundDeviceAdapter boundDeviceAdapter;
    /**
     * The pick from step 1. Only its devId is shown, and only once the step is past 1.
     */
    private ConnectInfo selectedDevice;
    private String selectedTerminal;
    private DismissListener dismissListener;

    /**
     * Chooses the adapter and the prompt: 1 is the name list, 2 the terminal list, and any other
     * value the bound-device list.
     */
    private int step = 1;
    /**
     * When true, the list is hidden with no adapter and the empty text shows in its place.
     */
    private boolean empty = false;
    private TextView titleView;
    private RecyclerView listView;
    private TextView emptyView;

    public SelectBindDeviceDialog setNameAdapter(DeviceNameAdapter adapter) {
        this.nameAdapter = adapter;
        // Setting a step's adapter also moves the sheet to that step. Setting an earlier step's
        // adapter again therefore brings that list back.
        showStep(1, false);
        return this;
    }

    public void setSelectedDevice(ConnectInfo device) {
        // Only the header changes; the step stays as it is until the next adapter arrives.
        this.selectedDevice = device;
        updateTitle();
    }

    public void setTerminalAdapter(StringDeviceAdapter adapter) {
        this.terminalAdapter = adapter;
        showStep(2, false);
    }

    public void setSelectedTerminal(String terminal) {
        this.selectedTerminal = terminal;
        updateTitle();
    }

    public void setBoundDeviceAdapter(BoundDeviceAdapter adapter) {
        this.boundDeviceAdapter = adapter;
        showStep(3, false);
    }

    /** The given step (2 or 3) found nothing to pick. */
    public void showEmpty(int step) {
        // The header keeps the step's path and prompt while the list area says there is nothing to
        // pick.
        showStep(step, true);
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    private void showStep(int step, boolean empty) {
        this.step = step;
        this.empty = empty;
        // Before onCreateView or after onDestroyView there are no views. The stored step and empty
        // flag are applied when the view is next created.
        if (listView == null) {
            return;
        }
        RecyclerView.Adapter adapter = step == 1 ? nameAdapter : (step == 2 ? terminalAdapter : boundDeviceAdapter);
        // Setting null while empty detaches the previous step's rows, so none of them stay bound.
        listView.setAdapter(empty ? null : adapter);
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        updateTitle();
    }

    private void updateTitle() {
        if (titleView == null) {
            return;
        }
        StringBuilder path = new StringBuilder();
        // Example: at step 3 with devId "A1" and terminal "T2" the header reads "A1 > T2 > "
        // followed by the step-3 prompt. An empty devId or terminal is skipped rather than shown
        // as a blank segment.
        if (step > 1 && selectedDevice != null && !TextUtils.isEmpty(selectedDevice.devId)) {
            path.append(selectedDevice.devId).append(" > ");
        }
        if (step > 2 && !TextUtils.isEmpty(selectedTerminal)) {
            path.append(selectedTerminal).append(" > ");
        }
        // Any step above 2 gets the terminal prompt, matching the adapter choice in showStep.
        int prompt = step == 1 ? R.string.nps_bind_select_client : (step == 2 ? R.string.nps_bind_select_host : R.string.nps_bind_select_terminal);
        path.append(getString(prompt));
        titleView.setText(path);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int padding = BottomDialog.dp(context, 12);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new RecyclerView(context);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // About half the screen, so long lists scroll inside the sheet.
        int listHeight = context.getResources().getDisplayMetrics().heightPixels / 2;
        // The list and the empty text get the same fixed height, so switching between them does
        // not resize the sheet.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight));

        emptyView = new TextView(context);
        emptyView.setText(R.string.data_is_empty);
        emptyView.setGravity(Gravity.CENTER);
        root.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight));

        // Applies whatever step, adapter or empty state was set before the views existed.
        showStep(step, empty);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that setters called after the view is gone skip the view work and do not hold
        // the old views.
        titleView = null;
        listView = null;
        emptyView = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(R.style.AnimBottom);
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wl);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Fires however the sheet closes: an outside tap (allowed in onCreateDialog), back, or a
        // dismiss from code.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }
}
