/*
 * Runs API requests through a three-stage Graph event pipeline: a prepare-cache stage, a request
 * stage that goes online or takes a master's result, and a cache-completion stage. YfRequest wraps
 * a future ApiRequest. When that future resolves, enqueueFlex runs the request's pre-processor,
 * starts the graph with the prepare event, and copies the graph result into the future it returns.
 * The post-processor then runs once that future completes. HandlerHolder maps every stage event
 * name, in both its prioritized and plain form, to one lazily created handler per stage. The
 * prepare and completion stages run on one named thread queue, while the request stage runs in a
 * pool group keyed by ApiExecutionContext.
 */
package de.belmeza.lib.apicache;

import android.content.Context;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.app.libyfapl.graph.ExecutableContextType;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.Triplet;
import de.belmeza.lib.common.virtual.fun.Completer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Internal helper running API requests through the {@link Graph} workflow.
 * <p>{@link YfRequest.PrepareCache} decides on cache usage and dispatches the request,
 * {@link YfRequest.RequestExecution} performs the online request (or takes the result of a master) and
 * {@link YfRequest.CacheCompleter} completes the cache entry and releases waiting buddies.</p>
 */
public class ApiProcessor {

	/**
	 * Tag passed to every ApiCore log call in this class.
	 */
	static final String TAG = "LibYfApi-Process";

	static final String API2_HASH_EMULATION_FLAG = "yf_api2_hash";

	/**
	 * Default timeouts in milliseconds. Each YfRequest copies them into its own fields, and the
	 * setters below can override them.
	 */
	static final int CONNECT_TIMEOUT = 5_000;
	static final int READ_TIMEOUT = 5_000;

	public static YfRequest request(ChainableFuture<ApiRequest> request) {

		return new YfRequest(request);
	}

	public static class YfRequest {

		private long mReadTimeout = READ_TIMEOUT;
		private long mConnectTimeout = CONNECT_TIMEOUT;

		private final ChainableFuture<ApiRequest> mRequest;

		private static final String API_QUEUE_NAME = "api.queue";

		private YfRequest(ChainableFuture<ApiRequest> request) {
			mRequest = request;
		}

		public enum CacheBypass {

			WAIT_FOR_RESULT,
			IMMEDIATELY_RETURN
		}

		/**
		 * The value is converted to milliseconds, for example (2, SECONDS) gives 2000. It is read
		 * only when enqueueFlex builds the configuration, so changing it after enqueuing has no
		 * effect on that request.
		 */
		public YfRequest setReadTimeout(long timeout, TimeUnit unit) {
			mReadTimeout = unit.toMillis(timeout);

			return this;
		}

		public YfRequest setConnectionTimeout(long timeout, TimeUnit unit) {
			mConnectTimeout = unit.toMillis(timeout);

			return this;
		}

		/**
		 * Each call returns a fresh holder, so handler instances are cached per holder and not
		 * shared between holders.
		 */
		static Graph.ILifecycleManager getGraphEventHolder() {
			return new HandlerHolder();
		}

		/**
		 * Auth connections always use the prioritized prepare event, whatever the bypass mode.
		 */
		public ChainableFuture<JSONObject> enqueue(Context ctx) {
			return enqueueFlex(ctx, null, CacheBypass.IMMEDIATELY_RETURN, true);
		}

		public ChainableFuture<JSONObject> enqueueWithCache(Context ctx, CacheTTL.CacheUsage usage) {
			return enqueueFlex(ctx, usage, CacheBypass.WAIT_FOR_RESULT, true);
		}

		public ChainableFuture<JSONObject> enqueueWithCache(Context ctx, CacheTTL.CacheUsage usage,
		        CacheBypass bypass) {
			return enqueueFlex(ctx, usage, bypass, true);
		}

		/**
		 * The background variant with WAIT_FOR_RESULT is the only combination that starts the
		 * non-prioritized event. A background call with IMMEDIATELY_RETURN is still prioritized.
		 */
		public ChainableFuture<JSONObject> enqueueBackground(Context ctx) {
			return enqueueFlex(ctx, null, CacheBypass.WAIT_FOR_RESULT, false);
		}

		public ChainableFuture<JSONObject> enqueueBackgroundWithCache(Context ctx, CacheTTL.CacheUsage usage) {
			return enqueueFlex(ctx, usage, CacheBypass.WAIT_FOR_RESULT, false);
		}

		public ChainableFuture<JSONObject> enqueueBackgroundWithCache(Context ctx, CacheTTL.CacheUsage usage,
		        CacheBypass bypass) {
			return enqueueFlex(ctx, usage, bypass, false);
		}

