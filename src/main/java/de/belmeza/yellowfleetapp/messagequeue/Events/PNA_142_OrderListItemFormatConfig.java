/*
 * Handles an incoming PNA 142 message that carries the list-item formats for orders. It reads the
 * content type and payload from the message values and decodes the payload into JSON. It then
 * checks the title, subtitle and destinations formats with FormatCompiler, stores all three in
 * ConfigurationManager.Order and answers with a PNA 142 reply. onPnaError sends a PNA 142 reply
 * that carries the error's message.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.tours.model.FormatCompiler;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import org.json.JSONObject;

/***************************************************************************************************
 *
 ***************************************************************************************************
 *
 * PNA 142
 *
 **************************************************************************************************/

public class PNA_142_OrderListItemFormatConfig extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {

  //--------------------------------------------------------------------------------------Constants-

  private static final String TAG = "CrossTour-PNA142-SetFormat";

  /*-----------------------------------------------------------------------------onEventProcessing-method-*/

  @Override
  public Void onEventProcessing(Graph.Completer<?> completer, String eventID, Object value) throws Throwable {
    Logger.get().d(TAG, "onEventProcessing()");

    //--------------------------------------------------------------------------------Get PNA Values-

    String[] values = Helper.getValues(value);
    // Index 5 holds the content type code and index 6 the payload, and the expected value count
    // passed here is 8.
    Helper.testValueCount(TAG, 142, values, 8);

    //---------------------------------------------------------------------------Get Format Strings-

    PNAProcessor.ContentType type = PNAProcessor.ContentType.get(Short.parseShort(values[5]));
    // Only TEXT and GZIP are handled and any other type throws, so nothing is stored. A GZIP
    // payload is Base64 decoded, decompressed and turned into a String with the platform default
    // charset.
    String contentString = switch (type) {
      case TEXT ->  values[6];
      case GZIP -> new String(GzipUtils.decompress(Base64YF.decode(values[6])));
      default -> throw new IllegalArgumentException("Unknown content type.");
    };

    JSONObject json = new JSONObject(contentString);
    // optString yields an empty string for a missing key, so an absent format is stored as empty
    // instead of being left unchanged.
    String title = json.optString("title");
    if (!title.isBlank()) {
      FormatCompiler.parse(title);
    }

    String subtitle = json.optString("subtitle");
    if (!subtitle.isBlank()) {
      FormatCompiler.parse(subtitle);
    }

    String destinations = json.optString("destinations");
    if (!destinations.isBlank()) {
      FormatCompiler.parse(destinations);
    }

    // All three formats are parsed before any setter runs, so if a parse throws, none of the
    // stored formats change.
    ConfigurationManager.Order.setFormatTitle(title);
    ConfigurationManager.Order.setFormatSubtitle(subtitle);
    ConfigurationManager.Order.setFormatDestination(destinations);

    //-------------------------------------------------------------------------Send Config Success-

    PNAProcessor.number(142)
      .addValues(0, type.toPna(), values[6])
      .handle();

    // The reply above has 0 as its first value and echoes the received content type and the raw,
    // still encoded payload, not the decoded text.
    return null;
  }

  /*----------------------------------------------------------------------------------onPnaError-method-*/

  @Override
  public boolean onPnaError(int number, Throwable error) throws Throwable {
    // The log entry reuses the onEventProcessing() label.
    Logger.get().a(TAG, "onEventProcessing()", error);

    // Report the error back as PNA 142.
    PNAProcessor.number(142)
                .addValues(1, PNAProcessor.PNA18Type.INFO.toPna(), error.getMessage())
                .handle();

    // The error reply has 1 as its first value and the INFO type in place of a content type, and
    // error.getMessage() may be null.
    return true;
  }

}
