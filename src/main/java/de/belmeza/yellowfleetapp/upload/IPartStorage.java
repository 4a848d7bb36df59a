/*
 * Contract for tracking which numbered fragments of a keyed upload were already sent.
 */
package de.belmeza.yellowfleetapp.upload;

public interface IPartStorage {
    void clear();
    void begin(String key);
    boolean hasBeenUploaded(String key, int count);
    void markAsUploaded(String key, int count);
    void complete(String key);
}
