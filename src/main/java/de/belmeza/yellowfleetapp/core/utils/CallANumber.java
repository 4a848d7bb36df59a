/*
 * Turns phone numbers in text into tappable dial links and opens the dialer for a number.
 * findAllPhoneNumbers finds candidates with a regex, and setLinksForPhoneNumbers wraps each
 * distinct one in an HTML tel: anchor. The two setTextView methods show text with clickable links
 * unless the configuration turns number detection off or the device checks in Device exclude
 * linking. performCall passes a number to the dial action.
 */
package de.belmeza.yellowfleetapp.core.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.Device;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallANumber
{

    public static String setLinksForPhoneNumbers(String text)
    {
        if (!ConfigurationManager.Phone.getNumberDetection()) return text;

        List<String> phoneNumbers = findAllPhoneNumbers(text);
        // Duplicates are removed because replace already swaps every occurrence, and a second pass
        // would rewrite the number again inside the anchor it just inserted.
        Set<String> phoneNumbersWithoutDuplicates = new HashSet<>(phoneNumbers);
        phoneNumbers.clear();
        phoneNumbers.addAll(phoneNumbersWithoutDuplicates);

        for (String number : phoneNumbers) {
            text = text.replace(number, String.format("<a style='color: #ffdc00;' href='tel:%s'>%s</a>", number, number));
        }

        return text;
    }

    public static void performCall(Context context, String text)
    {

        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + text));
        // The context may not be an Activity, so starting it from a non-activity context needs a
        // new task.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The dialer is started only if some app can handle the intent. Otherwise a toast is shown
        // on the device type and SDK checked below, and other devices get no feedback.
        if( callIntent.resolveActivity(context.getPackageManager()) != null ) {
            context.startActivity(callIntent);
        }
        else if( Device.get().isGarmin7() && Device.get().Sdk() < 5.8 ) {
            AppUtils.toast(R.string.garmin_needs_update_for_calling, false);
        }
    }


    public static void setTextView(TextView view, String text, int color)
    {
        if (!ConfigurationManager.Phone.getNumberDetection()) {
            view.setText(text);
        }
        else {
            if( (Device.get().isGarmin6() || Device.get().Sdk() < 5.8) && Device.get().isGarmin() ) {
                view.setText(text);
                // Clearing the auto-link mask keeps the view from adding links itself on these
                // devices.
                view.setAutoLinkMask(0);
            }
            else {
                text += " ";

                view.setText(text);
                view.setLinkTextColor(color);
                Linkify.addLinks(view, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
                view.setMovementMethod(LinkMovementMethod.getInstance());
                view.setFocusable(false);
            }
        }
    }


    /**
     * Like setTextView, for a text in HTML: phone numbers become tel: links (when number detection
     * is on), the HTML is rendered, and the links are coloured and clickable where the device
     * allows it.
     */
    public static void setTextViewWithHtml(TextView view, String html, int color)
    {
        view.setText(HtmlCompat.fromHtml(setLinksForPhoneNumbers(html), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // This uses the same exclusion as setTextView. No Linkify call is needed because the links
        // already come from the tel: anchors.
        if (ConfigurationManager.Phone.getNumberDetection() &&
            !((Device.get().isGarmin6() || Device.get().Sdk() < 5.8) && Device.get().isGarmin()))
        {
            view.setLinkTextColor(color);
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setFocusable(false);
        }
    }


    public static ArrayList<String> findAllPhoneNumbers(String text)
    {

        ArrayList<String> phones = new ArrayList<>();
        // A match is an optional plus, at least six digits, spaces, parentheses, slashes or
        // hyphens, then at least one digit. For example, "Call 030 1234567" matches " 030
        // 1234567", and trim drops the leading space.
        Matcher m = Pattern.compile("\\+{0,1}[\\(\\)\\s\\/\\-\\d\\ ]{6,}[\\d]+").matcher(text);

        while (m.find()) {
            phones.add(Objects.requireNonNull(m.group(0)).trim());
        }

        return phones;
    }

}
