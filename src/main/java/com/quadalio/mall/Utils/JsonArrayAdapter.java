/*
 * Base list adapter backed by a JSONArray. Subclasses supply bind to fill a row view from its JSON
 * object, and setRows swaps in a whole new array and refreshes the list.
 */
package com.quadalio.mall.Utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 列表适配器：每行一个 JSON 对象，用同一个布局显示
 */
public abstract class JsonArrayAdapter extends BaseAdapter {
    private final int layoutId;
    /**
     * Starts empty, so the count is 0 before the first setRows. setRows keeps the given array
     * itself.
     */
    private JSONArray rows = new JSONArray();

    protected JsonArrayAdapter(int layoutId) {
        this.layoutId = layoutId;
    }

    protected abstract void bind(View view, JSONObject row);

    public void setRows(JSONArray rows) {
        this.rows = rows;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // optJSONObject returns null when the entry is not an object, so bind can receive null.
        return rows.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused and bound again; a new view is inflated only when none is
        // offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        }
        bind(convertView, getItem(position));
        return convertView;
    }
}
