/*
 * Lists the upload graph's event names: string nodes get the common upload prefix, numbered nodes
 * get the PNG prefix plus the number or, when pureCode is true, the name PortalMsgIn.graphEvent
 * builds for it. isMe tells whether a name belongs to any node.
 */
package de.belmeza.yellowfleetapp.upload.event;

import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

public enum Node {
    PREPARE_FILE("prepare.file"),
    UPLOAD_FILE("proceed.file"),
    FRAGMENT_SEND_TCP("fragment.tcp"),
    WAIT_FOR_VERIFY("completion.verify"),

    PNG360(360, false),
    PNG361(361, false),
    PNG362(362, false),
    PNG363(363, false),

    PNA363(363, true),
    PNA364(364, true);

    private final String mEvent;

    Node(final String event) {
        mEvent = Globals.BASE_PATH_COMMON + event;
    }

    /**
     * PNG363 and PNA363 both use 363; pureCode alone decides which naming source is used.
     */
    Node(final int readAhead, final boolean pureCode) {
        mEvent = pureCode ? PortalMsgIn.graphEvent(readAhead) : Globals.BASE_PATH_PNG + readAhead;
    }

    static public boolean isMe(final String event) {
        for( Node node : values() )
            if( node.mEvent.equals(event) )
                return true;

        return false;
    }

    public String toGraph() {
        return mEvent;
    }
}
