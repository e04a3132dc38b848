/*
 * Base screen for alphabet lessons. On creation it loads the letter list from an asset into
 * mAlphabet, and subclasses use it to play letter sounds and to show the lesson-end dialog.
 * playLetters builds a local Player, which maps each letter to a sound by its position in
 * mAlphabet and starts the next sound from each completion callback of mPlayer.
 */
package com.obnovia.likekids.abc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.obnovia.likekids.R;
import com.obnovia.likekids.UISounds;
import com.obnovia.likekids.audio.AudioPlayer;
import com.obnovia.likekids.audio.IAudioPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AlphabetActivity extends Activity
{
	public static final String ABC_LETTERS_FILE = "abc/letters.txt.utf8";
	
	/**
	 * Entries in file order, at most 500; the index of an entry is the number in its sound file
	 * name.
	 */
	protected ArrayList<String> mAlphabet = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		UISounds.initialize(this);
		loadAlphabet();
	}
	
	/**
	 * Builds display text from the same asset. Each entry is followed by its lower-case form, then
	 * by a newline after every nLettersPerString entries and by a space otherwise. On IOException
	 * the text read so far is returned.
	 */
	static public String getAlphabet(Context c, int nLettersPerString)
	{
		StringBuilder result = new StringBuilder();
		try
		{
			InputStream ins = c.getAssets().open(ABC_LETTERS_FILE);
			BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
			int nInLine = 0;
			for (String s; null != (s = reader.readLine()); )
			{
				result.append(s);
				result.append(s.toLowerCase());
				
				// For lines A, B, C and a count of 2 the result is "Aa Bb\nCc ". A count below 1
				// is never reached, so every entry ends with a space on one line.
				if (nLettersPerString == ++nInLine)
				{
					nInLine = 0;
					result.append('\n');
				}
				else
				{
					result.append(' ');
				}
			}
			reader.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return result.toString();
	}
	
	protected void loadAlphabet()
	{
		try
		{
			mAlphabet.clear();
			InputStream ins = getAssets().open(ABC_LETTERS_FILE);
			BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
			for (String s; null != (s = reader.readLine()); )
			{
				mAlphabet.add(s);
				// Later lines are ignored once 500 entries are held.
				if (mAlphabet.size() >= 500)
					break;
			}
			reader.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	protected String getString(List<String> set)
	{
		StringBuilder b = new StringBuilder();
		for (String s : set)
		{
			b.append(s);
		}
		return b.toString();
	}
	
	/**
	 * Shared player; its provider opens files from the app assets and returns null if opening
	 * fails.
	 */
	protected IAudioPlayer mPlayer = new AudioPlayer(new IAudioPlayer.IProvider()
	{
		@Override
		public AssetFileDescriptor get(String fileName)
		{
			AssetFileDescriptor afd = null;
			try
			{
				afd = getAssets().openFd(fileName);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return afd;
		}
	});
		

	/**
	 * Called once before each letter plays, with the count of letters still queued after it; the
	 * returned value is the delay handed to playSound.
	 */
	public interface lettersPlaybackInterface
	{
		public int getNewPlaybackDelay(int lettersLeft);
	}
	
	protected void playLetters(final List<String> letters, 
			final MediaPlayer.OnCompletionListener onend, final lettersPlaybackInterface pI,
			final int startLetter)
	{
		class Player implements IAudioPlayer.IListener
		{
			List<String> mSet = new ArrayList<String>(letters.size());
			
			public Player()
			{
				// A negative start is treated as 0, so -1 plays the whole list.
				for (int i = startLetter > 0 ? startLetter : 0; i < letters.size(); ++i)
				{
					mSet.add(letters.get(i));
				}
				
				playNext();
			}

			private String getSndName(String letter)
			{
				// sound file name
				int i = mAlphabet.indexOf(letter);
				// indexOf uses the first match, so entry 3 gives the name "00003.ogg" and the path
				// "abc/00003.ogg"; a letter absent from mAlphabet yields null.
				return -1 == i ? null : String.format("%05d.ogg", i);
			}
			
			private String getSndPath(String letter)
			{
				final String s = getSndName(letter);
				return null == s ? null : new File("abc/", s).toString();
			}
			
			private void playNext()
			{
				if (0 == mSet.size())
				{
					onEnd();
				}
				else
				{
					final String l = mSet.remove(0);
					final String s = getSndPath(l);
					// A letter without a sound is skipped by moving straight on to the next one.
					if (null == s)
					{
						playNext();
					}
					else
					{
						int delay = 1000;
						if (null != pI)
							delay = pI.getNewPlaybackDelay(mSet.size());
						mPlayer.playSound(s, this, delay);
					}
				}
			}
			
			private void onEnd()
			{
				if (null != onend)
					onend.onCompletion(null);
			}

			@Override
			public void onCompletion()
			{
				playNext();
			}
		}
		// Creating the Player starts playback, because its constructor calls playNext.
		new Player();
	}

	protected void playLetter(int idx)
	{
		final List<String> l = new ArrayList<String>(1);
		l.add(mAlphabet.get(idx)); 
		playLetters(l, null, null, 0);
	}
	
	protected void showFinishMessage(int msgId, int okId)
	{
		final Activity a = this;
		AlertDialog.Builder al = new AlertDialog.Builder(a);
		al.setTitle(getString(R.string.StrLessonFinishedTitle));
		al.setMessage(getString(msgId))
			.setCancelable(false)
			.setNegativeButton(getString(R.string.BtnBacktoMainMenu), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					a.setResult(Activity.RESULT_CANCELED, new Intent());
					a.finish();
				}
			});
		
		// okId only decides whether the next-lesson button appears; its label always comes from
		// NextLesson.
		if (0 != okId)
		{
			al.setPositiveButton(getString(R.string.NextLesson), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					a.setResult(Activity.RESULT_OK, new Intent());
					a.finish();
				}
			});
		}
		
		AlertDialog alertDialog = al.create();
		alertDialog.show();
	}
}
