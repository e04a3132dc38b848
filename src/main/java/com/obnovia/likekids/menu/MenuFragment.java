/*
 * Base for the menu tab fragments. It casts the host activity to Main, keeps a resume flag that
 * callers set and subclasses read or clear, and writes the chosen app mode as "mode" in the
 * "General" preferences. It also runs the subclass's default action once the fragment's view
 * exists.
 */
package com.obnovia.likekids.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.app.Fragment;

public abstract class MenuFragment extends Fragment {

    private boolean m_tabResumeFlag;

    protected Main getMainActivity(){
        return (Main)getActivity();
    }

    public void setResumeFlag(){
        m_tabResumeFlag = true;
    }

    protected void resetResumeFlag(){
        m_tabResumeFlag = false;
    }

    protected boolean isResumingInMenu(){
        return m_tabResumeFlag;
    }

    protected void putMode(final int mode){
        SharedPreferences.Editor ed = getActivity().getSharedPreferences("General", Context.MODE_PRIVATE).edit();
        ed.putInt("mode", mode);
        ed.commit();
    }

	/**
	 * When the view is not created yet, this posts itself again after 100 ms on a new Handler,
	 * with no retry limit, until getView() returns a view; only then does defaultActionImpl run.
	 */
	public void defaultAction() {
        if (getView() == null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    defaultAction();
                }
            }, 100);
        } else
            defaultActionImpl();
	}

    protected abstract void defaultActionImpl();
}
