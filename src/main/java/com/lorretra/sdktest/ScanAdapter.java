/*
 * Draws each SelectWatch in the list as a single padded TextView. A menu entry shows its menu
 * text, and a scanned band shows its name, address and RSSI. The row is tinted when isSelect is
 * true.
 */
package com.lorretra.sdktest;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 扫描列表：每行显示手环的名称、地址和信号强度，或菜单文字；选中的一行加底色
 */
public class ScanAdapter extends BaseAdapter {
    private Context context;
    private List<SelectWatch> list;

    /**
     * The list is shown as it is, so changes to it appear after notifyDataSetChanged.
     */
    public ScanAdapter(Context context, List<SelectWatch> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a TextView; otherwise a new one is made.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // 12 dp converted to pixels; at density 2.0 this gives 24 px on every side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        SelectWatch item = list.get(position);
        // A null device marks a menu entry, so its menu text is shown in place of the device
        // details.
        if (item.getDevice() == null) {
            row.setText(item.getMenu());
        } else {
            String name = item.getDevice().getName();
            row.setText((name == null ? "未知设备" : name) + "\n"
                    + item.getDevice().getAddress() + "  " + item.getRssi() + " dBm");
        }
        // The background is set on every call, so a recycled row never keeps an earlier row's
        // highlight.
        row.setBackgroundColor(item.isSelect() ? Color.parseColor("#DDEEFF") : Color.TRANSPARENT);
        return row;
    }
}
