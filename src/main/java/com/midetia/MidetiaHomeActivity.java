/*
 * Shows a paged list of movie clips and lets the user open one or move to other screens through
 * four nav buttons. initParams creates the list and adapter, and findView binds the buttons and
 * loading footer. setListener uses listView and those views, so it needs both to have run first.
 * setList loads the first page on a worker thread behind a progress dialog. Scrolling to the last
 * row then fetches further pages of ten through updateMoiveClipList, with cursor holding the
 * offset and refreshable letting one page request run at a time. Each result returns to the UI
 * thread as a Message, where clips become MidetiaHomeItem rows.
 */
package com.midetia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.midetia.adapter.HomeListAdapter;
import com.midetia.entity.MidetiaHomeItem;
import com.midetia.entity.MovieClip;
import com.midetia.entity.Response;
import com.midetia.server.WebService;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;

public class MidetiaHomeActivity extends MidetiaBaseListActivity {
    // home item
    private ArrayList<MidetiaHomeItem> homeItemListTemp;
    /**
     * Backing list for homeListAdapter. Rows are only appended, in server order, or cleared by the
     * movie clip button, and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<MidetiaHomeItem> homeItemList;
    private HomeListAdapter homeListAdapter;
    /**
     * Gates scroll loading. It is cleared when a page request starts and set again only when
     * its answer is handled, so one paging request runs at a time.
     */
    private boolean refreshable;
    /**
     * Offset of the last page asked for, in rows. The first load always asks for offset 0 and
     * leaves this at 0, so the first scroll asks for 10 and the next for 20.
     */
    private int cursor = 0;
    /**
     * Footer shown while a scroll page loads, and hidden when its answer is handled, whether it
     * succeeded or failed.
     */
    private LinearLayout loading;
    private static final String tag = MidetiaHomeActivity.class.getSimpleName();

    private static final int INIT_ITEM_LIST_OVER = 0;
    private static final int INIT_ITEM_LIST_ERR = 1;
    private static final int UPDATE_MOVIE_CLIP_OVER = 2;
    private static final int UPDATE_MOVIE_CLIP_ERR = 3;
    /**
     * Rows per request, used both as the page size and as the step of cursor.
     */
    private static final int MAX_COUNT = 10;

    private ListView listView;
    private Button btnMovieClip;
    private Button btnTopList;
    private Button btnMyShow;
    private Button btnMyProfile;

    @SuppressWarnings("unchecked")
    private Handler mHandler = new Handler() {
	public void handleMessage(android.os.Message msg) {
	    switch (msg.what) {
	    case UPDATE_MOVIE_CLIP_OVER:
		// On success msg.obj carries the page as a list of MovieClip. Each clip becomes a row with
		// the clip name as title and the movie name as description, the same mapping
		// getMovieStageList uses.
		ArrayList<MovieClip> list = (ArrayList<MovieClip>) msg.obj;
		for (int i = 0; i < list.size(); i++) {
		    MidetiaHomeItem item = new MidetiaHomeItem();
		    MovieClip mc = list.get(i);
		    item.setId(mc.getId());
		    item.setThumbnail(mc.getThumbnail128x80wJpg());
		    item.setTitle(mc.getName());
		    item.setDesc(mc.getMovie_name());
		    item.setTimeLength(mc.getLength());
		    homeItemList.add(item);
		}
		homeListAdapter.notifyDataSetChanged();
		// Re-enabled only after the new rows are in the adapter, so the next scroll check sees the
		// larger count.
		refreshable = true;
		loading.setVisibility(View.GONE);
		break;
	    // Example: cursor 10 becomes 20 before the request, and after a failure it is back at 10,
	    // so the next scroll asks for offset 20 again. msg.obj is the error text here.
	    case UPDATE_MOVIE_CLIP_ERR:
		// The failed page is asked for again on the next scroll.
		cursor = cursor - MAX_COUNT;
		Toast.makeText(getApplicationContext(), (String) msg.obj,
			Toast.LENGTH_SHORT).show();
		refreshable = true;
		loading.setVisibility(View.GONE);
		break;
	    }
	}
    };

