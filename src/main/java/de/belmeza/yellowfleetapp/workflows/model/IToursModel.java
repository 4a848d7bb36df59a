/*
 * Contract for a tours model that builds ToursDataContainer results asynchronously: for the next
 * step, for the current step with a scroll position and optional reload, and after a processing
 * response.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import de.belmeza.yellowfleetapp.async.ChainableFuture;

public interface IToursModel 
{
	ChainableFuture<ToursDataContainer> getViewContainerForNextStep(final Level.Info levelInfo);
	ChainableFuture<ToursDataContainer> getViewContainerForThisStep(final Level.Info levelInfo, final long scrollId, boolean forceReload);
	ChainableFuture<ToursDataContainer> getViewContainerAfterProcessing(final Level.Info levelInfo, final PResponse result);

  }
