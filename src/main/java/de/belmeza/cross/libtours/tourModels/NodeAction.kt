/*
 * Fixed set of twelve node actions, each paired with optional parameters in NodeActionContainer.
 */
package de.belmeza.cross.libtours.tourModels

enum class NodeAction {
    start_navigation,
    go_to_child,
    delete_open_childs,
    set_state,
    trigger_state,
    open_form,
    correct_trailer_check,
    set_wf_step,
    open_url,
    show_msg,
    send_pna,
    start_trailer_check_condition
}
