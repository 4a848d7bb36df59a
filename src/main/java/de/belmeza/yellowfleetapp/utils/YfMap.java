/*
 * Returns the list under a key, first storing a new empty ArrayList when the key is absent.
 */
package de.belmeza.yellowfleetapp.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YfMap
{
    public static <A, B> List<B> getEntryFromMap(Map<A, List<B>> map, A key)
    {
        if (! map.containsKey(key)) map.put(key, new ArrayList<B>());
        return map.get(key);
    }
}
