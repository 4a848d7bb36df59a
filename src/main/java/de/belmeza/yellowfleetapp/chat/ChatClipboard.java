/*
 * Copies text from a chat message to the system clipboard, chosen by a Command: the message text,
 * the stored response text, or the person, which is the sender for portal messages and the driver
 * name from the message's table row otherwise. When copying message text that contains phone
 * numbers, a dialog asks first. Yes copies only the numbers, No copies the text and the numbers as
 * two clip items, and Cancel copies nothing. All copying goes through put, which builds one
 * ClipData from its arguments.
 */
package de.belmeza.yellowfleetapp.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.LinkConverter;

import java.util.ArrayList;

public class ChatClipboard
{
    public enum Command
    {
        COPY_TEXT,
        COPY_ANSWER,
        COPY_PERSON;
    }

    public static void performCopy(@NonNull Command command,
                                   @NonNull Fragment fragment,
                                   @NonNull ChatMessage chatMessage)
    {
        // Each command maps to exactly one string. COPY_ANSWER reads the response text, which
        // stays empty until a response has been attached to the message.
        String clipboard = switch (command)
        {
            case COPY_TEXT -> chatMessage.message();
            case COPY_ANSWER -> chatMessage.responseMessage();
            case COPY_PERSON ->
            {
                if (chatMessage.source() == ChatMessage.MsgSource.FROM_PORTAL)
                {
                    yield chatMessage.sender();
                }

                // Device and UNKNOWN messages both fall through to here and use the driver name.
                yield chatMessage.pnaTable().DriverName;
            }
        };

        // An empty string copies nothing and shows no toast.
        if (clipboard.isEmpty())
        {
            return;
        }

        // Phone numbers are only looked up when copying the message text
        ArrayList<String> info = command == Command.COPY_TEXT
                               ? LinkConverter.findAllPhoneNumbers(clipboard)
                               : new ArrayList<>();
        if (command == Command.COPY_TEXT && !info.isEmpty())
        {
            // Joins the numbers with newlines, so ["0151 1", "0170 2"] becomes "0151 1\n0170 2".
            // The dialog shows this string and copies it as one clip item.
            StringBuilder nums = new StringBuilder();
            for (String s : info)
            {
                if (nums.length() > 0)
                {
                    nums.append('\n');
                }
                nums.append(s);
            }
            String msg = nums.toString();

            // Opens the confirmation dialog with request code 1. The callback runs with the chosen
            // action, and the neutral Cancel button matches neither branch, so nothing is copied.
            BaseDialogInline.advance(fragment, 1,
                new BaseDialog.Builder(fragment)
                .setTitle(R.string.text_edit_copy)
                .setMessage(fragment.getString(R.string.phone_number_to_clipboard, msg))
                .setPositiveButton(R.string.yes)
                .setNegativeButton(R.string.no)
                .setNeutralButton(android.R.string.cancel), (objectAction, action) ->
            {
                // 6: copy only the phone numbers, 5: copy the text and the phone numbers
                if (action.action() == BaseDialog.ACTION_POSITIVE)
                {
                    put(msg);
                }
                else if (action.action() == BaseDialog.ACTION_NEGATIVE)
                {
                    // The full text becomes the first clip item and the joined numbers the second.
                    put(clipboard, msg);
                }
            })
            .showForResult(fragment, 1);
        }
        else
        {
            put(clipboard);
        }
    }

    /**
     * Callers must pass at least one string, because the first one becomes the primary clip item.
     * Each further string is added as an extra item.
     */
    private static void put(@NonNull String... data)
    {
        ClipData clip = ClipData.newPlainText("Your Text", data[0]);
        for (int i = 1; i < data.length; i++)
        {
           clip.addItem(new ClipData.Item(data[i]));
        }

        ClipboardManager clipboard = (ClipboardManager) YellowFleetApp.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);

        // Android 13 and later show their own confirmation when the clipboard changes, so the
        // toast appears only up to API 32.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
        {
            AppUtils.toast(R.string.clipboard_copy_successfully, true);
        }
    }
}
