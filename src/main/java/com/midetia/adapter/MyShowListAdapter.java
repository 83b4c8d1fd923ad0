/*
 * Binds each show entry to a list row: it fills in the author, time, preview, HTML content, rating
 * and comment count, and wires the row's buttons to open the clip screen, open the comment list,
 * send a score, add a comment and play the entry's audio. Playback uses a player and a
 * last-pressed button held in static fields of Help, so a tap on one row stops whatever another
 * row started. A worker thread prepares and starts the player while myHandler restores button
 * icons on the UI thread. Scoring runs a web request on its own thread, and avatars come from
 * ImagesService, matched to rows by a view tag.
 */
package com.midetia.adapter;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fun.CallBack.CallBack;
import com.midetia.AppGlobal;
import com.midetia.MBlogCommentActivity;
import com.midetia.MyShowActivity;
import com.midetia.R;
import com.midetia.entity.Response;
import com.midetia.entity.Show;
import com.midetia.server.ImagesService;
import com.midetia.server.WebService;
import com.midetia.utils.Help;
import com.midetia.utils.Setting;
import com.midetia.view.CommentDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;

public class MyShowListAdapter extends BaseAdapter {
	
	private final static String tag = MyShowListAdapter.class.getSimpleName();
	private LayoutInflater inflater;
	private ArrayList<Show> datas;
	private ListActivity context;
	private Setting mySetting;
	private int layout;
	/**
	 * Set true on every play tap and false when a tap only stops playback; while it is true,
	 * buffering updates below 100% show the row's loading view.
	 */
	private boolean loadingFalg = true;
	/**
	 * True while this adapter counts a clip from one of its rows as playing; a tap stops the
	 * shared player only when this is set.
	 */
	private boolean  isAudioPlaying = false;

	/**
	 * What codes for myHandler messages; each message carries the row's play button as its obj.
	 */
	private final static int START_PLAY = 1;
	private final static int STOP_PLAY = 2;
	private final static int PLAY_ERR = 3;
	/**
	 * Built with the field, so it runs on the looper of the thread that creates the adapter;
	 * worker threads and player callbacks post here because views may only change on that thread.
	 */
	private Handler myHandler = new Handler(){
		public void handleMessage(Message msg){ 
			ImageButton btnSpeak = (ImageButton)msg.obj;
			switch(msg.what){
				// Restores the play icon on both the message's button and the last-pressed shared
				// button, which may be the same one.
				case STOP_PLAY:
					btnSpeak.setEnabled(true);
					btnSpeak.setBackgroundResource(R.drawable.btn_play);
					Help.btnPlayAudioInMidetiaShowList.setBackgroundResource(R.drawable.btn_play);
					break;
				case PLAY_ERR:	
					// The error case also resets the shared player before the icons go back.
					Help.mMediaPlayer.reset();
					btnSpeak.setBackgroundResource(R.drawable.btn_play);
					Help.btnPlayAudioInMidetiaShowList.setBackgroundResource(R.drawable.btn_play);
					break;
				default:
					break;
			}
		}
	};
		