    @Override
    protected void initParams() {
	setContentView(R.layout.home);

	// Starts true so that the first scroll to the bottom after the first page arrives can fetch
	// the next page.
	refreshable = true;
	homeItemList = new ArrayList<MidetiaHomeItem>();
	homeListAdapter = new HomeListAdapter(this, homeItemList);
	setListAdapter(homeListAdapter);
	listView = getListView();
	LinearLayout ll = (LinearLayout) findViewById(R.id.llMain);
	ll.setBackgroundResource(R.drawable.bg_02_01);

    }

    @Override
    protected void setList() {
	// Only the first page is loaded here; later pages come from the scroll listener.
	getMovieStageList();
    }

    /**
     * Fetches the first MAX_COUNT clips at offset 0 behind an indeterminate progress dialog and
     * appends them to the list. The network call runs on a new thread, and its Response comes back
     * through a local Handler made on the calling thread, which dismisses the dialog on either
     * outcome. It leaves cursor and refreshable alone, so a caller that reloads must reset cursor
     * itself, as the movie clip button does.
     */
    @SuppressWarnings("unchecked")
    private void getMovieStageList() {
	CharSequence strDialogTitle = "";
	CharSequence strDialogBody = getString(R.string.process_dialog_body);
	final ProgressDialog dialog = ProgressDialog.show(this,
		strDialogTitle, strDialogBody, true);

	final Handler progreshandler = new Handler() {
	    public void handleMessage(Message msg) {
		if (dialog != null)
		    dialog.dismiss();
		switch (msg.what) {
		case INIT_ITEM_LIST_OVER:
		    ArrayList<MovieClip> mcList = (ArrayList<MovieClip>) msg.obj;
		    if (mcList.size() > 0) {
			for (int i = 0; i < mcList.size(); i++) {
			    MidetiaHomeItem item = new MidetiaHomeItem();
			    MovieClip mc = mcList.get(i);
			    item.setId(mc.getId());
			    item.setThumbnail(mc.getThumbnail128x80wJpg());
			    item.setTitle(mc.getName());
			    item.setDesc(mc.getMovie_name());
			    item.setTimeLength(mc.getLength());
			    homeItemList.add(item);
			}
			homeListAdapter.notifyDataSetChanged();
		    } else {
			Toast.makeText(getApplicationContext(), "暂时没有数据",
				Toast.LENGTH_SHORT).show();
		    }
		    break;
		case INIT_ITEM_LIST_ERR:
		    String error = (String) msg.obj;
		    Toast.makeText(getApplicationContext(), error,
			    Toast.LENGTH_SHORT).show();
		    break;
		}
	    }
	};

	Thread requestThread = new Thread() {
	    public void run() {
		Message message = Message.obtain();
		Response rc = WebService.getMovieClipList(
			((AppGlobal) getApplication()).getHttpClient(),
			MAX_COUNT, 0);
		// Status 200 means success, and then getError holds the clip list rather than an error
		// text; the handler picks its cast by what.
		int code = rc.getErrorCode();
		message.obj = rc.getError();
		if (code == 200) {
		    message.what = INIT_ITEM_LIST_OVER;
		} else {
		    message.what = INIT_ITEM_LIST_ERR;
		}
		progreshandler.sendMessage(message);
	    }

	};
	requestThread.start();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
	// The row id reported by the adapter is narrowed to int and sent on as the show id.
	int modouId = (int) id;
	startMyShow(modouId);
    }

    private void startMyShow(int showId) {
	Intent intent;
	intent = new Intent(this, MyShowActivity.class);

	Bundle bundle = new Bundle();
	bundle.putInt("showId", showId);
	intent.putExtras(bundle);
	startActivityForResult(intent, 4);
    }

    @Override
    protected void findView() {
	btnMovieClip = (Button) findViewById(R.id.btnMovieClip);
	btnTopList = (Button) findViewById(R.id.btnTopList);
	btnMyShow = (Button) findViewById(R.id.btnMyShow);
	btnMyProfile = (Button) findViewById(R.id.btnMyProfile);
	loading = (LinearLayout) findViewById(R.id.loading);
    }

