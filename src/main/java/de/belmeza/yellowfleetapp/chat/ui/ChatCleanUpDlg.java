package de.belmeza.yellowfleetapp.chat.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.chat.ChatMessageObserver;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Clean-up of the chat: the user picks an age, sees how many messages are older and confirms;
 * then the older conversations are deleted.
 */
class ChatCleanUpDlg
{
    private static final String TAG = "ChatCleanUpDlg";

    /** The ages offered, in days, in the order of {@code R.array.chat_clean_up_periods}. */
    static final int[] PERIOD_DAYS = {7, 30, 90, 180, 365};

    private ChatCleanUpDlg() {}

    /** The time before which messages are deleted for the chosen age. */
    static long cutOff(int periodIndex, long now)
    {
        return now - TimeUnit.DAYS.toMillis(PERIOD_DAYS[periodIndex]);
    }

    static <F extends Fragment> void show(@NonNull F owner)
    {
        final String[] periods = owner.getResources().getStringArray(R.array.chat_clean_up_periods);

        BaseDialogInline.showMultiSelector(owner,
                R.string.chat_clean_up_title,
                R.string.chat_clean_up_info,
                index -> index < periods.length && index < PERIOD_DAYS.length ? periods[index] : null,
                -1,
                (f, index) -> {
                    if (index == null || index < 0 || index >= PERIOD_DAYS.length) return;

                    final long before = cutOff(index, System.currentTimeMillis());
                    ChatMessageObserver.checkOlderThen(before)
                            .thenAcceptUI(count -> {
                                GraphicHelper.ensureActivityBy(f);
                                if (count.first == 0)
                                {
                                    BaseDialogInline.advance(f, 1,
                                            new BaseDialog.Builder(f)
                                                    .setTitle(R.string.chat_clean_up_title)
                                                    .setMessage(R.string.chat_clean_up_nothing)
                                                    .setPositiveButton(android.R.string.ok),
                                            (o, r) -> {}).showForResult(f, 1);
                                    return;
                                }

                                BaseDialogInline.advance(f, 1,
                                        new BaseDialog.Builder(f)
                                                .setTitle(R.string.chat_clean_up_title)
                                                .setMessage(f.getString(R.string.chat_clean_up_confirm, count.first, count.second))
                                                .setPositiveButton(R.string.delete)
                                                .setNegativeButton(android.R.string.cancel),
                                        (o, r) -> {
                                            if (r.action() == BaseDialog.ACTION_POSITIVE)
                                                ChatMessageObserver.deleteOlderThen(before);
                                        }).showForResult(f, 1);
                            })
                            .whenCompleteAsync(Logger.onFailedResult(TAG, "checkOlderThen()"));
                });
    }
}
