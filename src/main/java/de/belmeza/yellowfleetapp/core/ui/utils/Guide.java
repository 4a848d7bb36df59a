/*
 * Shows one-time help dialogs ("chapters") for an area of the app and remembers which of them were
 * already shown. Each Area names a sample Chapter, which gives access to every chapter of the
 * area, and a raw XML file of texts. instance() keeps one Guide per Area. Each Guide starts a
 * background load that reads the persisted shown flags into the chapter objects and parses the XML
 * into a map from key to text. showCaption waits for that map, then either reports at once that a
 * chapter is already done, or shows a dialog. The dialog result marks that chapter, or every
 * chapter, as shown. reset() rewrites the flags and starts the load again.
 */
package de.belmeza.yellowfleetapp.core.ui.utils;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One guide per Area. It loads the help texts of the area's chapters from a raw XML file and
 * tracks which chapters were already shown. The shown flag is stored in the default preferences
 * under the chapter class name followed directly by the chapter key, e.g.
 * "de.belmeza.yellowfleetapp.core.ui.utils.GuideConvoy" + "booking_direct".
 */
public class Guide
{
    public enum Area
    {
        /**
         * The first argument only needs to be some chapter of the area. Its chapters() supplies
         * the full list, and its class name is the preference key prefix.
         */
        CONVOY(GuideConvoy.FIRST_OPEN, R.raw.convoy_help),
        WORK_TIME(GuideWorkTime.SMART_SORT_ACTIVITIES, R.raw.work_time_help),
        ;

        private final Chapter mChapter;
        private final int     mRawFile;

        Area(final Chapter aChapter, final int aRawFile)
        {
            mChapter = aChapter;
            mRawFile = aRawFile;
        }
    }

    /**
     * Guarded by the synchronized instance(), so each Area gets exactly one Guide for the life of
     * the process.
     */
    private static final Map<Area, Guide> gGuides = new HashMap<>();

    public static synchronized Guide instance(final Area aArea)
    {
        Guide guide = gGuides.get(aArea);
        if (guide == null)
        {
            guide = new Guide(aArea);
            gGuides.put(aArea, guide);
        }
        return guide;
    }

    private final Area mArea;
    /**
     * Replaced by reset(). Readers that took the old future still finish on it.
     */
    private ChainableFuture<Map<String, String>> mGuides;

    private Guide(final Area aArea)
    {
        mArea = aArea;
        mGuides = init(mArea);
    }

