/*
 * Keeps one TCP connection to the portal gateway inside BaseCommunication's lifecycle. initialize
 * opens the socket, publishes the connected state and sends a greeting. It then starts data sync
 * and uploads and a one-minute timer that sends ETA position reports, keep-alives and a limited
 * resend request. Incoming &YFM/&YFR lines are acknowledgements: each releases a waiting sender or
 * marks a queue entry. Incoming &YFC commands are stored, acknowledged and executed on a separate
 * queued thread. Outgoing traffic and incoming commands reset the shared idle counter that drives
 * keep-alives. Completion stops the timer, releases the GPS token, closes the socket and returns
 * the restart delay.
 */
package de.belmeza.yellowfleetapp.communication;

import android.content.ContentValues;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.gps.GpsTracker;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationManager;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.exceptions.ConnectionFailException;
import de.belmeza.yellowfleetapp.exceptions.ImeiChangedException;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.MessageQueueManager;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.messagequeue.YfPortalMessage;
import de.belmeza.yellowfleetapp.navigator.EtaManager;
import de.belmeza.yellowfleetapp.receiver.PowerManagementOptimization;
import de.belmeza.yellowfleetapp.subcontractor.SCSession;
import de.belmeza.yellowfleetapp.upload.UploadManager;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class TcpCommunication extends BaseCommunication
{
    private static final String TAG                  = "TunnelCommunication";
    private static final String SAFELY_YFC_THREAD    = "tcp.yfc.safe";
    /**
     * Counted in one-minute timer ticks: a keep-alive goes out after three ticks without any reset
     * of mKeepAliveIdle.
     */
    private static final long   KEEP_ALIVE_INTERVAL  = 3L;
    /**
     * Number of resend requests (PNA 17) allowed before the counter has to wait for
     * UNSAFE_RETRY_INTERVAL to pass.
     */
    private static final int    RETRY_UNSAFE_PNA     = 10;
    /**
     * Static, so the driver table is cleared only on the first successful initialize of the
     * process, not on every reconnect.
     */
    private static       boolean   gFirstStartApplication  = true;
    /**
     * Shared across connections and decremented once per connection by the timer. Example: the
     * values 10 down to 1 each send a request, while 0 and below send nothing until the counter is
     * refilled.
     */
    private static final  AtomicInteger gUnsafeResendCounter = new AtomicInteger(RETRY_UNSAFE_PNA);
    private static final long    UNSAFE_RETRY_INTERVAL  = TimeUnit.HOURS.toMillis(1L);
    /**
     * Time of the first request in the current round, set when the counter read is exactly
     * RETRY_UNSAFE_PNA.
     */
    private static final AtomicLong gUnsafeFirstStart = new AtomicLong(0L);
    /**
     * Volatile because the incoming-message path writes it and the timer thread reads it. It is
     * true after a failed YFC scope, which holds back the resend request until a YFC is handled
     * without failure.
     */
    private static volatile boolean  gUnsafeYfcHandling  = false;

    private Socket mSocket;
    /**
     * Stays true unless completeExceptional runs; while true, completeGracefully returns 0 instead
     * of the computed interval.
     */
    private boolean mGracefullyClosing = true;
    /**
     * Delay handed back for a restart, recalculated after each failure by
     * calculatePossibleRestartInterval.
     */
    private long    mRestartInterval   = TimeUnit.MINUTES.toMillis(2L); // by default 2 Minutes
    private String  mImei, mEncryptedImei;
    private final Timer mSendEtaTimer  = new Timer("tm.TCP.ETA.send");
    /**
     * Minutes since the last activity: the timer increments it, and outgoing sends, YFC receipt
     * and ETA reports reset it.
     */
    private final AtomicInteger mKeepAliveIdle = new AtomicInteger(0);

    /**
     * Holds the GPS tracker token acquired for the latest ETA report, so it stays open until the
     * next ETA cycle or completeGracefully closes it.
     */
    private final AtomicReference<GpsTracker.Token> mGpsTracker = new AtomicReference<>(null);


     /*  =========================================================================================
             Implementation of "BaseCommunication"
        ========================================================================================= */
    protected TcpCommunication(final ServiceBinding aService, final ConfigurationManager.Connection.Type aConnectionType)
    { super(aService, aConnectionType); }

    @Override
    protected ClosableConnection initialize(final ServiceBinding aService) throws Throwable
    {
        // Runs before the socket exists, so no YFC arriving on the new connection can be touched
        // by the clean-up.
        SafelyYfc.cleanUp();

        checkInternetConnection(aService);
        // connectToGateway wraps every failure in ConnectionFailException, so nothing below runs
        // without an open socket.
        final ClosableConnection connection = connectToGateway();

        Logger.get().d(TAG, "initialize() Connection ok.");
        Flow.instance().publish(FlowEvent.MOBILE_NETWORK_STATE, true);

        aService.setConnectState(true);
        CommunicationService.setConnectStateMobileNetwork(true, aService.appContext());

        // The greeting (portal message 0 with the current GPS point) is queued before sync and
        // uploads queue their own messages.
        sendGreetingMessage();
        if (gFirstStartApplication)
        {
            gFirstStartApplication = false;
            SynchronisationManager.resetDB("driver");
            Logger.get().d(TAG, "Driver table was cleared on re-sync at the app start.");
        }
        YellowFleetApp.synchronizeData();
        UploadManager.instance().process();
        // The periodic tasks start last, after the connection state and greeting are in place.
        timedMessages();

        return (connection);
    }

    private void timedMessages()
    {
        /* --------------------------------------------------------------------------
         * Okay, here the timer here is used for following:
         *    -> send ETA request
         *    -> send Keep-Alive
         * -------------------------------------------------------------------------- */
        final AtomicLong    lastSendEta    = new AtomicLong(0L);
        // False while an ETA send runs asynchronously, so a slow GPS fix never overlaps with a
        // second report.
        final AtomicBoolean etaProceed     = new AtomicBoolean(true);
        // Lets the resend request be consumed at most once per timedMessages call, i.e. once per
        // connection.
        final AtomicBoolean resetSentYFC   = new AtomicBoolean(true);
        // Starts at -1 so the first keep-alive id comes out as 0 and is mapped to 1; ids then
        // cycle from 1 to 99.
        final AtomicInteger lastKeepAlive  = new AtomicInteger(-1);
        // Counts qualifying ticks without an ETA; every third one re-binds the navigator.
        final AtomicInteger retryNavugator = new AtomicInteger(0);

        mKeepAliveIdle.set(0);
        mSendEtaTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Every failure is caught because an exception escaping a TimerTask ends the Timer
                // thread and stops all later ticks.
                try
                {
                    // Short-circuit order matters: while gUnsafeYfcHandling is true the flag is
                    // not consumed, so the request is retried on a later tick.
                    if ((!gUnsafeYfcHandling) && resetSentYFC.compareAndSet(true, false))
                    {
                        final long now     = System.currentTimeMillis();
                        final int  counter = gUnsafeResendCounter.getAndDecrement();

                        if (counter > 0)
                        {
                            // First request of a round: its time is stored so the hour-long wait
                            // is measured from it.
                            if (counter == RETRY_UNSAFE_PNA)
                            {
                                gUnsafeFirstStart.set(now);
                            }
                            PNAProcessor.number(17).handle();
                            Logger.get().i(TAG, "PNA to resend messages was sent.. " + counter);
                        }
                        else
                        if ((now - gUnsafeFirstStart.get()) > UNSAFE_RETRY_INTERVAL)
                        { // Give the resend another try after the retry interval
                            // Example: after ten requests the counter is at or below 0. Once more
                            // than an hour has passed since gUnsafeFirstStart it is refilled, and
                            // the next connection sends again.
                            gUnsafeResendCounter.set(RETRY_UNSAFE_PNA);
                        }
                    }

                    final long nowMs      = System.currentTimeMillis();
                    final long sendAgeSec = nowMs - lastSendEta.get();

                    // sendAgeSec is in milliseconds and is compared with 270 seconds. lastSendEta
                    // starts at 0, so the first tick qualifies. While no ETA exists lastSendEta
                    // stays unchanged, so this branch runs every minute.
                    if (etaProceed.get() && (sendAgeSec >= TimeUnit.SECONDS.toMillis(270L)))
                    {
                        // Takes the previous report's token out of the field; it is closed below,
                        // after a new token, if any, has been acquired.
                        final GpsTracker.Token gpsToken = mGpsTracker.getAndSet(null);

                        if (EtaManager.get().getEta() != null)
                        {
                            etaProceed.set(false);
                            mKeepAliveIdle.set(0);
                            final GpsTracker.Token tracker = GpsTracker.instance().acquire();
                            // The fix is requested here but only waited for inside the async task,
                            // which keeps the timer thread free.
                            final ChainableFuture<GpsPoint> future = tracker.now(false);

                            // sending command must be async
                            ChainableFuture.runAsync(() ->
                            {
                                GpsPoint point = null;

                                // A navigator position is preferred; only when it yields null does
                                // the task wait on the tracker future.
                                if (Navigator.get().canProduceGpsPosition())
                                {
                                    point = GpsTracker.instance().setAssistantLocation(
                                            Navigator.get().getActualGpsPosition(TimeUnit.MINUTES.toMillis(5L)));
                                }
                                if (point == null)
                                {
                                    // A failed or interrupted fix leaves point null, and the
                                    // tracker's current position is used instead.
                                    try
                                    { point = future.get(); }
                                    catch (final Throwable ex)
                                    {}
                                }
                                else Logger.get().d(TAG, "Navigator " + Navigator.get().navigatorName()
                                                                +" returns valid GPS velocity: " + (point.getSpeed() * 3.6));

                                // Portal message 101 carries the position and falls back to
                                // GpsTracker.instance().now() when neither source produced a
                                // point.
                                final String cmd = YfPortalMessage.compile(101, mImei, "",
                                                                            (point == null) ? GpsTracker.instance().now() : point);

                                putCommandForAck(cmd + "\r\n");
                                // The time is taken after queueing, so the next report waits 270 s
                                // from this send; setting etaProceed back to true re-enables the
                                // branch.
                                lastSendEta.set(System.currentTimeMillis());
                                etaProceed.set(true);
                            });
                            // Stores the new token so it stays open; a token found here was stored
                            // after the getAndSet above, and it is closed.
                            final GpsTracker.Token oldTracker = mGpsTracker.getAndSet(tracker);
                            if (oldTracker != null)
                            { oldTracker.close(); }
                        }
                        else
                        if (retryNavugator.incrementAndGet() == 3)
                        {
                            // With no ETA this count reaches 3 on every third qualifying tick,
                            // about every three minutes. The re-bind runs on the UI thread and
                            // failures are only logged.
                            retryNavugator.set(0);
                            ChainableFuture
                              .runAsyncUI(TcpCommunication::reBindNavigator)
                              .whenCompleteAsync(Logger.onFailedResult("Navigator", "Re-bind failed"));
                        }

                        if (gpsToken != null)
                        {
                            gpsToken.close();
                        }
                    }
                    // Example: with no resets, ticks at 1, 2 and 3 minutes give 1, 2 and 3, so a
                    // keep-alive goes out at minute 3 and counting restarts.
                    if (mKeepAliveIdle.incrementAndGet() == KEEP_ALIVE_INTERVAL)
                    {
                        mKeepAliveIdle.set(0);

                        int lastId = lastKeepAlive.get();
                        // Example: -1 becomes 0, which is replaced by 1; 99 becomes 100 % 100 = 0,
                        // which is also replaced by 1.
                        lastId = ((++lastId) % 100);
                        if (lastId == 0)
                        {
                            lastId = 1;
                        }
                        lastKeepAlive.set(lastId);
                        Logger.get().d(TAG, "Keep Alive: " + lastId);

                        // Keep-alive frame: fixed header, encrypted IMEI, five-digit zero-padded
                        // id and trailer, sent without the CRLF the portal messages carry.
                        final String cmd = "&YFR00028" + mEncryptedImei +
                                            String.format(YellowFleetApp.PortalMassageLocale, "%05d", lastId) + "&YFE";
                        putCommandForAck(cmd);
                        Flow.instance().publish(FlowEvent.GLOBAL_MESSAGE_ADDED, null); // a message was added, notify listeners
                    }
                }
                catch (final Throwable ex)
                {}
            }
        }, TimeUnit.MINUTES.toMillis(1L), TimeUnit.MINUTES.toMillis(1L));
    }

    private static void reBindNavigator()
    {
        /* ---------------------------------------------------------------------------------------
         * Re-check the binding to the navigator while the app is not in foreground.
         * --------------------------------------------------------------------------------------- */
        if ( ! AppUtils.ForegroundDetector.instance().isInForeground())
        { Navigator.get().recheckBindingOnIdle(); }
    }

    private void resetKeepAliveIdle()
    {
       // getAndSet reads and clears in one step, so a concurrent timer increment is either logged
       // here or counted after the reset.
       final int idle = mKeepAliveIdle.getAndSet(0);
       if (idle > 0)
       { Logger.get().d(TAG, "Keep Alive idle counter reset from " + idle); }
    }

    @Override
    protected void onPowerSaveModeChanged(final PowerManagementOptimization.State active)
    {
        final ServiceBinding binding = getService();

        if (binding != null) {
            // The warning appears only when power saving is ON and the device is not charging;
            // without a bound service nothing happens.
            if (active == PowerManagementOptimization.State.ON && !DeviceUtils.isCharging(binding.appContext()))
                PowerManagementOptimization.showSaveModeWarning();
        }
    }

    @Override
    protected void requestShutdownConnection() throws IOException
    {
        // Shutting down input makes a pending read on the socket return end of stream while the
        // socket stays open; completeGracefully closes it.
        if (mSocket != null)
            mSocket.shutdownInput();
    }

    private void sendGreetingMessage() throws InterruptedException
    {
        final String greetingMessage = YfPortalMessage.compile(0, mImei, "", GpsTracker.instance().now());
        // CRLF terminates the greeting as a line, like the ETA report.
        final String constructed     = greetingMessage + "\r\n";
        putCommandForAck(constructed);
    }

    @Override
    protected void processIncomingMessage(final String aMessage) throws InterruptedException
    {
        if (aMessage.startsWith("&YFM") || aMessage.startsWith("&YFR"))
        {
            final boolean isYfm = aMessage.startsWith("&YFM");
            safeScope("processIncomingMessage() YFM", () ->
            {
                /* --------------------------------------------------------------------------
                 *  Message parsing is placed in a protected scope as crash protection.
                 * -------------------------------------------------------------------------- */
                final String ackCounter  = (isYfm) ? aMessage.substring(4, 9) : aMessage.substring(9, 14);
                // The counter has five digits: for &YFM it follows the four-character tag, for
                // &YFR it sits at 9 to 14. A malformed or short line throws inside safeScope and
                // is dropped. Example: "&YFM00042..." gives 42.
                final int    ackCounterInt = Integer.parseInt(ackCounter);

                // A counter of 0 is ignored. A waiting sender is notified first, and only when
                // none claims the counter is the queued database message marked acknowledged.
                if (ackCounterInt >= 1)
                {
                    if (!isYfm)
                    { Logger.get().d(TAG, "ACK for Keep Alive: "+ackCounterInt); }
                    if ( ! notifyForAcknowledge(ackCounterInt) )
                    { MessageQueueManager.setAcknowledge(ackCounterInt); }
                }
            });
        }
        else if (aMessage.startsWith("&YFC"))
        {
            // An incoming command counts as activity, so the next keep-alive is postponed.
            resetKeepAliveIdle();

          /* ---------------------------------------------------------------------------------
           *  Class "SafelyYfc" stores the YFC commands and executes them in another thread.
           * The scope method catches any failure, so that the message will be ignored.
           * --------------------------------------------------------------------------------- */

          /* --------------------------------------------------------------------------------------
           *  Actual state of YFC processing is:
           * -> Move YFC message to DB, and return sequence number
           * -> Generate / Collect needed data for ACK -> send ACK
           * -> Execute/Fetch pending commands from DB
           * ------------------------------------------------------------------------------------ */
            gUnsafeYfcHandling = ! safeScope("processIncomingMessage() YFC", () ->
            {
                // The command is stored before the ack goes out, so anything acknowledged to the
                // gateway is already persisted. The negated scope result sets gUnsafeYfcHandling
                // when any step fails.
                final long   seqId  = SafelyYfc.insert(aMessage);
                // The ack echoes the ten characters at 9 to 19 of the command between &YFI and
                // &YFE.
                final String strAck = "&YFI" + aMessage.substring(9, 19) + "&YFE" + "\r\n";

                Logger.get().d(TAG, "processIncomingMessage() YFC -> SendAck: "+ strAck);
                // .get() waits for the direct send to finish. Only when this inner scope succeeds
                // is the entry marked GW_ACK_SENT and execution started.
                if (safeScope("Send ack failed", () ->
                              putCommandDirect(new OutData(strAck, true)).get()))
                {
                    SafelyYfc.update(seqId, SafelyYfc.Action.GW_ACK_SENT);
                    processYFC();
                }
            });

            ConnectionLostAlarm.crashEmulation(false);
        }
    }

    private static void processYFC()
    {
        // Runs on the executor named by SAFELY_YFC_THREAD at minimum priority, so command
        // execution stays off the receiving thread.
        ChainableFuture.runAsync(() ->
        {
            Collection<SafelyYfc.Entry> pending;

            do
            {
                // fetch is repeated until it returns an empty collection, so entries stored while
                // a batch runs are picked up as well.
                pending = SafelyYfc.fetch();

                for (final SafelyYfc.Entry entry : pending)
                {
                    // Each entry is marked before processing starts. Processing completes
                    // asynchronously, so the loop does not wait for it.
                    SafelyYfc.update(entry.id(), SafelyYfc.Action.TAKEN_TO_PROCESSING);
                    YfPortalMessage.processYfc(entry.yfc()).whenCompleteAsync((state, exception) ->
                    {
                        // A NonFinalizedException, thrown directly or as the cause, leaves the
                        // entry unfinalized and is logged; success and any other failure mark it
                        // FINALIZED.
                        final boolean   pass  = (exception != null)
                                && ((exception instanceof PortalMsgIn.NonFinalizedException)
                                    || (exception.getCause() instanceof PortalMsgIn.NonFinalizedException));

                        if ( ! pass )
                        { SafelyYfc.update(entry.id(), SafelyYfc.Action.FINALIZED); }
                        else
                        { Logger.get().e(TAG, "Finalization of YFC failed: " + entry); }
                    });
                }
            } while (!pending.isEmpty());
        }, QueuedExecutor.Pool.instance().byName(SAFELY_YFC_THREAD, QueuedExecutor.Priority.MIN)).whenCompleteAsync(Logger.onFailedResult(TAG, "processYFC() failed"));
    }

    @Override
    protected long completeExceptional(final ServiceBinding aService, final  Throwable aException)
    {
        // Makes completeGracefully keep the computed interval instead of returning 0.
        mGracefullyClosing = false;
        // The previous interval is passed in, so the new value can build on the last one.
        mRestartInterval   = calculatePossibleRestartInterval(aException, mRestartInterval);
        Logger.get().a(TAG, "completeExceptional(), possible restart interval: "+ mRestartInterval, aException);

        return (completeGracefully(aService));
    }

    @Override
    protected long completeGracefully(final ServiceBinding aService)
    {
        try
        {
            // The timer is stopped first, so no new tick starts while the token and socket below
            // are released.
            mSendEtaTimer.cancel();
            mSendEtaTimer.purge();

            final GpsTracker.Token gpsToken = mGpsTracker.getAndSet(null);
            if (gpsToken != null)
            {
                try
                { gpsToken.close(); }
                catch (final Throwable ex)
                {}
            }

            aService.setConnectState(false);
            CommunicationService.setConnectStateMobileNetwork(false, aService.appContext());

            // Close errors are ignored; this also covers a null mSocket when connecting never
            // created one.
            try
            { mSocket.close(); }
            catch (final Exception ex)
            {}

            // A graceful close returns 0; after completeExceptional, the interval computed there
            // is returned.
            if (mGracefullyClosing)
            { mRestartInterval = 0L; }
            Flow.instance().publish(FlowEvent.MOBILE_NETWORK_STATE, false);
        }
        catch (final Throwable ex)
        {
            // Any failure is only logged, and the current mRestartInterval is still returned.
            Logger.get().e(TAG, "completeGracefully()", ex);
        }
        return (mRestartInterval);
    }

    private ClosableConnection connectToGateway() throws ConnectionFailException
    {
        final ConfigurationManager.Connection connection = ConfigurationManager.Connection.getConnection();
        final String dstIp   = connection.DstName;
        final int    dstPort = connection.DstPort;
        final int    dstTout = connection.Timeout;

        Logger.get().d(TAG, "connectToGateway() IP: " + dstIp + ":" + dstPort + " Timeout: " + dstTout);
        try
        {
            mImei          = DeviceIdentification.get().getImei();
            mEncryptedImei = DeviceIdentification.get().getCryptedImei();
            // An empty IMEI or encrypted IMEI aborts before any socket is opened; like every
            // failure here, it ends as ConnectionFailException.
            if (mImei.isEmpty() || mEncryptedImei.isEmpty())
            {
                throw new ImeiChangedException("No valid imei or encrypted imei available.");
            }
            // When crashEmulation(true) returns true, the connection fails before any socket is
            // created.
            if (ConnectionLostAlarm.crashEmulation(true))
            {
                throw new IllegalStateException("Non-connection emulation");
            }

            // A configured timeout of 0 means 20000 ms; any other value is passed to connect
            // unchanged, in milliseconds.
            final int destinationTimeout = (dstTout == 0) ? 20000 : dstTout;
            mSocket = new Socket();
            mSocket.connect(new InetSocketAddress(dstIp, dstPort), destinationTimeout);
            final ClosableConnection closable = new ClosableConnection(mSocket.getInputStream(), mSocket.getOutputStream());

            // Reached only after connect succeeded and both streams were obtained.
            ConnectionLostAlarm.onConnectionLostCompleted(YellowFleetApp.getAppContext());
            return (closable);
        }
        catch (final Throwable e_)
        { // Let the connection lost alarm check whether the GUI must be activated
            // The alarm sees the raw cause before it is wrapped for the caller.
            ConnectionLostAlarm.checkGuiActivation(e_);
            throw (new ConnectionFailException(e_));
        }
    }

    @Override
    protected void appendFromGlobalQueue(
                                  final BlockingQueue<MessageContainer> aQueue,
                                              final boolean                aIncludeTimedOut)  throws InterruptedException
    {
        /* ---------------------------------------------------------------------------------------
         *  Select YFA Commands from DB.
         * --------------------------------------------------------------------------------------- */
        final YfPortalMessage[] messageArray = MessageQueueManager.getNextYfaMessages(aIncludeTimedOut);
        // Shift state decides what happens to messages with an empty IMEI.
        final boolean isShift       = SCSession.isActive(null);
        final List<MessageContainer> containers = new ArrayList<>();

        /* --------------------------------------------------------------------------------------
         *  All collected YFA/Message commands are checked before sending, the DB entries are
         * updated accordingly.
         * ------------------------------------------------------------------------------------ */
        for (final YfPortalMessage yfMessage : messageArray)
        {
            final ContentValues values = new ContentValues();
            values.put("updatetime", System.currentTimeMillis());

            // A message whose IMEI equals mImei is sent. An empty IMEI is sent with mImei filled
            // in, unless a shift is active. Any other IMEI is held back. Example: an empty IMEI
            // during a shift gets STATUS_ERROR, while a foreign non-empty IMEI only gets a new
            // updatetime.
            if (( ! yfMessage.getMessageImei().equals(mImei))  &&
                ((! yfMessage.getMessageImei().isEmpty()) || isShift) )
            {
                if (Logger.get().isEnabled())
                { Logger.get().a(TAG, String.format(YellowFleetApp.PortalMassageLocale,
                            "appendFromGlobalQueue() - imei [%s] differs from current connected imei [%s], message [id %d] %s",
                            yfMessage.getMessageImei(), mImei, yfMessage.getMessageId(), "not send")); }
                if (yfMessage.getMessageImei().isEmpty())
                { values.put("status", MSG_STATE.STATUS_ERROR.toDB()); }
            }
            else
            {
                if (yfMessage.getMessageImei().isEmpty())
                { // Empty imei: replace it by the connected one, with a warning in the log
                    Logger.get().w(TAG, String.format(YellowFleetApp.PortalMassageLocale,
                            "appendFromGlobalQueue() - imei [%s] differs from current connected imei [%s], message [id %d] %s",
                            yfMessage.getMessageImei(), mImei, yfMessage.getMessageId(), "imei replaced ... continue sending"));
                    yfMessage.setMessageImei(mImei);
                }

                // A resend counts one more try and gets a fresh YF counter, written both to the
                // row and to the message.
                if (yfMessage.isReSend())
                {
                    values.put("trycounter", yfMessage.tryCounter() + 1);

                    final int newCounter = MessageQueueManager.getNextMsgEnum();
                    values.put("yfcounter", newCounter);
                    yfMessage.setYfCounter(newCounter);

                    Logger.get().w(TAG, "appendFromGlobalQueue(): re-send, try counter " +
                                                 yfMessage.tryCounter() + ", new YF-count: "+ newCounter);
                }

                final MessageContainer container = new MessageContainer(yfMessage);
                if (container.isValid())
                {
                    Logger.get().d(TAG, "appendFromGlobalQueue("+ container +") "+ Logger.cut(container.mPayload));
                    containers.add(container);

                    // A valid first send needs no row update, so the loop skips it; resends and
                    // invalid entries fall through to the update.
                    if ( ! yfMessage.isReSend())
                    { continue; }
                }
                else
                { values.put("status", MSG_STATE.STATUS_ERROR.toDB()); }
            }

            // Updates the row by its id with the collected values, which always include
            // updatetime.
            YellowFleetApp.getAppContext().getContentResolver().update(yfMessage.getContentUri(),
                    values, "_id = ? ",
                    new String[]{ String.valueOf(yfMessage.getMessageId()) });
        }

        /* --------------------------------------------------------------------------------------
         * After the database/message scan all prepared MessageContainer are moved over to the
         * sending queue.
         * ------------------------------------------------------------------------------------ */
        for (final MessageContainer msg : containers)
        {
            // Containers are enqueued only after all rows are updated; put blocks while the queue
            // is full.
            aQueue.put( msg );
        }
    }

    @Override
    protected OutData prepareMessageAsString(final String preparedCommand)
    {
        // Every outgoing command counts as activity and postpones the keep-alive.
        resetKeepAliveIdle();
        return (new OutData(preparedCommand, true));
    }
}
