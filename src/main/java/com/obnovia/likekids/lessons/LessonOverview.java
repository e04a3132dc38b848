/*
 * Shows one lesson as a scrolling list of pages, each a header row followed by its task entries
 * with scaled thumbnails and romanized text, and lets the user start a quiz or typing session for
 * the whole lesson or for one page. onCreate reads the lesson index from the intent, loads the
 * lesson from the lessons asset folder, then builds the list. The adapter, the item listener and
 * the popup all index into mLesson.mTasks through rowToPosition and getEntry. Tapping an entry
 * fills a popup and plays its audio through mAudio, whose provider opens files via resolve; the
 * popup closes when playback completes or skip is pressed. Images and sounds come from APK assets
 * when data is embedded, otherwise from the zip handled by FSUtil.
 */
package com.obnovia.likekids.lessons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.audio.AudioPlayer;
import com.obnovia.likekids.audio.IAudioPlayer;
import com.obnovia.likekids.model.AppMode;
import com.obnovia.likekids.model.Lesson;
import com.obnovia.likekids.model.Task;
import com.obnovia.likekids.model.TaskEntry;
import com.obnovia.likekids.utility.FSUtil;
import com.obnovia.likekids.utility.Utility;

import java.io.IOException;
import java.io.InputStream;

public class LessonOverview extends Activity implements IAudioPlayer.IListener {

    /**
     * Set by loadLesson when the lessons folder holds exactly three entries, and passed to
     * LessonsList.getTitle so the title shows the mapped lesson number.
     */
    private boolean mIsDemo;
    private Lesson mLesson;
    /**
     * Index into the lessons asset listing, taken from the "lesson" extra (0 when absent) and
     * forwarded unchanged to the Quiz or Type activity.
     */
    private int m_lesson_idx;
    /**
     * The provider lets the player open each sound file by name through resolve, so audio comes
     * from the same source (assets or zip) as the images.
     */
    protected IAudioPlayer mAudio = new AudioPlayer(new IAudioPlayer.IProvider() {
        @Override
        public AssetFileDescriptor get(String filename) {
            return resolve(filename);
        }
    });

