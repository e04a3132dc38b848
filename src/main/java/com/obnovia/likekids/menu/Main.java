package com.obnovia.likekids.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.widget.TabHost;

import com.obnovia.likekids.BuildConfig;
import com.obnovia.likekids.DownloadProgress;
import com.obnovia.likekids.R;
import com.obnovia.likekids.UISounds;
import com.obnovia.likekids.lessons.LessonsList;
import com.obnovia.likekids.model.AppMode;
import com.obnovia.likekids.utility.FSUtil;
import com.obnovia.likekids.utility.Utility;

import java.io.IOException;

/**
 * The menu: one tab a page. A page's fragment is created when its tab is first shown.
 */
public class Main extends FragmentActivity {

    public static int[] sLessonsIcons = LessonsList.sLessonsIcons;

    private static final String TAB_CHAT = "chat";

    private FragmentTabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_main);

        boolean sounds = getSharedPreferences("General", MODE_PRIVATE).getBoolean("sounds", true);
        UISounds.initialize(getApplicationContext());
        UISounds.enable(sounds);
        com.obnovia.likekids.grammar.UISounds.initialize(getApplicationContext());
        com.obnovia.likekids.grammar.UISounds.enable(sounds);

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        addTab(AppMode.ModeQuiz.getModeCode(), R.string.TabQuiz, MenuFragmentQuiz.class);
        if (Utility.isTypeAvailable(this))
            addTab(AppMode.ModeType.getModeCode(), R.string.TabWriting, MenuFragmentWriting.class);
        if (Utility.isAlphabetAvailable(this))
            addTab(AppMode.ModeAlphabet.getModeCode(), R.string.TabAlphabet, MenuFragmentAlphabet.class);
        if (Utility.isTensesAvailable(this))
            addTab(AppMode.ModeTenses.getModeCode(), R.string.TabTenses, MenuFragmentTenses.class);
        if (Utility.isChatAvailable(this))
            mTabHost.addTab(mTabHost.newTabSpec(TAB_CHAT).setIndicator(getString(R.string.TabChat)), MenuFragmentChat.class, null);

        // An unknown tag leaves the first page.
        mTabHost.setCurrentTabByTag(String.valueOf(getSharedPreferences("General", MODE_PRIVATE).getInt("mode", AppMode.ModeQuiz.getModeCode())));

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Runs before the switch is carried out; a page shown for the first time is not found yet.
                Fragment page = getSupportFragmentManager().findFragmentByTag(tabId);
                if (page != null)
                    ((MenuFragment) page).setResumeFlag();
            }
        });
    }

    private void addTab(int mode, int title, Class<?> page) {
        mTabHost.addTab(mTabHost.newTabSpec(String.valueOf(mode)).setIndicator(getString(title)), page, null);
    }

    /**
     * Demo builds ship exactly 3 lessons, as the lesson screens decide.
     */
    boolean isDemo() {
        try {
            return 3 == getAssets().list("lessons").length;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when the lesson media is in the app or its data zip opens; else offers the download.
     * The zip's size and address are the "General" settings zip_size (0: data in the app) and zip_url.
     */
    boolean checkPackage() {
        SharedPreferences settings = getSharedPreferences("General", MODE_PRIVATE);
        long size = settings.getLong("zip_size", 0);
        FSUtil.initialize(this, "main." + BuildConfig.VERSION_CODE + "." + getPackageName() + ".obb", size);
        if (FSUtil.isDataEmbedded() || FSUtil.isReady())
            return true;
        if (FSUtil.isZipOutdated())
            FSUtil.deleteZip();
        if (FSUtil.findZip() && FSUtil.openZip())
            return true;

        Intent intent = new Intent(this, DownloadProgress.class);
        intent.putExtra("url", settings.getString("zip_url", ""));
        intent.putExtra("file", FSUtil.getZipFN());
        intent.putExtra("size", size);
        startActivity(intent);
        return false;
    }
}
