/*
 * Starts an upload for a file path: the path is resolved, missing or empty files are rejected as
 * UploadException.File, and the chunk size is chosen from the current connection type before a
 * ProvidedSetup is propagated to the UPLOAD_FILE node. The setup's callback base64-encodes each
 * fragment's bytes and runs the FRAGMENT_SEND_TCP event, blocking on get() until that fragment is
 * handled, so fragments go out one at a time in order.
 */
package de.belmeza.yellowfleetapp.upload.event;

import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.async.graph.IEventHandler;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.upload.UploadException;
import de.belmeza.yellowfleetapp.upload.event.data.ProvidedPayloadTcp;
import de.belmeza.yellowfleetapp.upload.event.data.ProvidedSetup;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Objects;

public class PrepareFile extends IEventHandler<Void> {
    /**
     * 32768 bytes of file data per fragment, before base64 encoding.
     */
    private static final int TCP_CHUNK_SIZE = 1024 * 32;

    @Override
    public Void onEventProcessing(Graph.Completer<?> parentPropagator, String nodeDescription, Object param) throws Throwable {
        final File file = UploadException.wrapIOFail(() -> {
            final var box = StorageUtils.resolveFilePath((String)param);

            try(FileInputStream stream = new FileInputStream(box)) {
                // Throwing inside the producer makes wrapIOFail report an empty file as a File
                // error, just like a missing one.
                if( stream.getChannel().size() == 0 )
                    throw new FileNotFoundException("Zero size");
            }

            return box;
        });

        final var type = ConfigurationManager.Connection.getConnection().ConnectionType;
        final int maxSize;

        // TCPIP is the only supported type; any other fails as Fatal before anything is read or
        // sent.
        if( type == ConfigurationManager.Connection.Type.TCPIP )
            maxSize = TCP_CHUNK_SIZE;
        else
            throw new UploadException.Fatal(new IllegalStateException("Unknown connection type " + type));

        propagate(parentPropagator, Node.UPLOAD_FILE.toGraph(), new ProvidedSetup(file, maxSize, payload -> {
            switch(type) {
                case TCPIP: {
                    Graph.instance().start(
                        Void.class,
                        Node.FRAGMENT_SEND_TCP.toGraph(),
                        new ProvidedPayloadTcp(Objects.requireNonNull(Base64YF.encode(payload.mBuffer, 0, payload.mRead)), payload.mFragmentCount, payload.mUploadId, payload.mFragmentId, payload.mPropagator)).get();
                    }
                break;
            }
        }));

        return null;
    }
}
