/*
 * Full-screen splash screen that opens MainPageActivity when the image is tapped or after
 * SPLASH_TIME ms, whichever comes first. The Timer fires on its own thread and posts to a Handler
 * made on the main thread, so the launch runs there. Clicked stops the timer path from launching a
 * second time, and onDestroy cancels both timer and handler.
 */
package com.priterex.motahar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class StartActivity extends Activity {
 
    private Handler handler;
    private Timer timer;
    /**
     * Delay in milliseconds before the main page opens by itself.
     */
    int SPLASH_TIME = 5000;
    /**
     * Set and read only on the main thread, by the tap listener and the runnable posted to the
     * Handler.
     */
    boolean Clicked = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start);
        TextView tv = (TextView) findViewById(R.id.MyTextView3);
        tv.setTextColor(Color.BLUE);
        tv = (TextView) findViewById(R.id.MyTextView4);
        tv.setTextColor(Color.RED);
        
        ImageView v = (ImageView) findViewById(R.id.ImageView1);
        v.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {
	        	Clicked = true;
	        	// Cancels the pending task so the timer cannot post a second launch.
	        	timer.cancel();
	    		startActivity(new Intent(StartActivity.this, MainPageActivity.class));
        		finish();

			}
		});
        
        handler = new Handler();
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    	if(!Clicked) {
	                		startActivity(new Intent(StartActivity.this, MainPageActivity.class));
	                		finish();
                    	}
                    }
                });
            }
        };
        timer.schedule(timerTask, SPLASH_TIME);
    }

    @Override
    protected void onDestroy() {
        // A splash left another way must not open the main page later.
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