		//
		// IMPLEMENTATION
		//

		private ChainableFuture<JSONObject> enqueueFlex(Context ctx, CacheTTL.CacheUsage usage,
		        CacheBypass doSynchronize, boolean isAuthConnection) {

			// Timeouts are captured here, which fixes them for this run.
			final var configuration = new ApiNetwork.RequestConfiguration(ctx, usage, doSynchronize, mReadTimeout,
			        mConnectTimeout);

			// Prioritized when the bypass is IMMEDIATELY_RETURN or the connection is an auth
			// connection. Example: enqueueBackground passes WAIT_FOR_RESULT and false, so it gets
			// the plain event name.
			final var eventName = PrepareCache.event((doSynchronize == CacheBypass.IMMEDIATELY_RETURN) ||
														isAuthConnection);
			final var rv = ChainableFuture.<JSONObject>incompleteFuture();

			final var currentRequest = new AtomicReference<ApiRequest>(null);
			// Starts as true and is cleared only after callPreProcessor returns without throwing.
			final var requestFail = new AtomicBoolean(true);

			mRequest.whenCompleteAsync((req, thr) -> {
						if(null != req) {
							try {
								req.callPreProcessor();

								requestFail.set(false);
								// Set only after the pre-processor succeeds. If the pre-processor
								// throws, the completion callback below finds null and skips the
								// post-processor.
								currentRequest.set(req);

								final var localRv = Graph.instance()
								                         .start(JSONObject.class, eventName,
								                                Pair.create(configuration, req));

								// The listener unwraps the graph's failure cause, so callers see
								// the origin exception rather than a wrapper.
								localRv.addListener(() -> {
									try {
										rv.complete(localRv.get());
									}
									catch(Throwable e) {
										rv.completeExceptionally(ChainableFuture.extractOriginException(e));
									}
								}, ChainableFuture.de());

							}
							catch(Throwable t) {
								ApiCore.instance()
								       .logOut(TAG, IExLogger.LogLevel.ERROR, "enqueueFlex() failed on " +
								                                              "callPreProcessor", t);
								rv.completeExceptionally(ChainableFuture.extractOriginException(t));
							}
						}
						else {
							// The upstream request future failed. Its cause is logged and passed
							// on unchanged, and the graph is never started.
							final var t = ChainableFuture.extractOriginException(thr);

							ApiCore.instance()
							       .logOut(TAG, IExLogger.LogLevel.ERROR, "enqueueFlex() API data fetching failed", t);

							rv.completeExceptionally(t);
						}
					},
			                       ChainableFuture.de());

			// The caller receives the future chained after this callback. The post-processor is
			// told whether the request ran live and whether a live exception was recorded during
			// RequestExecution.
			return rv.whenCompleteAsync((Completer<JSONObject>) (rvJson, thr) -> {
						final var apiRequest = currentRequest.get();

						if((null != apiRequest)) {
							apiRequest.callPostProcessor(requestFail.get(), apiRequest.isLiveExecuted(),
							        thr, apiRequest.hasLiveException());
						}
					},
			                            ChainableFuture.de());
		}

		private static class HandlerHolder implements Graph.ILifecycleManager {

			private enum HandleOnEvent {

				PREPARE_CACHE,
				CALL_REQUEST,
				COMPLETE_CACHE;

				/**
				 * Builds a stage's handler together with its execution policy. PREPARE_CACHE and
				 * COMPLETE_CACHE share the named API queue, while CALL_REQUEST gets a special pool
				 * group.
				 */
				private Pair<IEventHandler<?>, Graph.ExecutableDescription> make() {

					switch(this) {
						case PREPARE_CACHE -> {
							return Pair.create(new PrepareCache(), new Graph.ExecutableDescription(
									ExecutableContextType.THREAD, API_QUEUE_NAME));
						}

						case CALL_REQUEST -> {
							return Pair.create(new RequestExecution(), new Graph.ExecutableDescription(
									ExecutableContextType.THREAD,
									QueuedExecutor.Pool.createSpecialGroup(ApiExecutionContext.class)));
						}

						case COMPLETE_CACHE -> {
							return Pair.create(new CacheCompleter(), new Graph.ExecutableDescription(
									ExecutableContextType.THREAD, API_QUEUE_NAME));
						}
					}

					// Reached only by a constant without a case above. All three current constants
					// return earlier.
					throw new IncompatibleClassChangeError();
				}
			}

