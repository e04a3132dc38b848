/*
 * Shows the promo pages in a swipeable pager, with one fragment per entry in PromoManager.CONTENT.
 * Opening the screen resets the manager's new-page count, which stops notifications until new
 * pages arrive.
 */
package com.obnovia.promo;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

public class PromoTabs extends FragmentActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	// The policy call sits inside an anonymous object's method, so the newer API is used only on
	// Gingerbread or later. permitAll allows network work on the main thread.
	if (Build.VERSION_CODES.GINGERBREAD <= Build.VERSION.SDK_INT)
	    new Object(){
	    @SuppressLint("NewApi") void run()
	    {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	    }}.run();

	setContentView(R.layout.simple_tabs);

	ViewPager vp;
	PromoAdapter adapter = new PromoAdapter(getSupportFragmentManager());
       
	vp = (ViewPager) findViewById(R.id.pager);
	vp.setAdapter(adapter);
	PromoManager.instance.newCount = 0;
        
    }

    class PromoAdapter extends FragmentPagerAdapter
    {
	public PromoAdapter(FragmentManager fm)
	{
	    super(fm);
	}

	@Override
	public Fragment getItem(int position)
	{
	    // Each page receives its tab name through setTabName, and Promo saves the name in its
	    // state so a recreated page keeps it.
	    Promo promo = new Promo();
	    promo.setTabName(PromoManager.CONTENT[position]);
	    return promo;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public CharSequence getPageTitle(int position)
	{
	    // The modulo keeps any position inside CONTENT. For example, position 4 with 3 entries
	    // maps to Apps.
	    return PromoManager.CONTENT[position % PromoManager.CONTENT.length].toUpperCase();
	}

	@Override
	public int getCount()
	{
	    return PromoManager.CONTENT.length;
	}
    }
}
