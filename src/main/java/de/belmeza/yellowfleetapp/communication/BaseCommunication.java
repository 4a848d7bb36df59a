/*
 * Runs one network connection as a set of cooperating threads. A reader thread opens the
 * connection through the subclass's initialize(), reads the incoming bytes and feeds the resulting
 * pieces to an input queue. It starts three workers: an input worker that passes each line to
 * processIncomingMessage(), an output worker that writes queued OutData to the stream, and a gate
 * worker that sends one message at a time and, for counter-bearing ones, blocks until
 * notifyForAcknowledge() matches the counter. The workers share one first-error slot, and each of
 * the three calls requestShutdown() when it ends. Sentinel items from notifyExitFlags() unblock
 * the workers; serviceStop() may run only once per instance.
 */
package de.belmeza.yellowfleetapp.communication;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.cross.libtours.Tours;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.communication.event.ConnectionServiceShutdown;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.gps.GpsTracker;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.MessageQueueManager;
import de.belmeza.yellowfleetapp.messagequeue.YfPortalMessage;
import de.belmeza.yellowfleetapp.receiver.PowerManagementOptimization;
import de.belmeza.yellowfleetapp.tours.model.OrderObserver;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;
import de.belmeza.yellowfleetapp.utils.StreamBuffer;
import de.belmeza.yellowfleetapp.utils.YFErrorHandler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseCommunication {
    public static final String TAG = "TunnelCommunication";
    /**
     * Sentinel text. Put into the input queue it ends workerInput; stored as the code page of an
     * OutData it marks the output-queue sentinel.
     */
    private static final String EXIT_MARKER_THREAD = "#ANRY.1971#";
    /**
     * Default part size for OutData.write(). Content is written in pieces one character shorter
     * than this, so 2047 characters each.
     */
    private static final int MAX_OUTPUT_STREAM_BUFFER_SIZE = 2048;

    /**
     * Runs proc and reports whether it finished without error. InterruptedException passes through
     * so thread shutdown still works; any other Throwable is logged under message and turns into
     * false.
     */
    protected static boolean safeScope(@NonNull String message, @NonNull Executable proc) throws InterruptedException {
        try {
            proc.run();
            return true;
        } catch (InterruptedException e) {
            throw e;
        } catch (final Throwable t) {
            Logger.get().e(TAG, message, t);
            return false;
        }
    }

    public static String tag() {
        return TAG;
    }

    /**
     * Held weakly so the connection does not keep the service alive. When it has been collected,
     * workerRead does nothing and workerOutput fails at its requireNonNull.
     */
    private final WeakReference<ServiceBinding> mService;
    private final ConfigurationManager.Connection.Type mConnectionType;
    /**
     * Set once by requestShutdown() and never reset, so requestShutdownConnection() runs at most
     * once per instance, however many workers end.
     */
    private final AtomicBoolean mShutdownRequested = new AtomicBoolean(false);
    /**
     * Non-null once serviceStop() ran, so a second serviceStop() throws. workerRead reads it to
     * decide whether to skip the shutdown report or the no-connection toast.
     */
    private CommunicationService.TeardownRequest mTeardownRequest = null;
    private Thread mThreadRead = null;
    /**
     * Shared by all instances. It is set at the first serviceStart(), after each connection ends
     * and when the no-connection toast is shown, and measures the three-minute toast interval.
     */
    private static long gLastSuccessfullyConnectionTime = -1;
    private static final long NO_CONNECTION_NOTIFICATION_INTERVAL = TimeUnit.MINUTES.toMillis(3);

    /**
     * Write jobs drained by workerOutput; putCommandDirect() feeds it directly, bypassing the
     * gate.
     */
    private final BlockingQueue<OutData> mQueueOutput = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> mQueueInput = new LinkedBlockingQueue<>();

    /**
     * Outgoing messages handled strictly one at a time by workerMessageGate; a MessageContainer
     * with null payload is its sentinel.
     */
    private final BlockingQueue<MessageContainer> mSendQueue = new LinkedBlockingQueue<>();

    /**
     * The message the gate is waiting on. It is set before sending, so an acknowledgement arriving
     * right after the write still finds it; it is accessed under the lock below.
     */
    private final AtomicReference<MessageContainer> mWaitingMessage = new AtomicReference<>(null);
    private final ReentrantLock mWaitingMessageLock = new ReentrantLock();
    private final Condition mWaitingMessageCond = mWaitingMessageLock.newCondition();

    /**
     * GPS token held only while the device is charging; it is swapped by onPowerStateChanged().
     */
    private final AtomicReference<GpsTracker.Token> mToken = new AtomicReference<>(null);
    /**
     * Subscription id of the mobile network observer; 0 means not subscribed.
     */
    private long mNetworkMobileObserver = 0L;

    public interface ServiceBinding {
        void setConnectState(boolean state);
        void onCommunicationCompleted(long callId, @Nullable CommunicationService.TeardownRequest request, @NonNull BaseCommunication owner);
        boolean hasInternetConnection();
        Context appContext();
        void onKeepAliveResponse();
    }

    protected BaseCommunication(@NonNull ServiceBinding service, @NonNull ConfigurationManager.Connection.Type desired) {
        mService = new WeakReference<>(service);
        mConnectionType = desired;
    }

    /**
     * Only TCPIP has an implementation here; every other type gives null.
     */
    @Nullable
    static BaseCommunication newInstance(@NonNull ServiceBinding service, @NonNull ConfigurationManager.Connection.Type type) {
        if (ConfigurationManager.Connection.Type.TCPIP == type)
            return new TcpCommunication(service, type);

        return null;
    }

    /**
     * All connecting happens on the reader thread started here. The network observer is subscribed
     * only when no subscription exists yet.
     */
    void serviceStart() {
        if (gLastSuccessfullyConnectionTime == -1)
            gLastSuccessfullyConnectionTime = System.currentTimeMillis();

        if (0 == mNetworkMobileObserver)
            mNetworkMobileObserver = Flow.instance().subscribe(FlowEvent.MOBILE_NETWORK_STATE, this::onNetworkMobileChanged);

        mThreadRead = new Thread(this::workerRead, "BaseCon:read");
        mThreadRead.start();
    }

    /**
     * true moves the tunnel to RUNNING, false back to ESTABLISHING.
     */
    private void onNetworkMobileChanged(boolean state) {
        TunnelStateManager.instance().moveTo(state ? TunnelStateManager.States.RUNNING : TunnelStateManager.States.ESTABLISHING);
    }

    /**
     * Stopping order: the subclass closes the connection first so a blocking read returns, then
     * the reader is interrupted without waiting, and finally sentinels wake any worker blocked on
     * a queue. Joining and reporting are left to the reader thread. If the reader already ended,
     * only the request is stored.
     */
    void serviceStop(final CommunicationService.TeardownRequest request) {
        if (mTeardownRequest != null)
            throw new IllegalStateException("The connection was already closed.");

        if (0 != mNetworkMobileObserver) {
            Flow.instance().unsubscribe(mNetworkMobileObserver);
            mNetworkMobileObserver = 0L;
        }

        mTeardownRequest = request;

        final Thread readWorker = mThreadRead;
        mThreadRead = null;

        if (readWorker != null && readWorker.isAlive()) {
            // Here we request for a graceful shutdown.
            requestShutdown();
            destroyWorker(readWorker, false);
            // Sending the "exit marker/flag" to all embedded workers.
            notifyExitFlags();
        }
    }

    /**
     * Interrupts a live worker. With waitingForNormalEnding it also joins, swallowing any
     * exception from join so the caller's cleanup continues.
     */
    protected static void destroyWorker(@Nullable final Thread worker, boolean waitingForNormalEnding) {
        if (worker != null && worker.isAlive()) {
            worker.interrupt();
            // Optionally wait until the worker has finished.
            if (waitingForNormalEnding)
                try {
                    worker.join();
                } catch (Exception ignored) {
                }
        }
    }

    /**
     * For each of the three queues, pending items are discarded and exactly one sentinel is put,
     * so a worker blocked in take() wakes and ends. Failures are ignored so one queue cannot stop
     * the others being signalled.
     */
    private void notifyExitFlags() {
        try {
            final List<String> temp = new LinkedList<>();
            mQueueInput.drainTo(temp);
            mQueueInput.put(EXIT_MARKER_THREAD);
        } catch (Throwable ignored) {
        }

        try {
            final List<OutData> temp = new LinkedList<>();
            mQueueOutput.drainTo(temp);
            mQueueOutput.put(new OutData());
        } catch (Throwable ignored) {
        }

        try {
            final List<MessageContainer> temp = new LinkedList<>();
            mSendQueue.drainTo(temp);
            mSendQueue.put(new MessageContainer());
        } catch (Throwable ignored) {
        }
    }

    protected abstract void requestShutdownConnection() throws Exception;

    /**
     * Only the first caller passes the compareAndSet. Exceptions from the subclass are swallowed
     * since this runs during cleanup.
     */
    private void requestShutdown() {
        if (mShutdownRequested.compareAndSet(false, true))
            try {
                requestShutdownConnection();
            } catch (Exception ignored) {
            }
    }

    protected static class CradleNotConnectedException extends Exception {
    }

    /**
     * Throws only for the TCPIP type without internet. Used by the reader on a zero-byte read and
     * by the output worker before each item.
     */
    protected void checkInternetConnection(final ServiceBinding binding) throws InternetConnectionFailException {
        if (mConnectionType == ConfigurationManager.Connection.Type.TCPIP && !binding.hasInternetConnection())
            throw new InternetConnectionFailException();
    }

    /**
     * first is the input stream and second the output stream. close() closes both and ignores
     * errors, so the second is still closed when the first fails.
     */
    protected static class ClosableConnection extends Pair<InputStream, OutputStream>
            implements Closeable {
        protected ClosableConnection(@NonNull InputStream in, @NonNull OutputStream out) {
            super(in, out);
        }

        @Override
        public void close() {
            if (first != null)
                try {
                    first.close();
                } catch (Exception ignored) {
                }

            if (second != null)
                try {
                    second.close();
                } catch (Exception ignored) {
                }
        }
    }

    @Nullable
    protected abstract ClosableConnection initialize(
            @NonNull final ServiceBinding service) throws Throwable;

    protected ServiceBinding getService() {
        return mService.get();
    }

    /**
     * The item goes straight to the output worker, skipping deduplication and acknowledgement; the
     * returned future completes when write() finishes it.
     */
    protected Future<Void> putCommandDirect(@NonNull final OutData out) throws InterruptedException {
        mQueueOutput.put(out);
        return out.mSentCallback;
    }

    protected abstract long completeExceptional(@NonNull final ServiceBinding service, final Throwable tr);

    protected abstract long completeGracefully(@NonNull final ServiceBinding service);

    /**
     * Queued through the gate, so a command whose text carries a counter is sent only after the
     * previous counter-bearing message was acknowledged.
     */
    protected void putCommandForAck(final String command) throws InterruptedException {
        mSendQueue.put(new MessageContainer(command));
    }

    /**
     * Without a reason the caller's default is used; any failure gives one minute.
     */
    protected long calculatePossibleRestartInterval(final Throwable reason, final long defaultInterval) {
        return null == reason ? defaultInterval : TimeUnit.MINUTES.toMillis(1L);
    }

    /**
     * Acquires a token when charging and closes the previous one after the swap, so at most one
     * token is held. Calling it with false just releases the current one.
     */
    private void onPowerStateChanged(boolean state) throws IOException {
        GpsTracker.Token newToken = null;

        if (state) {
            newToken = GpsTracker.instance().acquire();
        }

        GpsTracker.Token prev = mToken.getAndSet(newToken);

        if (prev != null) {
            prev.close();
        }
    }

    /**
     * Empty hook for subclasses, called on each power save mode event while a connection is being
     * read.
     */
    protected void onPowerSaveModeChanged(PowerManagementOptimization.State state) {

    }

    ConfigurationManager.Connection.Type type() {
        return mConnectionType;
    }

    /**
     * Picks graceful or exceptional completion by whether an error was recorded. Any throwable
     * from the subclass gives 0 so the shutdown report is still sent.
     */
    private long completeChild(@NonNull final ServiceBinding service, @Nullable Throwable tr) {
        try {
            if (null == tr) return completeGracefully(service);
            return completeExceptional(service, tr);
        } catch (final Throwable ignore) {
            return 0L;
        }
    }

    /**
     * One run is one connection lifetime. Workers start only after initialize() returns, and the
     * read loop ends on interrupt, end of stream or error. Only then are the sentinels sent and
     * the workers joined, gate first.
     */
    @WorkerThread
    private void workerRead() {
        final BaseCommunication.ServiceBinding service = mService.get();

        if (null != service) {
            Logger.get().d(TAG, "is entering the queued state");

            final AtomicReference<Throwable> tr = new AtomicReference<>(null);
            // A null connection makes conn.second throw below before the workers start.
            // That is reported as an initialization failure.
            try (final ClosableConnection conn = initialize(service)) {
                final OutputStream output = conn.second;

                final Thread worker1 = new Thread(() -> workerInput(tr));
                worker1.setName("BaseCon:input");
                final Thread worker2 = new Thread(() -> workerOutput(output, tr));
                worker2.setName("BaseCon:output");
                final Thread worker3 = new Thread(() -> workerMessageGate(tr));
                worker3.setName("BaseCon:gate");

                worker1.start();
                worker2.start();
                worker3.start();

                // Power subscriptions live only while the stream is read. The finally block
                // removes them and releases the token on every exit path.
                final long notifier = Flow.instance().subscribe(FlowEvent.POWER_STATE, this::onPowerStateChanged);
                final long powerSubscription = Flow.instance().subscribe(FlowEvent.POWER_SAVE_MODE_STATE, this::onPowerSaveModeChanged);
                try {
                    // Applies the current charging state at once, since the subscription only
                    // reports later changes.
                    onPowerStateChanged(DeviceUtils.isCharging(service.appContext()));

                    final char CR = 0xD;
                    final char LF = 0xA;
                    final StreamBuffer fill = new StreamBuffer(1024, CR, LF);

                    int read;

                    while (true) {
                        if (Thread.interrupted())
                            throw new InterruptedException("The end: interrupt state was set.");

                        // A negative count means end of stream, which ends the loop like an
                        // interrupt, without recording an error.
                        read = conn.first.read(fill.toFill());

                        if (read < 0)
                            throw new InterruptedException("The end of input stream detected.");

                        // A zero-byte read adds nothing and only checks the internet, which ends
                        // the loop with an error when TCPIP has no internet.
                        if (read > 0)
                            fill.consume(read, mQueueInput::put); // Feeding the queue.
                        else
                            checkInternetConnection(service);
                    }
                } catch (final InterruptedException ignored) {
                } catch (final Throwable t) {
                    // First error wins: compareAndSet keeps an error a worker already recorded.
                    Logger.get().a(TAG, "connection failed", t);
                    tr.compareAndSet(null, t);
                } finally {
                    Flow.instance().unsubscribe(powerSubscription);
                    Flow.instance().unsubscribe(notifier);
                    try {
                        onPowerStateChanged(false);
                    } catch (Throwable ignored) {

                    }
                }

                // Recorded as the last connection time even when the loop ended on an error.
                gLastSuccessfullyConnectionTime = System.currentTimeMillis();
                Logger.get().d(TAG, "is leaving connectivity state", tr.get());
                // Sentinels wake workers blocked on their queues; destroyWorker then interrupts
                // and joins each one. The gate, which may block on a write that only the output
                // worker completes, is stopped first.
                notifyExitFlags();
                destroyWorker(worker3, true);
                destroyWorker(worker2, true);
                destroyWorker(worker1, true);
            } catch (Throwable ex) {
                // Reached when initialize() throws or returns null; the error is recorded unless a
                // worker already set one.
                Logger.get().a(TAG, "initializing failed", ex);
                tr.compareAndSet(null, ex);
            }

            // Reached on every exit path of the connection, failed or not.
            TunnelStateManager.instance().moveTo(TunnelStateManager.States.ESTABLISHING);
            Logger.get().d(TAG, "is leaving queued state: " + mTeardownRequest, tr.get());

            // ALL must be done?
            if (null != mTeardownRequest && mTeardownRequest == CommunicationService.TeardownRequest.EXIT)
                return;

            // A local copy of 'mTeardownRequest', since serviceStop() can change this attribute concurrently.
            final CommunicationService.TeardownRequest local = mTeardownRequest;

            // The no-connection toast is considered only for a failure that no teardown request
            // explains.
            if (tr.get() != null && null == local)
                handleFailedConnections();

            // completeChild runs only here, after the workers are joined. Its result travels with
            // the teardown request in the shutdown event data.
            final ConnectionServiceShutdown.Data out =
                    new ConnectionServiceShutdown.Data(service, completeChild(service, tr.get()), local, this);

            Graph.instance().start(Void.class, "yf.graph.event.comm.service.shutdown", out);
        }
    }

    /**
     * Text is trimmed and blank lines are skipped before reaching processIncomingMessage(). The
     * exit marker is recognised only after trimming, so surrounding whitespace does not hide it.
     */
    @WorkerThread
    private void workerInput(@NonNull final AtomicReference<Throwable> tr) {
        try {
            while (true) {
                if (Thread.interrupted())
                    throw new InterruptedException("The end: interrupt state was set.");

                final String msg = mQueueInput.take();
                final String trimmed = msg.trim();

                if (trimmed.isEmpty())
                    continue;

                if (trimmed.equals(EXIT_MARKER_THREAD))
                    throw new InterruptedException("The end: queue exit flag found.");

                processIncomingMessage(trimmed);
            }
        } catch (final InterruptedException ignored) {
        } catch (final Throwable t) {
            Logger.get().a(TAG, "workerInput(): failed", t);
            tr.compareAndSet(null, t);
        }

        // Any end of this worker, normal or failed, asks the subclass to close the connection,
        // which also ends the reader's loop.
        requestShutdown();
    }

    protected abstract void processIncomingMessage(@NonNull String message) throws InterruptedException;

    /**
     * One write job for the output worker. mSentCallback is the future returned by
     * putCommandDirect().
     */
    protected static class OutData {
        private final String mContent;
        private final boolean mFlush;
        private final int mPartSize;
        private final String mCodePage;
        private final ChainableFuture<Void> mSentCallback;

        private OutData(final String data, final boolean flush, final int partSize, final String codePage) {
            mContent = data;
            mFlush = flush;
            mPartSize = partSize;
            mCodePage = codePage;
            mSentCallback = ChainableFuture.incompleteFuture();
        }

        protected OutData(final String data, final boolean flush) {
            this(data, flush, MAX_OUTPUT_STREAM_BUFFER_SIZE, null);
        }

        /**
         * Sentinel constructor: null content, no flush, part size -1 and the exit marker as code
         * page; isExitMarker() checks all four.
         */
        private OutData() {
            this(null, false, -1, EXIT_MARKER_THREAD);
        }

        private boolean isExitMarker() {
            return null == mContent && !mFlush && -1 == mPartSize &&
                    null != mCodePage && mCodePage.equals(EXIT_MARKER_THREAD);
        }

        /**
         * Writes nothing for null or empty content. Example with size 2048 and 5000 characters:
         * the loop writes 2047, leaving 2953, then 2047, leaving 906, and the remainder writes
         * 906. Without a code page, getBytes() uses the platform default charset.
         */
        private void write(@NonNull final OutputStream out) throws Exception {

            if (mContent != null && !mContent.isEmpty()) {
                try {
                    String part;
                    String rest = mContent;

                    while (rest.length() >= mPartSize) {
                        part = rest.substring(0, mPartSize - 1);
                        rest = rest.substring(part.length());
                        if (null != mCodePage && !mCodePage.isEmpty())
                            out.write(part.getBytes(mCodePage));
                        else
                            out.write(part.getBytes());
                    }

                    if (rest.length() > 0) {
                        if (null != mCodePage && !mCodePage.isEmpty())
                            out.write(rest.getBytes(mCodePage));
                        else
                            out.write(rest.getBytes());
                    }

                    // The callback completes only after the writes and the optional flush.
                    if (mFlush) out.flush();

                    mSentCallback.complete(null);
                } catch (final IOException ex) {
                    mSentCallback.completeExceptionally(ex);
                    throw ex;
                } catch (Throwable ex) {
                    mSentCallback.completeExceptionally(ex);
                    YFErrorHandler.handleError(ex, 3005);

                    Logger.get().a(TAG, "Writing to network stream.", ex);
                }
            }
        }
    }

    /**
     * The internet check comes before the exit-marker test, so a lost internet connection ends
     * this worker with an error even while it is being stopped.
     */
    @WorkerThread
    private void workerOutput(
            @NonNull final OutputStream out,
            @NonNull final AtomicReference<Throwable> tr) {

        try {
            final ServiceBinding service = Objects.requireNonNull(mService.get());
            while (true) {
                if (Thread.interrupted())
                    throw new InterruptedException("The end: interrupt state was set.");

                final OutData data = mQueueOutput.take();

                checkInternetConnection(service);

                if (data.isExitMarker())
                    throw new InterruptedException("The end: queue exit flag found.");

                data.write(out);
            }
        } catch (final InterruptedException ignored) {
        } catch (final Throwable t) {
            Logger.get().a(TAG, "workerOutput(): failed", t);
            tr.compareAndSet(null, t);
        }

        requestShutdown();
    }

    /**
     * Outgoing message for the gate. mYfCounter -1 means no acknowledgement is expected; mUri is
     * set only for messages whose database rows are updated on send.
     */
    protected static class MessageContainer {
        final String mPayload;
        final Uri mUri;
        final int mMsgId;
        final int mYfCounter;

        private MessageContainer() {
            mPayload = null;
            mYfCounter = -1;
            mMsgId = -1;
            mUri = null;
        }

        MessageContainer(@NonNull final YfPortalMessage message) {
            mPayload = message.compile();
            mYfCounter = message.getYfCounter();
            mMsgId = message.getMessageId();
            mUri = message.getContentUri();
        }

        /**
         * The counter is read from the text. For "&YFA" payloads it is the five characters at
         * index 22 to 26; for "&YFR00028…&YFE" payloads it is the five before the final "&YFE", so
         * "…00042&YFE" gives 42. Non-digit text makes parseInt throw NumberFormatException to the
         * caller.
         */
        MessageContainer(@NonNull final String content) {
            mPayload = content;
            mUri = null;
            mMsgId = 0;

            if (content.startsWith("&YFA"))
                mYfCounter = Integer.parseInt(content.substring(22, 27));
            else if (content.startsWith("&YFR00028") && content.endsWith("&YFE")) {
                final int end = content.lastIndexOf("&YFE");
                mYfCounter = Integer.parseInt(content.substring(end - 5, end));
            } else
                mYfCounter = -1;
        }

        boolean isValid() {
            return !mPayload.isEmpty();
        }

        /**
         * true whenever a counter was parsed, which includes keep-alive payloads, so they also
         * wait for acknowledgement.
         */
        boolean isYfa() {
            return -1 != mYfCounter;
        }

        boolean isKeepAlive() {
            return mPayload.startsWith("&YFR00028") && mPayload.endsWith("&YFE");
        }

        boolean isDbContent() {
            return null != mUri;
        }

        private boolean isExitMarker() {
            return null == mPayload;
        }

        /**
         * A message without a counter never matches, not even for yfNumber -1.
         */
        boolean compare(final int yfNumber) {
            if (-1 == mYfCounter)
                return false;
            return mYfCounter == yfNumber;
        }

        @NonNull
        public String toString() {
            return -1 == mYfCounter ? "NON-Ref" : "YFA/YFR ID: " + mYfCounter;
        }
    }

    @NonNull
    protected abstract OutData prepareMessageAsString(@NonNull String message);

    /**
     * Messages come from the global queue, appended initially and on each GLOBAL_MESSAGE_ADDED,
     * and from serial messages. Serial input is one pending message or, if none is pending, later
     * additions. Each message is sent and, if it carries a counter, acknowledged before the next
     * is taken.
     */
    private void workerMessageGate(@NonNull final AtomicReference<Throwable> tr) {
        final AtomicLong notifyLog = new AtomicLong(0L);
        final AtomicLong notifySerial = new AtomicLong(0L);

        try {
            // Wraps work run from Flow callbacks, whose failures cannot reach this thread. The
            // error is recorded and the send queue is replaced by the sentinel, ending the loop.
            final Consumer<Executable> ignore = executable -> {
                try {
                    executable.run();
                } catch (Throwable t) {
                    try {
                        final List<MessageContainer> temp = new LinkedList<>();
                        mSendQueue.drainTo(temp);
                        mSendQueue.put(new MessageContainer());
                    } catch (Throwable ignored) {
                    }
                    tr.compareAndSet(null, t);
                }
            };

            notifyLog.set(Flow.instance().subscribe(FlowEvent.GLOBAL_MESSAGE_ADDED, empty -> ignore.consume(()-> appendFromGlobalQueue(mSendQueue, false))));
            appendFromGlobalQueue(mSendQueue, true);

            final Consumer<String> movePendingSerial = payload -> ignore.consume(() -> mSendQueue.put(new MessageContainer(payload)));

            MessageQueueManager.SerialMessage.instance().getPending(pending -> {
                if (null != pending)
                    movePendingSerial.consume(pending);
                else
                    notifySerial.set(Flow.instance().subscribe(FlowEvent.GLOBAL_MESSAGE_SERIAL_ADD, movePendingSerial));
            });

            // Counters of acknowledged non-keep-alive messages for this connection only; a repeat
            // is dropped by checkAlreadySent().
            final Set<Integer> cache = new HashSet<>();

            while (true) {
                if (Thread.interrupted())
                    throw new InterruptedException("The end: interrupt state was set.");

                final MessageContainer current = mSendQueue.take();

                if (current.isExitMarker())
                    throw new InterruptedException("The end: the end marker was found.");

                // A failure recorded by another worker or a Flow callback ends the gate with that
                // same error.
                if (tr.get() != null)
                    throw tr.get();

                if (!checkAlreadySent(current, cache))
                    continue;

                final boolean ref = current.isYfa();

                // Registered before the write so a fast acknowledgement can be matched. A leftover
                // waiting message means sends are out of step, and the gate ends with an error.
                if (ref && !mWaitingMessage.compareAndSet(null, current))
                    throw new IllegalStateException("Not completed waiting message found.");

                final OutData out = prepareMessageAsString(current.mPayload);
                // Blocks until the output worker wrote the item; a failed write surfaces from
                // get() as an ExecutionException and ends the gate.
                putCommandDirect(out).get(); // Make sure that the message was sent!

                makeMessageSent(current);

                // Toggling the receiver to wait for a confirmation.
                if (ref) {
                    waitForAck();
                    makeMessageAck(current);
                }

                // Mark this non-KeepAlive message as successfully sent.
                if (current.isYfa() && !current.isKeepAlive())
                    cache.add(current.mYfCounter);
            }
        } catch (final InterruptedException ignored) {
        } catch (final Throwable t) {
            Logger.get().a(TAG, "workerMessageGate() failed", t);
            tr.compareAndSet(null, t);
        } finally {
            // Either id is still 0 when its subscription was never made.
            Flow.instance()
                    .unsubscribe(notifyLog.get())
                    .unsubscribe(notifySerial.get());
        }

        requestShutdown();
    }

    /**
     * Returns false only for a counter-bearing, non-keep-alive message whose counter is already
     * cached. Messages without a counter and keep-alives always pass; keep-alives are logged.
     */
    private static boolean checkAlreadySent(@NonNull final MessageContainer message, @NonNull Set<Integer> cache) {
        if (!message.isYfa() || message.isKeepAlive()) {
            if (Logger.get().isEnabled() && message.isYfa() && message.isKeepAlive())
                Logger.get().i(TAG, "KeepAlive(" + message.mYfCounter + ") excluded");
        } else if (cache.contains(message.mYfCounter)) {
            Logger.get().w(TAG, "Already sent message [" + message + "] -> ignored");
            return false;
        }
        return true;
    }

    protected abstract void appendFromGlobalQueue(@NonNull final BlockingQueue<MessageContainer> output, final boolean initial) throws Exception;

    /**
     * Only database-backed messages are updated: the row with mMsgId under mUri gets status SENT
     * and the current time. A collected service throws NullPointerException into the gate, ending
     * it.
     */
    private void makeMessageSent(@NonNull MessageContainer container) {
        if (container.isDbContent()) {
            final ContentValues values = new ContentValues();
            values.put("updatetime", System.currentTimeMillis());
            values.put("status", MSG_STATE.STATUS_SENT.toDB());

            final int ret = Objects.requireNonNull(getService()).appContext().getContentResolver().update(
                    Objects.requireNonNull(container.mUri), values, "_id = ? ",
                    new String[]{String.valueOf(container.mMsgId)});

            Logger.get().d(TAG, "makeMessageSent(" + container + ") -> SENT: " + ret);
        } else {
            Logger.get().d(TAG, "makeMessageSent(" + container + ") -> is not db-aware");
        }
    }

    /**
     * Runs only after setAcknowledge reports rows for the counter and the send-final-state setting
     * is on. If the payload has a "/D1:PNA|" field list, nothing happens when the third field is
     * not "663". A ninth field marking the tour transmission as finished is only logged; otherwise
     * the tour final-state check runs asynchronously on the tour executor.
     */
    private void makeMessageAck(@NonNull MessageContainer container) {

        if (container.isDbContent() && container.isYfa()) {
            final int ret = MessageQueueManager.setAcknowledge(container.mYfCounter);
            Logger.get().d(TAG, "makeMessageAck(" + container + ") -> ACK for " + ret);

            if (ret > 0 && null != container.mPayload && !container.mPayload.isBlank()) {
                int pos = ConfigurationManager.Order.getSendFinalState() ? container.mPayload.indexOf("/D1:PNA|") : -1;
                if (pos > 0) {
                    // Fields start nine characters after the marker's index and exclude the
                    // payload's last four characters; they are split on "|".
                    String[] args = container.mPayload.substring(pos + 9, container.mPayload.length() - 4).split("\\|");
                    if (args.length < 3 || !args[2].equals("663"))
                        return;

                    if (args.length > 8 && args[8].equals("system:tour_transmission_finished")) {
                        // This is the FINAL STATE, so stop the processing.
                        Logger.get().d("CrossTour-FinalState", "PNA 663 as FINAL STATE");
                    } else {
                        Logger.get().i("CrossTour-FinalState", "PNA 663 acknowledged, check final states");
                        ChainableFuture.runAsync(
                                () -> Tours.Companion.shared().checkFinalState(),
                                OrderObserver.tourExecutableCtx());
                    }
                }
            }
        }
    }

    /**
     * Waits in 90-second slices until notifyForAcknowledge() clears mWaitingMessage; a slice
     * ending without a signal throws TimeoutException, ending the gate. The finally clears the
     * waiting message on every exit, so the next counter-bearing message can register.
     */
    private void waitForAck() throws Exception {
        mWaitingMessageLock.lockInterruptibly();
        try {
            while (mWaitingMessage.get() != null)
                if (!mWaitingMessageCond.await(90L, TimeUnit.SECONDS))
                    throw new TimeoutException("The YF gateway is probably down.");
        } finally {
            mWaitingMessage.set(null);
            mWaitingMessageLock.unlock();
        }
    }

    /**
     * Clears the waiting message and signals only when it matches yfCounter; otherwise it restores
     * the message and returns false. It also returns false when nothing is awaited.
     */
    protected boolean notifyForAcknowledge(final int yfCounter) throws InterruptedException {
        mWaitingMessageLock.lockInterruptibly();
        try {
            final MessageContainer local = mWaitingMessage.getAndSet(null);

            if (null != local) {
                if (local.compare(yfCounter)) {
                    Logger.get().d(TAG, "notifyForAcknowledge(" + yfCounter + ")");
                    mWaitingMessageCond.signal();
                    return true;
                }

                mWaitingMessage.set(local);
            }

            return false;
        } finally {
            mWaitingMessageLock.unlock();
        }
    }

    /**
     * Shows the toast at most once per three minutes, and only in the foreground. Example: with
     * last time t0, a failure at t0+2 min does nothing, while one at t0+4 min resets the time to
     * now and toasts. The reset happens even when the app is in the background.
     */
    private void handleFailedConnections() {
        if (System.currentTimeMillis() - gLastSuccessfullyConnectionTime > NO_CONNECTION_NOTIFICATION_INTERVAL) {
            gLastSuccessfullyConnectionTime = System.currentTimeMillis();
            if (AppUtils.ForegroundDetector.instance().isInForeground())
                AppUtils.toast(R.string.connection_not_available, 17, true);
        }
    }
}
