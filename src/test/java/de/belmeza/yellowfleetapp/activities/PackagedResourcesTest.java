/*
 * Runs under Robolectric with a plain Application and checks that ids from the generated R class
 * resolve in the packaged resources: a string id yields both its text and its entry name, and an
 * XML id opens a parser whose root element is the expected one.
 */
package de.belmeza.yellowfleetapp.activities;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/** The packaged resource apk answers the ids that the project's R.java gives. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackagedResourcesTest {

    @Test
    public void readsStringAndXmlByTheIdsOfRJava() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Yes", context.getString(R.string.yes));
        assertEquals("yes", context.getResources().getResourceEntryName(R.string.yes));

        XmlResourceParser xml = context.getResources().getXml(R.xml.file_paths);
        // The parser starts before the first element, so it is stepped past every non-tag event
        // until the first start tag, which is the XML root.
        while (xml.getEventType() != XmlPullParser.START_TAG) {
            xml.next();
        }
        assertEquals("paths", xml.getName());
    }
}