    @Override
    protected void setListener() {
	listView.setOnScrollListener(new AbsListView.OnScrollListener() {

	    @Override
	    public void onScrollStateChanged(AbsListView view, int scrollState) {
	    }

	    @Override
	    public void onScroll(AbsListView listView, int firstVisibleItem,
		    int visibleItemCount, int countItem) {
		// True when the last row is visible. For example, with 10 rows, first visible 5 and 5
		// visible, 5 + 5 == 10 starts a load. A zero count never triggers one, and clearing
		// refreshable here blocks repeats while the request runs.
		if (firstVisibleItem + visibleItemCount == countItem
			&& countItem != 0 && refreshable == true) {
		    refreshable = false;
		    loading.setVisibility(View.VISIBLE);
		    updateMoiveClipList();
		}
	    }
	});

	btnMovieClip.setOnTouchListener(new View.OnTouchListener() {

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		// Swaps to the pressed image on down and back on up. Returning false leaves the event to
		// the button, so its click listener still fires.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    btnMovieClip.setBackgroundResource(R.drawable.nav_01_over);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
		    btnMovieClip.setBackgroundResource(R.drawable.nav_01);
		}
		return false;
	    }
	});
	btnTopList.setOnTouchListener(new View.OnTouchListener() {

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    btnTopList.setBackgroundResource(R.drawable.nav_02_over);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
		    btnTopList.setBackgroundResource(R.drawable.nav_02);
		}
		return false;
	    }
	});
	btnMyShow.setOnTouchListener(new View.OnTouchListener() {

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    btnMyShow.setBackgroundResource(R.drawable.nav_03_over);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
		    btnMyShow.setBackgroundResource(R.drawable.nav_03);
		}
		return false;
	    }
	});
	btnMyProfile.setOnTouchListener(new View.OnTouchListener() {

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    btnMyProfile.setBackgroundResource(R.drawable.nav_04_over);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
		    btnMyProfile.setBackgroundResource(R.drawable.nav_04);
		}
		return false;
	    }
	});

	btnMovieClip.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Reloads from scratch: the list is emptied, the offset is reset to 0, and the first page
		// is fetched again.
		homeItemList.clear();
		homeListAdapter.notifyDataSetChanged();
		cursor = 0;
		getMovieStageList();
	    }
	});
	btnTopList.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		goIntoShowTopListActivity();
	    }
	});
	btnMyShow.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		goIntoMyShowActivity();
	    }
	});
	btnMyProfile.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		goIntoMyUserProfileActivity();
	    }
	});

    }

    /**
     * Fetches the next page on a new thread and posts it to mHandler. cursor is advanced before
     * the request, so the page asked for is the one after the last, and on failure mHandler steps
     * it back.
     */
    private void updateMoiveClipList() {
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		Message message = Message.obtain();
		HttpClient httpClient = ((AppGlobal) getApplication()).getHttpClient();
		cursor = cursor + MAX_COUNT;
		Response rc = WebService.getMovieClipList(httpClient, MAX_COUNT, cursor);
		int code = rc.getErrorCode();
		message.obj = rc.getError();
		if (code == 200) {
		    message.what = UPDATE_MOVIE_CLIP_OVER;
		} else {
		    message.what = UPDATE_MOVIE_CLIP_ERR;
		}
		try {
		    // The message is held back 5 seconds after the answer, so the loading footer stays up
		    // and paging stays blocked for at least that long.
		    Thread.sleep(5000);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
		mHandler.sendMessage(message);
	    }
	}).start();
    }

    private void goIntoShowTopListActivity() {
	Intent intent = new Intent(this, MyShowListActivity.class);
	Bundle bundle = new Bundle();
	// A userIdFlag of 0 makes MyShowListActivity request shows with userId 0.
	bundle.putInt("userIdFlag", 0);
	intent.putExtras(bundle);
	startActivityForResult(intent, 1);
    }

    private void goIntoMyShowActivity() {
	Intent intent = new Intent(this, MyShowListActivity.class);
	Bundle bundle = new Bundle();
	// A userIdFlag of 2 makes MyShowListActivity look up the logged-in user's id before requesting
	// shows.
	bundle.putInt("userIdFlag", 2);
	intent.putExtras(bundle);
	startActivityForResult(intent, 1);
    }

    private void goIntoMyUserProfileActivity() {
	Intent intent = new Intent(this, UserProfileActivity.class);
	Bundle bundle = new Bundle();
	bundle.putInt("userId", 0);
	intent.putExtras(bundle);
	startActivityForResult(intent, 1);
    }

}
