/*
 * Quiz menu tab built on MenuFragmentBaseTest. Only a layout containing the quiz_v2 view counts as
 * the new style; otherwise hooking, lesson display and statistics are skipped. The previews and
 * lessons area open the lesson list, and the lesson image starts the quiz. Both record the quiz
 * app mode first and go on only when Main.checkPackage returns true. The lesson shown comes from
 * the saved quiz state in the "Quiz" preferences, and the statistics come from the quiz database.
 */
package com.obnovia.likekids.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.lessons.LessonsList;
import com.obnovia.likekids.lessons.Quiz;
import com.obnovia.likekids.model.AppMode;

public class MenuFragmentQuiz extends MenuFragmentBaseTest {

    /**
     * The mode is saved even when checkPackage fails and nothing starts.
     */
    private View.OnClickListener m_listenerLessonsList = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            putMode();

            if (getMainActivity().checkPackage())
                startActivity(new Intent(getActivity().getApplicationContext(), LessonsList.class));
        }
    };
    private View.OnClickListener m_listenerLessonStart = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            defaultActionImpl();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment_quiz, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void hookUI() {
        if (isNewStyle()) {
            getView().findViewById(R.id.ImagePreviews).setOnClickListener(m_listenerLessonsList);
            getView().findViewById(R.id.quizLessons).setOnClickListener(m_listenerLessonsList);
            getView().findViewById(R.id.lessonImage).setOnClickListener(m_listenerLessonStart);
        }
    }

    @Override
    protected void updateLesson() {
        if (isNewStyle()) {
            // Loads the saved quiz position to show its lesson number, topic and icon.
            Quiz.SavedState state = new Quiz.SavedState();
            state.load(getActivity().getSharedPreferences("Quiz", Context.MODE_PRIVATE));
            updateLessonImpl(state.lesson_idx);
        }
    }

    private void putMode() {
        putMode(AppMode.ModeQuiz.getModeCode());
    }

    @Override
    protected void updateStatistics() {
        Quiz.DB.Stats statsq = Quiz.DB.get(getMainActivity()).getStats();

        if (isNewStyle()) {
            ((TextView) getView().findViewById(R.id.statsLessons)).setText("" + statsq.passed);
            ((TextView) getView().findViewById(R.id.statsCorrect)).setText("" + statsq.good);
            ((TextView) getView().findViewById(R.id.statsWrong)).setText("" + statsq.bad);

            // The progress bar is optional; its max is set only once, to the total lesson count.
            ProgressBar pb = (ProgressBar) getView().findViewById(R.id.quizProgressBar);
            // A max of 1 marks a bar not yet sized. calcLessonCount also fills m_lessonsCount,
            // which setPieChartProgress needs to draw the chart, with or without the bar.
            int lessons = calcLessonCount();
            if ((pb != null) && (pb.getMax() == 1))
                pb.setMax(lessons);

            if (pb != null)
                pb.setProgress(statsq.passed);

            // The rate is right answers over all answers, 0 when there are none; for example, 6
            // good and 2 bad gives 0.75, shown as 75%.
            double rate = 0;
            if (statsq.good != 0 || statsq.bad != 0)
                rate = (double) statsq.good / (statsq.good + statsq.bad);
            setPieChartProgress(R.id.statisticsChart, statsq.passed, rate);
        }
    }

    /**
     * Tests the inflated layout for a marker view, so getView must already return the view.
     */
    private boolean isNewStyle() {
        return (getView().findViewById(R.id.quiz_v2) != null);
    }

    @Override
    protected void defaultActionImpl() {
        putMode();

        if (getMainActivity().checkPackage())
            startActivity(new Intent(getActivity().getApplicationContext(), com.obnovia.likekids.lessons.Quiz.class));
    }
}
