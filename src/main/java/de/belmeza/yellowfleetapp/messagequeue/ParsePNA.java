package de.belmeza.yellowfleetapp.messagequeue;

import de.belmeza.yellowfleetapp.app.ParsePnaDescriptionFile;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;

import java.util.List;

import org.json.JSONObject;

public class ParsePNA
{
  /**
   * Executes the PNA parsing
   *
   * @param strPNA   The PNA
   * @param callback The callback to call in case of bjson --> may be null
   *
   * @return The parsed JSON
   *
   * @throws Exception in case of any error during parsing
   */
  public static JSONObject execute( String strPNA, JsonToData callback ) throws Exception
  {
    // Fields are separated by '|'. The split keeps trailing empty fields, so a message ending in
    // empty values still yields an entry for each of them.
    String[] arrPapPna = strPNA.split("\\|", -1);

    // Field 3 holds the protocol id. A non-numeric value throws NumberFormatException before any
    // lookup.
    int  iProtocolId = Integer.parseInt(arrPapPna[3]);

    List<ParsePnaDescriptionFile.Colunm> listPna = YellowFleetApp.PnaDescriptions.get().get(iProtocolId);

    if (listPna == null)
    {
      throw new Exception(String.format("protocolId not implemented: %d", iProtocolId));
    }

    JSONObject  json = new JSONObject();
    int         idx  = 0;

    for (ParsePnaDescriptionFile.Colunm pna : listPna )
    {
      // The index advances for every column, including skipped non-INPUT ones, so column k
      // (1-based) always reads arrPapPna[k].
      idx++;

      if (pna.DataType!= ParsePnaDescriptionFile.DATA_TYPE.INPUT) continue;

      switch (pna.Type)
      {
        case LONG:
        case INTEGER:
        case DOUBLE:
        case STRING:
          json.put(pna.Name, CompressibleJSONObject.unescape(arrPapPna[idx], pna.Escaped));
          break;

        case BUILD_JSON:

          // A BUILD_JSON column ends parsing at once. Any INPUT values already collected into json
          // are dropped.
          if (callback != null )
            // hier in callback das JSON anlegen
            return callback.convert(new JSONObject(arrPapPna[idx]));
          else
            return new JSONObject(arrPapPna[idx]);

      }
    }

    return json ;
  }

}
