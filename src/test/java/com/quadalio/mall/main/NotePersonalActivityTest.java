/*
 * Opens the notes profile from the home's notes entry as seed user 1001 and checks what the server
 * fills in: the follow counts and bio, and three pages of notes with a tag bar labelled with the
 * current page's count. It also checks the person-info and avatar taps, a reload on the
 * refreshNoteList event, and the login screen when nobody is logged in.
 */
package com.quadalio.mall.main;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quadalio.mall.MainActivity;
import com.quadalio.mall.MallTestCase;
import com.quadalio.mall.R;
import com.quadalio.mall.base.MessageEvent;
import com.quadalio.mall.login.TFLoginActivity;
import com.quadalio.mall.user.UserInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.simple.eventbus.EventBus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NotePersonalActivityTest extends MallTestCase {

    /** Taps the home's notes entry and returns the screen it starts. */
    private Intent tapHomeEntry() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_note_entry).performClick();
        // getNextStartedActivity only returns the intent, so callers build the started activity
        // from it themselves.
        return shadowOf(main).getNextStartedActivity();
    }

    private NotePersonalActivity openProfile() throws Exception {
        // Logging in first matters: without it the entry starts the login screen, as the last test
        // checks.
        loginAs("1001");
        Intent intent = tapHomeEntry();
        assertEquals(NotePersonalActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NotePersonalActivity.class, intent).setup().get();
    }

    private static ListView page(NotePersonalActivity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Reaches the page's list through the adapter's fragment, so that fragment's view must
        // already exist. The list is the first child of ll_main.
        View page = ((NoteFragmentsAdapter) pager.getAdapter()).getItem(index).getView();
        return (ListView) ((LinearLayout) page.findViewById(R.id.ll_main)).getChildAt(0);
    }

    private static String text(NotePersonalActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheUsersCounts() throws Exception {
        final NotePersonalActivity activity = openProfile();
        // The counts arrive from the server after setup, so the test waits for the first one to be
        // filled.
        waitUntil(() -> text(activity, R.id.tv_gz).length() > 0);
        assertEquals("2", text(activity, R.id.tv_gz));
        assertEquals("1", text(activity, R.id.tv_fs));
        assertEquals("3", text(activity, R.id.tv_hz));
        assertEquals("喜欢收集好看的衣服和家居小物", text(activity, R.id.tv_info));
    }

    @Test
    public void pagesListTheirNotesAndTheTagBarFollows() throws Exception {
        final NotePersonalActivity activity;
        // The server answers nothing while the test holds its lock: the tag bar stays hidden
        synchronized (server) {
            activity = openProfile();
            assertEquals(View.GONE, activity.findViewById(R.id.ll_view_top_tab).getVisibility());
        }
        // Once the lock is released the first page loads and the bar shows. Page 0 holds 2 notes,
        // so tv_tag1 reads " 笔记 2 ".
        View tagBar = activity.findViewById(R.id.ll_view_top_tab);
        waitUntil(() -> tagBar.getVisibility() == View.VISIBLE && page(activity, 0).getCount() == 2);
        assertEquals(" 笔记 2 ", text(activity, R.id.tv_tag1));

        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Turning to page 1 relabels the bar with that page's 3 notes, while page 2 hides the bar
        // instead.
        pager.setCurrentItem(1);
        waitUntil(() -> page(activity, 1).getCount() == 3);
        assertEquals(" 笔记 3 ", text(activity, R.id.tv_tag1));

        pager.setCurrentItem(2);
        waitUntil(() -> page(activity, 2).getCount() == 2);
        assertEquals(View.GONE, tagBar.getVisibility());
        View row = page(activity, 2).getAdapter().getView(0, null, page(activity, 2));
        assertEquals("海边三日游", ((TextView) row.findViewById(R.id.note_item_title)).getText().toString());
    }

    @Test
    public void personInfoAndAvatar() throws Exception {
        NotePersonalActivity activity = openProfile();
        activity.findViewById(R.id.tv_person_info).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        assertEquals("林小雨", ((TextView) info.findViewById(R.id.user_info_nick)).getText().toString());
        assertEquals("13800000001", ((TextView) info.findViewById(R.id.user_info_phone)).getText().toString());

        // One looper pass settles pending work from the profile screen before the avatar tap,
        // whose toast is read right after.
        waitUntil(() -> true);
        activity.findViewById(R.id.iv_icon).performClick();
        assertEquals("icon", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshNoteListReloadsThePages() throws Exception {
        final NotePersonalActivity activity = openProfile();
        waitUntil(() -> page(activity, 0).getCount() == 2);
        // A copy of the first note under the new id 6 should land on page 0, so that page grows
        // from 2 to 3 rows once the event makes the pages reload.
        com.alibaba.fastjson.JSONObject note = server.db.getJSONArray("notes").getJSONObject(0).clone();
        note.put("NOTE_ID", 6);
        server.db.getJSONArray("notes").add(note);
        EventBus.getDefault().post(new MessageEvent("refreshNoteList"));
        waitUntil(() -> page(activity, 0).getCount() == 3);
    }

    @Test
    public void loggedOutTheEntryOpensLogin() {
        assertEquals(TFLoginActivity.class.getName(), tapHomeEntry().getComponent().getClassName());
    }
}