			private final Map<String, HandleOnEvent> mRefs;

			private final Map<HandleOnEvent, Pair<IEventHandler<?>, Graph.ExecutableDescription>> mHandlers =
					new HashMap<>();


			private HandlerHolder() {

				// Map.of throws on duplicate keys, so this constructor depends on
				// makeHighPriorityName producing a name that differs from the plain one.
				mRefs = Map.of(PrepareCache.event(true), HandleOnEvent.PREPARE_CACHE,
						PrepareCache.event(false), HandleOnEvent.PREPARE_CACHE,

						RequestExecution.event(true), HandleOnEvent.CALL_REQUEST,
						RequestExecution.event(false), HandleOnEvent.CALL_REQUEST,

						CacheCompleter.event(true), HandleOnEvent.COMPLETE_CACHE,
						CacheCompleter.event(false), HandleOnEvent.COMPLETE_CACHE);
			}

			@Override
			public Pair<IEventHandler<?>, Graph.ExecutableDescription> isStillAlive(String event) {

				// Unknown events yield null. Both priority variants of a stage resolve to the same
				// cached handler instance, which is created on first lookup.
				final var id = mRefs.get(event);

				if(id != null) {
					var handler = mHandlers.get(id);

					if(null == handler) {
						mHandlers.put(id, handler = id.make());
					}

					return handler;
				}

				return null;
			}

			@Override
			public boolean addForAlive(String event, IEventHandler<?> handler,
			        Graph.ExecutableDescription executablePolicy) {

				// Rejects every registration. The set of handled events is fixed by mRefs.
				return false;
			}
		}

		static class PrepareCache extends IEventHandler<JSONObject> {

			private static final String EVENT_LO = "de.belmeza.lib.apicache.graph.event:prepare.cache";

			/**
			 * Every stage uses this same pattern of deriving the prioritized name, so a run keeps
			 * its priority across stages by testing the incoming eventName.
			 */
			static String event(boolean isPrioritized) {

				return isPrioritized ? Graph.makeHighPriorityName(EVENT_LO) : EVENT_LO;
			}

			@Override
			public JSONObject onEventProcessing(Graph.Completer<?> dispatcher, String eventName, Object data)
			        throws Throwable {

				if(data instanceof final Pair<?, ?> pair && pair.first instanceof final ApiNetwork.RequestConfiguration
				        configuration && pair.second instanceof final ApiRequest apiRequest) {

					// Auth requests get their consistency check before dispatch decides how the
					// request is handled.
					if(apiRequest instanceof final ApiRequest.AuthRequest prepareConsistent) {
						prepareConsistent.callConsistencyChecker();
					}

					// The returned step lists the operations to apply in order, plus the event
					// they target.
					final var step = configuration.dispatch(Graph.isPriorityName(eventName), apiRequest);

					JSONObject rvJson = null;

					for(var operation : step.next()) {
						switch(operation) {
							case PROPAGATE -> {
								// Forwards the configuration to the step's event within the
								// current graph run.
								propagate(dispatcher, Objects.requireNonNull(step.event()), configuration);
							}

							case EXECUTE -> {
								// Starts a separate graph run whose future is discarded, so this
								// handler does not wait for it.
								Graph.instance()
								     .start(JSONObject.class, Objects.requireNonNull(step.event()), configuration);
							}

							case DELIVER -> {
								// Only a DELIVER operation sets a return value. Without it, this
								// stage returns null.
								rvJson = configuration.slot().response();
							}
						}
					}

					return rvJson;
				}

				throw new IllegalArgumentException("Expected: Pair<RequestConfiguration, ApiRequest>, received: " +
				                                   ((data == null) ? "<NA>" : data.getClass().getName()));
			}
		}

		static class RequestExecution extends IEventHandler<JSONObject> {

			private static final String EVENT_LO = "de.belmeza.lib.apicache.graph.event:request";

			static String event(boolean isPrioritized) {

				return isPrioritized ? Graph.makeHighPriorityName(EVENT_LO) : EVENT_LO;
			}

