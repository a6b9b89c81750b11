/*
 * Builds a bottom-anchored dialog frame that subclasses fill with their own layout. onCreateView
 * inflates a shared frame, nests the layout from getLayoutId inside its contentLay container,
 * finds the title, close and loading views, then calls initViews so the subclass can bind its own
 * views. onStart styles the window each time the dialog is shown: a transparent background, the
 * bottom animation, the padding stored by setPadding2, full width and wrapped height. The loading
 * helpers forward to loadAnimView and do nothing when the frame has no such view.
 */
package com.pelvevik.autorun.frp.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

public abstract class BaseDialogFragment extends DialogFragment implements MessageListener {

    private static final String TAG = BaseDialogFragment.class.getSimpleName();

    protected Activity activity;

    /**
     * Created with this fragment as its MessageListener, so subclasses can post results to it from
     * background work and act on them in handleMessage.
     */
    public Handler handler = new WeakHandler(this);

    public CommonLoadAnimView loadAnimView;

    protected View contentView;

    private TextView titleView;

    private View closeView;

    private String title;

    /**
     * These values default to zero and are read only in onStart, so setPadding2 must be called
     * before the dialog starts to affect the current showing.
     */
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;

    /**
     * Allowing state loss lets this be called from asynchronous callbacks that arrive after the
     * activity has saved its state, where a plain dismiss would throw.
     */
    public void dismissDialog() {
        dismissAllowingStateLoss();
    }

    /**
     * Returns this so it can be chained with other setup calls before the dialog is shown.
     */
    public BaseDialogFragment setPadding2(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cached for subclasses, which use it for dialogs, toasts and the destroyed-activity
        // check.
        this.activity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int theme = getTheme();
        Dialog dialog = new Dialog(getActivity(), theme);
        // Touching outside closes the dialog, on top of the back-key cancel enabled in onCreate.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    protected abstract int getLayoutId();

    protected abstract void initViews(View view);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without an inflater the framework default is returned and none of the frame views are
        // set.
        if (inflater == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // A window feature must be requested before the dialog gets its content, which the
        // framework does only after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView = inflater.inflate(R.layout.common_bottom_dialog_fragment_layout, container, false);
        LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.contentLay);
        // the subclass layout goes inside the shared bottom-sheet frame
        inflater.inflate(getLayoutId(), layout, true);
        titleView = (TextView) contentView.findViewById(R.id.titleView);
        closeView = contentView.findViewById(R.id.closeView);
        loadAnimView = (CommonLoadAnimView) contentView.findViewById(R.id.common_loadview);
        // Runs after contentView and loadAnimView are set, so subclasses can use both; the title
        // is applied afterwards, so a title set before creation still shows.
        initViews(contentView);
        if (titleView != null) {
            titleView.setText(title);
        }
        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            });
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWindowAnimations(R.style.AnimBottom);
        window.getDecorView().setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams wl = window.getAttributes();
        // Bottom gravity, full width and wrapped height together make the dialog sit as a sheet
        // along the bottom edge.
        wl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wl);
    }

    /**
     * Works before or after the view exists: the value is stored for onCreateView and also pushed
     * to the view if it is already there.
     */
    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void showLoading() {
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    public void setLoadingCancelable(boolean val) {
        if (loadAnimView != null) {
            loadAnimView.showLoadingTransparent(val);
        }
    }

    public void cancelLoading() {
        if (loadAnimView != null) {
            loadAnimView.hideLoading();
        }
    }

    public void hideLoading() {
        if (loadAnimView != null) {
            loadAnimView.showFailView();
        }
    }
}
