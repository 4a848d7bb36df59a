/*
 * Wraps the single SharedPreferences instance ConfigurationManager.preferences behind reader,
 * writer and transaction interfaces, so configuration code can take these defaults or other
 * implementations. Each beginWriting returns a new transaction with its own Editor. Its calls
 * chain, and nothing is stored until completeWriting commits synchronously and reports whether it
 * succeeded. DEFAULT is the only preference type, and the constructors throw AssertionError for
 * any other value, including null.
 */
package de.belmeza.yellowfleetapp.configuration;

import android.content.SharedPreferences;

public class PropertyManager {
    public enum PreferenceType {
        DEFAULT
    }

    public interface PropertyWriter {
        WriteTransaction beginWriting();
    }

    public interface WriteTransaction {
        WriteTransaction remove(String key);
        WriteTransaction putInt(String key, int value);
        WriteTransaction putString(String key, String value);
        WriteTransaction putBoolean(String key, boolean value);
        boolean completeWriting();
    }

    public interface PropertyReader {
        boolean contains(String key);
        int getInt(String key, int defaultValue);
        String getString(String key, String defaultValue);
        boolean getBoolean(String key, boolean defaultValue);
    }

    /**
     * Every call reads the static ConfigurationManager.preferences field at that moment, so that
     * field must be set before a reader is used.
     */
    private static class PropertyReaderImpl implements PropertyReader {
        @Override public boolean contains(String key) {return ConfigurationManager.preferences.contains(key);}
        @Override public int getInt(String key, int defaultValue) {return ConfigurationManager.preferences.getInt(key, defaultValue);}
        @Override public String getString(String key, String defaultValue) {return ConfigurationManager.preferences.getString(key, defaultValue);}
        @Override public boolean getBoolean(String key, boolean defaultValue) {return ConfigurationManager.preferences.getBoolean(key, defaultValue);}

        private PropertyReaderImpl(PreferenceType type) {
            if (type != PreferenceType.DEFAULT)
                throw new AssertionError("Wrong preference type.");
        }
    }

    private static class PropertyWriterImpl implements PropertyWriter {
        @Override
        public WriteTransaction beginWriting() {
            return new WriteTransactionImpl();
        }

        private PropertyWriterImpl(PreferenceType type) {
            if (type != PreferenceType.DEFAULT)
                throw new AssertionError("Wrong preference type.");
        }
    }

    /**
     * Owns one Editor, taken when the transaction is created, in which edits are staged until
     * completeWriting.
     */
    private static class WriteTransactionImpl implements WriteTransaction {
        private final SharedPreferences.Editor mEditor;

        @Override
        public WriteTransaction remove(String key) {
            mEditor.remove(key);
            return this;
        }

        @Override
        public WriteTransaction putInt(String key, int value) {
            mEditor.putInt(key, value);
            return this;
        }

        @Override
        public WriteTransaction putString(String key, String value) {
            mEditor.putString(key, value);
            return this;
        }

        @Override
        public WriteTransaction putBoolean(String key, boolean value) {
            mEditor.putBoolean(key, value);
            return this;
        }

        @Override
        public boolean completeWriting() {
            // commit writes synchronously and returns false if storing failed;
            // ActionOnEventSetting.save keeps its modified flag in that case.
            return mEditor.commit();
        }

        private WriteTransactionImpl() {
            mEditor = ConfigurationManager.preferences.edit();
        }
    }

    /**
     * The no-argument factories pick PreferenceType.DEFAULT.
     */
    public static PropertyReader createReader(PreferenceType type) { return new PropertyReaderImpl(type); }
    public static PropertyReader createReader() { return createReader(PreferenceType.DEFAULT); }
    public static PropertyWriter createWriter(PreferenceType type) { return new PropertyWriterImpl(type); }
    public static PropertyWriter createWriter() { return createWriter(PreferenceType.DEFAULT); }
}
