/*
 * Specialises OrderModel for orders whose data object is a Shipment, casting mOrder to Shipment
 * and turning its address, contact, package count and unit into display text. getViewData adds
 * shipment text on top of the base view data for the TOUR and ORDER view types.
 * getOrderDescription builds plain text from the configured title and subtitle templates, the
 * stored line limit and the address. getDetails builds an HTML version with description, address,
 * contact and package count. getPreview and getCity expose smaller pieces of the same data.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.utils.StringTemplate;
import de.belmeza.yellowfleetapp.workflows.database.Order;
import de.belmeza.yellowfleetapp.workflows.database.Shipment;
import de.belmeza.yellowfleetapp.workflows.uidata.ViewData;

public class ShipmentModel extends OrderModel
{
    @SuppressWarnings("unused")
    private static final String TAG = "ShipmentModel";

    private final long mTourPortalId, mDestinationPortalId;

    public ShipmentModel(Context context, Order order, long tourPortalId, long destinationPortalId) throws Exception
    {
        super(context, order);
        mTourPortalId = tourPortalId;
        mDestinationPortalId = destinationPortalId;
        // load runs only after both portal ids are assigned.
        load();
    }

    @Override
    protected void load() throws Exception
    {
        super.load();
    }

    @Override
    public ViewData getViewData(VIEW_TYPE type, boolean isPOIsorted, boolean itemisPOI, long itemPortalID, Level.WHERE itemTrackerFilter, Level.WHERE itemTrackerFilterGlobal, boolean parentIsPOI) throws Exception
    {
        ViewData viewData = super.getViewData(type, isPOIsorted, itemisPOI, itemPortalID, itemTrackerFilter, itemTrackerFilterGlobal, parentIsPOI);
        // The cast throws ClassCastException if the wrapped order is not a Shipment.
        Shipment shipment = (Shipment) mOrder;

        switch (type)
        {
            case TOUR:
                final StringBuilder description = new StringBuilder();

                // A zero count shows only the unit. A count with no fractional part is rounded and
                // printed with %d, e.g. 3.0 gives 300 % 100 = 0 and prints "3 kg". A count such as
                // 2.5 gives 250 % 100 = 50 and is printed as-is, e.g. "2.5 kg".
                viewData.Title = shipment.ShipmentPackageCount == 0
                    ? String.format("%s",               shipment.ShipmentUnit)
                    : (double) shipment.ShipmentPackageCount * 100.0 % 100.0 == 0.0
                        ? String.format("%d %s",        Math.round(shipment.ShipmentPackageCount), shipment.ShipmentUnit)
                        : String.format("%s %s",        shipment.ShipmentPackageCount,             shipment.ShipmentUnit);

                // A non-empty contact is placed first, under a bold label taken from string
                // resources.
                if (!shipment.ShipmentContact.equals(""))
                    description.append("<br/>").append(String.format("<b>%s:</b><br/> %s", mContext.getResources().getString(R.string.contact), shipment.ShipmentContact));

                // The first non-empty field among country, zip and city chooses the format, and
                // later fields are printed even when empty. With country "DE" and zip "10115", the
                // output is " DE <b>10115</b> city street number".
                if (!shipment.ShipmentCountry.equals(""))
                    description.append(String.format(" %s <b>%s</b> %s %s %s", shipment.ShipmentCountry, shipment.ShipmentZipCode, shipment.ShipmentCity, shipment.ShipmentStreet, shipment.ShipmentHouseNumber));
                else if (!shipment.ShipmentZipCode.equals(""))
                    description.append(String.format(" %s <b>%s</b> %s %s",    shipment.ShipmentZipCode, shipment.ShipmentCity, shipment.ShipmentStreet, shipment.ShipmentHouseNumber));
                else if (!shipment.ShipmentCity.equals(""))
                    description.append(String.format(" %s %s %s",         shipment.ShipmentCity, shipment.ShipmentStreet, shipment.ShipmentHouseNumber));

                if (!shipment.Description.isEmpty()) description.append("<br/><br/>").append(shipment.Description);

                // Newlines become <br/> and carriage returns are dropped, so a CRLF pair yields a
                // single break.
                viewData.DescriptionWithHtml    = description.toString().replace("\n", "<br/>").replace("\r", "");
                viewData.Action                 = shipment.ShipmentAction;
            break;

            // ORDER views use the city as title and the raw description without newline
            // conversion; other view types keep the base data unchanged.
            case ORDER:
                viewData.Title                  = shipment.ShipmentCity;
                viewData.DescriptionWithHtml    = shipment.Description;
            break;
        }

        return viewData;
    }

    public String getOrderDescription()
    {
        String titleFormat      = ConfigurationManager.Order.getFormatTitle();
        String subTitleFormat   = ConfigurationManager.Order.getFormatSubtitle();

        String title            = StringTemplate.format(titleFormat,    "order", mOrder);
        // A result that still begins with "${order." is treated as not filled in, and a fixed
        // ShipmentDescription template is used instead; the subtitle gets the same treatment with
        // ShipmentNumber.
        if (title.startsWith("${order."))   title = StringTemplate.format("${order.ShipmentDescription}", "order", mOrder);

        String subTitle         = StringTemplate.format(subTitleFormat, "order", mOrder);
        if (subTitle.startsWith("${order."))subTitle = StringTemplate.format("${order.ShipmentNumber}", "order", mOrder);


        SharedPreferences sharedPrefs       = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        // The stored line limit defaults to 0 (first line only); values below -1 give no loop
        // iterations and leave the title empty.
        int titleLines  = sharedPrefs.getInt("order_desc_lines_key", 0);
        StringBuilder title2 = new StringBuilder();
        // -1: full title, 0: first line only, otherwise up to the given number of lines
        if (titleLines == -1)
        {
            title2.append(title);
        }
        else if (titleLines != 0)
        {
            // Splitting on an optional \r before \n handles both LF and CRLF line ends.
            String[] lines = title.split("\\r?\\n");

            // Format all available lines, up to maximum title lines defined
            for (int i = 0; i < lines.length && i < titleLines; i++)
            {
                title2.append(lines[i]);
                // Stopping early still appends a trailing newline. With a limit of 2 and lines
                // "a", "b", "c", the result is "a\nb\n", and the trim below removes the trailing
                // newline.
                if (i < lines.length - 1) title2.append("\n");
            }
        }
        else
        {
            String[] lines = title.split("\\r?\\n");
            // Splitting an empty title yields one empty element, so lines[0] exists and the title
            // part stays empty.
            title2.append(lines[0]);
        }

        StringBuilder subTitle2 = new StringBuilder();
        // Title and subtitle are joined by CRLF, followed by the fixed "~~~~----" suffix, before
        // any address lines.
        subTitle2.append(title2.toString().trim()).append("\r\n").append(subTitle).append("~~~~----");

        Shipment shipment = (Shipment) mOrder;
        // The address block is added only when at least one of the seven name or address fields is
        // set.
        if (!shipment.ShipmentCountry.isEmpty() || !shipment.ShipmentZipCode.isEmpty() || !shipment.ShipmentCity.isEmpty() || !shipment.ShipmentStreet.isEmpty()|| !shipment.ShipmentHouseNumber.isEmpty() || !shipment.ShipmentName1.isEmpty() || !shipment.ShipmentName2.isEmpty())
        {
            subTitle2.append("\r\n").append(mContext.getString(R.string.address));

            if (!shipment.ShipmentName1.isEmpty())     subTitle2.append("\r\n").append(shipment.ShipmentName1);
            if (!shipment.ShipmentName2.isEmpty())     subTitle2.append("\r\n").append(shipment.ShipmentName2);

            // Same country, zip and city precedence as the TOUR view, but street and house number
            // go on their own line below.
            if (!shipment.ShipmentCountry.equals(""))       subTitle2.append("\r\n").append(String.format("%s %s %s", shipment.ShipmentCountry, shipment.ShipmentZipCode, shipment.ShipmentCity));
            else if (!shipment.ShipmentZipCode.equals(""))  subTitle2.append("\r\n").append(String.format("%s %s",    shipment.ShipmentZipCode,   shipment.ShipmentCity));
            else if (!shipment.ShipmentCity.equals(""))     subTitle2.append("\r\n").append(String.format("%s",       shipment.ShipmentCity));

            if (!shipment.ShipmentStreet.isEmpty() || !shipment.ShipmentHouseNumber.isEmpty())      subTitle2.append("\r\n").append(String.format("%s %s",    shipment.ShipmentStreet,    shipment.ShipmentHouseNumber));
        }


        return subTitle2.toString();
    }

    public String getDetails()
    {
        Shipment shipment = (Shipment) mOrder;
        final StringBuilder sb = new StringBuilder();
        // Description newlines are turned into <br> so the result can be rendered as HTML.
        if (!shipment.Description.isEmpty()) sb.append(shipment.Description.replace("\n", "<br>"));

        if (!shipment.ShipmentCountry.isEmpty() || !shipment.ShipmentZipCode.isEmpty() || !shipment.ShipmentCity.isEmpty() || !shipment.ShipmentStreet.isEmpty()|| !shipment.ShipmentHouseNumber.isEmpty() || !shipment.ShipmentName1.isEmpty() || !shipment.ShipmentName2.isEmpty())
        {
            sb.append("<br/><br/>").append(String.format("<b>%s:</b>", mContext.getString(R.string.address)));

            if (!shipment.ShipmentName1.isEmpty())     sb.append("<br/>").append(shipment.ShipmentName1);
            if (!shipment.ShipmentName2.isEmpty())     sb.append("<br/>").append(shipment.ShipmentName2);

            if (!shipment.ShipmentCountry.equals(""))       sb.append("<br/>").append(String.format("%s %s %s", shipment.ShipmentCountry, shipment.ShipmentZipCode, shipment.ShipmentCity));
            else if (!shipment.ShipmentZipCode.equals(""))  sb.append("<br/>").append(String.format("%s %s",    shipment.ShipmentZipCode,   shipment.ShipmentCity));
            else if (!shipment.ShipmentCity.equals(""))     sb.append("<br/>").append(String.format("%s",       shipment.ShipmentCity));
            if (!shipment.ShipmentStreet.isEmpty() || !shipment.ShipmentHouseNumber.isEmpty())      sb.append("<br/>").append(String.format("%s %s",    shipment.ShipmentStreet,    shipment.ShipmentHouseNumber));
        }

        if (!shipment.ShipmentContact.isEmpty())
        {
            sb.append("<br/><br/>").append(String.format("<b>%s:</b>", mContext.getString(R.string.contact)));
            sb.append("<br/>").append(shipment.ShipmentContact);
        }

        // Same package text as the TOUR title; a zero count with an empty unit gives an empty
        // string, which skips the description block below.
        final String desc = shipment.ShipmentPackageCount == 0
                ? String.format("%s",               shipment.ShipmentUnit)
                : (double) shipment.ShipmentPackageCount * 100.0 % 100.0 == 0.0
                    ? String.format("%d %s",        Math.round(shipment.ShipmentPackageCount), shipment.ShipmentUnit)
                    : String.format("%s %s",        shipment.ShipmentPackageCount,             shipment.ShipmentUnit);

        if (!desc.isEmpty())
        {
            sb.append("<br/><br/>").append(String.format("<b>%s:</b>", mContext.getString(R.string.description)));
            sb.append("<br/>").append(desc);
            sb.append("<br/>");
        }

        return sb.toString();
    }

    public ViewData.ShipmentPreview getPreview ()
    {
        final ViewData.ShipmentPreview view = new ViewData.ShipmentPreview();

        // The base description is flattened to one line by turning newlines into spaces and
        // dropping carriage returns.
        view.Description    = mDescription.replace("\n"," ").replace("\r","");
        view.Number         = mNumber;
        view.PortalId       = mPortalId;
        view.Status         = getStatus();
        view.Action         = ((Shipment) mOrder).ShipmentAction;

        return view;
    }

    public String getCity ()
    {
        return ((Shipment) mOrder).ShipmentCity;
    }
}
