package de.belmeza.app.libyfapl.graph;

/**
 * A thrown Throwable fails the whole event chain. The returned value is the chain's result only if
 * it comes from the last outstanding run and matches the class given to start.
 */
public abstract class IEventHandler<T>
{
   /**
    * Main processing dispatcher
    *
    * @param completer use this to send results of the calculation
    * @param event     the event, which invoked the processing
    * @param data      parameters info
    */
   public abstract T onEventProcessing(Graph.Completer<?> completer, String event, Object data) throws Throwable;

   /**
    * Propagates the given event to its handler, sharing the completer of the current event
    * @param completer the completer instance from the event to be propagated
    * @param eventId the target event
    * @param data optional data available
    * @throws Throwable the assignment did not complete sucessfully
    */
   protected void propagate(Graph.Completer<?> completer, String eventId, Object data) throws Throwable
   {
      // The target handler must resolve now. Otherwise this throws into the current run.
      Graph.instance().propagate(completer, eventId, data);
   }


   /**
    * Attempts to set a data to be the actual result of the final answer of the chain of events
    * @param completer the completer instance from the inherited processing
    * @param data the data to be set as result of the execution. Only the first value set is kept;
    *             it overrides the regular result of the chain.
    */
   protected void setClearResult(Graph.Completer<?> completer, T data)
   {
      completer.setClearResult(data);
   }
}