    private View.OnClickListener m_btnListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The stored mode picks the next activity: the quiz code, which is also the default
            // when nothing is stored, opens Quiz, and any other value opens Type.
            int mode = getSharedPreferences("General", MODE_PRIVATE).getInt("mode", AppMode.ModeQuiz.getModeCode());
            final Intent intent = new Intent(getApplicationContext(),
                    mode == AppMode.ModeQuiz.getModeCode() ? Quiz.class : Type.class);
            intent.putExtra("lesson", m_lesson_idx);
            // Page header start buttons carry their section index as tag, so the target opens at
            // that page; a view without an Integer tag leaves out the page extra.
            final Integer page = (Integer) v.getTag();
            if (page != null)
                intent.putExtra("page", page.intValue());
            startActivity(intent);
        }
    };

    /**
     * Returns false when idx is past the end of the listing or the listing fails; in both cases
     * mLesson and mIsDemo keep their earlier values.
     */
    private boolean loadLesson(int idx) {
        boolean result = false;
        final AssetManager am = getAssets();
        try {
            String[] lessons = am.list("lessons");
            if (lessons.length > idx) {
                // Exactly three lesson folders marks demo data, the same test LessonsList uses.
                mIsDemo = (3 == lessons.length);
                mLesson = new Lesson();
                result = mLesson.load(getBaseContext(), FSUtil.combine("lessons/", lessons[idx]));
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lesson_overview);

        // Short-circuit order: the zip is opened only when data is neither embedded nor already
        // prepared; if all three fail, the layout stays empty.
        if (FSUtil.isDataEmbedded() || FSUtil.isReady() || FSUtil.openZip()) {
            // Extract lesson ID
            final Bundle extras = getIntent().getExtras();
            if (extras != null)
                m_lesson_idx = extras.getInt("lesson", 0);

            // The boolean result is not checked; the rest of onCreate relies on mLesson and
            // mIsDemo set by this call.
            loadLesson(m_lesson_idx);

            // Set title
            TextView title = ((TextView)findViewById(R.id.lbl_title));
            String s_title = LessonsList.getTitle(this, m_lesson_idx, mIsDemo);
            title.setText(s_title);
            setTitle(s_title);
            // Set start button listener
            Utility.hookButton(this, R.id.btn_go, m_btnListener);

            // Evaluate thumbnails sizes
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Thumbnails are 120x80 density-independent units converted to pixels; on a 240 dpi
            // screen that is 120*240/160 = 180 by 80*240/160 = 120.
            final int tmb_w = 120 * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
            final int tmb_h = 80 * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;

            getListView().setAdapter(new BaseAdapter() {
                // Cache of scaled thumbnails indexed by flat entry position, so each image is
                // decoded and scaled once rather than on every scroll.
                Bitmap[] m_scaled = new Bitmap[mLesson.mTasks.size() * Task.snEntries];

                public int getCount() {
                    // Each task yields seven rows, one page header and then its entries;
                    // rowToPosition and rowToSection assume the same layout.
                    return mLesson.mTasks.size() * 7;
                }
                public Object getItem(int position) {
                    return null;
                }
                public long getItemId(int position) {
                    return 0;
                }
                public View getView(int row, View convertView, ViewGroup parent) {
                    if (null == convertView) {
                        convertView = ((LayoutInflater) LessonOverview.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.overview_list_entry, null);
                    }

                    // Rows 0, 7, 14 and so on are headers; one recycled view serves both kinds, so
                    // each branch sets the visibility of both the group and the entry parts.
                    if (0 == (row % 7)) {
                        // Page group title
                        final int section = rowToSection(row);
                        convertView.findViewById(R.id.group).setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.entry).setVisibility(View.GONE);
                        TextView title = (TextView)convertView.findViewById(R.id.title);
                        title.setText(getString(R.string.Page_d, section + 1));
                        // Configure lesson start button
                        ImageButton start = (ImageButton)convertView.findViewById(R.id.btn_start);
                        start.setTag(section);
                        start.setOnClickListener(m_btnListener);
                    } else {
                        // Single entry
                        final int position = rowToPosition(row);
                        final TaskEntry e = getEntry(position);
                        convertView.findViewById(R.id.group).setVisibility(View.GONE);
                        convertView.findViewById(R.id.entry).setVisibility(View.VISIBLE);
                        TextView sml = (TextView)convertView.findViewById(R.id.text);
                        sml.setText(e.getRomanizedText(LessonOverview.this));

                        ImageView img = (ImageView)convertView.findViewById(R.id.image);
                        // A picture that cannot be opened or decoded leaves the row without one.
                        final Bitmap bitmap = m_scaled[position] == null ? getBitmap(e.image) : null;
                        if (bitmap != null)
                            m_scaled[position] = Bitmap.createScaledBitmap(bitmap, tmb_w, tmb_h, true);
                        img.setImageBitmap(m_scaled[position]);
                    }
                    return convertView;
                }
            });
            getListView().setTextFilterEnabled(true);
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
                    // Page header rows have no entry
                    if (0 == (row % 7))
                        return;
                    showPopup(getEntry(rowToPosition(row)));
                }
            });
        }
    }

    /**
     * Maps a list row to a flat entry index by removing the header rows up to and including the
     * current page: row 1 gives 0, row 6 gives 5, row 8 gives 8 - 1 - 1 = 6. Header rows are not
     * valid input.
     */
    public static int rowToPosition(int row) {
        // Each page takes 7 rows: [page header][6 entries]
        return row - row / 7 - 1;
    }

    /**
     * Page index of a row; for example, rows 7 to 13 all give 1.
     */
    public static int rowToSection(int row) {
        return row / 7;
    }

    @SuppressWarnings("deprecation")
    private ListView getListView() {
        return (ListView)findViewById(R.id.list);
    }

    /**
     * Splits a flat position into task and entry: position / Task.snEntries picks the task and the
     * remainder picks the entry within it.
     */
    private TaskEntry getEntry(int position) {
        final Task task = mLesson.mTasks.get(position / Task.snEntries);
        return task.mEntries.get(position % Task.snEntries);
    }

    /**
     * Reads the image from APK assets when data is embedded, otherwise from the zip; returns null
     * when opening fails.
     */
    private Bitmap getBitmap(String image) {
        Bitmap bitmap = null;
        try {
            if (FSUtil.isDataEmbedded()) {
                InputStream is = getAssets().open(image);
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } else
                bitmap = FSUtil.extractZipBitmap(image);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Shows the popup with the full-size picture, the text and, only when the entry has one, its
     * romanized form, then starts the entry's two audio files with this activity as listener so
     * onCompletion closes the popup.
     */
    private void showPopup(TaskEntry taskEntry) {
        View layout = findViewById(R.id.popup_view);
        layout.setVisibility(View.VISIBLE);

        ImageView image_view = (ImageView) layout.findViewById(R.id.popup_image);
        TextView tv = (TextView)layout.findViewById(R.id.popup_text);

        image_view.setImageBitmap(getBitmap(taskEntry.image));
        image_view.setVisibility(View.VISIBLE);
        layout.findViewById(R.id.popup_image_frame).setVisibility(View.VISIBLE);

        tv.setText(taskEntry.text);
        tv.setVisibility(View.VISIBLE);
        TextView tvRo = (TextView)layout.findViewById(R.id.popup_text_romanized);
        tvRo.setText(taskEntry.getRomanizedText(this));
        tvRo.setVisibility(taskEntry.hasRomanization(this) ? View.VISIBLE : View.GONE);

        // Pause and next get no listener here; only skip acts, stopping audio before hiding the
        // popup.
        Utility.hookImageButton(layout, R.id.btn_pause, null);
        Utility.hookImageButton(layout, R.id.btn_next, null);
        Utility.hookImageButton(layout, R.id.btn_skip,
            new View.OnClickListener() {
                public void onClick(View v) {
                    mAudio.stop();
                    hidePopup();
                }
            }
        );
        layout.findViewById(R.id.buttons).setVisibility(View.VISIBLE);

        mAudio.playSound(taskEntry.audio0, taskEntry.audio1, this, 500);
    }

    /**
     * Called through mAudio's provider; opens the file from the zip via FSUtil or from APK assets,
     * and returns null when the asset cannot be opened.
     */
    private AssetFileDescriptor resolve(String fileName) {
        AssetFileDescriptor afd = null;
        if (!FSUtil.isDataEmbedded()) {
            afd = FSUtil.getAssetFileDescriptor(fileName);
        } else {
            try {
                afd = getAssets().openFd(fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return afd;
    }

    @Override
    public void onCompletion() {
        hidePopup();
    }

    private void hidePopup() {
        findViewById(R.id.popup_view).setVisibility(View.GONE);
    }
}
