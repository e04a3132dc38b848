/*
 * Loads a lesson from an XML asset into a list of tasks, each holding its entries, using one SAX
 * parser kept in a static field. It also counts the lesson files under the "lessons" asset folder.
 * Task and entry data come only from element attributes; text content is ignored.
 */
package com.obnovia.likekids.model;

import android.content.Context;
import android.content.res.AssetManager;

import com.obnovia.likekids.AssetIndex;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Lesson {
    private static final String PATH="lessons";

    public ArrayList<Task> mTasks;
    
    /**
     * Returns -1 when the asset index cannot be read.
     */
    public static int getCount(AssetManager am) {
        int ret = -1;
        try {
            ret = AssetIndex.getAssets(am).numFiles(PATH);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns false on any exception, in which case mTasks keeps its previous value.
     */
    public boolean load(Context context, String fileName) {
        boolean ok = false;
        try {
            InputStream is = context.getAssets().open(fileName);

            SAXParser saxParser = getParser();

            SAXHandler handler = new SAXHandler();
            saxParser.parse(is, handler);
            is.close();
            // mTasks is replaced only after the whole file has parsed without error.
            mTasks = handler.tasks; 
            ok = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * Created on first use and reused for every later load.
     */
    private static SAXParser parser;
    private synchronized SAXParser getParser() throws ParserConfigurationException, SAXException {
        if (parser == null) {
            SAXParserFactory parserFactor = SAXParserFactory.newInstance();
            parser = parserFactor.newSAXParser();
        }
        return parser;
    }
    
    /**
     * A Task start tag opens a new task, each TaskEntry tag adds an entry to it, and the Task end
     * tag appends the task to the list.
     */
    static class SAXHandler extends DefaultHandler {
        ArrayList<Task> tasks = new ArrayList<Task>();
        Task task = null;
        SAXHandler() {
        }

        @Override
        public void characters(char[] chars, int start, int length) throws SAXException {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            switch (qName) {
            case Task.ELEMENT_NAME:
                task = new Task();
                break;
            case TaskEntry.ELEMENT_NAME:
                // Entries attach to the most recently opened Task.
                task.mEntries.add(new TaskEntry(attributes));
                break;                
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            switch (qName) {
            case Task.ELEMENT_NAME:
                tasks.add(task);
                break;
            }
        }
    }
}
