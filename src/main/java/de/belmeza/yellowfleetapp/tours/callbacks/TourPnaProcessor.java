/*
 * Passes a tour library PNA to the app's PNAProcessor. The PNA's number and data values become the
 * processor's arguments, and GPS is required before handling when the PNA's gps flag is set.
 */
package de.belmeza.yellowfleetapp.tours.callbacks;

import de.belmeza.cross.libtours.interfaces.IPnaProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;

public class TourPnaProcessor implements IPnaProcessor {

    @Override
    public void execute(PNA pna) {
        var pnaProcessor = PNAProcessor.number(pna.getNumber())
                                       .addValues(pna.getData().toArray(new Object[0]));
        if(pna.getGps())
            pnaProcessor.requireGps().handle();
        else
            pnaProcessor.handle();
    }
}
