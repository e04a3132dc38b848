/*
 * Holds one entry built from the attributes of a TaskEntry element: text, two audio names, an
 * image and an optional romanization. getRomanizedText returns the romanization only when it is
 * non-empty and the "quiz_romanization" setting, on by default, allows it; otherwise it returns
 * the plain text.
 */
package com.obnovia.likekids.model;

import android.content.Context;

import java.util.NoSuchElementException;

import org.xml.sax.Attributes;

public class TaskEntry {
    public static final String ELEMENT_NAME = "TaskEntry";

    public final String text;
    public final String audio0;
    public final String audio1;
    public final String image;
    public final String romanization;
    
    public TaskEntry(Attributes attr) throws NoSuchElementException {
        this.text  = getAttribute(attr, "text",  false);
        this.audio0 = getAttribute(attr, "audio0", false);
        this.audio1 = getAttribute(attr, "audio1", false);
        this.image = getAttribute(attr, "image", false);
        this.romanization  = getAttribute(attr, "rotext",  true);
    }
    
    /**
     * SAX Attributes.getValue returns null for an absent attribute, so a missing attribute leaves
     * the field null.
     */
    public static String getAttribute(Attributes node, String name, boolean optional) throws NoSuchElementException {
        return node.getValue(name);
    }
    
    /**
     * A null or empty romanization counts as none, whatever the setting says.
     */
    public boolean hasRomanization(Context c) {
        return romanization != null && romanization.length() != 0 
            && c.getSharedPreferences("General", Context.MODE_PRIVATE).getBoolean("quiz_romanization", 
               true);
    }
    
    public String getRomanizedText(Context c) {
        return hasRomanization(c) ? romanization : text;
    }
}
