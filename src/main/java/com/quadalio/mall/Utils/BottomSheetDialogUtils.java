/*
 * Shows a bottom sheet with one text row per address, closes it when a row is tapped, and hands
 * that address to the listener. Rows are built in list order, so a row's position indexes straight
 * into addresses.
 */
package com.quadalio.mall.Utils;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quadalio.mall.module.comment.bean.AddressBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的收货地址列表，选中一项后关闭
 */
public class BottomSheetDialogUtils {

    public interface OnItemSelectedLisener {
        void onItemSelected(AddressBean addressBean);
    }

    /**
     * The dialog is built on activity, while the list view and adapter use context. The returned
     * dialog is already showing.
     */
    public static BottomSheetDialog showBottomSheetDialog(Context context, Activity activity, final List<AddressBean> addresses,
                                                          final OnItemSelectedLisener listener) {
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        List<String> rows = new ArrayList<>();
        for (AddressBean address : addresses) {
            // Each row is the name, two spaces, then province, city, county and street joined with
            // no separator.
            rows.add(address.getNAME() + "  " + address.getPROVINCE() + address.getCITY() + address.getCOUNTY() + address.getADDRESS());
        }
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismisses before calling back, so the listener may open another dialog without
                // this one still on screen.
                dialog.dismiss();
                listener.onItemSelected(addresses.get(position));
            }
        });
        dialog.setContentView(listView);
        dialog.show();
        return dialog;
    }
}
