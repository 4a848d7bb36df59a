/*
 * Reads the device identifiers and SIM readiness for up to two SIM slots once, in the constructor,
 * and exposes them through getters. Each value is first taken from the single-slot
 * TelephonyManager calls. It is then overwritten, where possible, through reflection: slot-indexed
 * methods with the "Gemini" names are tried first, then the plain names. Both reflective helpers
 * turn every failure into GeminiMethodNotFoundException, which the constructor catches to move on
 * to the next attempt. Dual-SIM status depends only on whether a second identifier was found.
 */
package de.belmeza.yellowfleetapp.configuration;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class SimManager
{
    private static final String TAG = "SimManager";

    private String mImeiSim1 = null;
    private String mImeiSim2 = null;

    private boolean mIsSim1Ready = false;
    private boolean mIsSim2Ready = false;

    TelephonyManager mTelephonyManager = null;

    /**
     * Signals that a slot-indexed method could not be found, invoked or interpreted; the
     * constructor catches it to choose the next lookup.
     */
    private static class GeminiMethodNotFoundException extends Exception
    {

        private static final long serialVersionUID = -996812356902545308L;

        public GeminiMethodNotFoundException(String info)
        {
            super(info);
        }
    }

    public SimManager(Context context) throws GeminiMethodNotFoundException
    {
        mTelephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // This is the baseline value, kept only when no reflective lookup for slot 0 succeeds.
        mImeiSim1 = mTelephonyManager.getDeviceId();
        mImeiSim2 = null;

        try
        {
            // If slot 0 succeeds but slot 1 throws, the slot 0 value is kept and the plain method
            // is then tried for both slots. A call that succeeds but returns null leaves that slot
            // null.
            mImeiSim1 = getDeviceIdBySlot("getDeviceIdGemini", 0);
            mImeiSim2 = getDeviceIdBySlot("getDeviceIdGemini", 1);
        }
        catch (GeminiMethodNotFoundException e)
        {

            try
            {
                mImeiSim1 = getDeviceIdBySlot("getDeviceId", 0);
                mImeiSim2 = getDeviceIdBySlot("getDeviceId", 1);
            }
            catch (GeminiMethodNotFoundException e1)
            {

            }
        }

        // This is the baseline readiness; slot 2 stays false unless a reflective call for slot 1
        // succeeds.
        mIsSim1Ready = mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
        mIsSim2Ready = false;

        try
        {
            // The Gemini state method is tried first, then the plain slot-indexed one. If neither
            // works, the single-slot state read above is kept.
            mIsSim1Ready = getSimStateBySlot("getSimStateGemini", 0);
            mIsSim2Ready = getSimStateBySlot("getSimStateGemini", 1);
        }
        catch (Exception e)
        {
            try
            {
                // If slot 0 throws here, any readiness value the Gemini attempt already set for
                // slot 0 is kept.
                mIsSim1Ready = getSimStateBySlot("getSimState", 0);
                mIsSim2Ready = getSimStateBySlot("getSimState", 1);
            }
            catch (GeminiMethodNotFoundException e1)
            {

            }
        }
    }

    /**
     * Looks up predictedMethodName(int) on the runtime class of the TelephonyManager instance and
     * invokes it with the slot index. A null result yields null. Any exception becomes
     * GeminiMethodNotFoundException carrying the original exception's text.
     */
    private String getDeviceIdBySlot(String predictedMethodName, int slotID) throws GeminiMethodNotFoundException
    {
        String imei = null;

        try
        {
            @SuppressWarnings("rawtypes")
            Class telephonyClass = Class.forName(mTelephonyManager.getClass()
                    .getName());
            @SuppressWarnings("unchecked")
            Method getSimID = telephonyClass.getMethod(predictedMethodName,
                    int.class);
            Object ob_phone = getSimID.invoke(mTelephonyManager, slotID);

            if (ob_phone != null)
            {
                imei = ob_phone.toString();

            }
        }
        catch (Exception e)
        {
            throw new GeminiMethodNotFoundException(e.toString());
        }

        return imei;
    }

    /**
     * Uses the same reflective lookup as getDeviceIdBySlot and parses the result's string form as
     * an int for comparison with SIM_STATE_READY. A non-numeric result is also reported as
     * GeminiMethodNotFoundException, carrying only the method name. A null result yields false.
     */
    private boolean getSimStateBySlot(String predictedMethodName, int slotID)
            throws GeminiMethodNotFoundException
    {
        boolean isReady = false;

        try
        {
            Class<?> telephonyClass = Class.forName(mTelephonyManager
                    .getClass().getName());
            Method getSimStateGemini = telephonyClass.getMethod(
                    predictedMethodName, int.class);
            Object ob_phone = getSimStateGemini.invoke(mTelephonyManager, slotID);

            if (ob_phone != null)
            {
                int simState = Integer.parseInt(ob_phone.toString());

                return simState == TelephonyManager.SIM_STATE_READY;
            }
        }
        catch (Exception e)
        {
            throw new GeminiMethodNotFoundException(predictedMethodName);
        }

        return isReady;
    }

    public String getImeiSim1()
    {
        return mImeiSim1;
    }

    public String getImeiSim2()
    {
        return mImeiSim2;
    }

    public boolean isSim1Ready()
    {
        return mIsSim1Ready;
    }

    public boolean isSim2Ready()
    {
        return mIsSim2Ready;
    }

    /**
     * A device whose slot 1 lookup returned null, or failed entirely, counts as single-SIM.
     */
    public boolean isDualSim()
    {
        return mImeiSim2 != null;
    }
}
