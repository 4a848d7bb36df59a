/*
 * Binds a list of chat messages to RecyclerView rows, with one row layout for messages from the
 * portal and another for every other source. swapAndUpdate installs a new list in reversed order,
 * after carrying each message's translation toggle over from the old list. onBindViewHolder then
 * has the holder set up swipe actions, content and the timestamp footer. It then adds either the
 * incoming details (attachments, response section, read reporting) or the outgoing sync status.
 * Holders reach the adapter's colors, translation setting and click consumers through a weak
 * reference, and an asynchronous translation result is written into a row only while that row is
 * still bound to the same message.
 */
package de.belmeza.yellowfleetapp.chat.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.chat.ChatMessage;
import de.belmeza.yellowfleetapp.chat.ChatMessageObserver;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.files.FileDownloadUtils;
import de.belmeza.yellowfleetapp.core.utils.LinkConverter;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;
import de.belmeza.yellowfleetapp.core.view.SwipeFrame;
import de.belmeza.yellowfleetapp.database.FileHashTable;
import de.belmeza.yellowfleetapp.database.PBaseTable;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.ui.FileAttachmentsListActivity;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.LocalHolder>
{
    /**
     * Holds the views of one row. Which fields get filled depends on the source passed to the
     * constructor, so attachment and response fields stay null in outgoing rows. Binding never
     * reaches those fields there, because both the view type and the bind switch follow the
     * message source.
     */
    protected static class LocalHolder extends RecyclerView.ViewHolder
    {
        /**
         * Colors for the '+N' overflow label, shared by every holder and loaded from app resources
         * on first use.
         */
        private static int gColorPlus;
        private static int gColorSuffix;

        private final WeakReference<ChatAdapter>   mParent;
        /**
         * Picture slots, file rows, file icons and file names are collected in layout order. The
         * three file lists share indexes, which setAttachments relies on when it fills slot idx.
         */
        private final ArrayList<ImageView>         mAttachedPics         = new ArrayList<>();
        private final ArrayList<ViewGroup>         mAttachedFiles        = new ArrayList<>();
        private final ArrayList<ImageView>         mAttachedFileIcons    = new ArrayList<>();
        private final ArrayList<TextView>          mAttachedFileNames    = new ArrayList<>();
        private View                               mSectionResponse;
        private TextView                           mResponse;
        private TextView                           mResponseFooter;
        private TextView                           mHeader;
        private TextView                           mContent;
        private TextView                           mFooter;
        private ImageView                          mStatus;
        private ImageView                          mMarkTranslated;
        private TextView                           mAttachedFilesMore;
        private TextView                           mAttachedPicMore;
        private LinearLayout                       mAttachmentsLayout;
        private LinearLayout                       mAttachmentsImagesLayout;
        private LinearLayout                       mAttachmentsFilesLayout;
        /**
         * Identifies the message last bound to this holder. It starts at id 0 with UNKNOWN, so the
         * first bind normally counts as a new message; toggleTranslation compares against it to
         * drop stale text and stale translation results.
         */
        private Comparator                         mCmp = new Comparator(0, ChatMessage.MsgSource.UNKNOWN);

        /**
         * Class c'tor.
         *
         * @param itemView The origin view
         * @param source   The message source
         */
        private LocalHolder(View itemView, ChatMessage.MsgSource source, ChatAdapter parent)
        {
            super(itemView);
            // Weak, so a holder does not keep the adapter reachable on its own; the swipe and
            // translation callbacks check get() for null before use.
            mParent = new WeakReference<>(parent);

            // Only FROM_PORTAL gets the incoming view lookups; every other source, including
            // UNKNOWN, is set up as outgoing.
            if (source == ChatMessage.MsgSource.FROM_PORTAL) createIncomingView(itemView);
            else                                             createOutgoingView(itemView);

            initSwipe(itemView);
            GraphicHelper.setRippleEffect(itemView);
        }

        /**
         * Sets the visibility details for a incoming chat message
         *
         * @param itemView The origin container view
         */
        private void createIncomingView(View itemView)
        {
            mMarkTranslated     = itemView.findViewById(R.id.mark_translated);
            mHeader             = itemView.findViewById(R.id.tvMessageHeader);
            mContent            = itemView.findViewById(R.id.tvMessageContent);
            mFooter             = itemView.findViewById(R.id.tvMessageFooter);
            mSectionResponse    = itemView.findViewById(R.id.viewSectionResponse);
            mResponse           = itemView.findViewById(R.id.tvMessageResponse);
            mResponseFooter     = itemView.findViewById(R.id.tvMessageResponseFooter);
            mStatus             = itemView.findViewById(R.id.ivStatus);

            mAttachmentsLayout       = itemView.findViewById(R.id.layoutSectionAttachments);
            mAttachmentsImagesLayout = itemView.findViewById(R.id.layout_image_attachments);
            mAttachmentsFilesLayout  = itemView.findViewById(R.id.layout_file_attachments);

            View child;
            ViewGroup vgChild;

            // Image children become picture slots and a TextView child becomes the picture
            // overflow label; if several TextViews exist, the last one found wins.
            final var numPicChildren = mAttachmentsImagesLayout.getChildCount();

            for(var i=0; i<numPicChildren; i++)
            {
                child = mAttachmentsImagesLayout.getChildAt(i);

                if      (child instanceof ImageView) mAttachedPics.add((ImageView) child);
                else if (child instanceof TextView)  mAttachedPicMore = (TextView) child;
            }

            final var numFileChildren = mAttachmentsFilesLayout.getChildCount();

            for(var i=0; i<numFileChildren; i++)
            {
                child = mAttachmentsFilesLayout.getChildAt(i);

                // A file row counts only if it is a ViewGroup with exactly two children, one
                // ImageView and one TextView. Rows of any other shape are skipped and never filled
                // or shown.
                if (child instanceof ViewGroup)
                {
                    vgChild = (ViewGroup) child;

                    final var numFileLayoutChildren = vgChild.getChildCount();

                    if (numFileLayoutChildren == 2)
                    {
                        ImageView ivAttIcon = null;
                        TextView  tvAttName = null;

                        for (var j=0; j<numFileLayoutChildren; j++)
                        {
                            child = vgChild.getChildAt(j);

                            if      (child instanceof ImageView)  ivAttIcon  = (ImageView) child;
                            else if (child instanceof TextView)   tvAttName = (TextView)  child;
                        }

                        if (ivAttIcon != null && tvAttName != null)
                        {
                            mAttachedFiles.add(vgChild);
                            mAttachedFileIcons.add(ivAttIcon);
                            mAttachedFileNames.add(tvAttName);
                        }
                    }
                }
                else if (child instanceof TextView) mAttachedFilesMore = (TextView) child;
            }
        }

        /**
         * Sets the layout details of an outgoing message view
         *
         * @param itemView The origin view
         */
        private void createOutgoingView(View itemView)
        {
            // Outgoing rows look up only header, footer, content, status and translation mark.
            mMarkTranslated  = itemView.findViewById(R.id.mark_translated);
            mHeader          = itemView.findViewById(R.id.tvMessageHeader);
            mFooter          = itemView.findViewById(R.id.tvMessageFooter);
            mContent         = itemView.findViewById(R.id.tvMessageContent);
            mStatus          = itemView.findViewById(R.id.ivStatus);
        }

        /**
         * {@link ChatAdapter.LocalHolder} instances thats attached to swipeable rows needs to mark the two SideActions with a proper icon
         *
         * @param origin The origin view
         */
        private void initSwipe(View origin)
        {
            final ImageView ivRight = origin.findViewById(R.id.reply);
            final ImageView ivLeft  = origin.findViewById(R.id.reverse_translation);

            // Rows lacking either marker icon, or whose root is not a SwipeFrame, get no swipe
            // markers.
            if (ivRight == null || ivLeft == null || !(itemView instanceof SwipeFrame)) return;

            ((SwipeFrame)itemView).attachMarkers(ivRight, ivLeft, mParent.get().mVibrator, (icon, state) ->
            {
                final var ref = mParent.get();

                if (ref == null) return;

                if (state) icon.setImageTintList(ColorStateList.valueOf(ref.mColorHighlight));
                else       icon.setImageTintList(ColorStateList.valueOf(ref.mColorNormal));
            });
        }

        /**
         * Updates the views by the contents of the supplied {@link ChatMessage}
         *
         * @param message The message
         */
        private void setIncomingView(Fragment   fragment,
                                     ChatMessage message,
                                     Animation   animation,
                                     Calendar    calToday,
                                     Calendar    calYesterday,
                                     int         maxImageSize,
                                     Drawable    draStatusRead)
        {
            // Binding an unread portal message reports it as read through the observer, so
            // displaying the row is what marks it read.
            if (message.source() == ChatMessage.MsgSource.FROM_PORTAL && !message.read()) ChatMessageObserver.instance().sendRead(message.messageId());

            mHeader.setText(message.sender());
            setAttachments(fragment, message, maxImageSize);

            //
            // No Response message
            //
            if (message.responses().length == 0 && message.responseMessage().isEmpty())
            {
                mSectionResponse.setVisibility(View.GONE);
                mResponse.setVisibility(View.GONE);
                mResponseFooter.setVisibility(View.GONE);
                mStatus.setVisibility(View.GONE);

                return;
            }

            //
            // Response message
            //
            mResponse.setText(message.responseMessage().isEmpty()
                    ? fragment.getString(R.string.choose_response) + "..."
                    : message.responseMessage());
            mSectionResponse.setVisibility(View.VISIBLE);
            mResponse.setVisibility(View.VISIBLE);

            // A zero insert time means no response has been stored yet, so there is no status or
            // time to show.
            if (message.responseInsertTime() == 0L)
            {
                mResponseFooter.setVisibility(View.GONE);
                mStatus.setVisibility(View.GONE);

                return;
            }

            // Status comes from the response's own table when there is one, otherwise from the
            // message's table.
            final PBaseTable table;
            if (message.responseTable() == null) table = message.pnaTable();
            else                                 table = message.responseTable();

            // The read drawable is used only when the table is complete and the response was read;
            // otherwise the sync status supplies the icon, and a Drawable of 0 hides the status
            // view.
            if (table.Status == MSG_STATE.STATUS_COMPLETE && message.responseRead()) mStatus.setImageDrawable(draStatusRead);
            else                                                                     mStatus.setImageResource(table.SynchStatus.Drawable);

            // The blink runs only for sync states flagged Animate; clearAnimation stops it on
            // recycled rows whose new state does not animate.
            if (table.SynchStatus.Animate) mStatus.startAnimation(animation);
            else                           mStatus.clearAnimation();

            mStatus.setVisibility(table.SynchStatus.Drawable == 0 ? View.GONE : View.VISIBLE);

            // Example: with today's midnight at T, a time at or after T shows the today string,
            // and a time in [T minus one day, T) shows the yesterday string. Anything earlier
            // shows the long date plus time. Both boundaries are midnights fixed when the adapter
            // was built.
            if (message.responseInsertTime() >= calToday.getTimeInMillis()) mResponseFooter.setText(fragment.getString(R.string.datetime_today, DateTimeUtils.toTimeString(message.responseInsertTime())));
            else if (message.responseInsertTime() < calToday.getTimeInMillis() && message.responseInsertTime() >= calYesterday.getTimeInMillis()) mResponseFooter.setText(fragment.getString(R.string.datetime_yesterday, DateTimeUtils.toTimeString(message.responseInsertTime())));
            else mResponseFooter.setText(DateTimeUtils.toLongDateString(message.responseInsertTime()) + " " + DateTimeUtils.toTimeString(message.responseInsertTime()));

            mResponseFooter.setVisibility(View.VISIBLE);
        }

        /**
         * Updates the views of view holders origin to outgoing container.
         */
        private void setOutgoingView(ChatMessage message, Animation animation, Drawable draStatusRead)
        {
            // The header falls back to the driver key when the driver name is empty.
            mHeader.setText(message.pnaTable().DriverName.isEmpty() ? message.pnaTable().DriverKey : message.pnaTable().DriverName);

            // Same status rule as for responses, but checked against the message table and the
            // message's own read flag.
            if (message.pnaTable().Status == MSG_STATE.STATUS_COMPLETE && message.read()) mStatus.setImageDrawable(draStatusRead);
            else                                                                          mStatus.setImageResource(message.pnaTable().SynchStatus.Drawable);

            if (message.pnaTable().SynchStatus.Animate) mStatus.startAnimation(animation);
            else                                        mStatus.clearAnimation();

            mStatus.setVisibility(message.pnaTable().SynchStatus.Drawable == 0 ? View.GONE : View.VISIBLE);
        }

        /**
         * Updates the footer and the activities in case of swipe
         */
        private void setGeneralInformation(Fragment fragment, ChatMessage message, Calendar calToday, Calendar calYesterday)
        {
            //
            // At first update the side activities of swipeable container
            //
            if (itemView instanceof SwipeFrame)
            {
                final var ref    = mParent.get();
                final var sFrame = (SwipeFrame)itemView;

                // Without the adapter the method returns here, so content and footer keep what the
                // row showed before.
                if (ref == null) return;

                final var incoming = message.source() == ChatMessage.MsgSource.FROM_PORTAL;
                // Allowed swipe sides: with translation off, incoming rows swipe only LEFT and
                // outgoing rows not at all; with translation active, incoming rows get BOTH and
                // outgoing rows RIGHT.
                sFrame.enableSwipe(ref.mTransSetting == null || !ref.mTransSetting.active() ? (incoming ? SwipeFrame.SideEffect.LEFT : SwipeFrame.SideEffect.NOTHING) : (incoming ? SwipeFrame.SideEffect.BOTH : SwipeFrame.SideEffect.RIGHT));
                // With swipe hints on, the RIGHT side is paired with the translation mark while
                // translation is active, and with null otherwise.
                if (ref.mSwipeHintEnabled) sFrame.doubleUsageFor(SwipeFrame.SideEffect.RIGHT, (ref.mTransSetting == null || !ref.mTransSetting.active()) ? null : mMarkTranslated, 1 );

                // A RIGHT swipe flips the message's showTranslation flag and rerenders the
                // content; any other reported effect hands the message to the adapter's click
                // consumer.
                sFrame.setOnSwipeListener(effect ->
                {
                    if (effect == SwipeFrame.SideEffect.RIGHT)
                    {
                        message.showTranslation(!message.showTranslation());
                        toggleTranslation(message);
                    }
                    else
                    {
                        final var adapter = mParent.get();
                        if (adapter != null) adapter.mOnClick.consume(message);
                    }
                });
            }

            // Content text is set here for every row, swipeable or not, as long as the adapter is
            // still present.
            toggleTranslation(message);

            //
            // Now the footer
            //
            if (message.pnaTable().InsertTime >= calToday.getTimeInMillis())
            {
                mFooter.setText(fragment.getString(R.string.datetime_today, DateTimeUtils.toShortTimeString(message.pnaTable().InsertTime)));
            }
            else if (message.pnaTable().InsertTime < calToday.getTimeInMillis() && message.pnaTable().InsertTime >= calYesterday.getTimeInMillis())
            {
                mFooter.setText(fragment.getString(R.string.datetime_yesterday, DateTimeUtils.toShortTimeString(message.pnaTable().InsertTime)));
            }
            else
            {
                mFooter.setText(DateTimeUtils.toLongDateString(message.pnaTable().InsertTime) + " " + DateTimeUtils.toShortTimeString(message.pnaTable().InsertTime));
            }
        }

        /**
         * Toggles between source and translation and sets the proper translation icon
         *
         * @param message The message
         */
        private void toggleTranslation(ChatMessage message)
        {
            final var ref          = mParent.get();
            if (ref == null) return;

            final var transSetting = ref.mTransSetting;
            final var colorIcon    = ref.mColorHighlight;
            // tmp identifies the message being bound now; comparing it with mCmp tells whether
            // this holder has switched messages.
            final var tmp          = new Comparator(message);

            // Only on a switch is the original text written at once, so a recycled row never shows
            // the previous message's text while a translation is pending.
            if (!mCmp.equal(tmp)) LinkConverter.setTextView(mContent, message.message(), colorIcon, true); // Update immediately

            // mCmp is updated before the translation starts, so its callbacks can detect a later
            // rebind of this holder.
            mCmp = tmp;

            if (transSetting != null && transSetting.active() && message.showTranslation())
            {
                // The mark is dimmed while the translation is pending.
                setTranslationIcon(2, ref.mColorDimmed, ref.mColorHint);

                final var orig = message.message();
                Localization.instance().translate(message.message())
                                        .thenApplyUI(t -> // -> Successful translation
                                        {
                                            // The translated text is applied only if the holder
                                            // still shows the same message and translation is
                                            // still wanted; otherwise the result is dropped.
                                            if (tmp.equal(mCmp) && message.showTranslation()) LinkConverter.setTextView(mContent, t, colorIcon, true);
                                            return t;
                                        })
                                        .whenCompleteUI((s, e) ->
                                        {
                                            // After success, the mark takes the hint color only if
                                            // the translation differs from the original and is
                                            // still displayed for this message. A translation
                                            // equal to the original, or an error, leaves the mark
                                            // dimmed.
                                            if (e == null && !s.equals(orig)) setTranslationIcon((message.showTranslation() && tmp.equal(mCmp)) ? 1 : 2, ref.mColorDimmed, ref.mColorHint);
                                        });
            }
            else // Update the views with the original content
            {
                // Translation off hides the mark; translation available but not shown leaves the
                // mark visible and dimmed.
                setTranslationIcon((transSetting == null || !transSetting.active()) ? 0 : 2, ref.mColorDimmed, ref.mColorHint);
                LinkConverter.setTextView(mContent, message.message(), colorIcon, true);
            }
        }

        /**
         * Updates the translation icon
         *
         * @param iconState The icon state (0 - invisible, 1 - tinted with colGold, 2 - tinted with colDimmed)
         */
        private void setTranslationIcon(int iconState, int colDimmed, int colGold)
        {
            // Every caller passes the adapter's hint color as colGold.
            switch (iconState)
            {
                case 0:  mMarkTranslated.setVisibility(View.GONE); break;
                case 1:  mMarkTranslated.setVisibility(View.VISIBLE);
                         mMarkTranslated.setImageTintList(ColorStateList.valueOf(colGold));
                         break;
                default: mMarkTranslated.setVisibility(View.VISIBLE);
                         mMarkTranslated.setImageTintList(ColorStateList.valueOf(colDimmed));
                         break;
            }
        }

        /**
         * Updates the visibility of the sender container
         */
        private void setVisibility() { mHeader.setVisibility(mHeader.getText().toString().isEmpty() ? View.INVISIBLE : View.VISIBLE); }

        /**
         * Reset the attachment view elements
         */
        private void resetAttachmentViews()
        {
            // Every attachment container, slot and overflow label is hidden first, so a recycled
            // row keeps nothing from its previous message.
            mAttachmentsLayout.setVisibility(View.GONE);
            mAttachmentsImagesLayout.setVisibility(View.GONE);
            mAttachmentsFilesLayout.setVisibility(View.GONE);

            for(var viImage  : mAttachedPics)  viImage.setVisibility(View.GONE);
            for(var vlFiles  : mAttachedFiles) vlFiles.setVisibility(View.GONE);

            mAttachedFilesMore.setVisibility(View.GONE);
            mAttachedPicMore.setVisibility(View.GONE);
        }

        /**
         * Set the attachments container according to the given attachment file ids.<p/>
         * Setting up image and file attachment slots
         *
         * @param msg          The original message
         * @param maxImageSize The max. height/width for attached pictures
         */
        private void setAttachments(Fragment fragment, ChatMessage msg, int maxImageSize)
        {
            resetAttachmentViews();

            // Attachments are shown only when the message lists file ids; the hash tables are then
            // split by MIME type into pictures and other files.
            if (msg.files().length > 0)
            {
                final var atts = msg.hashTables();
                final var pics = new ArrayList<FileHashTable>();
                final var docs = new ArrayList<FileHashTable>();

                for(var att : atts) if (StorageUtils.isImage(att.Mime)) pics.add(att);
                                    else                                docs.add(att);

                mAttachmentsLayout.setVisibility(View.VISIBLE);

                // Pictures pass no suffix resource, so their overflow label is just '+N'; the
                // click listener gets the slot index and the full picture list.
                activateAttachmentsSlots(atts, pics, mAttachmentsImagesLayout, mAttachedPicMore, mAttachedPics, 0, (idx, att) ->
                {
                    FileDownloadUtils.showImage(fragment, mAttachedPics.get(idx), att, maxImageSize);
                    FileDownloadUtils.addAttachedImageClickListener(fragment.getParentFragmentManager(), mAttachedPics.get(idx), idx, pics);
                });
                // Files pass the files string as suffix, giving a label such as '+3' followed by
                // that string; idx addresses the parallel row, icon and name lists.
                activateAttachmentsSlots(atts, docs, mAttachmentsFilesLayout, mAttachedFilesMore, mAttachedFiles, R.string.files, (idx, att) ->
                {
                    FileDownloadUtils.setFileIcon(fragment.requireContext(), mAttachedFileIcons.get(idx), att);
                    FileDownloadUtils.setAttachedFileOnClickListener(fragment, mAttachedFiles.get(idx), att);
                    mAttachedFileNames.get(idx).setText(att.Name);
                });
            }
            else
            {
                mAttachmentsLayout.setVisibility(View.GONE);
                mAttachmentsImagesLayout.setVisibility(View.GONE);
                mAttachmentsFilesLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Fill the given slots by the origin attachment files and update it's visibility
         *
         * @param files      The list of file attachments
         * @param container  The parent container
         * @param moreLabel  The text view to show that are more attachments
         * @param slots      The target attachment slots
         * @param strSuffix  The string resource that should be append for additional files
         */
        private static void activateAttachmentsSlots(ArrayList<FileHashTable> origins, ArrayList<FileHashTable> files, ViewGroup container, TextView moreLabel, ArrayList<? extends View> slots, int strSuffix, BiConsumer<Integer, FileHashTable> cons)
        {
            // Zero is taken to mean not loaded yet; once both colors are non-zero they are not
            // reloaded.
            if (gColorPlus == 0 || gColorSuffix == 0)
            {
                gColorPlus     = ContextCompat.getColor(YellowFleetApp.getAppContext(), R.color.highlight);
                gColorSuffix   = ContextCompat.getColor(YellowFleetApp.getAppContext(), com.wdullaer.materialdatetimepicker.R.color.mdtp_white);
            }

            final var numFiles     = files.size();
            final var numFileSlots = slots.size();
            var       cntSlots     = 0;

            if (!files.isEmpty())
            {
                container.setVisibility(View.VISIBLE);
                // Example: 5 files and 3 slots give cntSlots = 2, keeping the last slot free for
                // the label; 3 files and 3 slots fill all 3. An empty list leaves cntSlots at 0
                // and the container hidden.
                cntSlots = numFiles > numFileSlots ? numFileSlots - 1 : files.size(); // One slot is reserved for the additional attachments label
            }

            var slotIdx = 0;

            for(; slotIdx < cntSlots; slotIdx++)
            {
                final var att = files.get(slotIdx);

                slots.get(slotIdx).setVisibility(View.VISIBLE);

                // A failing consumer is ignored, so one bad attachment does not stop the remaining
                // slots from being filled.
                try { cons.consume(slotIdx, att); } catch(Throwable ignore) {}

            }

            // Continuing the example, slotIdx stops at 2 while 5 files exist, so the last slot is
            // hidden and the label reads '+3' in two colors, with the suffix string appended when
            // one is given.
            if (slotIdx < numFiles)
            {
                slots.get(numFileSlots-1).setVisibility(View.GONE);

                final var text = new SpannableStringBuilder()
                                        .append("+", new ForegroundColorSpan(gColorPlus), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                        .append(String.valueOf(numFiles - slotIdx), new ForegroundColorSpan(gColorSuffix), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (strSuffix != 0)
                {
                    text.append(' ').append(YellowFleetApp.getAppContext().getString(strSuffix), new ForegroundColorSpan(gColorSuffix), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                moreLabel.setText(text);
                moreLabel.setVisibility(View.VISIBLE);
                // Tapping the label opens the list of all the message's attachments, not only this
                // kind; starting an activity from the application context requires
                // FLAG_ACTIVITY_NEW_TASK.
                moreLabel.setOnClickListener(v -> YellowFleetApp.getAppContext().startActivity(new Intent(YellowFleetApp.getAppContext(), FileAttachmentsListActivity.class).putExtra("extra_att_files", FileDownloadUtils.idFrom(origins)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
            }
        }

        /**
         * Identity key for a bound message: portal messages use messageId, other sources use
         * createdOn, and the source is part of the key so the two id spaces are kept apart.
         */
        private record Comparator(long id, ChatMessage.MsgSource source)
        {
            private Comparator(ChatMessage m) { this(m.source() == ChatMessage.MsgSource.FROM_PORTAL ? m.messageId() : m.createdOn(), m.source()); }

            /**
             * Compares both fields by value; sources are enum constants, so == is exact.
             */
            private boolean equal(Comparator m) { return m.source == source && id == m.id; }
        }
    }

    private final       LayoutInflater                    mInflater;
    private final       WeakReference<Fragment>           mUI;
    private final       Consumer<ChatMessage>             mOnClick;
    private final       BiConsumer<ChatMessage, View>     mOnLongClick;
    /**
     * Holds the list last given to swapAndUpdate, in reversed order; it is replaced only on the UI
     * thread.
     */
    private             List<ChatMessage>                 mMessages = new ArrayList<>();
    /**
     * Null or inactive means translation is off: no translation mark and no translation swipe.
     */
    private             LocalizationUtils.Setting         mTransSetting = null;
    private final       int                               mColorHighlight;
    private final       int                               mColorNormal;
    private final       int                               mColorHint;
    private final       int                               mColorDimmed;
    private final       int                               mMaxPictureSize;
    private final       Drawable                          mStatusRead;
    private final       Calendar                          mCalendarToday;
    private final       Calendar                          mCalendarYesterday;
    private final       Animation                         mAnimation;
    private final       Vibrator                          mVibrator;
    /**
     * Read once when the adapter is created.
     */
    private final       boolean                           mSwipeHintEnabled = ConfigurationManager.Chat.chatSwipeHint();

    /**
     * Class c'tor
     *
     * @param onClick     {@linkplain Consumer Click consumer} to invoke on list item click
     * @param onLongClick {@linkplain BiConsumer Long click consumer} to invoke on list item long click
     */
    ChatAdapter(Fragment fragment, Consumer<ChatMessage> onClick, BiConsumer<ChatMessage, View> onLongClick)
    {
        mUI         = new WeakReference<>(fragment);
        mInflater   = LayoutInflater.from(fragment.requireContext());

        // Indexes 0 to 4 below follow this array's order; each color has a fallback for when the
        // theme lacks the attribute.
        try (final var ta = fragment.requireContext().obtainStyledAttributes(new int[]{ R.attr.yfSolidColor, androidx.appcompat.R.attr.colorControlNormal, R.attr.yfMessageReadColor, R.attr.yfMaxLightTextColor, R.attr.yfMaxDarkTextColor }))
        {
            mColorHighlight = ta.getColor(0, Color.YELLOW);
            mColorNormal    = ta.getColor(1, Color.WHITE);

            final var readCol = ta.getColor(2, Color.CYAN);

            mColorHint      = ta.getColor(3, Color.WHITE);
            mColorDimmed    = ta.getColor(4, Color.GRAY);

            mVibrator       = CoreUIUtils.extractVibrator(fragment.requireContext());

            mOnClick        = onClick;
            mOnLongClick    = onLongClick;

            // Midnight of today and of yesterday, computed once here; rows bound after the next
            // midnight still compare against these values.
            mCalendarToday  = Calendar.getInstance();
            mCalendarToday.set(Calendar.HOUR_OF_DAY, 0);
            mCalendarToday.set(Calendar.MINUTE, 0);
            mCalendarToday.set(Calendar.SECOND, 0);
            mCalendarToday.set(Calendar.MILLISECOND, 0);

            mCalendarYesterday = Calendar.getInstance();
            mCalendarYesterday.add(Calendar.DAY_OF_MONTH, -1);
            mCalendarYesterday.set(Calendar.HOUR_OF_DAY, 0);
            mCalendarYesterday.set(Calendar.MINUTE, 0);
            mCalendarYesterday.set(Calendar.SECOND, 0);
            mCalendarYesterday.set(Calendar.MILLISECOND, 0);

            mAnimation      = AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.blink_animation);
            // 80dp in pixels, e.g. 160 px at density 2.0, used as the maximum edge of attached
            // pictures.
            mMaxPictureSize = Math.round(80 * fragment.requireContext().getResources().getDisplayMetrics().density);
            // The read-status drawable, tinted with the theme's read color; all rows share this
            // one instance.
            mStatusRead     = ImageManipulation.getColoredDrawableDirect(fragment.requireContext(), R.drawable.ic_baseline_done_all_24, readCol, true);
        }
    }

    /**
     * Just swap list of messages and notifies the view
     *
     * @param messages The message list
     */
    void swapAndUpdate(List<ChatMessage> messages)
    {
        // Snapshot taken on the calling thread, so the background step does not read mMessages
        // while it may be replaced.
        final var current = new ArrayList<>(mMessages);

        // In the background, each new message takes showTranslation from the first equal old
        // message, so toggled translations survive a refresh; this changes the passed-in message
        // objects.
        ChainableFuture.produceAsync(() -> {
            // Reuse old translation state
            for(var m : messages) for(var o : current) if (m.equals(o)) { m.showTranslation(o.showTranslation()); break; }
            return messages;
        }).thenAcceptUI(l -> {
            // Copied and then reversed, so the last message of the given list shows at position 0;
            // notifyDataSetChanged rebinds every row.
            mMessages = new ArrayList<>(l);
            Collections.reverse(mMessages);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemViewType(int position)
    {
        // The source's ordinal is the view type, and onCreateViewHolder decodes it again with
        // fromOrdinal.
        return mMessages.get(position).source().ordinal();
    }

    @NonNull
    @Override
    public LocalHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        final var source = ChatMessage.MsgSource.fromOrdinal(viewType);
        // FROM_PORTAL gets the incoming layout; all other sources get the outgoing layout.
        final var v      = (source == ChatMessage.MsgSource.FROM_PORTAL ? mInflater.inflate(R.layout.list_item_message_incoming, parent, false) : mInflater.inflate(R.layout.list_item_message_outgoing, parent, false));

        return new LocalHolder(v, source, ChatAdapter.this);
    }

    @Override
    public void onBindViewHolder(@NonNull LocalHolder holder, int position)
    {
        final var fragment = mUI.get();

        // With the fragment gone, the row is not bound at all.
        if      (fragment == null)                                                  return;

        // If the generic step below throws, the bind ends there, skipping the source-specific
        // views and the listeners.
        final var message = mMessages.get(position);

        // First update the generic content
        try { holder.setGeneralInformation(fragment, message, mCalendarToday, mCalendarYesterday); }
        catch (Throwable ignore)                                                           { return;   }

        // FROM_DEVICE and FROM_PORTAL get their own views; other sources keep only the generic
        // content.
        switch (message.source())
        {
            case FROM_DEVICE -> holder.setOutgoingView(message,   mAnimation, mStatusRead);
            case FROM_PORTAL -> holder.setIncomingView(fragment, message,     mAnimation, mCalendarToday, mCalendarYesterday, mMaxPictureSize, mStatusRead);
            default -> { }
        }

        holder.setVisibility();
        // Tap handling is removed, so mOnClick is reached only through the swipe listener.
        holder.itemView.setOnClickListener(null);

        var view = holder.itemView;

        if (holder.itemView instanceof SwipeFrame)
        {
            final var sv = (SwipeFrame)holder.itemView;

            // With swipe hints on, the LEFT side is paired with the whole row for portal messages
            // and with null otherwise.
            if (mSwipeHintEnabled) sv.doubleUsageFor(SwipeFrame.SideEffect.LEFT, message.source() == ChatMessage.MsgSource.FROM_PORTAL ? holder.itemView : null, 0);
        }

        final var msg = message;

        holder.itemView.setLongClickable(true);
        // The long-click consumer receives the message and the row view; errors are ignored and
        // the click is always reported as consumed.
        holder.itemView.setOnLongClickListener(v ->
        {
            try { mOnLongClick.consume(msg, view); }
            catch (Throwable ignore) {}

            return true;
        });
    }

    @Override
    public int getItemCount() { return mMessages.size(); }

    /**
     * Only stored here; rows pick the setting up when next bound or when translation is toggled.
     */
    public void setLocalizationState(LocalizationUtils.Setting setting) { mTransSetting = setting; }
}
