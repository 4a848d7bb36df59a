/*
 * Intercepts the tour-cancellation PNAs 603, 620 and 624 before normal processing. It checks them
 * against TourStorage and answers with follow-up PNAs; the boolean result tells the caller whether
 * the PNA should continue along the normal path.
 */
package de.belmeza.yellowfleetapp.tours.model;

import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.yellowfleetapp.messagequeue.Events.Helper;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.tours.callbacks.TourStorage;

import org.json.JSONObject;

public class CancellationTourManager {

    private static final String TAG = "CrossTour-CTM";
    private static final String ERROR_MSG_IN = "Tour gelöscht mit Id: ";
    private static final String ERROR_MSG_WRONG_ORDER = "Tour nicht aktualisiert - PNA zu alt, Id: ";

    // Returns false if the PNA was handled here and must not be processed further
    public static boolean preprocess( final int pPnaId, final String[] pValues) throws Throwable {
        // Any other PNA number passes through untouched with true.
        return switch (pPnaId) {
            case 603 -> pna603(pValues);
            case 620 -> pna620(pValues);
            case 624 -> pna624(pValues);
            default -> true;
        };
    }


    /**
     * Uses index 1 as the timestamp, index 5 as the tour id and index 7 as the JSON payload. A
     * resolved cancellation is answered with 603 status 0 and a stale PNA with 603 status 2, each
     * followed by an informational PNA 18 text; in both cases the PNA is consumed.
     */
    private static boolean pna603( final String[] pPNAArgs ) throws Throwable {
        Helper.testValueCount(TAG, 603, pPNAArgs, 9);

        // Read the fields
        final var pnaTimestamp = Long.parseLong(pPNAArgs[1]);
        final var tourLong = Long.parseLong(pPNAArgs[5]);
        final var jsonPart = pPNAArgs[7];

        final var msg = new JSONObject(jsonPart);

        if (TourStorage.instance().resolveCancelled(tourLong, msg)) {
            PNAProcessor.number(603)
                    .addValues(tourLong, 0)
                    .requireGps()
                    .handle();
            PNAProcessor.number(18)
                    .addValues(PNAProcessor.PNA18Type.INFO.toPna(), ERROR_MSG_IN + tourLong)
                    .handle();
            return false;
        }

        // The PNA is older than the stored state of the tour
        if (TourStorage.instance().checkWrongSequence(tourLong, pnaTimestamp)) {
            PNAProcessor.number(603)
                    .addValues(tourLong, 2)
                    .requireGps()
                    .handle();
            PNAProcessor.number(18)
                    .addValues(PNAProcessor.PNA18Type.INFO.toPna(), ERROR_MSG_WRONG_ORDER + tourLong)
                    .handle();
            return false;
        }

        return true;
    }

    private static boolean pna624(final String[] pPNAArgs) throws Throwable {
        Helper.testValueCount(TAG, 624, pPNAArgs, 10);

        final var tour = Long.parseLong(pPNAArgs[5]);
        // Index 6 holds the reason; it is trimmed so that a blank value counts as empty.
        final var reason = pPNAArgs[6].trim();
        // An empty value is sent as -3
        final var reasonNumber = reason.isEmpty() ? -3 : Integer.parseInt(reason);

        // Answers with PNA 623 carrying 0, the tour, 1 and the reason; for example, a blank reason
        // for tour 42 yields the values 0, 42, 1, -3.
        return checkForPending(tour, () -> {
            final var nothing = 0;
            final var cancelledTour = tour;
            PNAProcessor.number(623).addValues(nothing, cancelledTour, 1, reasonNumber).handle();
        });
    }


    private static boolean pna620(final String[] pPNAArgs) throws Throwable {
        Helper.testValueCount(TAG, 620, pPNAArgs, 7);

        // Only index 5, the tour id, is used; the answer is PNA 658 with 0, the tour and 0, sent
        // with GPS required.
        final long tour = Long.parseLong(pPNAArgs[5]);

        return checkForPending(tour, () -> {
            final var nonGpsTimestamp = 0;
            final var cancelledTour = tour;
            PNAProcessor.number(658).addValues(nonGpsTimestamp, cancelledTour, 0).requireGps().handle();
        });
    }


    /**
     * The action runs and the PNA is consumed only when TourStorage reports true for this tour;
     * otherwise the PNA continues unchanged.
     */
    private static boolean checkForPending(final long pTour, final Executable pAction) throws Throwable {
        if (TourStorage.instance().checkAndCreateCancelled(pTour)) {
            pAction.run();
            return false;
        }
        return true;
    }
}
