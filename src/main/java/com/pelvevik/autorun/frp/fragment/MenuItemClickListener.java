/*
 * Handles a tap in a container's popup menu: it closes the popup, reads the tapped entry's id and
 * routes it to the fragment. Id 11 opens the rename dialog, 12 asks for confirmation through
 * MenuConfirmListener before deleting, and 16 and 17 send the "randomDevice" and "reset" commands.
 */
package com.pelvevik.autorun.frp.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tools.DialogUtils;

import java.util.List;

import app.device.FrpBoxMenuItem;
import app.device.ServerConfig;

class MenuItemClickListener implements AdapterView.OnItemClickListener {
    final FrpBoxChildControlListDialogFragment fragment;
    final List items;
    final ServerConfig.CloudDevice device;
    final PopupWindow popupWindow;
    final int devicePosition;

    /**
     * i is the row's adapter position, which is passed unchanged to the fragment calls.
     */
    MenuItemClickListener(FrpBoxChildControlListDialogFragment frpBoxChildControlListDialogFragment, PopupWindow popupWindow, List list, ServerConfig.CloudDevice cloudDevice, int i) {
        this.fragment = frpBoxChildControlListDialogFragment;
        this.popupWindow = popupWindow;
        this.items = list;
        this.device = cloudDevice;
        this.devicePosition = i;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            this.popupWindow.dismiss();
            // position indexes the same list the menu adapter was built from, so each row maps to
            // its item.
            FrpBoxMenuItem item = (FrpBoxMenuItem) this.items.get(position);
            switch (item.id) {
                case 11:
                    this.fragment.showRenameDialog(this.device, this.devicePosition);
                    return;
                case 12:
                    DialogUtils.showConfirmDialog(this.fragment.activity, R.string.more_operate_menu_delete, new MenuConfirmListener(this));
                    return;
                case 13:
                case 14:
                case 15:
                // Ids 13 to 15, and any other id, only close the popup.
                default:
                    return;
                case 16:
                    this.fragment.sendCommand(this.device, this.devicePosition, "randomDevice");
                    return;
                case 17:
                    this.fragment.sendCommand(this.device, this.devicePosition, "reset");
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
