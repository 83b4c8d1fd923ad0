/*
 * Shows a rating dialog of five radio buttons anchored near the bottom of the screen. Picking one
 * at once sends a score for a show id through WebService.rating and closes the dialog. The request
 * runs on a worker thread. A Handler built on the UI thread passes the result to the supplied
 * CallBack: the score the server returns on success, or its error text otherwise. setDisplay must
 * be called to build, show and wire the dialog.
 */
package com.midetia.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fun.CallBack.CallBack;
import com.midetia.R;
import com.midetia.entity.Response;
import com.midetia.server.WebService;

import org.apache.http.client.HttpClient;

public class ScoreDialog extends Dialog{
    private Window window = null; 
    /**
     * Receives the outcome after the dialog is gone, so the caller, not the dialog, presents it.
     */
    private CallBack callBack;
	private HttpClient httpClient;
	private String auth ;

    public ScoreDialog(Context context,HttpClient httpClient,
    		String auth,CallBack callBack) {
        super(context);
        this.httpClient = httpClient;
        this.auth = auth;
        this.callBack = callBack;
    }
    	
    public void setDisplay(final int midetiaShowId){
        setContentView(R.layout.score_dialog);
        setProperty();
        setTitle("评分");
        show();
        
        RadioGroup radioGroupScore = (RadioGroup) findViewById(R.id.radioGroupScore);
        // There is no submit button: the first checked change sends the request and dismisses the
        // dialog.
        radioGroupScore.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){ 
            // These fields are initialised when the listener object is created, after
            // setContentView, so the buttons already exist.
            RadioButton radioButton0 = (RadioButton) findViewById(R.id.radio0); 
            RadioButton radioButton1 = (RadioButton) findViewById(R.id.radio1); 
            RadioButton radioButton2 = (RadioButton) findViewById(R.id.radio2); 
            RadioButton radioButton3 = (RadioButton) findViewById(R.id.radio3); 
            RadioButton radioButton4 = (RadioButton) findViewById(R.id.radio4); 

            public void onCheckedChanged(RadioGroup group, int checkedId) { 
                // Maps radio0 through radio4 to 10, 8, 6, 4 and 2. An id matching none of them
                // leaves 0, which is still sent.
                int rate =0;
            	if(checkedId == radioButton0.getId()){ 
                	rate=10;
                }else if(checkedId == radioButton1.getId()){ 
                	rate=8;                	
                }else if(checkedId == radioButton2.getId()){ 
                	rate=6;                	
                }else if(checkedId == radioButton3.getId()){ 
                	rate=4;                	                	
                }else if(checkedId == radioButton4.getId()){ 
                	rate=2;                	                	
                }	
  
                // The anonymous Thread can only read final locals, so the chosen rate is copied
                // here. For example, radio2 yields rating 6.
                final int rating = rate;
                // The request runs off the main thread; its answer reaches the callback on it.
                final Handler handler = new Handler() {
                	public void handleMessage(Message msg) {
                		Response rc = (Response) msg.obj;
                		if (rc.getErrorCode() == 200){
                			// On success, getError carries the score as an Integer, which is
                			// unboxed here. On failure it carries a String.
                			int score = (Integer) rc.getError();
                			callBack.execute(score);
                		}else{
                			callBack.execute((String)rc.getError());
                		}
                	}
                };
                new Thread() {
                	public void run() {
                		handler.sendMessage(handler.obtainMessage(0, WebService.rating(httpClient, midetiaShowId, rating, auth)));
                	}
                }.start();
                // Runs right after the thread starts. The answer still arrives because the Handler
                // is tied to the UI thread's looper, not to the dialog.
                ScoreDialog.this.dismiss();
            } 
        }); 
    }
    
    private void setProperty(){
        window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;					//设置要显示的x坐标
        wl.y = 180;					//设置要显示的y坐标

        wl.alpha = 1.0f;			//设置透明度
        // With BOTTOM gravity, y is measured up from the bottom edge.
        wl.gravity = Gravity.BOTTOM;
        window.setAttributes(wl);    	
    }
}
