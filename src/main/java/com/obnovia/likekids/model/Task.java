package com.obnovia.likekids.model;

import java.util.ArrayList;

/**
 * One Task element of a lesson file; mEntries keeps its TaskEntry children in document order.
 */
public class Task {
    public static final String ELEMENT_NAME = "Task";
    
    public ArrayList<TaskEntry> mEntries = new ArrayList<TaskEntry>();
}
