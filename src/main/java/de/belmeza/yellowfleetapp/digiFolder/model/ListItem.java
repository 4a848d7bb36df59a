/*
 * Wraps either a NoteTable or a CategoryTable as one list row, recording a type code, the title to
 * show and, for notes only, the files string. Any other object gives a row with an empty title and
 * no item.
 */
package de.belmeza.yellowfleetapp.digiFolder.model;

public class ListItem {
    public static final int TYPE_UNKNOWN  = 0;
    public static final int TYPE_CATEGORY = 0;
    public static final int TYPE_NOTE     = 1;
    /**
     * TYPE_COUNT is reported by the adapter as its view type count, so every type code must stay
     * below it.
     */
    public static final int TYPE_COUNT    = 2;

    private int    mType;
    private String mTitle;
    private Object mItem;
    private String mFiles;


    public ListItem(Object item) {

        if (item instanceof NoteTable) {
            mType         = TYPE_NOTE;
            final NoteTable note = (NoteTable) item;
            mTitle    = note.Headline;
            mItem     = item;
            mFiles    = note.Files;

        } else if (item instanceof CategoryTable) {
            mType      = TYPE_CATEGORY;
            mTitle     = ((CategoryTable) item).Description;
            mItem      = item;

        } else {
            mType      = TYPE_UNKNOWN;
            mTitle     = "";
            mItem      = null;

        }
    }

    public int getType()       {return mType;}
    public String getTitle()   {return mTitle;}
    public String getFiles()   {return mFiles;}
    public Object getItem()    {return mItem;}
}
