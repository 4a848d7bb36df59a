/*
 * A shipment order with its delivery window, package count, unit, and the recipient's address and
 * contact.
 */
package de.belmeza.yellowfleetapp.workflows.database;

public class Shipment extends Order 
{
	public short ShipmentAction;
	public long ShipmentDeliveryDateFrom;
	public long ShipmentDeliveryDateTo;
	public long ShipmentReference;
	public float ShipmentPackageCount;

	/**
	 * Text fields start as empty strings so they can be shown or joined without null checks;
	 * ShipmentNumber and ShipmentDescription have no initializer and start null.
	 */
	public String ShipmentActionText = "";
	public String ShipmentNumber;
	public String ShipmentUnit = "";
	public String ShipmentName1 = "";
	public String ShipmentName2 = "";
	public String ShipmentContact = "";
	public String ShipmentContactPhone = "";
	public String ShipmentContactEmail = "";
	public String ShipmentStreet = "";
	public String ShipmentHouseNumber = "";
	public String ShipmentZipCode = "";
	public String ShipmentCity = "";
	public String ShipmentCountry = "";
	public String ShipmentDescription;

}
