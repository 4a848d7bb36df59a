/*
 * Fixed set of order field values passed from the create form to the model. The full constructor
 * takes the package count as text and stores it as an int. The no-argument constructor gives an
 * empty form: empty strings, both dates at the current time, action 0 and count 0.
 */
package de.belmeza.yellowfleetapp.tours.ui.legacy;

import java.util.GregorianCalendar;

public class TourCreateData {

    public final String Number;
    public final String Description;
    public final String Name1;
    public final String Name2;
    public final String Street;
    public final String HouseNumber;
    public final String ZipCode;
    public final String City;
    public final String Contact;
    public final GregorianCalendar DateTo;
    public final GregorianCalendar DateFrom;
    public final int Action;
    public final String Unit;
    public final int UnitCount;
    public final String Country;

    public TourCreateData(String pNumber, String pDescription, String pName1, String pName2, String pStreet, String pHouseNumber, String pZipCode, String pCity, String pContact, GregorianCalendar pDateFrom, GregorianCalendar pDateTo, int pAction, String pUnit, String pUnitCount, String pCountry) {
        Number = pNumber;
        Description = pDescription;
        Name1 = pName1;
        Name2 = pName2;
        Street = pStreet;
        HouseNumber = pHouseNumber;
        ZipCode = pZipCode;
        City = pCity;
        Contact = pContact;
        DateFrom = pDateFrom;
        DateTo = pDateTo;
        // Holds a ShipAction value (0, 10 or 20), not a string-array position.
        Action = pAction;
        Unit = pUnit;
        // An empty count becomes 0; for example, "7" becomes 7. Any other text that is not an
        // integer throws NumberFormatException out of the constructor.
        UnitCount = Integer.parseInt((pUnitCount.isEmpty()) ? "0" : pUnitCount);
        Country = pCountry;
    }

    public TourCreateData() {
        Number = "";
        Description = "";
        Name1 = "";
        Name2 = "";
        Street = "";
        HouseNumber = "";
        ZipCode = "";
        City = "";
        Contact = "";
        // Each default date is a separate calendar set to the moment of construction.
        DateFrom = new GregorianCalendar();
        DateTo = new GregorianCalendar();
        Action = 0;
        Unit = "";
        UnitCount = 0;
        Country = "";
    }

}
