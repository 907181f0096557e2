/*
 * Tests the listen tab against the server's albums and tracks, with playback through PlayerService
 * and state read from the PlayerListCache singleton that is reset before each test. listenTab
 * builds HomeActivity, starts by hand the PlayerService it requested, and switches to the tab.
 * openAlbum opens one album's track list, and marked finds the playing row by its name colour,
 * colorPrimary. Each track lasts 3 s, so waiting lets a track end and the next one start.
 */
package com.telvivia.mamiso;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvivia.mamiso.mp3.PlayerListCache;
import com.telvivia.mamiso.mp3.PlayerService;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17-19: the listen tab, playback through PlayerService, the lock screen. */
public class ListenJobsTest extends AppTestBase {

    private HomeActivity home;

    /** Home screen on the listen tab, with the player service the tab starts. */
    private RecyclerView listenTab() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Robolectric records started services but does not run them, so the service is created
        // and started here for playback to work.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(PlayerService.class, service).create().startCommand(0, 1);
        home.findViewById(R.id.layoutTing).performClick();
        RecyclerView albums = (RecyclerView) home.findViewById(R.id.ting_recyclerview);
        // The server gives three albums, counted here as attached rows.
        waitFor("albums", () -> albums.getChildCount() == 3);
        return albums;
    }

    private StoryDetailActivity openAlbum(RecyclerView albums, int position) {
        // Drains pending started intents, so open() sees only the one this click starts.
        while (nextStarted() != null) { } // other screens' requests are not ours
        albums.getChildAt(position).performClick();
        StoryDetailActivity album = open(StoryDetailActivity.class);
        RecyclerView tracks = (RecyclerView) album.findViewById(R.id.recyclerview);
        waitFor("tracks", () -> tracks.getChildCount() > 0 && tracks.getVisibility() == View.VISIBLE);
        return album;
    }

    private static View track(StoryDetailActivity album, int position) {
        return ((RecyclerView) album.findViewById(R.id.recyclerview)).getChildAt(position);
    }

    private static boolean marked(StoryDetailActivity album, int position) {
        TextView name = (TextView) track(album, position).findViewById(R.id.name);
        // The playing row's name is the one coloured colorPrimary.
        return name.getCurrentTextColor() == album.getResources().getColor(R.color.colorPrimary);
    }

    @Test
    public void listenTabListsAlbumsAndOpensTheirTracks() {
        RecyclerView albums = listenTab();
        assertTrue(texts(albums).contains("睡前故事"));
        StoryDetailActivity album = openAlbum(albums, 1);
        assertEquals("胎教音乐", ((TextView) album.findViewById(R.id.name)).getText().toString());
        RecyclerView tracks = (RecyclerView) album.findViewById(R.id.recyclerview);
        // Counts the adapter's items, four for this album, not only the rows on screen.
        assertEquals(4, tracks.getAdapter().getItemCount());

        // the server out of reach: the track list fails, and the spinner stops
        OkHttpUtils.getOkHttpClient().connectionPool().evictAll();
        System.setProperty("http.proxyPort", "1");
        albums.getChildAt(0).performClick();
        StoryDetailActivity failed = open(StoryDetailActivity.class);
        // The failed request must still hide the loading view.
        waitFor("the spinner to stop", () -> failed.findViewById(R.id.story_detail_loading).getVisibility() == View.GONE);
    }

    @Test
    public void tracksPlayPauseResumeAdvanceAndAnotherAlbumClearsTheMarker() {
        RecyclerView albums = listenTab();
        StoryDetailActivity first = openAlbum(albums, 0);
        track(first, 0).performClick();
        // getCurrent is 0-based, so the first track is 0.
        waitFor("first track playing", () -> marked(first, 0) && PlayerListCache.getInstance().getCurrent() == 0);
        assertFalse(PlayerListCache.getInstance().getIsPause());

        // Clicking the playing row again pauses it, and a third click resumes it.
        track(first, 0).performClick();
        waitFor("paused", () -> PlayerListCache.getInstance().getIsPause());
        track(first, 0).performClick();
        waitFor("resumed", () -> !PlayerListCache.getInstance().getIsPause());

        // the 3 s track ends: the next one plays and takes the marker
        waitFor("next track", () -> marked(first, 1) && !marked(first, 0));
        // The 3000 ms media duration ends track 0, and the current index moves to 1.
        assertEquals(1, PlayerListCache.getInstance().getCurrent());

        // back on the tab and into the same album while its second track plays
        first.findViewById(R.id.back).performClick();
        StoryDetailActivity again = openAlbum(albums, 0);
        waitFor("marker on the playing row", () -> marked(again, 1) && !marked(again, 0));

        // Playing a track from another album must remove the marker from the earlier album screen,
        // which is still alive.
        StoryDetailActivity second = openAlbum(albums, 2);
        track(second, 0).performClick();
        waitFor("first album cleared", () -> marked(second, 0) && !marked(again, 1));
    }

    @Test
    public void screenOffOpensLockScreenWhoseButtonsDriveThePlayer() {
        RecyclerView albums = listenTab();
        StoryDetailActivity album = openAlbum(albums, 0);
        track(album, 0).performClick();
        waitFor("playing", () -> marked(album, 0));

        // Drains started intents, so the lock screen is the next one to be checked.
        while (nextStarted() != null) { }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs the receiver of the screen-off broadcast on the main looper.
        idle();
        ScreenLockActivity lock = open(ScreenLockActivity.class);
        TextView song = (TextView) lock.findViewById(R.id.song_name);
        // The lock screen shows the track name and the album name on two lines.
        assertEquals("小兔子乖乖\n睡前故事", song.getText().toString());
        assertNotNull(((ImageView) lock.findViewById(R.id.cover)).getDrawable());

        lock.findViewById(R.id.next).performClick();
        // Next updates the lock screen's text at once, while the marker on the album screen moves
        // later, through the player.
        assertEquals("三只小猪\n睡前故事", song.getText().toString());
        waitFor("next from the lock screen", () -> marked(album, 1) && !marked(album, 0));
        lock.findViewById(R.id.prev).performClick();
        waitFor("previous from the lock screen", () -> marked(album, 0));
        lock.findViewById(R.id.pause).performClick();
        waitFor("paused from the lock screen", () -> PlayerListCache.getInstance().getIsPause());
    }
}
