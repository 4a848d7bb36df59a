/*
 * Wraps either a category or a note as one list entry, with T as the wrapped type. A note also
 * carries the id of the category it is shown under, while a category stores -1. The actual kind is
 * found at runtime with instanceof; getType, getTitle, getFiles and the checked getters getNote
 * and getCategory all rely on that. The Type enum converts between the kinds and their ordinal
 * integers.
 */
package de.belmeza.yellowfleetapp.digiFolder.ui;

import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.digiFolder.database.CategoryTable;
import de.belmeza.yellowfleetapp.digiFolder.database.NoteTable;

class MemoEntry<T>
{
    private final T   mItem;
    private final int mParentCategory;

    <F extends CategoryTable> MemoEntry(F p_Category)
    {
        mParentCategory = -1;
        // Unchecked cast: T is not verified, so the caller's choice of T has to match the wrapped
        // object.
        mItem           = (T) p_Category;
    }

    <F extends NoteTable> MemoEntry(F note, int category)
    {
        mItem           = (T) note;
        mParentCategory = category;
    }

    enum Type
    {
        CATEGORY, NOTE;

        /**
         * isSame, toSame and fromSame use the enum ordinal as an int code: CATEGORY is 0 and NOTE
         * is 1, so reordering the constants changes every code.
         */
        boolean isSame(int ord)
        {
            return ordinal() == ord;
        }

        int toSame()
        {
            return  ordinal();
        }

        static Type fromSame(int ord)
        {
            for(Type t : Type.values())
            {
                if(t.ordinal() == ord )
                    return t;
            }
            // Reached for any int outside 0..1, e.g. fromSame(2).
            throw new IllegalArgumentException("Wrong type parameter");
        }

        private static <T> Type fromClazz(T p_Item)
        {
            if(p_Item == null)
                throw new IllegalArgumentException("The entry may not be null.");

            if(p_Item instanceof CategoryTable)
                return CATEGORY;

            else if(p_Item instanceof NoteTable)
                return NOTE;
            else
                throw new IllegalArgumentException("The entry should be either a CategoryTable or a NoteTable element.");
        }
    }

    Type getType()
    {
        return Type.fromClazz(mItem);
    }

    String getTitle()
    {
        if(mItem instanceof NoteTable)
        {
            return ((NoteTable)mItem).Headline;
        }
        else if(mItem instanceof CategoryTable)
        {
            return ((CategoryTable)mItem).Description;
        }
        else
            throw new IllegalArgumentException("The entry should be either a CategoryTable or a NoteTable element.");
    }

    String getFiles()
    {
        if(mItem instanceof NoteTable)
        {
            return ((NoteTable)mItem).Files;
        }
        else
        {
            return null;
        }
    }

    NoteTable getNote()
    {
        if(! (mItem instanceof NoteTable))
            throw new IllegalArgumentException("Illegal call on the wrong DB entry (expected NoteTable)");

        return (NoteTable)mItem;
    }

    CategoryTable getCategory()
    {
        if(! (mItem instanceof CategoryTable))
            throw new IllegalArgumentException("Illegal call on the wrong DB entry (expected CategoryTable)");

        return (CategoryTable)mItem;
    }

    @Override
    public boolean equals(@Nullable Object other)
    {
        if (!(other instanceof MemoEntry<?>))
            return false;

        MemoEntry<?> cmp = (MemoEntry<?>) other;

        if(cmp.getType() != getType())
            return false;

        // Notes match only with the same Id and the same parent category, so one note listed under
        // two categories gives two unequal entries; categories match by Id alone.
        if(cmp.mItem instanceof NoteTable && mItem instanceof NoteTable)
            return ((NoteTable)cmp.mItem).Id == ((NoteTable)mItem).Id &&
                    mParentCategory == cmp.mParentCategory;

        if(cmp.mItem instanceof CategoryTable && mItem instanceof CategoryTable)
        {
            return ((CategoryTable)cmp.mItem).Id == ((CategoryTable)mItem).Id;
        }

        return false;
    }
}
