/*
 * Builds a titled list screen: onCreate inflates the shared layout, sets the Topbar title from
 * screenTitle, and wires the list to an adapter whose rows show rowTitle and rowDetail. Subclasses
 * call load after super.onCreate. load shows a loading dialog, requests the action with page index
 * 0 and size 50, and passes the answer to rowsOf, whose array replaces the adapter's rows. Row
 * taps are mapped back to adapter indexes and handed to onRowClick.
 */
package com.quadalio.mall.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dyhdyh.widget.loading.dialog.LoadingDialog;
import com.quadalio.mall.R;
import com.quadalio.mall.Utils.HttpClient;
import com.quadalio.mall.Utils.JsonArrayAdapter;
import com.quadalio.mall.Utils.Topbar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 列表页基类：标题栏、列表（每行标题和说明），数据来自服务器或页面自己
 */
public abstract class SimpleListActivity extends AppCompatActivity {
    protected ListView listView;
    protected TextView emptyView;
    /**
     * Calls back into rowTitle and rowDetail for every bound row, so subclasses define a row's
     * text without touching views.
     */
    protected final JsonArrayAdapter adapter = new JsonArrayAdapter(R.layout.simple_list_item) {
        @Override
        protected void bind(View view, JSONObject row) {
            ((TextView) view.findViewById(R.id.item_title)).setText(rowTitle(row));
            ((TextView) view.findViewById(R.id.item_detail)).setText(rowDetail(row));
        }
    };

    protected abstract String screenTitle();

    protected abstract String rowTitle(JSONObject row);

    protected abstract String rowDetail(JSONObject row);

    protected void onRowClick(int index, JSONObject row) {
    }

    /** 应答里的列表，默认是 DATA 数组 */
    protected JSONArray rowsOf(JSONObject answer) throws JSONException {
        return answer.getJSONArray("DATA");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        Topbar topbar = findViewById(R.id.topbar);
        topbar.setTitle(screenTitle());
        topbar.finishOnBack(this);
        emptyView = findViewById(R.id.simple_empty);
        listView = findViewById(R.id.simple_list);
        // The empty view shows whenever the adapter has no rows, including before the first answer
        // arrives.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count any header views that subclasses add, so subtracting them gives
                // the adapter index. Example: one header and a tap at position 3 gives row 2. A
                // footer tap gives an index equal to getCount and is dropped.
                int index = position - listView.getHeaderViewsCount();
                if (index >= 0 && index < adapter.getCount()) {
                    onRowClick(index, adapter.getItem(index));
                }
            }
        });
    }

    protected void load(String action, JSONObject params) {
        LoadingDialog.make(this).show();
        HttpClient.getInstance(this).requestAsynWithPageIndex(action, 0, 50, params, new HttpClient.AnswerCallBack(this) {
            @Override
            public void onReqSuccess(String result) {
                // Cancelled on both success and failure, so the dialog does not stay up after the
                // request ends.
                LoadingDialog.cancel();
                super.onReqSuccess(result);
            }

            @Override
            public void onReqFailed(String errorMsg) {
                LoadingDialog.cancel();
                super.onReqFailed(errorMsg);
            }

            @Override
            protected void onAnswer(JSONObject answer) throws JSONException {
                // A JSONException from rowsOf propagates out of onAnswer before setRows, so the
                // current rows stay as they were.
                adapter.setRows(rowsOf(answer));
            }
        });
    }
}
