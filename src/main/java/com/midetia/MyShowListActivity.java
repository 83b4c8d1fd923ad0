/*
 * Shows a paged list of shows for one movie clip, fetched five at a time. Its nav buttons switch
 * the same screen between the top list and the user's own shows, or open other screens. initParams
 * reads the clip id, user filter and dock flag from the intent and builds the list. Each page,
 * including the first from setList, is fetched on a worker thread behind a progress dialog and
 * returns as a Message to a Handler on the UI thread, with cursor and refreshable shared between
 * those steps. Pausing or stopping the screen ends playback in the player shared through Help.
 */
package com.midetia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.midetia.adapter.MyShowListAdapter;
import com.midetia.entity.Profile;
import com.midetia.entity.Response;
import com.midetia.entity.Show;
import com.midetia.server.WebService;
import com.midetia.utils.Help;
import com.midetia.utils.Setting;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;

public class MyShowListActivity extends MidetiaBaseListActivity {
    private static final String tag = MyShowListActivity.class.getSimpleName();

    private static final int INIT_SHOW_LIST_OVER = 0;
    private static final int INIT_SHOW_LIST_ERR = 1;
    private static final int MAX_COUNT = 5;

    /**
     * -1 (no extra given) requests userId -1, 0 requests userId 0, and any other value uses the
     * logged-in user's id from getLoggedInUserId.
     */
    private int userShowFlag;
    /**
     * Clip whose shows are listed; 0 when the intent carries no movieClipId.
     */
    private int movieClipId;
    private ListView listView;
    /**
     * Never set true in initParams, so scroll paging starts only after a first page that is
     * non-empty or fails. An empty page leaves it false, and paging stops.
     */
    private boolean refreshable;
    private Setting mySetting;
    /**
     * Offset of the next page to ask for. It is advanced by MAX_COUNT after every request and
     * stepped back on failure.
     */
    private int cursor = 0;

    private ArrayList<Show> showList;
    private MyShowListAdapter myShowListAdapter;

    private Button btnMovieClip;
    private Button btnTopList;
    private Button btnMyShow;
    private Button btnMyProfile;

    @Override
    protected void initParams() {
	setContentView(R.layout.show_list);
	mySetting = ((AppGlobal) getApplication()).getMySetting();
	Intent intent = getIntent();
	movieClipId = intent.getIntExtra("movieClipId", 0);
	// A showDock of -1 hides the dock and stretches the list; any other value, including the
	// default 0, keeps the dock.
	int showDock = intent.getIntExtra("showDock", 0);
	showList = new ArrayList<Show>();
	myShowListAdapter = new MyShowListAdapter(this, showList);

	userShowFlag = intent.getIntExtra("userIdFlag", -1);
	setListAdapter(myShowListAdapter);

	listView = getListView();
	// Uses the same last-row test as the home list. For example, with 5 rows, first visible 2 and
	// 3 visible gives 2 + 3 == 5 and starts a load.
	listView.setOnScrollListener(new AbsListView.OnScrollListener() {

	    @Override
	    public void onScrollStateChanged(AbsListView view, int scrollState) {
	    }

	    @Override
	    public void onScroll(AbsListView listView, int firstVisibleItem,
		    int visibleItemCount, int countItem) {
		if (firstVisibleItem + visibleItemCount == countItem
			&& countItem != 0 && refreshable == true) {
		    refreshable = false;
		    updateMidetiaShowList();
		}
	    }
	});

	// The buttons are bound here because findView is empty, so setListener needs initParams to
	// have run.
	btnMovieClip = (Button) findViewById(R.id.btnMovieClip);
	btnTopList = (Button) findViewById(R.id.btnTopList);
	btnMyShow = (Button) findViewById(R.id.btnMyShow);
	btnMyProfile = (Button) findViewById(R.id.btnMyProfile);

	LinearLayout ll = (LinearLayout) findViewById(R.id.llMain);
	LinearLayout llDock = (LinearLayout) findViewById(R.id.llDock);
	if (showDock == -1) {
	    ll.setBackgroundResource(R.drawable.bg_02_02);
	    llDock.setVisibility(View.GONE);
	    android.view.ViewGroup.LayoutParams params = listView
		    .getLayoutParams();
	    // FILL_PARENT makes the list take the space the hidden dock left, and requestLayout
	    // applies the changed params.
	    params.height = android.view.ViewGroup.LayoutParams.FILL_PARENT;
	    listView.requestLayout();
	} else {
	    ll.setBackgroundResource(R.drawable.bg_02_01);
	}
    }

    @Override
    protected void setList() {
	// The first page uses cursor 0 and the userIdFlag from the intent.
	updateMidetiaShowList();
    }

    @Override
    protected void findView() {
    }

