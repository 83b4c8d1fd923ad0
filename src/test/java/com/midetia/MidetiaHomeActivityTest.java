/*
 * Drives the home screen on Robolectric against the stub API server and checks what it lists, how
 * it pages, where its rows and dock buttons lead, and how it reports network failures. Each test
 * first sets up a user through Host, then builds the screen with home(), which passes showId 0 in
 * its intent. The Apn provider answers as the phone's telephony provider would. Registering it
 * under the telephony authority, with Wi-Fi off, sends requests on the mobile-data path to a
 * loopback proxy on Apn.proxyPort. The failure tests point that port at a dead port or at a second
 * stub server.
 */
package com.midetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.midetia.entity.MidetiaHomeItem;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MidetiaHomeActivityTest {

	private static MidetiaHomeActivity home() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MidetiaHomeActivity.class).putExtra("showId", 0);
		// setup() takes the activity through create, start and resume before returning it.
		return Robolectric.buildActivity(MidetiaHomeActivity.class, intent).setup().get();
	}

	@Test
	public void listsClipsPagesOnScrollAndOpensOne() throws Exception {
		Host.loggedInUser("viewer1");
		MidetiaHomeActivity home = home();
		ListView list = home.getListView();
		// The first page holds ten clips. Waiting for a laid-out child as well means getChildAt(0)
		// below returns a row rather than null.
		Host.waitFor(() -> list.getAdapter().getCount() == 10 && list.getChildCount() > 0);
		View row = list.getChildAt(0);
		assertEquals("Storm Warning", Host.text(row, R.id.titleHomeItem));
		assertEquals("The Lighthouse Keeper", Host.text(row, R.id.descHomeItem));
		assertEquals("时长：00:32", Host.text(row, R.id.timeLengthHomeItem));
		// The thumbnail arrives after the row is bound, so the test waits until the image view has
		// a drawable.
		Host.waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.imgHomeItem)).getDrawable());

		// Clicking the row at position 1 must open MyShowActivity with showId 2.
		shadowOf(list).performItemClick(1);
		assertEquals(2, Host.next(home, MyShowActivity.class).getIntExtra("showId", 0));

		// Selecting the tenth and last row reaches the end of the list and asks for the next page.
		// The loading view shows while that page is fetched, and the count then grows from 10 to
		// 12, so the second page carries two clips.
		list.setSelection(9);
		Host.waitFor(() -> home.findViewById(R.id.loading).getVisibility() == View.VISIBLE);
		Host.waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals("Going Home", ((MidetiaHomeItem) list.getAdapter().getItem(11)).getTitle());

		// A row recycled for a clip that has no picture shows none.
		View recycled = list.getChildAt(list.getChildCount() - 1);
		// The row must hold a loaded image first, or the null check below would pass without
		// proving anything.
		Host.waitFor(() -> ((ImageView) recycled.findViewById(R.id.imgHomeItem)).getDrawable());
		((MidetiaHomeItem) list.getAdapter().getItem(0)).setThumbnail("");
		list.getAdapter().getView(0, recycled, list);
		assertNull(((ImageView) recycled.findViewById(R.id.imgHomeItem)).getDrawable());
	}

	@Test
	public void aFailedPageIsAskedForAgainOnTheNextScroll() throws Exception {
		Host.loggedInUser("viewer3");
		MidetiaHomeActivity home = home();
		ListView list = home.getListView();
		Host.waitFor(() -> list.getAdapter().getCount() == 10 && list.getChildCount() > 0);
		// On mobile data through a proxy that nobody answers, the page request fails.
		try (ServerSocket gone = new ServerSocket(0)) {
			// Opening a socket on port 0 takes a free port, and closing it at once leaves that
			// port with no listener, so connections to the proxy are refused.
			Apn.proxyPort = gone.getLocalPort();
		}
		Robolectric.setupContentProvider(Apn.class, "telephony");
		WifiManager wifi = Host.app().getSystemService(WifiManager.class);
		// With Wi-Fi off, the app takes the mobile-data path through the APN proxy, so the next
		// page request fails.
		wifi.setWifiEnabled(false);
		list.setSelection(9);
		assertEquals("网络忙", Host.waitFor(ShadowToast::getTextOfLatestToast));
		Host.waitFor(() -> home.findViewById(R.id.loading).getVisibility() == View.GONE);

		wifi.setWifiEnabled(true);
		// Each poll jumps to the top and back to the last row, so the end of the list is reached
		// anew and the failed page is asked for again until the two extra clips arrive.
		Host.waitFor(() -> {
			list.setSelection(0);
			list.setSelection(9);
			return list.getAdapter().getCount() == 12;
		});
		assertEquals("Going Home", ((MidetiaHomeItem) list.getAdapter().getItem(11)).getTitle());
	}

	@Test
	public void dockButtons() throws Exception {
		Host.loggedInUser("viewer2");
		MidetiaHomeActivity home = home();
		View btnTopList = home.findViewById(R.id.btnTopList);
		// Pressing the button swaps its art to nav_02_over, and releasing it restores nav_02.
		btnTopList.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(R.drawable.nav_02_over, Host.art(btnTopList));
		btnTopList.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(R.drawable.nav_02, Host.art(btnTopList));
		// Each dock button opens its own screen: the top list with userIdFlag 0, my shows with
		// userIdFlag 2, and the profile with userId 0.
		btnTopList.performClick();
		assertEquals(0, Host.next(home, MyShowListActivity.class).getIntExtra("userIdFlag", -1));
		home.findViewById(R.id.btnMyShow).performClick();
		assertEquals(2, Host.next(home, MyShowListActivity.class).getIntExtra("userIdFlag", -1));
		home.findViewById(R.id.btnMyProfile).performClick();
		assertEquals(0, Host.next(home, UserProfileActivity.class).getIntExtra("userId", -1));

		// The first page must be in place before the reload, so the counts checked afterwards come
		// from the reload.
		Host.waitFor(() -> home.getListView().getAdapter().getCount() == 10);
		home.findViewById(R.id.btnMovieClip).performClick();
		// The movie-clip button shows a loading dialog while the list is fetched again. Once it
		// closes, the list must hold ten rows with ten distinct clip ids, so no clip repeats.
		Dialog loading = ShadowDialog.getLatestDialog();
		Host.waitFor(() -> !loading.isShowing());
		ListAdapter rows = home.getListView().getAdapter();
		Set<Integer> clips = new HashSet<>();
		for (int i = 0; i < rows.getCount(); i++) {
			clips.add(((MidetiaHomeItem) rows.getItem(i)).getId());
		}
		assertEquals(10, rows.getCount());
		assertEquals(10, clips.size());
	}

	/** The mobile network's APN, as a phone's telephony provider gives it. */
	public static class Apn extends ContentProvider {
		/**
		 * Port the APN row gives as its proxy. It is static because setupContentProvider creates
		 * the provider instance itself, so tests set the port on the class.
		 */
		static int proxyPort;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "apn", "proxy", "port" });
			cursor.addRow(new Object[] { "cmwap", "127.0.0.1", proxyPort });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes change nothing: insert returns null, and delete and update report zero rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void noNetworkShowsTheErrorAndAServerWithoutClipsSaysSo() throws Exception {
		// With Wi-Fi off and no telephony provider registered, the first screen's request fails
		// and the error toast appears.
		Host.app().getSystemService(WifiManager.class).setWifiEnabled(false);
		home();
		assertEquals("网络忙", Host.waitFor(ShadowToast::getTextOfLatestToast));

		// On mobile data the client goes through the APN's proxy: here a stub server with no clips.
		File dir = Files.createTempDirectory("noclips").toFile();
		// An empty clips.tsv gives the stub server no clips to list.
		new File(dir, "clips.tsv").createNewFile();
		Apn.proxyPort = 8081;
		// start sends the server's output to the log file in the temporary directory.
		Process server = StubServerListener.start(dir.getPath(), 8081, new File(dir, "log"));
		try {
			// The server process needs time to start, so the test polls answers() until port 8081
			// accepts a connection.
			Host.waitFor(() -> StubServerListener.answers(8081));
			assertNotNull(Robolectric.setupContentProvider(Apn.class, "telephony"));
			// A second home screen now reaches the empty server. It must produce the no-data toast
			// rather than the network error.
			home();
			Host.waitFor(() -> "暂时没有数据".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// destroy() in finally stops the server even when an assertion fails, which frees port
			// 8081.
			server.destroy();
		}
	}
}
