/*
 * Carries the result of a state action: one Data entry per affected item, plus the action that
 * produced them. Each Data names an item by level and ID and records either a new order state with
 * its label and read flag, or new workflow steps with a label. The WHAT field tells which of these
 * was set. Data objects are built through Builder, starting from a Level.Info.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import java.util.List;

public class PResponse
{
    public List<Data> StateData;
    public Node.ACTION Action;

    public PResponse(List<Data> responses, Node.ACTION action)
    {
        this.StateData = responses;
        this.Action = action;
    }

    public static class Data
    {
        public boolean ApplyChanges;

        public Level.WHERE Level;
        public long ID;

        public OrderModel.ORDER_STATE OrderState;
        public String StateLabel;
        public boolean Read;

        public int WorkFlowStep;
        public int WorkFlowLastStep;

        public enum WHAT
        {
            Nothing, Workflow, State
        }
        public WHAT what;

        /**
         * Every setter changes the same Data object, and create() returns that object, not a copy.
         * If both setters are called, what keeps the kind set by the later call.
         */
        public static class Builder
        {
            private final Data mData;

            public Builder(Level.Info level)
            {
                mData = new Data(level);
            }

            public Builder setOrderState(OrderModel.ORDER_STATE orderState, String stateLabel, boolean read)
            {
                mData.OrderState = orderState;
                mData.StateLabel = stateLabel;
                mData.Read = read;
                mData.what = WHAT.State;
                return this;
            }

            public Builder setWorkFlowState(int stateId, int lastStateId, String stateLabel)
            {
                mData.WorkFlowStep = stateId;
                mData.WorkFlowLastStep = lastStateId;
                mData.StateLabel = stateLabel;
                mData.what = WHAT.Workflow;
                return this;
            }

            public Builder setApplyChanges(boolean applyChanges)
            {
                mData.ApplyChanges = applyChanges;
                return this;
            }

            public Data create()
            {
                return mData;
            }
        }

        /**
         * Starts with what set to Nothing and with ApplyChanges true, so changes apply unless
         * setApplyChanges(false) is called.
         */
        public Data(final Level.Info level)
        {
            this.Level = level.Where;
            this.ID = level.ID;
            this.what = WHAT.Nothing;
            this.ApplyChanges = true;
        }

        /**
         * The text lists the level, ID, order state, label and read flag; the workflow steps and
         * the WHAT value are not included.
         */
        @Override
        public String toString()
        {
            return String.format("%s, %d, %s, %s, %b", Level.toString(), ID, OrderState, StateLabel, Read);
        }
    }

}
