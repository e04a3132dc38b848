/*
 * Shared base for the lesson-test menu tabs. It shows the current lesson's number, topic and icon,
 * swaps icons in a row of five preview images every three seconds while resumed, and draws a
 * two-sector pie chart of progress. onActivityCreated calls the subclass's hookUI; onResume calls
 * updateStatistics and updateLesson, then starts the timer, which onPause stops. Preview views
 * keep their icon index in their tags, so each shuffle can avoid icons already on screen.
 */
package com.obnovia.likekids.menu;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.lessons.LessonsList;
import com.obnovia.likekids.model.Lesson;
import com.obnovia.widget.FadeImageView;
import com.obnovia.widget.PieChart;

import java.util.Random;

abstract public class MenuFragmentBaseTest extends MenuFragment {

    /**
     * Delay in milliseconds between preview shuffles, and before the first one after resume.
     */
    private static final int IMG_REFRESH_INTERVAL = 3000;

    /**
     * Slot replaced by the last shuffle; -1 means no shuffle yet, so the next one fills all five
     * slots without fading.
     */
    private int lastShuffled = -1;
    /**
     * Cache for calcLessonCount; while it is 0, setPieChartProgress draws no sectors.
     */
    protected int m_lessonsCount = 0;

    /**
     * Also acts as the running flag: onPause clears it, so a run already under way does not
     * schedule another.
     */
    private Handler handler = null;
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (handler != null) {
                shuffleImages();
                handler.postDelayed(this, IMG_REFRESH_INTERVAL);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hookUI();
        // Reset after creation so the first shuffle fills every slot.
        lastShuffled = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStatistics();
        updateLesson();

        // The null check keeps a single timer chain when onResume runs again without a pause in
        // between.
        if (handler == null) {
            handler = new Handler();
            handler.postDelayed(runnable, IMG_REFRESH_INTERVAL);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler = null;
        }
    }

    protected abstract void hookUI();

    protected abstract void updateStatistics();

    protected abstract void updateLesson();

    /**
     * The index goes through LessonsList.realID, which depends on demo mode, and the number shown
     * is realid + 1, so 0 reads as "Lesson 1". A topic index past the topics array shows empty
     * text. The image tag keeps the unmapped index, which shuffleImages then treats as one more
     * index to avoid.
     */
    protected void updateLessonImpl(int lesson_idx) {
        boolean isDemo = getMainActivity().isDemo();
        final int realid = LessonsList.realID(isDemo, lesson_idx);

        ((TextView) getView().findViewById(R.id.lessonNoCaption)).setText(getString(R.string.StrLesson) + " " + (realid + 1));

        ((TextView) getView().findViewById(R.id.lessonThemeCaption)).setText(
                (realid < LessonsList.sLessonsTopics.length) ? getString(LessonsList.sLessonsTopics[realid]) : "");

        if (realid < LessonsList.sLessonsIcons.length) {
            ((ImageView) getView().findViewById(R.id.lessonImage)).setImageResource(Main.sLessonsIcons[realid]);
            getView().findViewById(R.id.lessonImage).setTag(lesson_idx);
        }

        shuffleImages();
    }

    protected void shuffleImages() {
        int[] images = new int[]{
                R.id.ImagePreview01,
                R.id.ImagePreview02,
                R.id.ImagePreview03,
                R.id.ImagePreview04,
                R.id.ImagePreview05
        };

        int i;

        View root = this.getView();

        // Demo mode shows the first three demo lessons' icons without fading and hides the last
        // two slots; it returns before any random pick, leaving lastShuffled unchanged.
        if (getMainActivity().isDemo()) {
            for (i = 0; i < 3; i++) {
                int realid = LessonsList.realID(true, i);
                View v = root.findViewById(images[i]);
                if (v != null && v instanceof FadeImageView) {
                    FadeImageView img = (FadeImageView) v;
                    img.setImageResource(LessonsList.sLessonsIcons[realid], false);
                }
            }

            for (i = 3; i < images.length; i++)
                root.findViewById(images[i]).setVisibility(View.GONE);

            return;
        }

// previous random indexes

        int lastIndexes[] = new int[images.length + 1];
        // One entry per preview slot, plus a last entry for the lesson image, read from view tags;
        // a missing or untagged view gives -1.
        for (i = 0; i < images.length; i++) {
            View view = root.findViewById(images[i]);
            Object tag = (view != null) ? view.getTag() : null;
            lastIndexes[i] = (tag == null) ? -1 : (Integer) tag;
        }
        View lessonImageView = root.findViewById(R.id.lessonImage);
        Object lessonImageTag = (lessonImageView == null) ? null : lessonImageView.getTag();
        lastIndexes[images.length] = ((lessonImageView != null) && (lessonImageTag != null)) ? (Integer) lessonImageTag : -1;

        // The first call refills every slot with no fade. Each later call replaces only one random
        // slot, with a fade; for example, a draw of 2 runs the loop only for i = 2. Each new index
        // is written back so that slots filled later in the same pass avoid it.
        boolean firstTime = (lastShuffled == -1);

        Random r = new Random();
        lastShuffled = r.nextInt(images.length);

        i = firstTime ? 0 : lastShuffled;
        for (; i < (firstTime ? images.length : lastShuffled + 1); i++)
            lastIndexes[i] = shuffleImage(images[i], lastIndexes, r, !firstTime);
    }

