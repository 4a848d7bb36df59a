package de.belmeza.yellowfleetapp.core.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkConverter {

    private static final String TAG = "LinkConverter";

    /**
     * Matches only at line start or after whitespace or a colon. The lookahead rejects timestamps
     * such as "01.02.2024 12:30:45" or "2024-01-02 12:30:45". Otherwise it needs an optional "+",
     * then at least five digit, space or separator characters ending in a digit, or the literal
     * 112 or 110 followed by whitespace or end of line.
     */
    private static final Pattern gPhonePattern = Pattern.compile("(?:(?<=^)|(?<=[\\s:]))(?!\\s*(?:\\d{2}\\.\\d{2}\\.\\d{4}|\\d{4}-\\d{2}-\\d{2})\\s+\\d{2}:\\d{2}:\\d{2})(?:\\+?[()\\s/\\-\\.\\d ]{5,}\\d+|112(?=\\s|$)|110(?=\\s|$))");
    /**
     * Case-insensitive. The scheme must start the text or follow a non-word character, and at
     * least one "label." must come before the rest of the address.
     */
    private static final Pattern gHttpPattern = Pattern.compile("(?:(?<=^)|(?<=\\W))(http(s?)://)(([\\w\\-]+\\.)+([\\w\\-.~]+/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]*$~@!:/{};']*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Returns the highlight color defined for application
     */
    private static int getHighlightColor(){
        return getHighlightColor(YellowFleetApp.getAppContext());
    }

    private static int getHighlightColor(Context aContext) {
        TypedArray aTypedArray = aContext.obtainStyledAttributes(new int[]{ R.attr.yfSolidColor });
        try {
            // Falls back to opaque yellow when the theme does not define the attribute.
            return aTypedArray.getColor(0, 0xFFFFFF00);
        } finally {
            // Runs even if getColor throws, so the array is always released.
            aTypedArray.recycle();
        }
    }

    /**
     * Adds links to the text depending an the complete content "text"
     * @param text Hold all item inside the text
     * @return A spanned item with links
     */
    public static Spanned setLinks(String text){
        Logger.get().d(TAG, "Spanned setLinks()");
        SpannableString aSpannedString = new SpannableString(Objects.requireNonNull(GraphicHelper.markUpText(text)));
        setLinks(aSpannedString);

        return aSpannedString;
    }

    /**
     * Adds links to the text in the textview depending an the text inside the textview
     * @param aTextView The textview which hold the text with further links
     */
    public static void setLinks(TextView aTextView){
        setLinks(aTextView, getHighlightColor(aTextView.getContext()));
    }

    public static void setLinks(TextView aTextView, int aColor) {
        Logger.get().d(TAG, "TextView setLinks()");
        SpannableString aSpannable = new SpannableString(aTextView.getText());
        // Phone links are added before web links. setWebLinks returns the same spannable, so both
        // sets of spans reach the view.
        setPhoneNumberLinks(aSpannable, aColor);

        // Without a LinkMovementMethod the URLSpans render but cannot be clicked.
        aTextView.setMovementMethod(LinkMovementMethod.getInstance());
        aTextView.setText(setWebLinks(aSpannable, aColor));
    }

    /**
     * Adds links to the text depending an the complete content "text"
     * @param spannable The spannable object which hold all the text with or without links
     */
    private static void setLinks(Spannable spannable){
        setLinks(spannable, getHighlightColor());
    }

    private static void setLinks(Spannable spannable, int aColor){
        Logger.get().d(TAG, "Spannable setLinks()");
        setPhoneNumberLinks(spannable, aColor);
        setWebLinks(spannable, aColor);
    }

    public static String setPhoneNumberLinks(String text){
        SpannableString aHtmlText = new SpannableString(text);
        setPhoneNumberLinks(aHtmlText);
        // A String holds no spans, so each run of linked text is written as an HTML anchor.
        StringBuilder aResult = new StringBuilder();
        for (int i = 0, aNext; i < aHtmlText.length(); i = aNext) {
            aNext = aHtmlText.nextSpanTransition(i, aHtmlText.length(), URLSpan.class);
            URLSpan[] aLinks = aHtmlText.getSpans(i, aNext, URLSpan.class);
            aResult.append(aLinks.length == 0 ? text.substring(i, aNext) : "<a href=\"" + aLinks[0].getURL() + "\">" + text.substring(i, aNext) + "</a>");
        }
        return aResult.toString();
    }

    /**
     * Adds links to the phone numbers found in the text
     * @param spannable The spannable object which hold all the text with or without links
     */
    private static void setPhoneNumberLinks(Spannable spannable){
        setPhoneNumberLinks(spannable, getHighlightColor());
    }

    /**
     * Adds links to the phone numbers found in the text
     * @param spannable The spannable object which hold all the text with or without links
     */
    private static void setPhoneNumberLinks(Spannable spannable, int aColor){
        Logger.get().d(TAG, "Spannable setPhoneNumberLinks()");

        // Phone numbers are linked only while number detection is enabled in the configuration.
        if(ConfigurationManager.Phone.getNumberDetection()) {
            replaceItems(spannable, findOccurrence(spannable.toString(), gPhonePattern), "tel:", aColor);
        }
    }

    /**
     * Adds links to web sites found in the text
     * @param spannable The spannable object which hold all the text with or without links
     * @return The same spannable object with the added links
     */
    private static Spannable setWebLinks(Spannable spannable, int aColor){
        Logger.get().d(TAG, "Spannable setWebLinks()");
        // Empty prefix: the link target is the matched text itself, with its scheme lowercased.
        return replaceItems(spannable, findOccurrence(spannable.toString(), gHttpPattern), "", aColor);
    }

    /**
     * Search and returns internally all phone numbers set in the text
     * @param text Hold all item inside the text
     * @return A pattern text set of all items
     */
    public static ArrayList<String> findAllPhoneNumbers(String text){
        return findOccurrence(text, gPhonePattern);
    }

    /**
     * Search and returns internally all web links set in the text
     * @param text Hold all item inside the text
     * @return A pattern text set of all items
     */
    public static ArrayList<String> findAllWebSites(String text)
    {
        return findOccurrence(text, gHttpPattern);
    }
    public static void setTextView(TextView aTextView, String aText, int aColor, boolean aModifyByIDs){

        Logger.get().d(TAG, "setTextView");

        if(aText == null){
            aText = "";
        }

        // When aModifyByIDs is set, newlines are turned into "<br>" before markup so the line
        // breaks survive.
        SpannableString aHtmlText = new SpannableString(aModifyByIDs ? GraphicHelper.markUpText(aText.replace("\n", "<br>")) : aText);
        // Links are added on every non-Garmin device and on Garmin devices other than Garmin6 with
        // Sdk at least 5.8. All other Garmin devices get no links and their auto-linking is
        // switched off.
        if((!Device.get().isGarmin6() && (Device.get().Sdk() >= 5.8)) || !Device.get().isGarmin()) {
            setLinks(aHtmlText, aColor);
        }else /* Disable Garmin auto link handling */{
            aTextView.setAutoLinkMask(0);
        }
        aTextView.setMovementMethod(LinkMovementMethod.getInstance());
        aTextView.setText(aHtmlText);
    }

    /**
     * Replaces all found pattern in the text
     * @param value The complete content which be handled
     * @param occurrences Hold all item inside the text
     * @param prefix A prefix string (currently used for telephone links) for the new link content
     */
    private static Spannable replaceItems(Spannable value, List<String> occurrences, String prefix, int aColor){
        // A null prefix is treated as empty.
        prefix = prefix == null ? "" : prefix;

        // Items are handled in descending order, so "12345" is spanned before "1234".
        Collections.sort(occurrences);
        for (int i = occurrences.size() - 1; i >= 0; i--) {

            String aItem = occurrences.get(i);

            // Counts non-overlapping occurrences. For example, "ab ab x" with "ab" gives (7 - 3) /
            // 2 = 2. Every match holds a digit or "http", so a trimmed item is never empty and the
            // divisor is never zero.
            int aDif = (value.length() - value.toString().replace(aItem, "").length()) / aItem.length();
            int aFrom = -1;
            while(aDif > 0){
                // A negative start index searches from 0. After each hit the search resumes one
                // character later.
                aFrom = value.toString().indexOf(aItem, aFrom);

                if(aFrom >= 0){
                    // Exclusive-exclusive spans do not grow when text is inserted at their edges.
                    int aScheme = aItem.indexOf("://");
                    value.setSpan(new URLSpan(prefix + (aScheme < 0 ? aItem : aItem.substring(0, aScheme).toLowerCase() + aItem.substring(aScheme))), aFrom, (aFrom + aItem.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    value.setSpan(new ForegroundColorSpan(aColor), aFrom, (aFrom + aItem.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    value.setSpan(new UnderlineSpan(), aFrom, aFrom + aItem.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                aDif--;
                aFrom++;
            }
        }
        return value;
    }

    /**
     * Find all items in the text based on the submitted pattern
     * @param text The complete content which be handled
     * @param pattern Hold the pattern which has to be searched
     * @return All trimmed matches of the pattern, line by line
     */
    private static ArrayList<String> findOccurrence(String text, Pattern pattern){

        ArrayList<String> aMatchList = new ArrayList<>();
        // Both line endings are normalized to "<br>" and then split, so a match never spans two
        // lines.
        String aBuffer = text.replace("\n", "<br>");
        String[] aLines = aBuffer.split("<br>");
        for (String aLine : aLines) {
            // Search for all matches in the line
            Matcher matcher = pattern.matcher(aLine);
            while (matcher.find()) {
                // Trimmed because the phone pattern can take leading and trailing spaces. A
                // successful find always has a non-null group 0.
                aMatchList.add(Objects.requireNonNull(matcher.group(0)).trim());
            }
        }
        return aMatchList;
    }
}
