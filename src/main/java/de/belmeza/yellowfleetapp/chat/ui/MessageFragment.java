/*
 * Runs the chat screen where the driver reads messages, writes new ones and answers portal
 * messages, filling the input by typing, a template, an NFC tag or a barcode. Outgoing text goes
 * through saveMessage into a PNAProcessor request, and mSenderObserver watches the provider rows
 * with that same number so that ChatMessageObserver rescans. The rescan comes back as a
 * MESSAGE_MODEL_CHANGED flow event, which onDataChanged passes to the ChatAdapter. Translation
 * settings flow from Localization into the adapter, the fields mTranslationEnabled and
 * mCurrentLanguage, and the options menu. The unsent draft and the message being answered survive
 * through shared preferences and the saved instance state.
 */
package de.belmeza.yellowfleetapp.chat.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.chat.ChatClipboard;
import de.belmeza.yellowfleetapp.chat.ChatMessage;
import de.belmeza.yellowfleetapp.chat.ChatMessageObserver;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.driver.DriverLogin;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.ui.utils.EntryStatusObserver;
import de.belmeza.yellowfleetapp.core.ui.utils.SelectionWithTranslationDlg;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.views.ScannableEditTextView;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends Fragment
{
    /**
     * Log tag, also passed to DriverLogin and the observers as the caller name.
     */
    private static final String TAG = "ChatMessageModule-GUI";
    /**
     * One key serves both the shared preference that keeps the draft across fragment instances and
     * the bundle entry that keeps it across recreation.
     */
    private static final String KEY_MESSAGE_LAST_INPUT  = MessageFragment.class.getName() + ".messages.last.input";
    /**
     * Bundle key for the id of the message being answered; -1 is stored when no answer is in
     * progress.
     */
    private static final String KEY_ANSWER_MSG_ID       = MessageFragment.class.getName() + ".answer.msg.id";

    private ConstraintLayout        mAnswerMessageView;
    private View                    mEmptyText;
    private RecyclerView            mChatList;
    private ScannableEditTextView   mInput;

    /**
     * Flow subscription tokens, valid only between onStart and onStop and reset to 0 after
     * unsubscribing.
     */
    private long                mKeyboardToken      = 0;
    private long                mDataChangeToken    = 0;

    /**
     * Set only while the driver writes a free-text reply to a portal message; send turns it into
     * the response id and clears it.
     */
    private ChatMessage         mMessageToAnswer    = null;

    private boolean                 mTranslationEnabled = false;
    private LocalizationUtils.Language  mCurrentLanguage    = null;

    /**
     * Each registration routes its result into the matching exchangeText overload, so templates,
     * NFC reads and barcodes all end up replacing the input text.
     */
    private final Contracts.Registration<Void, String>                          mGetTemplate = new Contracts.Registration<>(MessageTemplateActivity.Contract::new, this::exchangeText);
    private final Contracts.Registration<Contracts.PickNfc.Input, NfcResultParser> mGetNfc      = new Contracts.Registration<>(Contracts.PickNfc::new, this::exchangeText);
    private final Contracts.Registration<Pair<String, String>, String>          mGetBarCode  = new Contracts.Registration<>(Contracts.PickBarCode::new, this::exchangeText);

    /**
     * Re-reads the translation setting when the driver configuration changes; it is registered in
     * onStart and unregistered in onStop.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null && intent.getAction() != null && intent.getAction().equals("action_config_driver_changed")) {
                fetchTranslationSetting(false);
            }
        }
    };

    public MessageFragment()
    {
        super(R.layout.fragment_message);
    }

    @Override
    public void onAttach(@NonNull final Context context)
    {
        super.onAttach(context);

        // The menu helper, the three result registrations and the sender observer are attached to
        // the fragment lifecycle here, so they follow it from attach onward.
        final Lifecycle lifecycle = getLifecycle();

        lifecycle.addObserver (new YfMenu(YfMenu.CreateStrategy.CLEAR, R.menu.menu_message, this::yfOptionsItemSelected, this::yfPrepareMenu));

        lifecycle.addObserver (mGetTemplate);
        lifecycle.addObserver (mGetNfc);
        lifecycle.addObserver (mGetBarCode);
        lifecycle.addObserver (mSenderObserver);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final FragmentActivity activity = requireActivity();

        // The title is set only when the host is a BaseActivity with an action bar; other hosts
        // keep their own title.
        if (activity instanceof BaseActivity)
        {
            final ActionBar ab = ((BaseActivity) activity).getSupportActionBar();

            if (ab != null) {
                ab.setTitle(R.string.messages);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull final View root, @Nullable final Bundle savedInstanceState)
    {
        super.onViewCreated(root, savedInstanceState);

        mEmptyText  = root.findViewById(R.id.text_empty);

        mChatList   = root.findViewById(R.id.chat_list);
        // reverseLayout is true, so position 0 sits at the bottom and new items appear next to the
        // input.
        mChatList.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, true));

        root.findViewById(R.id.btn_send).                   setOnClickListener(this::onButtonClick);
        root.findViewById(R.id.btn_message_template).       setOnClickListener(this::onButtonClick);
        root.findViewById(R.id.btn_cancel_image).           setOnClickListener(this::onButtonClick);

        mInput = root.findViewById(android.R.id.input);
        mInput.setListener((v, btns) -> onScanButtonClick (btns));

        mAnswerMessageView = root.findViewById(R.id.answerMessageView);
        mAnswerMessageView.setVisibility(View.GONE);

        // A fresh fragment takes the draft stored by onStop, while a recreated one takes the
        // bundle copy and its pending answer.
        if (savedInstanceState == null) {
            mInput.setText(PreferenceManager.getDefaultSharedPreferences(requireContext()).getString(KEY_MESSAGE_LAST_INPUT, ""));
        }
        else {
            final long messageId = savedInstanceState.getLong(KEY_ANSWER_MSG_ID, -1);

            // The answer view is restored only if ChatMessageObserver still finds the incoming
            // message; otherwise mMessageToAnswer stays null and the view remains hidden.
            if (messageId != -1)
            {
                final ChatMessage chatMsg = ChatMessageObserver.instance().getInMsgById(messageId);
                mMessageToAnswer = chatMsg;
                if (chatMsg != null) {
                    setAnswerView (chatMsg);
                }
            }

            mInput.setText(savedInstanceState.getString(KEY_MESSAGE_LAST_INPUT, ""));
        }

        // Selecting the restored text lets the first keystroke replace it.
        mInput.selectAll();

        final ChatAdapter chatAdapter = new ChatAdapter(this, this::onTapItem, this::onContextClickItem);
        mChatList.setAdapter(chatAdapter);

        // Runs after the adapter is attached, because the callback looks up the adapter on
        // mChatList.
        fetchTranslationSetting(true);

        getLifecycle().addObserver(new LocalizationUtils.AutoUpdater(false, () -> fetchTranslationSetting(false)));
    }

    /**
     * Loads the localization setting asynchronously and applies it on the UI thread to the
     * adapter, the observer and the menu. With initial true the adapter was just created, so the
     * redraw of all items is skipped; later calls redraw every row for the new language.
     */
    private void fetchTranslationSetting(final boolean initial)
    {
        Localization.instance().setting().thenAcceptUI(l ->
        {
            final RecyclerView.Adapter<?> adapter = mChatList.getAdapter();

            if (adapter instanceof ChatAdapter)
            {
                final ChatAdapter ca = (ChatAdapter) adapter;

                ca.setLocalizationState(l);

                if (!initial) {
                    ca.notifyItemRangeChanged(0, ca.getItemCount());
                }
            }

            // The initial flag is passed on to the observer unchanged.
            ChatMessageObserver.instance().publish(initial);

            updateLanguageView(l);
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ((BaseActivity)requireActivity()).setNfcListener((respCode, tag, text, messagList) -> onNfcTag(respCode, text, messagList));
    }

    /**
     * A tag holding a personnel id offers a driver logon in a dialog and the method returns
     * without touching the input. Any other result goes to exchangeText, which checks it again and
     * inserts text only for text tags.
     */
    private void onNfcTag(int respCode, String tag, ArrayList<String> messageList)
    {
        final NfcResultParser res = new NfcResultParser(respCode, tag, messageList);

        if (res.test(this, true, true, R.string.nfc_title_readtag, R.string.put_on_nfc_reader))
        {
            if (res.isPersId())
            {
                BaseDialogInline.advance(this, 1,
                        new BaseDialog.Builder(this)
                                .setTitle(R.string.person_nfc_autodetect_title)
                                .setMessage(R.string.action_driver_logon)
                                .setPositiveButton(android.R.string.ok)
                                .setNegativeButton(android.R.string.cancel),
                        (sf, ar) -> { if (ar.action() == BaseDialog.ACTION_POSITIVE) DriverLogin.logon (res.getResult(true), DriverLogin.Source.NFC, TAG, requireActivity()); })
                        .showForResult(this, 1);
                return;
            }
        }

        exchangeText(res);
    }

    @Override
    public void onPause()
    {
        ((BaseActivity)requireActivity()).setNfcListener(null);
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Paired with onStop, so the receiver and both Flow subscriptions exist only while the
        // fragment is started.
        Driver.get().registerReceiver (mLocalReceiver, new IntentFilter ("action_config_driver_changed"));

        // Hides the soft keyboard on the global hide event, using mInput as the window token
        // source.
        mKeyboardToken  = Flow.instance().subscribe(FlowEvent.GLOBAL_HIDE_KEYBOARD, e -> GraphicHelper.keyboardHide(requireActivity(), mInput));
        mDataChangeToken= Flow.instance().subscribe(FlowEvent.MESSAGE_MODEL_CHANGED, this::onDataChanged);
    }

    @Override
    public void onStop()
    {
        Driver.get().unregisterReceiver(mLocalReceiver);

        Flow.instance().unsubscribe (mKeyboardToken);
        mKeyboardToken = 0;

        Flow.instance().unsubscribe (mDataChangeToken);
        mDataChangeToken = 0;

        // mInput is null when no view was ever created, so the draft is stored only when there is
        // a view.
        if (mInput != null)
        {
            final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences (requireContext());

            p.edit().putString(KEY_MESSAGE_LAST_INPUT, mInput.getText()).apply();
        }

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (mInput != null) {
            outState.putString(KEY_MESSAGE_LAST_INPUT, mInput.getText());
        }

        // Stores -1 when no answer is pending, which onViewCreated treats as none.
        outState.putLong(KEY_ANSWER_MSG_ID, mMessageToAnswer == null ? -1 : mMessageToAnswer.messageId());
    }

    // yfOptionsItemSelected +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private void yfPrepareMenu(final Menu menu)
    {
        // Both translation entries appear only when translation is allowed; updateLanguageView
        // invalidates the menu so this runs again after each setting change.
        final MenuItem menuTrans = menu.findItem(R.id.action_select_target);
        menuTrans.setVisible(mTranslationEnabled);

        menu.findItem(R.id.action_reset).setVisible(mTranslationEnabled);

        if (mTranslationEnabled)
        {
            final Context context = requireContext();

            // mCurrentLanguage comes from getTargetIfActive and is what the entry title is built
            // from.
            menuTrans.setTitle(LocalizationUtils.prepareMenuEntry(context, mCurrentLanguage));
        }
    }

    /**
     * Returns true for the three entries it handles and false otherwise, so other handlers may
     * take the remaining items.
     */
    private boolean yfOptionsItemSelected(final MenuItem menuItem)
    {
        if (menuItem.getItemId() == R.id.action_clean_up)
        {
            ChatCleanUpDlg.show(this);
            return true;
        }

        if (menuItem.getItemId() == R.id.action_select_target)
        {
            // The unbound method reference means the callback receives this fragment as its first
            // argument.
            LocalizationUtils.selectTargetLanguageWithUI(this, MessageFragment::onLanguageChanged);
            return true;
        }

        if (menuItem.getItemId() == R.id.action_reset)
        {
            LocalizationUtils.resetAllTranslations(this, MessageFragment::onDeleteAllTranslations);
            return true;
        }

        return false;
    }

    /**
     * Updates the menu state and the adapter's localization and republishes messages, without the
     * full redraw that fetchTranslationSetting does.
     */
    private void onLanguageChanged(final LocalizationUtils.Setting setting)
    {
        updateLanguageView (setting);

        final RecyclerView.Adapter<?> adapter = mChatList.getAdapter();
        if (adapter instanceof ChatAdapter) {
            ((ChatAdapter) adapter).setLocalizationState(setting);
        }

        ChatMessageObserver.instance().publish(false);
    }

    // Reply Driver ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private void onTapItem(final ChatMessage msg)
    {
        // Cleared first, so tapping any message ends a pending answer; only the free-text branch
        // below sets it again.
        mMessageToAnswer  = null;

        // Only portal messages can be answered; taps on the driver's own messages do nothing.
        if (msg.source() != ChatMessage.MsgSource.FROM_PORTAL) {
            return;
        }

        // A message that already has a response only shows a notice.
        if (!msg.responseMessage().isEmpty())
        {
            final String title = requireActivity().getTitle().toString();

            BaseDialogInline.advance(this, 1,
                    new BaseDialog.Builder(this)
                            .setTitle(title)
                            .setMessage(R.string.chat_response_already_done)
                            .setPositiveButton(android.R.string.ok),
                    (fragment, ar) -> {})
                    .showForResult(this, 1);
            return;
        }

        // Without predefined responses the driver types a free reply; with them, the chosen
        // response is sent at once with this message's id as the response id.
        if (msg.responses().length == 0)
        {
            mMessageToAnswer = msg;
            setAnswerView(msg);
            return;
        }

        SelectionWithTranslationDlg.show(this, getString(R.string.choose_response), msg.responses(), -1, false, null, (f, res) -> saveMessage(System.currentTimeMillis(), res, msg.messageId()));
    }

    private void onContextClickItem(final ChatMessage msg, final View view)
    {
        final View  anchor = view.findViewById(R.id.viewMessageContainer);
        final PopupMenu popup = new PopupMenu (requireContext(), anchor);

        final Menu menu = popup.getMenu();
        // Item ids are the Command ordinals, so the click listener maps them back with
        // values()[id]; the ids and the enum order must stay in step.
        menu.add(Menu.NONE, ChatClipboard.Command.COPY_TEXT.ordinal(), Menu.NONE, R.string.text_edit_copy);

        if (!msg.responseMessage().isEmpty()) {
            menu.add(Menu.NONE, ChatClipboard.Command.COPY_ANSWER.ordinal(),Menu.NONE, R.string.response_edit_copy);
        }

        // Copying the person is offered only when a name exists: the sender for portal messages,
        // the driver name in the table for device messages.
        if ((msg.source() == ChatMessage.MsgSource.FROM_PORTAL && !msg.sender().isEmpty()) || (msg.source() == ChatMessage.MsgSource.FROM_DEVICE && !msg.pnaTable().DriverName.isEmpty())) {
            menu.add(Menu.NONE, ChatClipboard.Command.COPY_PERSON.ordinal(), Menu.NONE, R.string.person_edit_copy);
        }

        popup.setOnMenuItemClickListener(item -> { ChatClipboard.performCopy(ChatClipboard.Command.values()[item.getItemId()], this, msg); return true; });

        popup.show();
    }

    // View +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private void onButtonClick(final View v)
    {
        final int id = v.getId();

        if (id == R.id.btn_send)
        {
            // send may return early on empty input, but the hint is reset in both cases.
            send();

            try {
                mInput.setHint(getResources().getString(R.string.message_write));
            }
            catch (final Exception e) {
                Logger.get().e(TAG, "onClick()", e);
            }
        }
        else if (id == R.id.btn_cancel_image)
        {
            // Cancelling discards the pending answer and the typed text, restores the normal hint
            // and the 500-character length filter, and hides the answer view and keyboard.
            try {
                mMessageToAnswer = null;
                mInput.setText("");
                mInput.setHint(getResources().getString(R.string.message_write));
                mInput.addFilterLength(500);
                mAnswerMessageView.setVisibility(View.GONE);
                GraphicHelper.keyboardHide(requireActivity(), mInput);
            }
            catch (final Exception e) {
                Logger.get().e(TAG, "onClick()", e);
            }
        }
        else if (id == R.id.btn_message_template)
        {
            mGetTemplate.launch (null);
        }
    }

    /**
     * Does nothing for a null result or one that fails the check; a valid non-text tag produces a
     * toast instead of input.
     */
    private void exchangeText(@Nullable final NfcResultParser res)
    {
        if (res != null && res.test(this, true, true, R.string.nfc_title_readtag, R.string.put_on_nfc_reader))
        {
            if (res.isText())
                 exchangeText(res.getResult(false));
            else AppUtils.toast(R.string.data_nfc_wrong_format, false);
        }
    }

    private void exchangeText(final String text)
    {
        // Ignores a null text and calls before the view exists, when mInput is still null.
        if (text != null && mInput != null)
        {
            mInput.setText(text, true);
            mInput.selectAll();
        }
    }

    private void onScanButtonClick(final ScannableEditTextView.ScannableButtons btn)
    {
        Logger.get().d(TAG, "onScanButtonClick() " + btn);

        // The keyboard is hidden before any scan starts; other button values only log and hide it.
        GraphicHelper.keyboardHide(requireActivity(), mInput);

        if (btn == ScannableEditTextView.ScannableButtons.NFC) {
            mGetNfc.launch(null);
        }
        else if (btn == ScannableEditTextView.ScannableButtons.BARCODE) {
            mGetBarCode.launch(null);
        }
    }

    /**
     * Shows the sender and the text of the message being answered above the input and forces the
     * soft keyboard open for the reply.
     */
    private void setAnswerView (final ChatMessage msg)
    {
        Logger.get().d(TAG, "setAnswerView(" + msg + ")");

        mAnswerMessageView.setVisibility(View.VISIBLE);

        final TextView name = mAnswerMessageView.findViewById(R.id.answerMessageView_name);
        final TextView text = mAnswerMessageView.findViewById(R.id.answerMessageView_message);

        name.setText(msg.sender());
        text.setText(msg.message());

        mInput.setHint(R.string.message_answering);
        mInput.requestFocus();

        final InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void send ()
    {
        Logger.get().d(TAG, "send()");

        try {
            // Input is trimmed; if only whitespace remains nothing is sent and the field keeps its
            // content.
            final String newMessage = mInput.getText().trim();
            if (newMessage.isEmpty())
                return;

            GraphicHelper.keyboardHide(requireActivity(), mInput);

            if (mMessageToAnswer != null) {
                mAnswerMessageView.setVisibility(View.GONE);
            }

            // 0 marks a message that answers nothing; mMessageToAnswer is cleared before saving,
            // so a failure does not keep the answer state.
            final long responseId = mMessageToAnswer == null ? 0 : mMessageToAnswer.messageId();
            mMessageToAnswer = null;

            saveMessage(System.currentTimeMillis(), newMessage, responseId);

            // The field is cleared right after the request is queued, before its result arrives;
            // failures are reported later by a toast.
            mInput.setText("");
        }
        catch (final Exception e) {
            Logger.get().a(TAG, "send()", e);
            AppUtils.toast(R.string.send_error, false);
        }
    }

    /**
     * The first argument receives the current time from both callers. The request requires GPS and
     * completes on the UI thread, where a failure is logged and shown as a send error.
     */
    private void saveMessage (final long msgId, final String msg, final long responseMsgId)
    {
        PNAProcessor.number(58)
                .addValues(-1, msgId, msg, responseMsgId)
                .requireGps()
                .handleExt()
                .whenCompleteUI (Logger.onFailedResult (TAG, "saveMessage() failed", e -> AppUtils.toast(R.string.send_error, false)));
    }

    // Observer +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private final EntryStatusObserver<List<Void>> mSenderObserver =
            new EntryStatusObserver<>(TAG,
                                      PnaProvider.URI,
                                      "pna_number = 58",
                                      null,
                                      null,
                                      ArrayList::new,
                                      (l, c) -> {},
                                      l -> ChatMessageObserver.instance().rescan());

    /**
     * Runs on each MESSAGE_MODEL_CHANGED event while started; mChatList is null before the view
     * exists, so early events are dropped. The empty placeholder is hidden on every update that
     * reaches the adapter.
     */
    private void onDataChanged(final List<ChatMessage> msgList)
    {
        if (mChatList != null)
        {
            final RecyclerView.Adapter<?> adapter   = mChatList.getAdapter();

            if (adapter instanceof ChatAdapter)
            {
                final ChatAdapter list = (ChatAdapter) adapter;

                Logger.get().d (TAG, "onDataChanged(" + msgList.size() + ")");

                mEmptyText.setVisibility(View.GONE);

                list.swapAndUpdate (msgList);
            }
        }
    }

    private void updateLanguageView(final LocalizationUtils.Setting setting)
    {
        // allowed drives menu visibility, while the language is set only when a target is active.
        mTranslationEnabled = setting.allowed();

        mCurrentLanguage    = setting.getTargetIfActive();

        requireActivity().invalidateMenu();
    }

    /**
     * After all translations are reset, re-reads the setting to refresh the menu's target language
     * and republishes the messages; the adapter's localization state is not changed here.
     */
    private void onDeleteAllTranslations()
    {
        Localization.instance().setting().thenAcceptUI(l -> {
            mCurrentLanguage    = l.getTargetIfActive();
            requireActivity().invalidateMenu();

            ChatMessageObserver.instance().publish(false);
        });
    }
}
