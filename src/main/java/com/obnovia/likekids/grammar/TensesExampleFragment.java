/*
 * Shows random example sentences for a chosen tense, sentence type, number and person, picked with
 * a spinner and radio buttons. init builds the controls once from Loader's tag sets and loads a
 * map from tag combinations to task lists. Every selection change calls showExample, which builds
 * the current tag key in tag-set order, picks a random matching task and removes it, reloading all
 * lists once that list is used up. init runs from onActivityCreated only when the parent
 * TensesQuizActivity reports it is loaded; being public, it can also run later.
 */
package com.obnovia.likekids.grammar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class TensesExampleFragment extends Fragment implements AdapterView.OnItemSelectedListener{

	/**
	 * Parallel to typeTag: the button at index j stands for typeTag[j].
	 */
	private int[] typeRadio = new int[]{
			R.id.radioStatement,
			R.id.radioQuestion,
			R.id.radioNegate
	};
	private String[] typeTag = new String[]{
			"Statement", "Question", "Negate"
	};

	/**
	 * Six person/number buttons handled as one group: the listener in initNumPersonRadioGroup
	 * unchecks the others.
	 */
	private int[] npRadio = new int[]{
			R.id.radioFirstSingular, R.id.radioSecondSingular, R.id.radioThirdSingular,
			R.id.radioFirstPlural, R.id.radioSecondPlural, R.id.radioThirdPlural
	};

	/**
	 * Keyed by tag lists in the same order as Loader's tag sets; showExample removes tasks from
	 * these lists as it shows them.
	 */
	private Map<List<String>, List<Task>> mTasks;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.tenses_example, container, false);
		return v;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getNextButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showExample();
			}
		});
		if (getParentActivity().isLoaded()) {
			this.init();
		}
	}

	TensesQuizActivity getParentActivity(){
		return (TensesQuizActivity) getActivity();
	}

	private Spinner getTenseSpinner(){
		View v = getView().findViewById(R.id.spinnerTense);
		return (v instanceof Spinner) ? (Spinner) v : null;
	}

	private TextView getTaskLabel(){
		return (TextView)getView().findViewById(R.id.text_task);
	}

	private TextView getAnswerLabel(){
		return (TextView)getView().findViewById(R.id.text_answer);
	}

	private ImageButton getNextButton(){
		return (ImageButton)getView().findViewById(R.id.buttonShow);
	}

	private RadioButton getRadioButton(int id){
		View v = getView().findViewById(id);
		return (v instanceof RadioButton) ? (RadioButton) v : null;
	}

	/**
	 * Uses each tag as a string resource name and falls back to the raw tag when no resource
	 * exists.
	 */
	String []makeListItems(String []src){
		String []stringitems = new String[src.length];
		for (int j = 0; j < src.length; ++j) {
			int id_str_tense = getResources().getIdentifier(
					src[j], "string", getActivity().getPackageName());
			if (0 == id_str_tense) {
				stringitems[j] = src[j];
			}
			else {
				stringitems[j] = getResources().getString(id_str_tense);
			}
		}
		return stringitems;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		showExample();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
	
	private void showExample(){
		getTaskLabel().setText("");
		getAnswerLabel().setText("");
		
		List<String> curtags = new ArrayList<String>();
		List<Set<String>> tags = Loader.getTags();
		String tag;
		for (int i = 0; i < tags.size(); ++i) {
			// The "" placeholder gives every tag-set index a slot; sets past index 3 stay "".
			curtags.add("");
			switch (i) {
				case 0: //tense
					Spinner spinner = getTenseSpinner();
					if (spinner != null) {
						int sel = spinner.getSelectedItemPosition();
                        if (AdapterView.INVALID_POSITION == sel) {
                            return;
                        }
						// The spinner position maps to a tag because init filled the spinner from
						// this same set's toArray order.
						String taglist[] = tags.get(i).toArray(new String[0]);
						tag = taglist[sel];
						curtags.set(i, tag);
					}
					break;
				case 1: // type
					tag = getSelectedType();
					curtags.set(i, tag);
					break;
				case 2: // number
					tag = getSelectedNumber();
					curtags.set(i, tag);
					break;
				case 3: // person
					tag = getSelectedPerson();
					curtags.set(i, tag);
					break;
			}
		}

		if (!mTasks.containsKey(curtags)) {
			Log.v("LLK Grammar", "Example tab: no examples with selected tags");
			return;
		}
		List<Task> tasks = mTasks.get(curtags);
		// An exhausted list triggers a full reload, so examples only repeat after all of them have
		// been shown.
		if (tasks.isEmpty()) {
			resetTasks();
			tasks = mTasks.get(curtags);
		}
		if (tasks.isEmpty()) {
			Log.v("LLK Grammar", "Example tab: no examples with selected tags");
			return;
		}
		Random r = new Random();
		int pos = r.nextInt(tasks.size());
		Task task = tasks.get(pos);
		// Removing the shown task keeps it from repeating before the reload.
		tasks.remove(pos);
		
		getTaskLabel().setText(task.getSource());
		getAnswerLabel().setText(task.getTranslated());
		getTaskLabel().setVisibility(View.VISIBLE);
		getAnswerLabel().setVisibility(View.VISIBLE);
		getNextButton().setVisibility(View.VISIBLE);
		
	}


	/**
	 * The null-adapter check makes the setup run once per view; the tense spinner is hidden when
	 * it has one entry or none.
	 */
	public void init(){
		if (getTenseSpinner().getAdapter() == null) {
			resetTasks();

			List<Set<String>> tags = Loader.getTags();
			String[] taglist;
			String[] stringitems;
			for (int i = 0; i < tags.size(); ++i) {
				taglist = tags.get(i).toArray(new String[0]);
				switch (i) {
					case 0:
						stringitems = makeListItems(taglist);
                		initSpinner(R.id.spinnerTense, stringitems);
						break;

					case 1:
						this.initTypeRadiogroup(taglist);
						break;
					
					case 2:
						// Set 2 holds numbers and set 3 persons, both handled here, so index 3
						// needs no case.
						this.initNumPersonRadioGroup(
								taglist, tags.get(i+1).toArray(new String[0]));
						break;
				}
			}
			if (getTenseSpinner().getCount() != 0) {
			    getTenseSpinner().setSelection(0);
            }
		if (getTenseSpinner().getCount() <= 1) {
			getTenseSpinner().setVisibility(View.GONE);
		}
			showExample();
		}
	}
	
	private ArrayAdapter<CharSequence> initSpinner(int resId, String[] items){
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) getView().findViewById(resId);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		return adapter;
	}

	/**
	 * Enables only the buttons whose tag appears in items and checks the first enabled one before
	 * attaching listeners, so that first check does not call showExample.
	 */
	private void initTypeRadiogroup(String[] items) {
		int i, j;
		for (i=0; i<items.length; i++){
			for (j=0; j<typeRadio.length; j++){
				if (typeTag[j].equals(items[i])){
					this.getRadioButton(this.typeRadio[j]).setEnabled(true);
				}
			}
		}
		for (i=0; i<typeRadio.length; i++){
			if (this.getRadioButton(typeRadio[i]).isEnabled()) {
				this.getRadioButton(typeRadio[i]).setChecked(true);
				break;
			}
		}
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showExample();
			}
		};
		for (i=0; i<typeRadio.length; i++){
			this.getRadioButton(this.typeRadio[i]).setOnCheckedChangeListener(listener);
		}
	}
	
	/**
	 * Builds resource names such as "radio" + "First" + "Plural" = "radioFirstPlural";
	 * combinations without a matching button are skipped by the null check.
	 */
	void initNumPersonRadioGroup(String[] itemsNum, String[] itemsPerson){
		int i, j;
		for (i=0; i<itemsNum.length; i++){
			for (j=0; j<itemsPerson.length; j++){
				String radioId = "radio"+itemsPerson[j]+itemsNum[i];
				int id = getResources().getIdentifier(radioId, "id", getActivity().getPackageName());
				RadioButton radioButton = this.getRadioButton(id);
				if (null != radioButton){
					radioButton.setEnabled(true);
				}
			}
		}
		for (i=0; i<this.npRadio.length; i++){
			RadioButton radioButton = this.getRadioButton(this.npRadio[i]);
			if (radioButton.isEnabled()) {
				radioButton.setChecked(true);
				break;
			}
		}
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecks the other five buttons by hand so only one stays checked; those
				// unchecks call back with isChecked false and do nothing.
				if (isChecked){
					for (int i = 0; i < npRadio.length; i++) {
						if (buttonView.getId() != npRadio[i] && getRadioButton(npRadio[i]).isChecked()){
							getRadioButton(npRadio[i]).setChecked(false);
						}
					}
					showExample();
				}
			}
		};
		for (i=0; i<this.npRadio.length; i++){
			this.getRadioButton(this.npRadio[i]).setOnCheckedChangeListener(listener);
		}
	}

	/**
	 * Replaces the map with a fresh one that Loader fills, restoring every task list.
	 */
	void resetTasks(){
		mTasks = new HashMap<List<String>, List<Task>>();
		Loader.getLoadedTasks(mTasks);
	}

	String getSelectedType(){
		for (int i=0; i<typeRadio.length; i++){
			RadioButton radioButton = this.getRadioButton(this.typeRadio[i]);
			if (radioButton.isChecked()){
				return this.typeTag[i];
			}
		}
		return "";
	}
	
	/**
	 * Derives the person from whichever of the six buttons is checked, or "" when none is.
	 */
	String getSelectedPerson(){
		for (int i=0; i<this.npRadio.length; i++) {
			RadioButton radioButton = this.getRadioButton(this.npRadio[i]);
			if (radioButton.isChecked()){
				if ((radioButton.getId() == R.id.radioFirstSingular) 
						|| (radioButton.getId() == R.id.radioFirstPlural)){
					return "First";
				}
				if ((radioButton.getId() == R.id.radioSecondSingular) 
						|| (radioButton.getId() == R.id.radioSecondPlural)){
					return "Second";
				}
				if ((radioButton.getId() == R.id.radioThirdSingular)
						|| (radioButton.getId() == R.id.radioThirdPlural)){
					return "Third";
				}
			}
		}
		return "";
	}
	
	String getSelectedNumber(){
		for (int i=0; i<this.npRadio.length; i++) {
			RadioButton radioButton = this.getRadioButton(this.npRadio[i]);
			if (radioButton.isChecked()){
				if ((radioButton.getId() == R.id.radioFirstSingular) 
						|| (radioButton.getId() == R.id.radioSecondSingular)
						|| (radioButton.getId() == R.id.radioThirdSingular)){
					return "Singular";
				}
				if ((radioButton.getId() == R.id.radioFirstPlural) 
						|| (radioButton.getId() == R.id.radioSecondPlural)
						|| (radioButton.getId() == R.id.radioThirdPlural)){
					return "Plural";
				}
			}
		}
		return "";
	}
}
