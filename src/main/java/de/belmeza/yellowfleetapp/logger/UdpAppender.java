package de.belmeza.yellowfleetapp.logger;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Set;

/**
 * Appender that collects formatted log lines in memory and sends them from its own thread as UDP
 * datagrams to the host:port in mDestIp. The thread stops on close() or after mTimeout minutes.
 * Unless close() was called, it then removes this appender from the Logger.
 */
public class UdpAppender implements Appender, Runnable
{
    /**
     * Static, so one lock is shared by all instances. It guards mOutBuffer between the logging
     * callers and the sender thread.
     */
    private static final Object LOCK = new Object();
    /**
     * The pattern ends with a space, so with the space appended after it the timestamp is followed
     * by two spaces.
     */
    private static final SimpleDateFormat DF = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss ", Locale.GERMANY);

    // Current log level
    private int mLogLevel = 0;
    /**
     * Set to true only once the socket and sender thread exist. writeLog drops every message while
     * it is false.
     */
    private boolean mLogOpen = false;

    // Ziel-Adresse im Format IP:Port
    @SuppressWarnings("FieldCanBeLocal")
    private String mDestIp;

    // Filterwort (Nachricht muss das Filterwort enthalten)
    private String mFilter = null;

    // Der Thread mit dem der Appender die Datagramm erzeugt und absendet
    private Thread mThread = null;

    /** Temporärer Kopie des LogBuffer */
    private StringBuffer mOutBuffer = new StringBuffer();

    // Temporärer Buffer der innere Funktion
    private StringBuffer mBuffer = new StringBuffer(256);

    // Socket-Stream
    private DatagramSocket mDs = null;

    // Timeout für das abschalten des UDP-Appender
    @SuppressWarnings("FieldCanBeLocal")
    private int mTimeout = 0;

    // Kennzeichner "Aktive" oder "Nicht Aktive" Appender
    private boolean mRunThread = false;

    // Set by close(); the sender thread then leaves the Logger's appender list alone
    private volatile boolean mClosed = false;

    private String mPNA_IMEI = null;

    /** Konstruktor des UDP-Appenders
     * @param imeisw IMEI
     * @param charset Ziel-Adresse im Format IP:Port
     * @param timeout Timeout für das abschalten des UDP-Appender in Minuten
     * @param filter Filterwort (leer: keine Filterung)
     */
    public UdpAppender(String imeisw, String charset, int timeout, String filter)
    {
        // The destination is not parsed here. A malformed value only ends the sender thread, in
        // run().
        mPNA_IMEI = imeisw;
        mDestIp = charset;
        mFilter = filter;
        mTimeout = timeout;
    }

    @Override public void setLogLevel(int level)
    {
        mLogLevel = level;
    }

    /**
     * Schreibt die Nachricht in den Ausgabepuffer.
     *
     * @param type      Der Typ der Nachricht
     *                      {@link Log#ASSERT}
     *                      {@link Log#ERROR}
     *                      {@link Log#WARN}
     *                      {@link Log#INFO}
     *                      {@link Log#DEBUG}
     *                      {@link Log#VERBOSE}
     */
    private void writeLog(int type, String tag, String msg, Throwable t)
    {
        // Messages arriving before open() has finished or after close() are dropped without
        // notice.
        if (!mLogOpen) return;

        if (mDs == null || mPNA_IMEI == null)
        {
            Log.e("UdpLogger", "Unable to write log.");
            return;
        }

        if (mBuffer.length() > 0)
            mBuffer.delete(0, mBuffer.length());

        // Resulting line: ANDROID_DEB: [imei] [Info   ] dd.MM.yyyy HH:mm:ss  [tag] msg - exception
        mBuffer.append("ANDROID_DEB: [").append(mPNA_IMEI).append(']');
        mBuffer.append(' ');

        // Protocol the MessageType
        switch (type)
        {
            // Labels are padded to nine characters so the columns line up. An unknown type adds no
            // label, only the following space.
            case Log.VERBOSE:
                mBuffer.append("[Verbose]");
                break;
            case Log.DEBUG:
                mBuffer.append("[Debug  ]");
                break;
            case Log.INFO:
                mBuffer.append("[Info   ]");
                break;
            case Log.WARN:
                mBuffer.append("[Warn   ]");
                break;
            case Log.ERROR:
                mBuffer.append("[Error  ]");
                break;
            case Log.ASSERT:
                mBuffer.append("[Assert ]");
                break;
        }
        mBuffer.append(' ');

        // Write Timestamp
        mBuffer.append(DF.format(System.currentTimeMillis()));
        mBuffer.append(' ');

        // Write TAG
        mBuffer.append("[");
        mBuffer.append(tag);
        mBuffer.append("] ");

        // Protocol the message
        mBuffer.append(msg);

        // Write the Exception
        if (t != null)
        {
            mBuffer.append(" - ");
            // Line breaks are removed so one entry stays one line. The CRLF appended below is the
            // only separator.
            mBuffer.append(t.toString().replace('\r', ' ').replace('\n', ' '));
        }

        // Filter
        if (!mFilter.equals(""))
            if (mBuffer.indexOf(mFilter) < 0)
                return;

        // Write the message in the  temporary outBuffer
        synchronized (LOCK)
        {
            // Wenn mal wieder was nicht nicht abgeholt sein sollte, schmeiße ich den Kram erstmal weg
            if (mOutBuffer.length() > 40000)
                mOutBuffer = new StringBuffer();

            // Above 40000 characters all unsent lines are dropped at once, not just the oldest
            // ones.
            mOutBuffer.append(mBuffer.toString()+"\r\n");
        }

        // The full stack trace goes to standard error only. The datagram carries just toString()
        // of the exception.
        if (t != null)
            t.printStackTrace();


    }