    /**
     * Draws random icon indexes until one is not in usedImages, which includes this slot's current
     * icon. It then sets that icon and stores the index in the view's tag. The loop only ends once
     * a free index exists, so there must be more icons than used entries. Returns -1 for a missing
     * view or one that is not a FadeImageView.
     */
    private int shuffleImage(int viewId, int[] usedImages, Random r, boolean fadeIn) {
        View v = this.getView().findViewById(viewId);
        if (v == null || !(v instanceof FadeImageView))
            return -1;

        FadeImageView imageView = (FadeImageView) v;
        int index;
        boolean exists;
        do {
            index = r.nextInt(LessonsList.sLessonsIcons.length);
            exists = false;
            for (int i : usedImages)
                if (i == index) {
                    exists = true;
                    break;
                }
        } while (exists);

        imageView.setImageResource(LessonsList.sLessonsIcons[index], fadeIn);
        imageView.setTag(index);

        return index;
    }

    /**
     * The count is loaded from the assets only while the cache is 0, so a count of 0 is reloaded
     * on every call.
     */
    protected int calcLessonCount() {
        if (m_lessonsCount == 0)
            m_lessonsCount = Lesson.getCount(getActivity().getAssets());
        return m_lessonsCount;
    }

    /**
     * Draws progress as two sectors starting at -90 degrees: the total sweep is 360 * passed /
     * m_lessonsCount, split into good and bad parts by rate. For example, 5 of 20 lessons at rate
     * 0.8 gives 90 degrees in total, 72 good and 18 bad, with the text "80%". With passed <= 0 the
     * chart is cleared and the text reads 0%.
     */
    protected void setPieChartProgress(int id, int passed, double rate) {
        View v = this.getView().findViewById(id);
        if (v != null && v instanceof PieChart) {
            PieChart pieChart = (PieChart) v;

            // Existing sectors are reused when there are exactly two and something is passed;
            // otherwise they are cleared and, when passed > 0, two blank ones are added.
            if (pieChart.getSectorCount() != 2 || passed <= 0)
                pieChart.deleteAll();
            if (pieChart.getSectorCount() != 2 && passed > 0) {
                pieChart.addSector(0, 0, 0);
                pieChart.addSector(0, 0, 0);
            }

            int progress = 0;
            if (pieChart.getSectorCount() > 0 && m_lessonsCount > 0) {
                // calc sectors
                double total = 360.0 * passed / m_lessonsCount;
                double goodWidth = total * rate;
                double badWidth = total - goodWidth;

                PieChart.Sector s1 = pieChart.getSector(0);

                s1.start = -90;
                s1.width = (float) goodWidth;
                s1.color = getResources().getColor(R.color.quiz_progress_good);
                s1.setBrushResId(R.drawable.brush_pattern_good);
                PieChart.Sector s2 = pieChart.getSector(1);
                s2.start = s1.start + s1.width;
                s2.width = (float) badWidth;
                s2.color = getResources().getColor(R.color.quiz_progress_bad);
                s2.setBrushResId(R.drawable.brush_pattern_bad);

                // The percentage is the share of right answers, not of lessons passed, and is
                // capped at 100.
                progress = (int) (rate * 100);
                if (progress > 100)
                    progress = 100;
            }

            pieChart.invalidate();

            ((TextView) getView().findViewById(R.id.statisticsProgress)).setText(progress + "%");
        }
    }
}
