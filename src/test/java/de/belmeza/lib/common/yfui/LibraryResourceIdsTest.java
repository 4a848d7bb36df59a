/*
 * Robolectric check that resource ids compiled into the R classes of the library and of the app
 * module resolve, in the packaged resource table, to entries of the same name. A mismatch shows up
 * as a different entry name or as Resources.NotFoundException.
 */
package de.belmeza.lib.common.yfui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The ids of the first nested class of a project R class (here the yfui attrs and the app's anims)
 * are the ids of the packaged resources, so styled attributes reach the library's views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryResourceIdsTest {

    @Test
    public void firstNestedClassOfAnRClassKeepsItsIds() {
        final Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("cir_fontColor", res.getResourceEntryName(R.attr.cir_fontColor));
        assertEquals("yfvTimeTick", res.getResourceEntryName(R.attr.yfvTimeTick));
        // The app's R class lives in another package, so its anim id is taken by the fully
        // qualified name.
        assertEquals("blink_animation", res.getResourceEntryName(de.belmeza.yellowfleetapp.activities.R.anim.blink_animation));
    }
}
