/*
 * Wraps one NoteView that is configured by a type number and a JSON parameter string, both
 * supplied as fragment arguments through getInstance. initView adds the NoteView to llMain and
 * parses the arguments. fetchData passes them to the NoteView and refreshes it. A
 * "refreshNoteList" event handled on the main thread reloads the list again.
 */
package com.quadalio.mall.main;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.quadalio.mall.R;
import com.quadalio.mall.base.BaseFragment;
import com.quadalio.mall.base.MessageEvent;
import com.quadalio.mall.views.NoteView;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class NoteShowFragment extends BaseFragment {
    @BindView(R.id.ll_main)
    LinearLayout llMain;

    private NoteView noteView;
    private int type;
    /**
     * Starts as an empty object, so a failed parse still leaves a non-null value for setParams.
     */
    private JSONObject jsonObject = new JSONObject();

    public static NoteShowFragment getInstance(int type, String jsonObject) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("jsonObject", jsonObject);
        NoteShowFragment fragment = new NoteShowFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_note_show;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        noteView = new NoteView(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        noteView.setLayoutParams(lp);
        llMain.addView(noteView);

        // type falls back to 0 when the argument is missing.
        type = getArguments().getInt("type", 0);
        String data = getArguments().getString("jsonObject");
        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void doBusiness(Context mContext) {

    }

    /**
     * This relies on noteView, type and jsonObject having been set in initView.
     */
    @Override
    public void fetchData() {
        noteView.setParams(type, jsonObject);
        noteView.refresh();
    }

    @Subscriber(mode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.getMessage().equals("refreshNoteList")) {
            noteView.refresh();
        }
    }
}
