/*
 * Builds a bottom sheet dialog entirely in code. onCreateDialog makes a dialog with no title that
 * closes on outside taps. onCreateView stacks an optional title, a RecyclerView fed by the
 * caller's adapter, and a cancel row. onStart turns the window into a full-width strip pinned to
 * the bottom with the AnimBottom animation. The chaining setters must run before the view is
 * created, because title, adapter and maxCount are read only when the view is built. The static dp
 * helper is also used by SelectBindDeviceDialog for its padding.
 */
package com.pelvevik.autorun.nps.fragment;

import android.app.Dialog;
import android.content.Context;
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
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;

/**
 * Sheet at the bottom of the screen: an optional title, a list (at most maxCount rows tall, then it
 * scrolls) and a cancel button at the bottom. The list rows and their clicks come from the adapter.
 */
public class BottomDialog extends DialogFragment {

    public interface BottomClickListener {
        void onClick(View view);
    }

    private SuperBaseAdapter adapter;
    /**
     * A negative value also leaves the list unlimited, because the cap in onMeasure applies only
     * when maxCount > 0.
     */
    private int maxCount = 0;
    private String title;
    private BottomClickListener bottomClickListener;

    public BottomDialog setAdapter(SuperBaseAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    /** Rows shown before the list scrolls; 0 means no limit. */
    public BottomDialog setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public BottomDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /** Called when the bottom button is pressed, after the sheet closes. */
    public void setBottomClickListener(BottomClickListener listener) {
        this.bottomClickListener = listener;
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
        // 12dp, converted once to pixels and used for both the title and cancel rows.
        int padding = dp(context, 12);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        // A null or empty title adds no header row at all.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(padding, padding, padding, padding);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // An anonymous subclass, so the height cap can run after the normal wrap-content
        // measurement.
        RecyclerView listView = new RecyclerView(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(widthSpec, heightSpec);
                // Caps the height at maxCount rows, measured on the first row.
                if (maxCount > 0 && getAdapter() != null && getAdapter().getItemCount() > maxCount && getChildCount() > 0) {
                    // The cap assumes rows of equal height: with 48px rows, maxCount 5 and 8px of
                    // padding in total, the list stops at 248px and the rest scrolls. Until a
                    // first child exists, the measured height is left alone.
                    int rowHeight = getChildAt(0).getMeasuredHeight();
                    int maxHeight = rowHeight * maxCount + getPaddingTop() + getPaddingBottom();
                    // A list already shorter than the cap keeps its own height.
                    if (rowHeight > 0 && getMeasuredHeight() > maxHeight) {
                        setMeasuredDimension(getMeasuredWidth(), maxHeight);
                    }
                }
            }
        };
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView bottomView = new TextView(context);
        bottomView.setText(R.string.cancel);
        bottomView.setGravity(Gravity.CENTER);
        bottomView.setPadding(padding, padding, padding, padding);
        bottomView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        bottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss avoids the exception a plain dismiss throws once the
                // host activity has saved its state.
                dismissAllowingStateLoss();
                if (bottomClickListener != null) {
                    bottomClickListener.onClick(v);
                }
            }
        });
        root.addView(bottomView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The transparent background removes the theme's window frame, so the white root is the
        // only visible surface, spanning the full width at the bottom.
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

    static int dp(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 5dp at density 1.5 is 7.5, which
        // becomes 8 rather than 7.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