    /** Main-Funktion (Ausgabe-Thread mit dem die Datagramm erzeugt und abgesendet werden) **/
    @Override public void run()
    {
        // mDestIp must have the form host:port. A missing or non-numeric port throws, and the
        // catch below ends the thread.
        int destPort;
        String destIp_String;
        long theTime = 0, i = 0;
        try
        {
            // Startzeitpunkt merken: der UdpAppender wird nach mTimeout Minuten deaktiviert
            theTime = System.currentTimeMillis();

            // Ermittle den Port und Namen des Rechners
            destIp_String = mDestIp.split(":")[0];
            destPort = Integer.parseInt(mDestIp.split(":")[1]);

            mRunThread = true;
            while (mRunThread)
            {
                // Counts loop passes. At 200 ms per pass, 1500 passes are about 300 s, so the
                // timeout is checked roughly every five minutes and can be exceeded by up to that
                // long.
                i++;

                // Verarbeitung
                Thread.sleep(200);

                synchronized (LOCK)
                {
                    if (mDs == null)
                        continue;

                    if (mOutBuffer.length() > 0)
                    {
                        // Den gesamten Puffer als ein Datagramm senden
                        byte[] buf = mOutBuffer.toString().getBytes();
                        // Everything pending goes into a single datagram, with the host name
                        // resolved on each send. If the send throws, the buffer is not cleared and
                        // the thread ends.
                        mDs.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(destIp_String), destPort));
                        mOutBuffer.delete(0, mOutBuffer.length());
                    }
                }

                if (!mLogOpen)
                {
                    Log.i("UdpLogger", "run() Thread isn't used");
                    mRunThread = false;
                }

                // Testen, ob der UdpAppender noch in einem gültigen Zeitfenster liegt
                if ((i % 1500 == 0) && (theTime < System.currentTimeMillis() - (mTimeout * 60000)))
                {
                    // mTimeout is in minutes, 60000 ms each. For example, 30 gives 1800000 ms
                    // after theTime.
                    Log.i("UdpLogger", "run() Udp timeout");
                    mRunThread = false;
                }
                if (!mRunThread)
                    mDs.close();
            }
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            // Both flags are reset even when the loop ended by an exception, so writeLog stops
            // buffering.
            mRunThread = false;
            mLogOpen = false;
        }
        // Bei der Beendigung des Appenders wird dieser aus dem Logger entfernt
        if (!mClosed)
            Logger.get().removeAppender(UdpAppender.class);
    }

    /* Open the socket and start a background thread that sends the loglines */
    @Override public void open() throws IOException
    {
        // Stays false during setup so nothing is buffered before the socket and thread exist.
        mLogOpen = false;

        // Socket streams
        mDs = new DatagramSocket();

        // Thread starten
        mThread = new Thread(this);
        mThread.setName("YFFLEET UDP");
        mThread.start();

        // Mark as Open Log
        mLogOpen = true;
    }

    /**
     * The socket is closed immediately. A send in progress then fails, and the thread leaves
     * through its exception handler without removing any appender from the Logger.
     */
    @Override public void close() throws IOException
    {
        android.util.Log.i("Logger", "Closing the UdpAppender");
        mClosed = true;
        mRunThread = false;
        mLogOpen = false;
        if (mDs != null)
            mDs.close();
    }

    // *****************************************************************************************************************
    // Nachricht wegschreiben entsprechend des eingestellten Loglevels
    // *****************************************************************************************************************
    @Override
    public void v(String tag, String msg, Throwable t)
    {
        // VERBOSE is written whatever mLogLevel is.
        writeLog(Log.VERBOSE, tag, msg, t);
    }

    @Override
    public void d(String tag, String msg, Throwable t)
    {
        // Relies on the Android level order VERBOSE(2) < DEBUG < INFO < WARN < ERROR < ASSERT(7).
        // A message passes when mLogLevel is at or below its own level.
        if (mLogLevel == Log.VERBOSE)
            writeLog(Log.DEBUG, tag, msg, t);
        else if (mLogLevel <= Log.DEBUG )
            writeLog(Log.DEBUG, tag, msg, t);
    }

    @Override
    public void i(String tag, String msg, Throwable t)
    {
        if (mLogLevel == Log.VERBOSE)
            writeLog(Log.INFO, tag, msg, t);
        else if (mLogLevel <= Log.INFO )
            writeLog(Log.INFO, tag, msg, t);
    }

    @Override
    public void w(String tag, String msg, Throwable t)
    {
        if (mLogLevel == Log.VERBOSE)
            writeLog(Log.WARN, tag, msg, t);
        else if (mLogLevel <= Log.WARN )
            writeLog(Log.WARN, tag, msg, t);
    }

    @Override
    public void e(String tag, String msg, Throwable t)
    {
        if (mLogLevel == Log.VERBOSE)
            writeLog(Log.ERROR, tag, msg, t);
        else if (mLogLevel <= Log.ERROR)
            writeLog(Log.ERROR, tag, msg, t);
    }

    @Override
    public void a(String tag, String msg, Throwable t)
    {
        if (mLogLevel == Log.VERBOSE)
            writeLog(Log.ASSERT, tag, msg, t);
        else if (mLogLevel <= Log.ASSERT)
            writeLog(Log.ASSERT, tag, msg, t);
    }

    @Override
    public Set<File> saveTemporary()
    {
        // Nothing is kept on disk, and callers get null, not an empty set.
        return null;
    }
}
