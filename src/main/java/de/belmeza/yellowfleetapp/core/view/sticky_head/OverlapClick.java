package de.belmeza.yellowfleetapp.core.view.sticky_head;

/**
 * Click callback. obj is the element for ITEM and null for head clicks.
 */
interface OverlapClick<T extends ElementBase> {
    /**
     * <p>Possible clicked locations</p>
     */
    enum ClickedElement {
        /** First header */
        MAIN_HEAD,
        /** Second header */
        SECOND_HEAD,
        /** The view item */
        ITEM
    }

    /**
     * <p>Handling the clicked event</p>
     *
     * @param obj Clicked element.
     * @param type the clicked type
     */
    void onClick(T obj, ClickedElement type);
}
