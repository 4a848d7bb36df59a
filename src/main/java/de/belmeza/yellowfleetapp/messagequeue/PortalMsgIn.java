package de.belmeza.yellowfleetapp.messagequeue;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.cross.libtours.Pnas.IncomingPna;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.Events.Helper;
import de.belmeza.yellowfleetapp.tours.model.CancellationTourManager;
import de.belmeza.yellowfleetapp.tours.model.OrderObserver;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class PortalMsgIn
{
  private static final String TAG = "PnaPortalMessage";

  // the event broadcasted on Graph system on each received Pna, followed by the pna id
  private static final String GRAPH_PREFIX = "yf.graph.event.pna.";

  // the message parts:
  // [0]    = "PNA"
  // [1]    = id of a fragmented message, empty or 0 if not fragmented
  // [2]    = fragment number
  // [3]    = fragment count
  // [4]    = protocol number
  // [5..]  = payload values
  // [last] = "*"

  public static String graphEvent(int actPnaId)
  {
    return GRAPH_PREFIX + actPnaId;
  }

  /**
   * Returns an already completed future when a fragment is stored, when MessageRegistrar consumes
   * the message, or when the tour library owns the id. Any other PNA returns the Graph future.
   */
  public static ChainableFuture<Void> processPna(String inputMessage)
  {
    // Both frame markers are required. Anything else fails without being parsed.
    if (!inputMessage.startsWith("PNA|") || !inputMessage.endsWith("|*"))
    {
      Logger.get().e (TAG, "processPna() Start or end of message is not correct '" + inputMessage + "'");

      return ChainableFuture.failedFuture(new IllegalArgumentException ("Start or end of the message is not correct"));
    }

    Logger.get().d (TAG, "processPna: " + inputMessage);

    try
    {
      String[] parts = inputMessage.split ("\\|");

      // An empty fragment id counts as 0, meaning not fragmented.
      int fullIdent      = Integer.parseInt(parts[ 1 ].isEmpty() ? "0" : parts[ 1 ]);
      int fragmentIndex  = Integer.parseInt(parts[ 2 ]);
      int fragmentCount  = Integer.parseInt(parts[ 3 ]);

      try
      {
        // A message marked 1 of 1 is handled directly even when it carries an id. Reassembled
        // messages rely on this.
        if (fullIdent != 0 && !(fragmentIndex == 1 && fragmentCount == 1))
        {
          // Returns completed whether or not this was the last fragment. Once all fragments are
          // in, the whole message is processed from inside processMessage.
          FragmentManager.processMessage(fullIdent, fragmentIndex, fragmentCount, parts);

          return ChainableFuture.completedFuture( null );
        }

        // When the registrar consumes the message, the fragment cleanup runs here before returning.
        if (MessageRegistrar.get().process(Integer.parseInt(parts[ 4 ]), parts))
        {
          if (fullIdent != 0)
            FragmentManager.cleanup(fullIdent);

          return ChainableFuture.completedFuture( null );
        }
      }
      catch (Throwable t)
      {
        // Exceptions from fragment handling or the registrar fail the future with their cause if
        // one exists, and are not wrapped.
        return ChainableFuture.failedFuture(t.getCause() != null ? t.getCause() : t);
      }

      // This removes the reassembled entry and any entry idle for more than five minutes. It runs
      // on the same thread that may hold LOCK from processMessage, and Java monitors are
      // reentrant.
      if (fullIdent != 0)
        FragmentManager.cleanup(fullIdent);

      int actPnaId = Integer.parseInt(parts[ 4 ]);

      // we store a reference to the event handler to be able to distinguish from which handler
      // the error comes if we want to manage there
      //
      final AtomicReference<IEventHandler<?>> refHandler = new AtomicReference<>(null);

      // Tour library PNAs bypass the Graph event and its error handling completely.
      if (IncomingPna.Companion.itsMyOwn(actPnaId))
      {
        preprocessTourLibPna(actPnaId, parts);

        return ChainableFuture.completedFuture( null );
      }
      else
      {
        return Graph
          .instance()
          .start(Void.class, graphEvent( actPnaId ), inputMessage, refHandler)
          .whenCompleteAsync((v, exc) -> {
            // getAndSet(null) reads the handler that served the event and drops the reference in
            // the same step.
            final IEventHandler<?> handler = refHandler.getAndSet( null );

            // on error we forward the error to the handler if it is a PnaErrorHandler
            //
            if (exc != null)
            {
              // Only an ExecutionException with a cause is unwrapped, so the handler sees the
              // original error.
              if (exc instanceof ExecutionException && exc.getCause() != null )
                exc = exc.getCause();

              boolean pnaErrorHandled = false;
              if( handler instanceof PnaErrorHandler )
              {
                Logger.get().e( TAG, "Local error handler found for "+actPnaId, exc );
                pnaErrorHandled = ((PnaErrorHandler)handler).onPnaError( actPnaId, exc );
              }

              // if local handler could not find some solution, do the app fail handling
              if( ! pnaErrorHandled )
              {
                Logger.get().e( TAG, "PNA "+actPnaId+" fatal error.", exc );

                // send a syslog pna so we can identify issue on system side
                //
                PNAProcessor
                  .number(18)
                  .addValues( PNAProcessor.PNA18Type.SYS_LOG.toPna(), "PNA " + actPnaId + " fatal error: " + exc.getMessage() )
                  .handle( );
              }
            }

          })
          // we always log embedded exception
          .whenCompleteAsync(Logger.onFailedResult(TAG, "Embedded exception on PNA "+actPnaId));
      }
    }
    catch (Throwable exc)
    {
      Logger.get().a(TAG, "processPna()", exc);

      // Errors from parsing or dispatch are wrapped in NonFinalizedException, which keeps them
      // apart from handler failures.
      return ChainableFuture.failedFuture(new NonFinalizedException(exc.getCause() != null ? exc.getCause() : exc));
    }
  }

  /**
   * Allow the implementer to handle an error occurred while processing the PNA
   */
  public interface PnaErrorHandler
  {
    /**
     * Gets invoked when the PNA processing fails
     *
     * @param pna   The id of the PNA
     * @param err   The exception causes the error
     *
     * @return true if the error handled, false if the global error handler of PnaPortalMessage should be used
     */
    boolean onPnaError(int pna, Throwable err) throws Throwable ;
  }

  public static class NonFinalizedException extends Exception
  {
    public NonFinalizedException (Throwable inner)
    {
      super(inner);
    }
  }

  /**
   * Decompresses and preprocesses PNAs handled by the tour library, then passes them on asynchronously.
   *
   * @param pna   The id of the PNA
   * @param param The parts of the PNA
   *
   * @throws Exception if any exception occurred
   */
  private static void preprocessTourLibPna(int pna, String[] param) throws Exception
  {
    // Compressed payloads are decoded in place, and their content-type field is set to "1" so
    // later stages see plain text. testValueCount checks the minimum field count first: 8, 9 and 8
    // here.
    switch (pna)
    {
      case 142:
        Helper.testValueCount(TAG, pna, param, 8);

        if (PNAProcessor.ContentType.get (Short.parseShort (param[ 5 ])) == PNAProcessor.ContentType.GZIP)
        {
          param[ 6 ] = new String (GzipUtils.decompress (Base64YF.decode (param[ 6 ])));
          param[ 5 ] = "1";
        }

        // optString returns "" for a missing title, subtitle or destinations, and that "" is
        // stored as the format.
        final JSONObject attributes = new JSONObject(param[ 6 ]);
        final String title = attributes.optString("title");
        final String subtitle = attributes.optString("subtitle");
        final String destination = attributes.optString("destinations");

        ConfigurationManager.Order.setFormatTitle(title);
        ConfigurationManager.Order.setFormatSubtitle(subtitle);
        ConfigurationManager.Order.setFormatDestination(destination);

        break;

      case 603:
        Helper.testValueCount(TAG, pna, param, 9);

        if( Short.parseShort(param[6]) == 2 ) // content type 2: gzip compressed and base64 encoded
        {
          byte[] b = Base64YF.decode( param[7] );
          param[7] = new String(GzipUtils.decompress(b));
          param[6] = "1";
        }

        break;

      case 676:
        Helper.testValueCount(TAG, pna, param, 8);

        if( Integer.parseInt(param[5]) == 2 ) // content type 2: gzip compressed and base64 encoded
        {
          param[6] = new String(GzipUtils.decompress( Base64YF.decode(param[6]) ), StandardCharsets.UTF_8);
          param[5] = "1";
        }

        break;
    }

    // preprocess and process the pna asynchronously in the tour context
    ChainableFuture.runAsync(() -> {
      if (CancellationTourManager.preprocess(pna, param))
      {
        IncomingPna.Companion.process(pna, new ArrayList<>(Arrays.asList(param)));
      }
    }, OrderObserver.tourExecutableCtx() )
      .whenCompleteAsync(Logger.onFailedResult(TAG, "Tour Preprocessing failed"));
  }

  /**
   * Partial messages are cached by fragment id. Every access to mFragmentMessages holds LOCK.
   */
  private static class FragmentManager
  {
    /**
     * Five minutes in milliseconds.
     */
    private static final int             TIMEOUT           = 5 * 60 * 1000;
    private static final Object          LOCK              = new Object ();
    private static final ArrayList<FragmentMessage> mFragmentMessages = new ArrayList<> ();

    private static class FragmentMessage
    {
      public int      Id;
      public String[] Messages;
      public long     UpdateTime;
    }

    private static void processMessage (int fullIdent, int fragmentNo, int fragmentCount, String[] parts)
    {
      if (fragmentCount < 1 || fragmentNo < 1 || fragmentNo > fragmentCount)
        throw new IllegalArgumentException ("Invalid fragment " + fragmentNo + " of " + fragmentCount);

      synchronized (LOCK)
      {
        StringBuilder message = new StringBuilder ();

        // Rejoins fields 4 through length-2, dropping the header fields and the trailing "*". For
        // example, "PNA|7|1|2|ab|c|*" gives "ab|c".
        for (int i = 4; i <= parts.length - 2; i++)
        {
          message.append (parts[ i ]);

          if (i < parts.length - 2)
            message.append ("|");
        }

        for (FragmentMessage fragmentMessage : mFragmentMessages)
        {
          if (fragmentMessage.Id == fullIdent)
          {
            // A changed fragment count discards the fragments received so far.
            if (fragmentMessage.Messages.length != fragmentCount)
              fragmentMessage.Messages = new String[ fragmentCount ];

            fragmentMessage.Messages[ fragmentNo - 1 ] = message.toString();
            fragmentMessage.UpdateTime = System.currentTimeMillis();

            String completeMessage = completeMessage (fragmentMessage);

            // The reassembled message is processed while LOCK is still held. Failures of its
            // returned future are logged.
            if (completeMessage != null)
              PortalMsgIn.processPna (completeMessage)
                .whenCompleteAsync(Logger.onFailedResult(TAG, "Reassembled PNA " + fullIdent + " failed"));

            return;
          }
        }

        FragmentMessage fragmentMessage = new FragmentMessage ();

        fragmentMessage.Id = fullIdent;
        fragmentMessage.Messages = new String[ fragmentCount ];

        fragmentMessage.Messages[fragmentNo - 1] = message.toString();
        fragmentMessage.UpdateTime               = System.currentTimeMillis();

        mFragmentMessages.add (fragmentMessage);
      }
    }

    private static void cleanup (int fullIdent)
    {
      synchronized (LOCK)
      {
        if (mFragmentMessages.isEmpty ())
          return;

        for (int j = mFragmentMessages.size() - 1; j >= 0; j--)
        {
          if (mFragmentMessages.get(j).Id == fullIdent)
            mFragmentMessages.remove(j);
          else if (mFragmentMessages.get(j).UpdateTime < System.currentTimeMillis() - TIMEOUT)
            mFragmentMessages.remove(j);
        }
      }
    }

    /**
     * Returns null until every slot is filled. Fragments are joined with no separator, so "1|ab"
     * and "c" become "PNA|7|1|1|1|abc|*".
     */
    private static String completeMessage (FragmentMessage msg)
    {
      int received = 0;

      for (int i = 0; i < msg.Messages.length; i++)
        if (msg.Messages[i] != null)
          received++;

      if (received != msg.Messages.length)
        return null;

      StringBuilder message = new StringBuilder ();

      message.append ("PNA|");
      message.append (msg.Id);
      message.append ("|");
      // The "1|1" marker makes processPna treat the result as unfragmented, so it does not loop
      // back into reassembly.
      message.append ("1|1|");

      for (int i = 0; i < msg.Messages.length; i++)
      {
        message.append (msg.Messages[i]);
      }

      message.append ("|*");

      return message.toString ();
    }
  }
}
