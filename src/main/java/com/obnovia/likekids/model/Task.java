package com.obnovia.likekids.model;

import java.util.ArrayList;

/**
 * One Task element of a lesson file; mEntries keeps its TaskEntry children in document order.
 */
public class Task {
    public static final String ELEMENT_NAME = "Task";
    /** Entries a task shows; only the first ones of a longer list are used. */
    public static final int snEntries = 6;
    
    public ArrayList<TaskEntry> mEntries = new ArrayList<TaskEntry>();
}
