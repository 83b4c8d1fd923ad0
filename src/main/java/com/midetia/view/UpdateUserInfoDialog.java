/*
 * Shows a dialog anchored near the bottom of the screen for entering a new nickname, and sends it
 * with WebService.updateNick. setDisplay builds the layout, shows it and wires Update and Cancel.
 * Update starts the request on a worker thread and closes the dialog. A Handler made on the UI
 * thread reads the Response and reports it in a Toast through the stored context. On success it
 * also passes the new nickname to the profile screen's callback.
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
import android.widget.Toast;

import com.midetia.R;
import com.midetia.UserProfileActivity;
import com.midetia.entity.Response;
import com.midetia.server.WebService;

import org.apache.http.client.HttpClient;

public class UpdateUserInfoDialog extends Dialog{
    private Window window = null;  
	private EditText txtNewNick; 
	private Button btnUpdate,btnCancel; 
	/**
	 * Kept for the Toast, which is shown after the dialog has been dismissed.
	 */
	private Context context;
	/**
	 * Receives the new nickname only after the server returns 200, so a rejected name is never
	 * passed on.
	 */
	private UserProfileActivity.CallBack callBack;
	private HttpClient httpClient;
	private String auth ;
     
    public UpdateUserInfoDialog(Context context,HttpClient httpClient, String auth,UserProfileActivity.CallBack callBack) {
        super(context);
    	this.context =  context;
    	this.callBack = callBack;
    	this.httpClient = httpClient;
    	this.auth = auth;
    }
    public void setDisplay(){
        setContentView(R.layout.nick_dialog);
        txtNewNick = (EditText) findViewById(R.id.txtNewNick);
        btnUpdate = (Button) findViewById(R.id.btnUpdate);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        
        setProperty();
        setTitle("修改昵称");
        show();
        
        btnUpdate.setOnClickListener(new android.view.View.OnClickListener() {
        	public void onClick(View v) { 
        		updateNick();
        		// Closes at once, whatever the result. The Toast reports the outcome when the
        		// answer arrives.
        		UpdateUserInfoDialog.this.dismiss();
        	} 
        });
        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
        	public void onClick(View v) { 
        		UpdateUserInfoDialog.this.dismiss();
        	} 
        });        
    }
    
    private void setProperty(){
        window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;					//设置要显示的x坐标
        wl.y = 180;					//设置要显示的y坐标

        wl.alpha = 1.0f;			//设置透明度
        // With BOTTOM gravity, y is measured up from the bottom edge, 180 pixels here.
        wl.gravity = Gravity.BOTTOM;
        window.setAttributes(wl);    	
    }

    private void updateNick(){
        // Read on the UI thread at click time, before the worker starts. An empty field is sent as
        // is.
        final String newNick = txtNewNick.getText().toString();
        // The request runs off the main thread; its answer is shown back on it.
        final Handler handler = new Handler() {
        	public void handleMessage(Message msg) {
        		Response rc = (Response) msg.obj;
        		String desc; 
        		if (rc.getErrorCode() == 200){
        			desc = "更新昵称成功";
        			callBack.execute(newNick);
        		} else{
        			// The failure text appends getError.
        			desc = "更细昵称失败："+rc.getError(); 		
        		}    	
        		
        		Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
        	}
        };
        new Thread() {
        	public void run() {
        		// The Response from updateNick becomes msg.obj for the handler.
        		handler.sendMessage(handler.obtainMessage(0, WebService.updateNick(httpClient,newNick, auth)));
        	}
        }.start();
    }
 }
