package de.belmeza.yellowfleetapp.core.view.sticky_head;

/**
 * Numeric type code of a list element. Comparisons use valueOfType, so any implementation with the
 * same code counts as the same type.
 */
public interface ItemType {
    int valueOfType();

    /**
     * Codes must stay distinct, since Decorator tells types apart only by these values.
     */
    enum ElementType implements ItemType {
        TOP(0),                     /* Top element */
        BAR(1),                     /* Bar element */
        HEAD_FIRST_LEVEL(2),        /* First head */
        HEAD_SECOND_LEVEL(3),       /* Second head */
        FREE_ELEMENT(100);          /* Free element */

        /** Value of type */
        private final int mValue;

        ElementType(int position) {
            mValue = position;
        }

        // region > Type >

        @Override
        public int valueOfType() { return mValue; }

        // endregion
    }
}
