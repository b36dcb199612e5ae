/*
 * A ListView of notes fetched from the server. setParams stores which request to make and its
 * parameters, and refresh sends NoteFilter for type 0 or FavoriteNoteFilter for any other type.
 * refresh then hands the answer's DATA array to the adapter. Each row binds the title, the like
 * count and a 160×160 cover through qnUrl.
 */
package com.quadalio.mall.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.GlideApp;
import com.quadalio.mall.Utils.HttpClient;
import com.quadalio.mall.Utils.JsonArrayAdapter;
import com.quadalio.mall.Utils.MallUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 笔记列表：type 0 为 USER_ID 的笔记；type 1 为该用户收藏（FOR_LIKE 0）或赞过（FOR_LIKE 1）的笔记
 */
public class NoteView extends ListView {
    /**
     * 0 selects the user's own notes; any other value selects the favourite request.
     */
    private int type;
    private JSONObject params;
    private final JsonArrayAdapter adapter = new JsonArrayAdapter(R.layout.note_item) {
        @Override
        protected void bind(View view, JSONObject note) {
            ((TextView) view.findViewById(R.id.note_item_title)).setText(note.optString("TITLE"));
            ((TextView) view.findViewById(R.id.note_item_likes)).setText("♥ " + note.optInt("LIKE_COUNT"));
            ImageView cover = view.findViewById(R.id.note_item_cover);
            GlideApp.with(getContext()).load(MallUtil.qnUrl(note.optString("COVER"), 160, 160))
                    .placeholder(R.drawable.placehold_main).into(cover);
        }
    };

    public NoteView(Context context) {
        super(context);
        setAdapter(adapter);
    }

    public void setParams(int type, JSONObject params) {
        this.type = type;
        this.params = params;
    }

    public void refresh() {
        // refresh does nothing before setParams has given it parameters.
        if (params == null) {
            return;
        }
        String action = type == 0 ? "NoteFilter" : "FavoriteNoteFilter";
        // Asks for page index 0 only; each refresh repeats that first-page request.
        HttpClient.getInstance(getContext()).requestAsynWithPageIndex(action, 0, params, new HttpClient.AnswerCallBack(getContext()) {
            @Override
            protected void onAnswer(JSONObject answer) throws JSONException {
                adapter.setRows(answer.getJSONArray("DATA"));
            }
        });
    }
}
