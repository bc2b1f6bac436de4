/*
 * Plays one page's audio file from external storage. onCreate reads the book info from the intent,
 * shows the page title, then prepares and starts the player synchronously and shows the pause
 * icon. The button asks the player whether it is playing to choose between pause and start, and
 * onDestroy releases the player.
 */
package com.priterex.booklib.audio;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.priterex.booklib.BookInfoClass;
import com.priterex.booklib.MyActivity;
import com.priterex.booklib.R;

import java.io.IOException;

/**
 * Plays the downloaded audio of the page BookInfo.BookPageNo, with a play/pause button.
 */
public class PlayerActivity extends MyActivity {
	MediaPlayer Player = new MediaPlayer();
	ImageButton PlayBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player);
		BookInfoClass BookInfo = (BookInfoClass) getIntent().getSerializableExtra("BookInfo");
		((TextView) findViewById(R.id.songTitle)).setText(BookInfo.GetPageTitle(this, BookInfo.BookPageNo));
		PlayBtn = (ImageButton) findViewById(R.id.btnPlay);
		try {
			// The path is external storage / app_key / audio / book ID / page number .mp3. For
			// example, book 2, page 1 gives .../audio/2/1.mp3. A missing or unreadable file goes
			// to the catch before the pause icon is set.
			Player.setDataSource(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_key)
					+ "/audio/" + BookInfo.getBookID() + "/" + BookInfo.BookPageNo + ".mp3");
			Player.prepare();
			Player.start();
			PlayBtn.setImageResource(R.drawable.btn_pause);
		} catch (IOException e) {
			e.printStackTrace();
		}
		PlayBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Player.isPlaying()) {
					Player.pause();
					PlayBtn.setImageResource(R.drawable.btn_play);
				}
				else {
					Player.start();
					PlayBtn.setImageResource(R.drawable.btn_pause);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// After release the player cannot be used again; the audio tests expect it in the END
		// state here.
		Player.release();
		super.onDestroy();
	}
}
