/*
 * Loads a lesson from an XML file in the app's assets, where every Task element, at any depth and
 * in document order, becomes one Task in mTasks.
 */
package com.obnovia.likekids;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Lesson {

    public ArrayList<Task> mTasks;

    public boolean load(Context context, String xmlfn) {        
 
	// The list is replaced on each call, so a failed load leaves only the tasks added before the
	// failure.
	mTasks = new ArrayList<Task>();

	try {

	    InputStream is = context.getAssets().open(xmlfn);
	    
	    DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    Document dom = db.parse(is);		
	    is.close();

	    Element docElement = dom.getDocumentElement();
	    
	    NodeList nl = docElement.getElementsByTagName("Task");
	    for ( int nodeid=0; nl.getLength() != nodeid; nodeid++)
		mTasks.add( new Task( nl.item(nodeid) ) );

	} catch (Exception e) {
	    e.printStackTrace();
	    // Any error, whether from opening, parsing or building a Task, is logged and reported as
	    // false.
	    return false;
	}
	
	return true;
    }
}
