/*
 * Renders a note's HTML content in a WebView and offers a menu action that lists its attachments.
 * Content and attachments travel in the fragment arguments and are read back in onCreate.
 * onViewCreated wraps the content in a page tinted with the theme's text color, adds phone links,
 * and loads it with network access and JavaScript disabled. LinklessWebViewClient blocks every
 * navigation and turns only tel: links into a dialer Intent. After loading, the options menu is
 * invalidated so yfPrepareOptionsMenu can hide the attachments item when there are none.
 */
package de.belmeza.yellowfleetapp.digiFolder.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.files.FileDownloadUtils;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.LinkConverter;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.database.FileHashTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.FileAttachmentsListActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class NoteFragment extends Fragment
{
    private static final String TAG = "MemoStorage-NoteFragment";
    private String mContent;
    private ArrayList<FileHashTable> mAttachments = new ArrayList<>();

    public NoteFragment()
    {
        super(R.layout.fragment_digi_folder);
    }

    /**
     * Stores the values in the arguments Bundle rather than in fields, so a fragment the system
     * recreates through the no-argument constructor still gets them.
     */
    NoteFragment(String content, ArrayList<FileHashTable> fileNameFromList)
    {
        this();

        Bundle bundle = new Bundle();
        bundle.putString(NoteActivity.PARAMETER_CONTENT, content);
        bundle.putParcelableArrayList(NoteActivity.PARAMETER_ATTACHMENTS, fileNameFromList);
        setArguments(bundle);
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        getLifecycle().addObserver(new YfMenu(YfMenu.CreateStrategy.CLEAR,
            R.menu.menu_digifolder_item,
            this::yfOptionsItemSelected,
            this::yfPrepareOptionsMenu));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            mContent = bundle.getString(NoteActivity.PARAMETER_CONTENT, "");
            // Replaces the initial empty list and becomes null when no attachments were passed,
            // which yfPrepareOptionsMenu checks for.
            mAttachments = bundle.getParcelableArrayList(NoteActivity.PARAMETER_ATTACHMENTS);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Logger.get().d(TAG, "onActivityCreated()");
        try
        {
            TypedValue typedValue = new TypedValue();
            requireContext().getTheme().resolveAttribute(android.R.attr.textColor, typedValue, true);

            // Masks off the alpha byte and prints the rest as six hex digits; for example, a theme
            // color 0xFF212121 becomes "212121" in the CSS.
            String html = "<html><head> <style type=\"text/css\">body{color: #" +
                    String.format(Locale.ENGLISH, "%06X", (0xFFFFFF & typedValue.data)) +
                    ";}</style></head><body>" +
                    mContent + "</body></html>";

            if(!Device.get().isGarmin6())
                html = LinkConverter.setPhoneNumberLinks(html);

            // Base64 encoding passes the HTML through loadData unchanged, so characters such as
            // '#' or '%' in the content are not read as URL syntax; the default font size is 24
            // when Device reports isGarmin7(), otherwise 16.
            getWebView((Device.get().isGarmin7() ? 24 : 16)).loadData(Base64.encodeToString(html.getBytes(), Base64.DEFAULT), "text/html; charset=UTF-8", "base64");

            // Rebuilds the options menu so that yfPrepareOptionsMenu runs with the arguments
            // already loaded.
            requireActivity().invalidateOptionsMenu();
        }
        catch (Exception e)
        {
            Logger.get().e(TAG, "onViewCreated()", e);
        }
    }

    private WebView getWebView( int defaultFontSize )
    {
        WebViewClient client = new LinklessWebViewClient();
        // Relies on the root view of the fragment layout being the WebView itself; a null view
        // throws NullPointerException.
        WebView mWebView = Objects.requireNonNull((WebView) getView());

        final WebSettings settings = mWebView.getSettings();
        settings.setDefaultFontSize(defaultFontSize);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBlockNetworkLoads(true);
        settings.setBlockNetworkImage(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setGeolocationEnabled(false);
        settings.setNeedInitialFocus(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(false);
        mWebView.setWebViewClient(client);
        mWebView.setBackgroundColor(0x00000000);

        return mWebView;
    }

    /**
     * Wird gerufen um zu bestimmen was im ActionBar Menü angezeigt wird.
     */
    private void yfPrepareOptionsMenu(@NonNull Menu menu)
    {
        // The attachments item stays visible only when there is at least one attachment; a null or
        // empty list hides it.
        if(mAttachments != null && !mAttachments.isEmpty())
            return;

        menu.findItem(R.id.action_show_attachments).setVisible(false);
    }

    private boolean yfOptionsItemSelected(@NonNull MenuItem item)
    {
        if(item.getItemId() == R.id.action_show_attachments)
        {
            Intent intent = new Intent(getActivity(), FileAttachmentsListActivity.class);
            intent.putExtra("extra_att_files", FileDownloadUtils.idFrom(mAttachments));
            startActivity(intent);

            return true;
        }

        return false;
    }


    private class LinklessWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
        {
            try
            {
                callNumber(request.getUrl().toString());
            }
            catch (Exception e)
            {
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            callNumber(url);
            return true;
        }

        private void callNumber(String number)
        {
            // Ignores every link when isGarmin6() holds, and any URL that is not tel:.
            if(Device.get().isGarmin6() || number == null || !number.startsWith("tel:"))
                return;

            // Strips the scheme for logging and then rebuilds it, so "tel:0123" logs 0123 and
            // dials the Uri tel:0123.
            number = number.substring(4);

            Logger.get().d(TAG, "will call number: " + number);

            Context context = requireContext();

            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Nothing starts if no activity handles ACTION_DIAL; the user gets a toast only when
            // isGarmin7() holds and Sdk() is below 5.8, otherwise the click is ignored.
            if (intent.resolveActivity(context.getPackageManager()) != null)
            {
                context.startActivity(intent);
            }
            else if(Device.get().isGarmin7() && Device.get().Sdk() < 5.8)
            {
                AppUtils.toast(R.string.garmin_needs_update_for_calling, false);
            }
        }
    }
}
