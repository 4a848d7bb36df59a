/*
 * Describes where the user is in the order hierarchy: WHERE names list and detail levels and maps
 * them to database codes, PNA numbers, content Uris and display names, while Info carries a level
 * and portal id and InfoBack adds a scroll id.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import android.net.Uri;

import de.belmeza.yellowfleetapp.provider.OrderProvider;

@SuppressWarnings("all")
public class Level 
{
	/**
	 * Codes are not in declaration order: detail levels use 10 to 30 and list levels 40 to 90; all
	 * are distinct, so fromDB(x.toDB()) returns x.
	 */
	public enum WHERE
	{
		LEVEL_HOME(40),
		LEVEL_TOURS(50),
		LEVEL_DESTINATIONS(60),
		LEVEL_SHIPMENTS(70),
		LEVEL_TOUR(10),
		LEVEL_DESTINATION(20),
		LEVEL_SHIPMENT(30),
		LEVEL_ORDERS(90);

		private final int item;

		WHERE(int item)
		{
			this.item = item;
		}

		public static WHERE fromDB(int i)
        {
			for (WHERE e : values())
			{
				if(e.item == i)
				{
					return e;
				}
			}
			throw new IllegalArgumentException("there is not such a state in enum - STATE_ACTION");
        }

		public int toDB()
		{
			return item;
		}

		/**
		 * Only the three detail levels have a PNA number; fromPNA reverses it, so fromPNA(2) is
		 * LEVEL_DESTINATION, while list levels give -1 here and unknown numbers give null there.
		 */
		public int toPNA()
		{
			switch (this)
			{
				case LEVEL_TOUR: 		return 1;
				case LEVEL_DESTINATION: return 2;
				case LEVEL_SHIPMENT: 	return 3;
				default:
					return -1;
			}
		}

    	public static WHERE fromPNA(int i)
		{
			switch (i)
			{
				case 1:  return WHERE.LEVEL_TOUR;
				case 2:  return WHERE.LEVEL_DESTINATION;
				case 3:  return WHERE.LEVEL_SHIPMENT;
				default: return null;
			}
		}

		/**
		 * List levels return null, so callers that need a Uri must pass a detail level.
		 */
		public Uri getUri()
		{
			switch (this)
			{
				case LEVEL_TOUR:		   return OrderProvider.getUri(OrderProvider.CONTENT_TOUR);
				case LEVEL_DESTINATION:    return OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION);
				case LEVEL_SHIPMENT:       return OrderProvider.getUri(OrderProvider.CONTENT_SHIPMENT);
				default:
					return null;
			}
		}

		/**
		 * Replaces the enum name, so valueOf cannot parse these strings; a new constant without a
		 * case here throws.
		 */
		public String toString()
		{
			switch (this)
			{
				case LEVEL_TOUR:		return "tour";
				case LEVEL_DESTINATION: return "destination";
				case LEVEL_SHIPMENT: 	return "shipment";
				case LEVEL_HOME: 		return "home";
				case LEVEL_TOURS: 		return "tours";
				case LEVEL_SHIPMENTS: 	return "shipments";
				case LEVEL_DESTINATIONS:return "destinations";
				case LEVEL_ORDERS: 		return "orders";
				default:
					throw new IllegalArgumentException("there is not such a state");
			}
		}
	}
	
	//-------------------------------------------------------------------------------
    //-- Informationen um einzuloggen wo der aktuelle Aktive Eintrag liegt
    //-------------------------------------------------------------------------------
	public static class Info
    {
    	/**
    	 * A default Info points at the tour list with ID 0 and prints as "level: tours, portalID:
    	 * 0".
    	 */
    	public WHERE Where     = WHERE.LEVEL_TOURS;
    	public long ID          = 0;
    	
    	public Info()
    	{
    	
    	}
    	
    	public Info(WHERE iWhere, long iID)
    	{
    		Where      = iWhere;
    		ID         = iID;
    	}
        public String toString()
        {
            return String.format("level: %s, portalID: %d", Where.toString(), ID);
        }
    }

    public static class InfoBack extends Info
	{
		public long ScrollId;

		public InfoBack(WHERE iWhere, long iID, long iScrollId)
		{
			super(iWhere, iID);
			ScrollId = iScrollId;
		}
	}
}