    /**
     * The chapter flags are enum state shared by every user of the chapter, so loading them here
     * also updates what isCalled() returns everywhere.
     */
    private static ChainableFuture<Map<String, String>> init(final Area aArea)
    {
        return ChainableFuture.<Map<String, String>>produceAsync(() -> {
                                   List<Chapter> chapterList = aArea.mChapter.chapters();
                                   SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());

                                   // If every chapter has already been shown, the XML is never
                                   // parsed, and the future completes with an empty map.
                                   boolean suppressXmlRead = true;
                                   for (Chapter chapter : chapterList)
                                   {
                                       chapter.makeCalled(preferences.getBoolean(aArea.mChapter.getClass().getName() + chapter.chapter(), false));
                                       if (!chapter.isCalled())
                                           suppressXmlRead = false;
                                   }

                                   if (suppressXmlRead)
                                       return Collections.emptyMap();

                                   try (InputStream input = YellowFleetApp.getAppContext().getResources().openRawResource(aArea.mRawFile))
                                   {
                                       Map<String, String> resultMap = new HashMap<>();
                                       String guideKey   = null;
                                       String guideValue = null;

                                       XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                       factory.setNamespaceAware(false);
                                       factory.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, true);
                                       XmlPullParser parser = factory.newPullParser();
                                       parser.setInput(input, null);

                                       // nextTag skips leading whitespace to the root element.
                                       int eventType = parser.nextTag();
                                       while (eventType != XmlPullParser.END_DOCUMENT)
                                       {
                                           // Only elements named "string" with a "name" attribute
                                           // start an entry. Text outside such an element is
                                           // ignored because guideKey is null there.
                                           if (eventType == XmlPullParser.START_TAG)
                                           {
                                               if (parser.getName().equals("string"))
                                               {
                                                   guideKey = null;
                                                   for (int i = 0; i < parser.getAttributeCount(); i++)
                                                   {
                                                       if (parser.getAttributeName(i).equals("name"))
                                                       {
                                                           guideKey = parser.getAttributeValue(i);
                                                           break;
                                                       }
                                                   }
                                               }
                                           }
                                           else if (eventType == XmlPullParser.TEXT && guideKey != null)
                                           {
                                               guideValue = parser.getText();
                                           }
                                           else if (eventType == XmlPullParser.END_TAG)
                                           {
                                               if (parser.getName().equals("string"))
                                               {
                                                   if (guideKey == null || guideValue == null)
                                                       throw new IllegalStateException("missing name or text");

                                                   resultMap.put(guideKey, guideValue);
                                               }
                                               guideKey   = null;
                                               guideValue = null;
                                           }
                                           eventType = parser.next();
                                       }

                                       // Every chapter of the area must have a text in the file,
                                       // even chapters already shown. A missing key fails the load
                                       // with "missing entry for" and that key.
                                       for (Chapter chapter : chapterList)
                                       {
                                           if (!resultMap.containsKey(chapter.chapter()))
                                               throw new IllegalStateException("missing entry for " + chapter.chapter());
                                       }

                                       return Collections.unmodifiableMap(resultMap);
                                   }
                               })
                               .whenCompleteAsync(Logger.onFailedResult("ConvoyGuide", "XML loading failed"));
    }

    /**
     * Completes with this Guide even when the load failed, because the error is swallowed. Callers
     * cannot assume that the texts are present.
     */
    public ChainableFuture<Guide> waitForLoading()
    {
        return ChainableFuture.produceAsync(() -> {
            try
            {
                mGuides.get();
            }
            catch (Throwable ignored) {}

            return Guide.this;
        });
    }

    /**
     * With true, every chapter is stored as shown, and the reload skips the XML. With false, the
     * keys are removed, getBoolean falls back to false, and every chapter shows again after the
     * reload.
     */
    public void reset(final boolean aStatus)
    {
        List<Chapter> chapterList = mArea.mChapter.chapters();
        SharedPreferences.Editor prefEditUpdate = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit();

        for (Chapter chapter : chapterList)
        {
            chapter.makeCalled(aStatus);
            String key = mArea.mChapter.getClass().getName() + chapter.chapter();

            if (aStatus)
                prefEditUpdate.putBoolean(key, true);
            else
                prefEditUpdate.remove(key);
        }
        prefEditUpdate.apply();

        mGuides = init(mArea);
    }

    /**
     * True as soon as at least one chapter of the area has been shown, meaning a reset(false)
     * would change something.
     */
    public boolean isSuitableToReset()
    {
        for (Chapter chapter : mArea.mChapter.chapters())
        {
            if (chapter.isCalled())
                return true;
        }
        return false;
    }

    /**
     * aCallback gets true when the chapter counts as done, either skipped because it was already
     * shown or confirmed with OK. It gets false when the user chose to finish the whole guide.
     */
    public <T extends Fragment> void showCaption(T   aFragment,
                                                 Chapter aChapter,
                                                 BiConsumer<T, Boolean> aCallback)
    {
        ChainableFuture.produceAsync(mGuides::get).thenAcceptUI(map -> {
            AppCompatActivity activity = (AppCompatActivity) GraphicHelper.ensureActivityBy(aFragment);
            if (aChapter.isCalled())
            {
                if (aCallback != null)
                    aCallback.consume(aFragment, true);

                return;
            }

            // Gives an id from 1 to 101: Math.random() * 100 is below 100, rounding gives 0 to
            // 100, and then 1 is added. The key uses the chapter's toString.
            int requestId      = (int) (Math.round(Math.random() * 100.d) + 1L);
            String requestKey  = "Save.State::" + mArea.mChapter.getClass().getName() + "::Convoy.Guide::" + aChapter;

            BaseDialogInline.advance(aFragment,
                                     requestId,
                                     new BaseDialog.Builder(activity).setTheme(R.style.GuideDialogStyle)
                                                                     .setTitle(R.string.convoy_user_guide)
                                                                     .setMessage(map.get(aChapter.chapter()))
                                                                     .setAutoClose(false)
                                                                     .setBlockNfc(true)
                                                                     .setCancelable(false)
                                                                     .setPositiveButton(android.R.string.ok)
                                                                     .setNeutralButton(R.string.convoy_activate_guide_done),
                                     (fragment, result) -> {
                                         // The neutral button marks every chapter of the area as
                                         // shown, not just this one.
                                         if (result.action() == BaseDialog.ACTION_NEUTRAL)
                                         {
                                             Guide.this.reset(true);
                                             if (aCallback != null)
                                                 aCallback.consume(fragment, false);
                                         }
                                         else if (aCallback == null || result.action() == BaseDialog.ACTION_POSITIVE)
                                         {
                                             Guide.this.disappear(aChapter);
                                             if (aCallback != null)
                                                 aCallback.consume(fragment, true);
                                         }
                                     })
                               .showForResult(aFragment, requestId, requestKey);
        });
    }

    /**
     * Does nothing if the chapter is already marked. Otherwise it sets the in-memory flag and
     * persists the same key that init reads.
     */
    public void disappear(final Chapter aChapter)
    {
        if (aChapter.isCalled())
            return;

        aChapter.makeCalled(true);
        PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext())
                         .edit()
                         .putBoolean(mArea.mChapter.getClass().getName() + aChapter.chapter(), true)
                         .apply();
    }

    /**
     * The chapter key serves as both the XML "name" attribute and the preference key suffix.
     * chapters() must return every chapter of the same area.
     */
    public interface Chapter
    {
        List<Chapter> chapters();

        String chapter();

        boolean isCalled();

        void makeCalled(boolean aStatus);
    }
}
