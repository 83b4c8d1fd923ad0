/*
 * Shows a dialog anchored near the bottom of the screen where the user types a reply to a named
 * user, then posts it through WebService.setComment. setDisplay must be called to build, show and
 * wire the dialog. Submit sends the text on a worker thread. A Handler created on the clicking
 * thread turns the returned Response code into a status text and a Toast.
 */
package com.midetia.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.midetia.R;
import com.midetia.entity.Response;
import com.midetia.server.WebService;

import org.apache.http.client.HttpClient;

public class ReplyCommentDialog extends Dialog{
    private Window window = null;  
	private HttpClient httpClient;
	/**
	 * Credential string handed unchanged to the web request.
	 */
	private String auth ;
	private EditText txtComment;
	private Button btnSubmit,btnCancel; 
	private Context context;
	/**
	 * Name placed after the @ in the reply prefix.
	 */
	private String userName;
	/**
	 * Status line, set once when Submit is pressed and again when the server answers.
	 */
	private TextView txtCommentResult; 

    public ReplyCommentDialog(Context context,HttpClient httpClient,
    		String auth,String userName) {
        super(context);
        this.httpClient = httpClient;
        this.auth = auth;
        this.userName = userName;
        this.context = context;
    }    
     
    /**
     * Views exist only after setContentView, so the findViewById lookups must follow it. targetId
     * is what the reply is posted against and is passed to setComment.
     */
    public void setDisplay(final int targetId, final int targetType,final int score){
        setContentView(R.layout.comment_dialog);
        
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        txtComment = (EditText) findViewById(R.id.txtComment);
        txtCommentResult = (TextView) findViewById(R.id.txtCommentResult);
        
        setProperty();
        setTitle("评论");
        show();
        
        btnSubmit.setOnClickListener(new android.view.View.OnClickListener() {
        	public void onClick(View v) { 
        		submitComment(targetId, targetType, score); 
        		// submitComment returns as soon as its thread starts, so the dialog closes before
        		// any answer arrives. The Toast still appears because it uses the stored context.
        		ReplyCommentDialog.this.dismiss();
           } 
        });        
        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
        	public void onClick(View v) { 
        		ReplyCommentDialog.this.dismiss();
           } 
        });        
    }  
    private void setProperty(){
        window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;					//设置要显示的x坐标
        wl.y = 180;					//设置要显示的y坐标

        wl.alpha = 1.0f;			//设置透明度
        // With BOTTOM gravity, y is counted up from the bottom edge, so the dialog sits 180 pixels
        // above it.
        wl.gravity = Gravity.BOTTOM;
        window.setAttributes(wl);    	
    }

    private void submitComment(final int targetId, int targetType,int score){
        String rcStr;
        String comment = txtComment.getText().toString();
        // An empty field sends nothing and only shows the prompt text. Whitespace alone still
        // counts as content.
        if( !comment.equals("") ){
        	rcStr = "提交评论...";
        	// For example, userName "tom" and comment "ok" give "回复 @tom:ok".
        	final String reply = "回复 @"+userName+":"+comment;
        	// The request runs off the main thread; its answer is shown back on it.
        	final Handler handler = new Handler() {
        		public void handleMessage(Message msg) {
        			Response rc = (Response) msg.obj;
        			String rcStr;
        			// Only code 200 counts as success. Every other code shows the failure text.
        			if (rc.getErrorCode()==200){
        				rcStr = "评论成功";
        			}else{
        				rcStr = "评论失败";
        			}
        			Toast.makeText(context, rcStr,Toast.LENGTH_SHORT).show();
        			txtCommentResult.setText(rcStr);
        		}
        	};
        	new Thread() {
        		public void run() {
        			// The Response returned by setComment travels as msg.obj and is cast back in
        			// handleMessage.
        			handler.sendMessage(handler.obtainMessage(0, WebService.setComment(httpClient,targetId,2,reply,auth)));
        		}
        	}.start();
        }else{
        	rcStr = "请输入评论内容";
        } 
    	// Runs before any answer arrives, so it first shows the submitting or prompt text. When
    	// the answer comes, the handler overwrites it.
    	txtCommentResult.setText(rcStr);
    }

}