	/**
	 * The layout is the row resource that getView inflates, and its views must include every id
	 * looked up there.
	 */
	public MyShowListAdapter(ListActivity context,
			ArrayList<Show> datas,int  layout) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.datas = datas;
		this.context = context;
		this.layout = layout;
	}
	
	public MyShowListAdapter(ListActivity context,
			ArrayList<Show> datas) {
			// Defaults the row layout to show_item.
			this(context,datas,R.layout.show_item);
	}


	/**
	 * Swaps the backing list; the list view shows the change only after notifyDataSetChanged is
	 * called.
	 */
	public void setDatas(ArrayList<Show> datas) {
		this.datas = datas;
	}

	public int getCount() {
		return datas.size();
	}

	public Object getItem(int location) {
		return datas.get(location);
	}

	/**
	 * The position doubles as the id, so ids are not stable across data changes.
	 */
	public long getItemId(int location) {
		return location;
	}

	public View getView(final int location, View convertView, ViewGroup parent) {
		View view = null;
		// A recycled row keeps its old views, so every field and listener below is set again on
		// each bind.
		if (convertView == null) {
			view = inflater.inflate(layout, parent, false);
		}
		else
			view =convertView;
		
		// These finals are captured by the listeners, so each listener acts on the entry bound at
		// this call; rebinding a recycled row replaces the listeners with new ones.
		final Show item = datas.get(location);
		
		//获取系统的runningParams
		mySetting = ((AppGlobal) context.getApplication()).getMySetting();
		
		// The auth string is read at bind time and reused by the score and comment requests.
		final String auth = mySetting.getUserAuthString();
		final LinearLayout ll = (LinearLayout) view;
		final int targetId = item.getMsgId();
		final int movieClipId = item.getMovieClipId();
		
		/**
		 * 初始化数据
		 */
		final ImageView iv = (ImageView) ll.findViewById(R.id.imgUserPhoto);	
		TextView txtUserName =(TextView) ll.findViewById(R.id.txtUserName);
		TextView txtTime = (TextView) ll.findViewById(R.id.txtTime);
		TextView txtPreview = (TextView) ll.findViewById(R.id.txtPreview);
		TextView txtContent = (TextView) ll.findViewById(R.id.txtContent);
		Button btnSubmitComment = (Button) ll.findViewById(R.id.btnSetComment);
		Button btnShowCommentList = (Button) ll.findViewById(R.id.btnShowCommentList);
		Button btnSetScore = (Button) ll.findViewById(R.id.btnSetScore);
		Button btnShowOrHideMore =(Button)ll.findViewById(R.id.btnShowOrHideMore);
		Button btnGoToMovieClip = (Button) ll.findViewById(R.id.btnGoToMovieClip);
		final LinearLayout loading = (LinearLayout) ll.findViewById(R.id.loading);
		TextView txtRatingValue = (TextView) ll.findViewById(R.id.txtRatingValue);
		final RatingBar rating = (RatingBar) ll.findViewById(R.id.ratingBar);
		final ImageButton btnSpeak = (ImageButton) ll.findViewById(R.id.btnPlayAudio);

				
		
		String content = item.getContent();
		String tempTextPreview = item.getTextPreview();
		
		/**
		 * 处理内容格式
		 */
		tempTextPreview =  tempTextPreview.replace("<br/><br/>", "\n");
		txtPreview.setText(tempTextPreview);
		// Drops opening tags of links with class c_blue1 whose href starts with /index, then every
		// closing anchor tag, so only the link text is left.
		content = content.replaceAll("<a href='/index[^']*' class='c_blue1'>", "");
		content = content.replace("</a>", "");
		// The play-image tag becomes two line breaks before the HTML is rendered.
		txtContent.setText(Html.fromHtml(content.replace("<img src='/images/ms_play.jpg'/>","<br/><br/>")));
		txtUserName.setText(item.getUserName());
		txtTime.setText(item.getTime());
		// The score is on a 10-point scale and the bar on a 5-star one, so a score of 7 shows 3.5
		// stars while the label shows 7.
		rating.setRating(item.getScore()/2.0f);
		txtRatingValue.setText(""+item.getScore());
		btnShowCommentList.setText("评论("+item.getCommentNum()+")");
		
		/**
		 * 音频URL
		 */
		final String audioUrl  = item.getAttachmentMofunshowAudio();
		
		// Swaps to the pressed image on touch down and back on touch up; returning false lets the
		// click listener still fire.
		btnGoToMovieClip.setOnTouchListener(new View.OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				Button btn = (Button)v;
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					btn.setBackgroundResource(R.drawable.icon_play02_over);//更换为按下图片
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					btn.setBackgroundResource(R.drawable.icon_play02);//更换为按钮初始图片
				}
				return false;
			}
		});
		
		btnGoToMovieClip.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				//转到显示MoFun播放页面
				Intent intent = new Intent(context,MyShowActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("showId", movieClipId);
				intent.putExtras(bundle);					
				// Request code 3 marks the clip screen's result for the activity.
				context.startActivityForResult(intent, 3);
			}
		});
		
		btnShowCommentList.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				Button btnShowCommentList = (Button) ll.findViewById(R.id.btnShowCommentList);
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					btnShowCommentList.setBackgroundResource(R.drawable.btn_pl02_over);//更换为按下图片
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					btnShowCommentList.setBackgroundResource(R.drawable.btn_pl02);//更换为按钮初始图片
				}
				return false;
			}
		});
		
		btnSubmitComment.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				Button btnSubmitComment = (Button) ll.findViewById(R.id.btnSetComment);
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					btnSubmitComment.setBackgroundResource(R.drawable.btn_pl01_over);//更换为按下图片
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					btnSubmitComment.setBackgroundResource(R.drawable.btn_pl01);//更换为按钮初始图片
				}
				return false;
			}
		});
		
		btnSetScore.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				Button btnSetScore = (Button) ll.findViewById(R.id.btnSetScore);
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					btnSetScore.setBackgroundResource(R.drawable.btn_mark_over);//更换为按下图片
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					btnSetScore.setBackgroundResource(R.drawable.btn_mark);//更换为按钮初始图片
				}
				return false;
			}
		});
		
		btnShowOrHideMore.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			}
		});
		
		btnShowCommentList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//显示评论列表
				Intent intent = new Intent(context, MBlogCommentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("targetId", targetId);
				bundle.putInt("targetType", 1);
				intent.putExtras(bundle);
				// Target type 1 is the same type that the comment dialog below passes.
				context.startActivityForResult(intent, 0);
			}
		});

		btnSetScore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The HTTP client is shared through the application object.
				final HttpClient httpClient = ((AppGlobal) context.getApplication()).getHttpClient();
				
				new AlertDialog.Builder(context)
				.setTitle(R.string.str_alert_body)
				.setSingleChoiceItems(R.array.item_score, -1,
				    new DialogInterface.OnClickListener() {
				        // which is the chosen index in item_score, sent as 10-which*2: index 0
				        // sends 10, index 2 sends 6.
				        public void onClick(final DialogInterface dialog, final int which) {
				        	Log.d(tag, "score:"+which);
				        	// The rating request runs off the main thread; its answer is shown back on it.
				        	final Handler handler = new Handler() {
				        		public void handleMessage(Message msg) {
				        			String descstr;
				        			Response rc = (Response) msg.obj;
				        			// On code 200 the error field holds the new score as an
				        			// Integer, halved by integer division for the bar, so 7 gives
				        			// 3 stars; on any other code it holds the message to show.
				        			if(rc.getErrorCode()==200){
				        				descstr = "评分成功";
				        				rating.setRating((Integer)rc.getError()/2);
				        			}
				        			else
				        				descstr = (String) rc.getError();
				        			Toast.makeText(context, descstr, Toast.LENGTH_SHORT).show();
				        			// The dialog stays open until the reply arrives and is closed
				        			// here.
				        			dialog.dismiss();
				        		}
				        	};
				        	new Thread() {
				        		public void run() {
				        			handler.sendMessage(handler.obtainMessage(0, WebService.rating(httpClient, targetId , 10-which*2,auth)));
				        		}
				        	}.start();
				        }
				}).show();
				
			
			}
		});
		
		// Toggles playback: it stops this row's clip, switches from another row's clip to this
		// one, or starts this one when nothing is playing.
		btnSpeak.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
				Log.d(tag, "audio url:"+audioUrl);
				final ImageButton btnSpeak = (ImageButton) v;
				// Reset on every tap so buffering for a newly started clip can show the loading
				// view.
				loadingFalg =true;
				//单击播放的时候需要将之前播放的音频停止播放
				if(Help.mMediaPlayer !=null && isAudioPlaying){
						// A player still preparing refuses stop(); release() ends it either way.
						if(Help.mMediaPlayer.isPlaying())
							Help.mMediaPlayer.stop();
						Help.mMediaPlayer.release();
						Help.mMediaPlayer = null;
						//检测之前播放是否是当前点击的音频URL，如果不是则重新播放音频
						if(Help.btnPlayAudioInMidetiaShowList != null && Help.btnPlayAudioInMidetiaShowList !=btnSpeak){
							//之前的播放按钮恢复成播放图标
							Help.btnPlayAudioInMidetiaShowList.setBackgroundResource(R.drawable.btn_play);
							//当前的播放按钮设置成角标图标
							btnSpeak.setBackgroundResource(R.drawable.btn_onair_03);
							// The last-pressed button belongs to another row, so its icon is
							// switched back and this row's clip starts.
							playAudio(audioUrl, btnSpeak, loading);
							
						} else{
							// Same row tapped again, or no earlier button: playback only stops,
							// and clearing loadingFalg keeps late buffering updates from showing
							// the loading view again.
							btnSpeak.setBackgroundResource(R.drawable.btn_play);
							loading.setVisibility(View.GONE);
							loadingFalg = false;
						}
						// Still true after a switch to another row, whose clip now plays.
						isAudioPlaying = Help.btnPlayAudioInMidetiaShowList != null && Help.btnPlayAudioInMidetiaShowList != btnSpeak;
				} else{
					// Also reached after completion has released the shared player while
					// isAudioPlaying stayed true, so the next tap starts a fresh clip.
					btnSpeak.setBackgroundResource(R.drawable.btn_onair_03);
					playAudio(audioUrl, btnSpeak, loading);
					isAudioPlaying = true;
				}
				// Recorded on every tap, so the next tap compares against this row even when it
				// only stopped playback.
				Help.btnPlayAudioInMidetiaShowList = btnSpeak;
			}
		});
		
		
		btnSubmitComment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int score = 0;
				final HttpClient httpClient = ((AppGlobal) context.getApplication()).getHttpClient();
				Button btnShowCommentList = (Button) ll.findViewById(R.id.btnShowCommentList);
				
				// Reads the first run of digits from the comment label, so "评论(12)" gives 12,
				// which is passed as the third argument of setDisplay; it stays 0 if none is
				// found.
				Pattern p = Pattern.compile("(\\d+)");
				Matcher m = p.matcher(btnShowCommentList.getText().toString());
				if(m.find()){
					MatchResult mr = m.toMatchResult();

					score = Integer.parseInt(mr.group(1));
				}
					
				CommentDialog dialog = new CommentDialog(context, httpClient, auth,  new CallBack() {
					
					public void execute(String desc) {
					}
					
					// Shows the count passed back plus one, so 4 becomes "评论(5)".
					public void execute(int commentCount) {
						Button button  = (Button) ll.findViewById(R.id.btnShowCommentList);
						String txt = "评论("+(commentCount+1)+")";
						button.setText(txt);
					}
				});
				dialog.setDisplay(targetId, 1, score);
					
			}
		});
		
		/**
		 * 图片缓存机制
		 */
		String thumbnail  = item.getUserPhoto();
		Log.d(tag, "name:"+item.getUserName()+"|url:"+thumbnail);
		/**
		 * 针对服务器端没有给用户头像的情况
		 */
		if(thumbnail.equals("/images/avatar.jpg")){
			// The default avatar arrives as a site-relative path, so the site host is put in front
			// to make a full URL; any other value is used as given.
			thumbnail = "http://www.site-host.example"+thumbnail;
		} 
			
		// The tag lets the async callback find the view still showing this URL; a recycled row
		// retagged for another entry no longer matches, so a late image does not land on it.
		iv.setTag(thumbnail);
		// Clears the avatar left over from the entry this recycled row showed before.
		iv.setImageDrawable(null);
		// 读取用户头像
		Drawable cachedImage = ImagesService.loadDrawable(thumbnail,
				new ImagesService.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {

						ImageView imageViewByTag = (ImageView) context
								.getListView().findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageDrawable(null);
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
		// A drawable returned at once is shown directly; otherwise the image appears only when the
		// callback runs.
		if (cachedImage != null) {
		iv.setImageDrawable(cachedImage);
		}
		
		return view;
	}
	
	/**
	 * Posts START_PLAY, replaces the shared player with a new one wired to this row's button and
	 * loading view, then prepares and starts it on a new thread, because prepare() blocks while
	 * the stream is fetched.
	 */
	private void playAudio(final String audioUrl, final ImageButton btnSpeak,final LinearLayout loading){
		 Message message = Message.obtain();
		 message.what = START_PLAY;
		 message.obj = btnSpeak;
		 myHandler.sendMessage(message);
		 
		// Stops any clip still playing, and releases the player, before the shared player is replaced.
		if(Help.mMediaPlayer!=null)
		{
			if(Help.mMediaPlayer.isPlaying())
				Help.mMediaPlayer.stop();
			Help.mMediaPlayer.release();
			Help.mMediaPlayer=null;
		}
		 
		 // Music stream type is set before any data source, as the player requires.
		 Help.mMediaPlayer = new MediaPlayer();
		 
		 Help.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		 
		 Help.mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener(){
			public void onBufferingUpdate(MediaPlayer mp, int percent) {

				Log.d(tag, "loaded:"+Integer.toString(percent)+"%");
				// Below 100% the loading view shows only while loadingFalg is set; at 100% it is
				// always hidden.
				if (percent < 100)
				{
					if(loadingFalg){
						 loading.setVisibility(View.VISIBLE);
						}
					
				}
				else
				 {
					 loading.setVisibility(View.GONE);
		
				 }
			 }
		 });
		 
		Help.mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
			
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The player is reset before the icons are restored; returning false lets the
				// player go on to call the completion listener as well.
				mp.reset();

				Message message = Message.obtain();
	    		message.what = STOP_PLAY;
	    		message.obj = btnSpeak;
	                    		
	    		myHandler.sendMessage(message);
				return false;
			}
		});
		 
		 Help.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			 
			 public void onCompletion(MediaPlayer mp) {
				 // Frees and clears the shared player, so a later tap finds it null and starts a
				 // new one.
				 if(Help.mMediaPlayer != null)
				 {
					 // After an error the player is reset, and stop() is refused.
					 if(Help.mMediaPlayer.isPlaying())
						 Help.mMediaPlayer.stop();
					 Help.mMediaPlayer.release();
					 Help.mMediaPlayer = null;
					
				 }
					 Message message = Message.obtain();
					 message.what = STOP_PLAY;
					 message.obj = btnSpeak;
			                    		
					 myHandler.sendMessage(message);
			}
		});
		 
		 	 
		 // The thread works on this player, so a tap that releases the shared one meanwhile only
		 // makes its calls fail.
		 final MediaPlayer player = Help.mMediaPlayer;
		 Runnable r = new Runnable(){
			 public void run(){

				try {
					
					
					// Any failure to set the source, prepare or start posts STOP_PLAY, so the
					// row's icon returns to play.
					player.setDataSource(context, Uri.parse(audioUrl));
					player.prepare();
					player.start();
				} catch (IllegalArgumentException e) {
					Message message = Message.obtain();
		    		message.what = STOP_PLAY;
		    		message.obj = btnSpeak;
		                    		
		    		myHandler.sendMessage(message);
					e.printStackTrace();
				} catch (IllegalStateException e) {
					Message message = Message.obtain();
		    		message.what = STOP_PLAY;
		    		message.obj = btnSpeak;
		                    		
		    		myHandler.sendMessage(message);
					e.printStackTrace();
				} catch (IOException e) {
					Message message = Message.obtain();
		    		message.what = STOP_PLAY;
		    		message.obj = btnSpeak;
		                    		
		    		myHandler.sendMessage(message);
					e.printStackTrace();
				}
		 	}
		 };
		 // Each playAudio call starts its own thread, bound to the player captured above.
		 new Thread(r).start();
	}
	
}
