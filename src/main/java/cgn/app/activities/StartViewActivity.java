/*
 * Full-screen splash screen that plays the intro sound and moves to TabActivity when playback ends
 * or when a touch is released. switchToMain finishes this activity, and onDestroy then releases
 * the player. A delayed EVENT1 message is posted for three seconds later, but the handler ignores
 * it.
 */
package cgn.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cgn.app.R;
import cgn.app.TabActivity;

public class StartViewActivity extends Activity {
	
	private final int EVENT1 = 1;
	MediaPlayer mMediaPlayer = null;
 
	private Handler handler = new Handler() {
 
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				       WindowManager.LayoutParams.FLAG_FULLSCREEN);        
		setContentView(R.layout.activity_start_view);
 
	   	Message msg = handler.obtainMessage( EVENT1 );
       	handler.sendMessageDelayed(msg,3000);
        
       	mMediaPlayer = MediaPlayer.create(this, R.raw.intro);
       	mMediaPlayer.start();
        mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				switchToMain();	
				// stop follows switchToMain, which only starts the next activity and finishes this
				// one; the player is released later in onDestroy.
				mMediaPlayer.stop();
			}
        });
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Needed because a touch can end the activity while the sound is still playing.
		mMediaPlayer.release();
		mMediaPlayer = null;
	}
 
	
    public void switchToMain() {
    	Intent i = new Intent(this, TabActivity.class);
		startActivity(i);
		finish();
    }
 
	// on touching let's switch anywhere to the main view here!
    public boolean onTouchEvent(MotionEvent event) {
        boolean touched = false;
        // DOWN and UP both return true, but only UP switches, so a cancelled gesture keeps the
        // splash.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	touched = true;
        	break;
 
        case MotionEvent.ACTION_UP:
        	switchToMain();
        	touched = true;
        	break;
 
        case MotionEvent.ACTION_CANCEL:
        	break;
        }
        return touched;
    }
}
