/*
 * Holds the values needed to create a tour order as public final fields, each set once by one of
 * two constructors. The full constructor copies its arguments as given and parses the unit count
 * from text. The no-argument constructor sets empty strings, zero numbers and calendars holding
 * the current time.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import java.util.GregorianCalendar;

/**
 * Order data (tour) for creating a tour.
 *
 */
public class TourCreateData 
{
    public final String             Number          ;
    public final String             Description     ;
    public final String             Name1           ;
    public final String             Name2           ;
    public final String             Street          ;
    public final String             HouseNumber     ;
    public final String             ZipCode         ;
    public final String             City            ;
    public final String             Contact         ;
    public final GregorianCalendar  DateTo          ;
    public final GregorianCalendar  DateFrom        ;
    public final short              Action          ;
    public final String             Unit            ;
    /**
     * Stored as a number, although the full constructor takes it as a string.
     */
    public final int                UnitCount       ;
    public final String             Country         ;

    /**
     * The argument order is dateFrom then dateTo, the reverse of the field declarations, so
     * callers must pass the start date first.
     */
    public TourCreateData(String number, String description, String name1, String name2, String street, String houseNumber, String zipCode, String city, String contact, GregorianCalendar dateFrom, GregorianCalendar dateTo, short action, String unit, String unitCount, String country )
    {
        this.Number         = number        ;
        this.Description    = description   ;
        this.Name1          = name1         ;
        this.Name2          = name2         ;
        this.Street         = street        ;
        this.HouseNumber    = houseNumber   ;
        this.ZipCode        = zipCode       ;
        this.City           = city          ;
        this.Contact        = contact       ;
        this.DateFrom       = dateFrom      ;
        this.DateTo         = dateTo        ;
        this.Action         = action        ;
        this.Unit           = unit          ;
        // An empty string counts as 0 and "12" gives 12; any other non-numeric text throws
        // NumberFormatException out of the constructor.
        this.UnitCount      = Integer.parseInt(unitCount.isEmpty() ? "0" : unitCount);
        this.Country        = country       ;
    }

    public TourCreateData()
    {
        this.Number         = ""                ;
        this.Description    = ""                ;
        this.Name1          = ""                ;
        this.Name2          = ""                ;
        this.Street         = ""                ;
        this.HouseNumber    = ""                ;
        this.ZipCode        = ""                ;
        this.City           = ""                ;
        this.Contact        = ""                ;
        // Each field gets its own calendar set to the moment of creation, so changing one does not
        // affect the other; the two times may differ by a few milliseconds.
        this.DateTo         = new GregorianCalendar();
        this.DateFrom       = new GregorianCalendar();
        this.Action         = 0                 ;
        this.Unit           = ""                ;
        this.UnitCount      = 0                 ;
        this.Country        = ""                ;
    }
}
