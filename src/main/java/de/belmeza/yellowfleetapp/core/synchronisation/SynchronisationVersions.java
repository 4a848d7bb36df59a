package de.belmeza.yellowfleetapp.core.synchronisation;

import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * @class       SynchronisationVersions
 * @description Versionen for the Synchronisation between APP and the Server 
 */
public class SynchronisationVersions {

	// ---------------------------------------------
	// ------------- PRIVATE VARIABLES -------------
	// ---------------------------------------------
	
	private static final String TAG = "SynchronisationVersions";
	
	/**
	 * States are ordered by value because getVersionsState keeps the highest one seen, so the
	 * order FAIL < OLDER < EQUAL < NEWER must stay.
	 */
	public static final int VERSIONS_STATE_FAIL     = 0;
	public static final int VERSIONS_STATE_OLDER    = 1;
	public static final int VERSIONS_STATE_EQUAL    = 2;
	public static final int VERSIONS_STATE_NEWER    = 3;
	
	// ------------------------------------------

	private HashMap<String, Long> mVersions;
	
	// ---------------------------------------------
	// ------------- PUBLIC FUNCTIONS --------------
	// ---------------------------------------------
	
	/**
	 * @xfunction     SynchronisationVersions()
	 * @description   Constructor
   * 
   * @param[in]     pVersionNames = Versionnames to synchronise
	 */
	public SynchronisationVersions(String[] pVersionNames)
	{
		mVersions = new HashMap<String, Long>();
		
		for (String tName : pVersionNames) {			
			// Every name starts at 0. Duplicate names collapse into one entry.
			mVersions.put(tName, 0L);
		}
	}  

	/**
   * @xfunction     set()
   * @description   Set version number of a name
   *
   * @param[in]     pName = Name
   * @param[in]     pVersion = Version Number
   *
   * @return        true = Version has been set, false = name is unknown
   */
  public boolean set(String pName, long pVersion)
  {
    // Only names given to the constructor can be set, so the name set stays fixed.
    if (mVersions.containsKey(pName))
    {
      mVersions.put(pName, pVersion);
      return true;
    }
    return false;
  }

	/**
   * @xfunction     get()
   * @description   Get version number of a name
   * 
   * @param[in]     pName = Name
   * 
   * @return        Version Number
   */
	public long get(String pName)
	{
	  if (mVersions.containsKey(pName))
	    return mVersions.get(pName);
	  
	  // An unknown name reads as 0, the same as an unset version.
	  return 0L;
	}
	
		/**
		 * @xfunction     reset()
		 * @description   Reset all versions to their default value
		 */
		public void reset()
		{
		  for (String tName : mVersions.keySet()) 
			{
		    mVersions.put(tName, 0L);
			}
		}
		
		/**
		 * @xfunction     getVersionNames()
		 * @description   Get all names of the parameters of the object
		 * 
		 * @return      Names of all parameters
		 */
		public Set<String> getVersionNames()
		{
			// This is the live key view of the map, so removing from it removes versions.
			return mVersions.keySet();
		}
		
		/**
		 * @xfunction     isSingleVersion()
		 * @description   Determines if just one version is aviable
		 * 
		 * @return      TRUE = just one Version
		 */
		public boolean isSingleVersion()
		{
			return mVersions.size() == 1;
		}
		
		/**
		 * @xfunction     same()
		 * @description   Determines if the versions contains the same number of elements with 
		 *                the same names
		 * 
		 * @param[in]     pVersions = Versions which should be checked
		 * 
		 * @return      TRUE = The same elements with the same names
		 */
		private boolean same(JSONObject pVersions)
		{
			// Equal count plus every own name present means both name sets are identical, with no
			// extra keys.
			boolean tSame = mVersions.size() == pVersions.length();
			
			if (tSame)
			{
			  for (String tName : mVersions.keySet()) 
				{
					tSame = tSame && pVersions.has(tName);
				}
			}
			
			return tSame;
		}
		
