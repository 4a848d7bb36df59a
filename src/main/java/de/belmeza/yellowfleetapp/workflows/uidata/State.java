/*
 * Holds one workflow state for display: id, title, active flag, node type and actions grouped by
 * action kind. A nested builder fills defaults first, then applies optional setters.
 */
package de.belmeza.yellowfleetapp.workflows.uidata;

import de.belmeza.yellowfleetapp.workflows.model.Node;

import java.util.List;
import java.util.Map;

public class State {

    public int Id;
    public boolean IsActive;
    public String Title;
    public Node.TYPE StateType;
    public Map<Node.ACTION, List<Node.ActionContainer>> Actions;

    static public class Builder {

        /**
         * The builder owns a single instance, and create() returns that same object each time, so
         * a setter called after create() still changes a State already handed out.
         */
        private final State mState = new State();

        /**
         * Title starts empty, IsActive false and Id at -1 until setId is called; the actions map
         * is stored as the same reference, not copied.
         */
        public Builder(final Node.TYPE type, final Map<Node.ACTION, List<Node.ActionContainer>> actions) {
            mState.Title = "";
            mState.IsActive = false;
            mState.Id = -1;

            mState.StateType = type;
            mState.Actions = actions;
        }

        public Builder setId(final int id) {
            mState.Id = id;
            return this;
        }

        public Builder setTitle(final String title) {
            mState.Title = title;
            return this;
        }

        public Builder setActive(final boolean active) {
            mState.IsActive = active;
            return this;
        }

        public State create() {
            return mState;
        }
    }
}
