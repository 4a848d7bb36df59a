/*
 * Carries the values a view shows for one order: position, texts, timing, workflow states,
 * attachments, inventories, shipment previews and the levels where the order is shown and
 * processed. All fields are public and set directly by callers; the constructor only gives
 * defaults to some of them.
 */
package de.belmeza.yellowfleetapp.workflows.uidata;

import de.belmeza.yellowfleetapp.database.OrderTable;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.Node;
import de.belmeza.yellowfleetapp.workflows.model.OrderModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewData {

    /**
     * A reduced per-shipment row kept in previews, with its own number, status and action code;
     * its PortalId is a primitive long, so it is 0 rather than null when unset.
     */
    static public class ShipmentPreview {
        public String Number;
        public String Description;
        public long PortalId;
        public OrderModel.ORDER_STATE Status;
        public short Action;
    }

    /**
     * Boxed and never set by the constructor, so it is null until assigned.
     */
    public Long PortalId;
    public double Lat;
    public double Lon;
    public String Title;
    public String Number;
    public String Description;
    public String DescriptionWithHtml;
    public String DescriptionCompare;
    public boolean ShipmentDetails;
    public boolean ShowStatePanel;
    public boolean ShowStatesCloseButton;
    public boolean ShowSetStateButton;
    public boolean DisableSetStateButton;
    /**
     * StartTime is boxed but set to 0 in the constructor, while EndTime is primitive and also 0 by
     * default.
     */
    public Long StartTime;
    public long EndTime;
    public List<State> States;
    public ArrayList<String> Attachments;
    public boolean HasAttachments;
    public String StatesText;
    public String Trailers;

    public boolean HasChilds;
    public boolean IsCompleted;
    public Integer SortOrder;

    /**
     * Starts null; HasInventories is a separate flag that stays false until a caller sets it,
     * since nothing here derives it from this array.
     */
    public OrderTable.InventoryLink[] Inventories;
    public boolean HasInventories;

    // Level to show the order in
    public Level.WHERE ViewLevel;

    // Process level of the order
    public Level.WHERE ProcessLevel;

    // Level currently shown in navigation
    public Level.WHERE NavigationLevel;

    // View type of the order
    public OrderModel.VIEW_TYPE ViewType;
    public OrderModel.ORDER_STATE OrderState;
    public List<ViewData.ShipmentPreview> previews;
    public short Action;

    // Sys read actions of the order
    public Map<Node.ACTION, List<Node.ActionContainer>> SysReadActions;

    // Whether the description is expanded or collapsed
    public boolean DescriptionExpanded;

    /**
     * The three description strings start empty and previews and States start as empty lists, but
     * Title, Number, Attachments, Trailers, ViewLevel and ProcessLevel remain null.
     */
    public ViewData() {
        this.SortOrder = 0;
        this.previews = new ArrayList<>();
        this.Description = "";
        this.DescriptionWithHtml = "";
        this.DescriptionCompare = "";
        this.ShipmentDetails = false;
        this.ShowStatesCloseButton = false;
        this.ShowSetStateButton = false;
        this.DisableSetStateButton = false;

        this.StartTime = 0L;
        this.States = new ArrayList<>();

        this.NavigationLevel = Level.WHERE.LEVEL_DESTINATION;
        this.ViewType = OrderModel.VIEW_TYPE.TOUR;

        this.DescriptionExpanded = false;
    }
}