			@Override
			public JSONObject onEventProcessing(Graph.Completer<?> dispatcher, String eventName, Object data)
			        throws Throwable {

				if(!(data instanceof ApiNetwork.RequestConfiguration configuration)) {
					throw new IllegalArgumentException("Expected: RequestConfiguration, received: " + ((data == null) ?
					                                                                                    "<NA>" :
					                                                                                    data.getClass()
					                                                                                        .getName()));
				}

				// Blocks until a master releases this request when it is registered as a buddy.
				// Otherwise it returns null at once.
				final var buddy = configuration.waitOnBuddyMaster();

				final Throwable liveException;
				final JSONObject json;

				if(null == buddy) { // not registered or master for request -> run api2 request

					// Timing starts before the debug delay, so any delay is included in the
					// recorded measurement.
					final var exec = System.nanoTime();

					if(configuration.request().getDebugDelay() > 0) {
						Thread.sleep(configuration.request().getDebugDelay());
					}

					JSONObject rvJson = null;
					Throwable rvEx = null;

					try {
						// Failures are captured rather than thrown, so a master still reaches the
						// completion stage and can release its buddies with the exception.
						rvJson = ApiNetwork.coreRequest(configuration);
					}
					catch(Throwable t) {
						rvEx = ChainableFuture.extractOriginException(t);
					}

					// Nanoseconds are converted to whole milliseconds with truncation, for example
					// 12_500_000 ns gives 12.
					final long deltaExec = (System.nanoTime() - exec) / 1_000_000;

					json = rvJson;
					liveException = rvEx;

					ApiExecutionContext.setMeasurement(deltaExec);

					ApiCore.instance()
					       .logOut(TAG, IExLogger.LogLevel.VERBOSE, "RequestExecution(" + configuration +
					                                                ") fetched result online", null);
				}
				else { // if registered -> master releases us buddies with its results
					json = buddy.first;
					liveException = buddy.second;

					ApiCore.instance()
					       .logOut(TAG, IExLogger.LogLevel.VERBOSE, "RequestExecution(" + configuration +
					                                                ") delivers result from master", null);
				}

				// Records the outcome on the request, which the post-processor later reads through
				// hasLiveException.
				configuration.request().setLiveException(liveException);

				// Buddies, and requests that have no cache slot and are not masters, end here. A
				// failure is rethrown; otherwise the JSON is set as the run's result.
				if(configuration.isBuddy() || (null == configuration.slot() && !configuration.isMaster())) {
					// buddies and zero caching requests going to finish up already here!

					if(null != liveException) {
						//noinspection ConstantConditions
						throw liveException;
					}

					setClearResult(dispatcher, json);
				}
				else {
					// Masters and cached requests hand the result and any exception to the
					// completion stage, with the priority kept from this event.
					propagate(dispatcher, CacheCompleter.event(Graph.isPriorityName(eventName)),
							Triplet.create(configuration, json, liveException));
				}

				return json;
			}
		}

		static class CacheCompleter extends IEventHandler<JSONObject> {

			private static final String EVENT_LO = "de.belmeza.lib.apicache.graph.event:io.cache";

			static String event(boolean isPrioritized) {

				return isPrioritized ? Graph.makeHighPriorityName(EVENT_LO) : EVENT_LO;
			}

			@Override
			public JSONObject onEventProcessing(Graph.Completer<?> dispatcher, String eventName, Object data)
			        throws Throwable {

				if(!(data instanceof Triplet<?, ?, ?> triplet && triplet.first instanceof final ApiNetwork.RequestConfiguration
				        configuration)) {
					throw new IllegalArgumentException(
							"Expected: Triplet<RequestConfiguration, JSONObject, Throwable>, received: " +
							((data == null) ? "<NA>" : data.getClass().getName()));
				}

				// The JSON and the exception may each be null, exactly as RequestExecution
				// produced them.
				JSONObject json = (JSONObject) triplet.second;
				Throwable liveEx = (Throwable) triplet.third;

				if(configuration.slot() != null) {
					// Lets the cache layer merge the live outcome with the slot. Requests without
					// a slot keep the raw values.
					json = ApiNetwork.cacheCompletion(json, liveEx, configuration);
				}

				//noinspection PointlessBooleanExpression,ConstantConditions
				if((null == json) && (null != configuration.slot()) &&
				   (configuration.slot().action() == Cache.Action.UPDATE)) {
					json = configuration.slot().response();
					liveEx = null;
				}
				else if(null == liveEx) {
					liveEx = null;
				}

				ApiCore.instance()
				       .logOut(TAG, IExLogger.LogLevel.DEBUG, "CacheCompleter(" + configuration + ")", null);

				// Buddies are released before any throw, so they receive the outcome even when
				// this master fails.
				configuration.propagateMasterResult(json, liveEx);

				if(null != liveEx) {
					//noinspection ConstantConditions
					throw liveEx;
				}

				// A null JSON with no exception completes the stage without setting a result.
				if(null != json) {
					setClearResult(dispatcher, json);
				}

				return json;

			}
		}
	}
}