	/**
   * @xfunction     getVersionsState()
   * @description   Makes a comparisation of the current and a new versions number set.
   *                It returns the comparations state.
   *                
   * @param[in]     pVersions = JSONObject with the versions names & versions numbers
   * @param[in]     pCompareNamesOnly = TRUE = only name are important
   *                                    FALSE = names && versions are important
   *                                      
   * @return        VERSIONS_STATE_FAIL  = no versions comparison possible
   *                VERSIONS_STATE_OLDER = the new versions are older than the current versions
   *                VERSIONS_STATE_EQUAL = both versions number sets are the same  
   *                VERSIONS_STATE_NEWER = the new versions are newer than the current versions
   */
	public int getVersionsState(JSONObject pVersions, boolean pCompareNamesOnly)
	{
	  // Differing name sets give FAIL without comparing numbers.
	  if (same(pVersions))
	  {
	    try
	    {
        // With no names on either side the loop does not run and FAIL is returned.
        int tStateHighScore = VERSIONS_STATE_FAIL;
        
  	    for (String tName : mVersions.keySet()) 
  	    {
  	      // A present key whose value is not a number reads as 0.
  	      long    tVersion = pVersions.optLong(tName, 0);
  	      // When only names are compared, every name counts as NEWER, so a matching name set
  	      // always yields NEWER.
  	      int     tState   = VERSIONS_STATE_NEWER;
  	      
  	      if (!pCompareNamesOnly)
  	      {
          if (tVersion < mVersions.get(tName))       tState = VERSIONS_STATE_OLDER;
          else if (tVersion == mVersions.get(tName))   tState = VERSIONS_STATE_EQUAL;
  	      }
  	      
  	      // The highest state over all names wins. Current {a:5, b:3} against new {a:4, b:3} gives
  	      // OLDER and EQUAL, so EQUAL. Any single newer name makes the whole set NEWER.
  	      if (tState > tStateHighScore)
  	        tStateHighScore = tState;
  			}
  	    
  	    return tStateHighScore;
	    } 
	    catch (Exception e) 
	    {
        Logger.get().e(TAG, "getVersionsState()", e);
      }
	  }
	  
	  return VERSIONS_STATE_FAIL;
	}
	
		/**
		 * @xfunction     toJSON()
		 * @description   Returns all versions as JSONObject representation
		 * 
		 * @return        Representation into a JSONObject
		 */
		public JSONObject toJSON()
		{
			JSONObject tVersions = new JSONObject();
			
			try
      {
  			for (String tName : mVersions.keySet())
  			{
  			  tVersions.put(tName, mVersions.get(tName));
  			}   
      } 
			catch (Exception e) 
			{
        Logger.get().e(TAG, "toJSON()", e);
      }
			
			return tVersions;
		}

    /**
     * @xfunction     fromString()
     * @description   Parse a string for the versions. All exisiting versions will be overwritten by
     * 								the new versions. All other versions will be reseted to 0.
     * 
     * @param[in]		  pStringVersions = JSON string with versions
     * 
     * @return        always FALSE
     */
    public boolean fromString(String pStringVersions)
    {
    	try
      {
	      JSONObject tVersions = new JSONObject(pStringVersions);
				
				for (String tName : mVersions.keySet()) 
				{
					// Names missing from the string become 0. Extra keys in the string are
					// ignored.
					mVersions.put(tName, tVersions.optLong(tName, 0));
				}
      }
    	catch (Exception e) 
    	{
        Logger.get().e(TAG, "fromString()", e);
        // A parse error drops all previous values to 0.
        reset();
      }
    	
    	return false;
    }
    
    /**
     * @xfunction     toString()
     * @description   Returns all versions as string representation of a JSONObject
     * 
     * @return        Representation
     */
    @Override
    public String toString()
    {
      return toJSON().toString();
    }
}
