/*
 * Supplies the writing-practice menu page. On the newer layout, the one containing writing_v2, it
 * wires the previews and lesson views to the lesson list and the lesson image to the Type
 * activity. It also shows the lesson saved in the "Type" preferences and fills the passed-lesson
 * count, error rate, progress bar and pie chart from the Type database stats. Both launch paths
 * first record ModeType as the app mode and start their activity only when checkPackage returns
 * true.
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
import com.obnovia.likekids.lessons.Type;
import com.obnovia.likekids.model.AppMode;

public class MenuFragmentWriting extends MenuFragmentBaseTest {
    
    /**
     * Shared by the previews image and the quiz lessons view, so both open the same list.
     */
    private View.OnClickListener m_listenerLessonsList = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            putMode();
            if (getMainActivity().checkPackage()) {
                startActivity(new Intent(getActivity().getApplicationContext(), LessonsList.class));
            }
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
        return inflater.inflate(R.layout.main_fragment_writing, container, false);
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
        // On the older layout nothing is updated.
        if (isNewStyle()) {
            // The saved state is read from the "Type" preferences, and only its lesson_idx is used
            // here.
            Type.SavedState state = new Type.SavedState();
            state.load(getActivity().getSharedPreferences("Type", Context.MODE_PRIVATE));
            updateLessonImpl(state.lesson_idx);
        }
    }

    private void putMode() {
        putMode(AppMode.ModeType.getModeCode());
    }

    @Override
    protected void updateStatistics() {
        // Stats are fetched before the layout check, so the database is read on either layout.
        Type.DB.Stats statst = Type.DB.get(getMainActivity()).getStats();
        
        if (isNewStyle()) {
            ((TextView) getView().findViewById(R.id.statsLessons)).setText("" + statst.passed);
            ((TextView) getView().findViewById(R.id.statsErrorRate)).setText(String.format("%.2f", statst.errorr));  
            
            ProgressBar pb = (ProgressBar) getView().findViewById(R.id.quizProgressBar);
            // A max of 1 is treated as not yet set, so it is replaced once by the lesson count,
            // which the chart needs too, with or without the bar.
            int lessons = calcLessonCount();
            if (pb != null && pb.getMax() == 1) {
                pb.setMax(lessons);
            }
            if (pb != null)
                pb.setProgress(statst.passed);

            // The second argument is the success ratio, e.g. an error rate of 12.5 gives (100 −
            // 12.5) / 100 = 0.875.
            setPieChartProgress(R.id.statisticsChart, statst.passed, (100.0f - statst.errorr) / 100.0);
        }       
    }

    /**
     * The layout variant is detected by the presence of the writing_v2 view.
     */
    private boolean isNewStyle() {
        return getView().findViewById(R.id.writing_v2) != null;
    }

    @Override
    protected void defaultActionImpl() {
        putMode();
        if (getMainActivity().checkPackage()) {
            startActivity(new Intent(getActivity().getApplicationContext(), Type.class));
        }
    }
}