    @Override
    protected void setListener() {
	btnMovieClip.setOnTouchListener(new View.OnTouchListener() {

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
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
		goIntoMovieClipActivity();
	    }
	});
	btnTopList.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Switches this same screen to the top list: rows are cleared, the offset is reset, flag 0
		// means userId 0, and then the first page is fetched.
		int length = showList.size();
		if (length > 0) {
		    showList.clear();
		    myShowListAdapter.notifyDataSetChanged();
		}
		cursor = 0;
		userShowFlag = 0;
		updateMidetiaShowList();
	    }
	});
	btnMyShow.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		int length = showList.size();
		if (length > 0) {
		    showList.clear();
		    myShowListAdapter.notifyDataSetChanged();
		}
		cursor = 0;
		// Flag 2 falls into the logged-in user branch of the request thread.
		userShowFlag = 2;
		updateMidetiaShowList();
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
     * Fetches MAX_COUNT shows from offset cursor behind a progress dialog, for the clip and the
     * user chosen by userShowFlag, then appends them on the UI thread. The dialog is dismissed on
     * either outcome.
     */
    @SuppressWarnings("unchecked")
    private void updateMidetiaShowList() {
	CharSequence strDialogTitle = "";
	CharSequence strDialogBody = getString(R.string.process_dialog_body);
	final ProgressDialog dialog = ProgressDialog.show(this,
		strDialogTitle, strDialogBody, true);

	final Handler progreshandler = new Handler() {
	    public void handleMessage(Message msg) {
		if (dialog != null)
		    dialog.dismiss();
		switch (msg.what) {
		case INIT_SHOW_LIST_OVER:
		    ArrayList<Show> sList = (ArrayList<Show>) msg.obj;
		    // Only a non-empty page re-enables paging; an empty one shows a notice and ends it.
		    if (sList.size() > 0) {
			for (int i = 0; i < sList.size(); i++) {
			    Show item = sList.get(i);
			    showList.add(item);
			}
			myShowListAdapter.notifyDataSetChanged();
			refreshable = true;
		    } else {
			Toast.makeText(getApplicationContext(), "暂时没有录制更多的音频",
				Toast.LENGTH_SHORT).show();
		    }
		    break;
		// Example: a request at offset 5 advanced cursor to 10, and this failure puts it back to
		// 5.
		case INIT_SHOW_LIST_ERR:
		    String error = (String) msg.obj;
		    Toast.makeText(getApplicationContext(), error,
			    Toast.LENGTH_SHORT).show();
		    // The failed page is asked for again on the next scroll.
		    cursor = cursor - MAX_COUNT;
		    refreshable = true;
		    break;
		}
	    }
	};

	Thread requestThread = new Thread() {
	    public void run() {
		Message message = Message.obtain();
		HttpClient httpClient = ((AppGlobal) getApplication())
			.getHttpClient();
		int userId;
		// The user id is resolved here on the worker because getLoggedInUserId makes a network
		// login call.
		if (userShowFlag == -1) {
		    userId = -1;
		} else if (userShowFlag == 0) {
		    userId = 0;
		} else {
		    userId = getLoggedInUserId();
		}
		Log.d(tag, "movie_clip id:" + movieClipId);
		Response rc = WebService.getMidetiaShowList(httpClient,
			movieClipId, userId, MAX_COUNT, cursor);

		int code = rc.getErrorCode();
		message.obj = rc.getError();
		if (code == 200) {
		    message.what = INIT_SHOW_LIST_OVER;
		} else {
		    message.what = INIT_SHOW_LIST_ERR;
		}
		// Advanced on both outcomes; the failure branch of the handler undoes it.
		cursor = cursor + MAX_COUNT;
		progreshandler.sendMessage(message);
	    }

	};
	requestThread.start();
    }

    /**
     * Logs in with the stored auth string and, on status 200, reads the id from the Profile the
     * Response carries. Any other status returns 0, the same id the top list uses. It blocks on
     * the network, so it is called only from the request thread.
     */
    private int getLoggedInUserId() {
	int userId = 0;
	HttpClient httpClient = ((AppGlobal) getApplication()).getHttpClient();
	mySetting = ((AppGlobal) getApplication()).getMySetting();
	String auth = mySetting.getUserAuthString();
	Response rc = WebService.login(httpClient, auth);
	int code = rc.getErrorCode();
	if (code == 200) {
	    Profile profile = (Profile) rc.getError();
	    userId = profile.getId();
	}
	return userId;
    }

    @Override
    protected void onPause() {
	// Releases the player shared through Help and clears the field, so later checks see no player.
	// The shared play button goes back to its play image.
	if (Help.mMediaPlayer != null) {
	    try {
		Help.mMediaPlayer.stop();
		Help.mMediaPlayer.release();
		Help.mMediaPlayer = null;
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	if (Help.btnPlayAudioInMidetiaShowList != null) {
	    Help.btnPlayAudioInMidetiaShowList
		    .setBackgroundResource(R.drawable.btn_play);
	}
	super.onPause();
    }

    @Override
    protected void onStop() {
	// Repeats the release only while a player is still playing, as when the stop in onPause threw
	// before the field was cleared.
	if (Help.mMediaPlayer != null && Help.mMediaPlayer.isPlaying() == true) {
	    try {
		Help.mMediaPlayer.stop();
		Help.mMediaPlayer.release();
		Help.mMediaPlayer = null;
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	if (Help.btnPlayAudioInMidetiaShowList != null) {
	    Help.btnPlayAudioInMidetiaShowList
		    .setBackgroundResource(R.drawable.btn_play);
	}
	super.onStop();
    }

    private void goIntoMovieClipActivity() {
	Intent intent = new Intent(this, MidetiaHomeActivity.class);
	Bundle bundle = new Bundle();
	bundle.putInt("userIdFlag", 0);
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
