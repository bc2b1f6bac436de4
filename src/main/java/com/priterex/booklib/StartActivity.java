package com.priterex.booklib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen that opens MainPageActivity after SPLASH_TIME or on a tap, whichever comes first.
 */
public class StartActivity extends Activity {
	/**
	 * Value is in milliseconds: 4000 is 4 s.
	 */
	int SPLASH_TIME = 4000;
	boolean Clicked = false;
	private Handler handler;
	private Timer timer;
	 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    //styling
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.activity_start);

		ImageView v = (ImageView) findViewById(R.id.ImageView1);
		v.setOnClickListener(new View.OnClickListener (){
			public void onClick(View v) {
				// Clicked stops an already queued timer post from starting a second
				// MainPageActivity.
				Clicked = true;
				if(timer!=null)
					   timer.cancel();
				startActivity(new Intent(StartActivity.this, MainPageActivity.class));
		        finish();
			}});

	    //initialize variables
	    handler = new Handler();
	    timer = new Timer();
	 
	    //prepare for a slight delay before starting MainPageActivity
	    TimerTask task = new TimerTask() {
	    @Override    
	        public void run() {
	            //start the main page on the UI thread
	            handler.post(new Runnable() {
	                public void run() {
	        			if (Clicked == false)
	        			{
	        				startActivity(new Intent(StartActivity.this, MainPageActivity.class));
	        		        finish();
	        			}
	                }
	            });
	        }
	    };
	 
	    //schedule the task to run starting 4 sec from now
	    timer.schedule(task, SPLASH_TIME);
	 
	}

	@Override
	public void onBackPressed() {
		// This keeps a pending timer post from opening the main page after back is pressed.
		Clicked = true;
		finish();
	}

	@Override
	protected void onDestroy() {
		// However the splash ends, its timer and the timer's thread end with it.
		timer.cancel();
		super.onDestroy();
	}
}
