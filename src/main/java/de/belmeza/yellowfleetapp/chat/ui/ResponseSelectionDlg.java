/*
 * Shows a dialog listing a chat message's predefined responses as selectable entries and passes
 * the chosen response to a callback when OK is pressed. When the dialog is created, one entry is
 * inflated per response, and each is translated on a background future. Two pieces of state are
 * shared across callbacks. A generation counter drops translation results that arrive after the
 * dialog was rebuilt. A selected-view reference is written by the entry click listeners and read
 * and cleared by the result callback.
 */
package de.belmeza.yellowfleetapp.chat.ui;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.yellowfleetapp.chat.ChatMessage;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.utils.GuiUtils;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class ResponseSelectionDlg {
    static <F extends Fragment> void show(@NonNull F fragment,
                                          @NonNull ChatMessage chatMsg,
                                          @NonNull Localization localization,
                                          @NonNull BiConsumer<F, String> onResponseSelected) {
        // The localization setting is read once per show call, and the translator blocks on it.
        // When translation is inactive the translator throws, so each background future fails
        // instead of yielding text.
        final ChainableFuture<Boolean> translationIsAvailable = localization.setting().thenApplyAsync(LocalizationUtils.Setting::active);
        // The counter is incremented on every dialog creation. For example, the first creation
        // gets 1 and a rebuilt dialog gets 2, so a late result captured with 1 no longer matches
        // and is ignored.
        final AtomicLong generation = new AtomicLong(0);
        final Supplier<String, String> translator = text -> {
            if (!translationIsAvailable.get()) {
                throw new IllegalStateException("Translation is not available");
            }
            // Both get calls block, which is why the translator only runs inside produceAsync.
            return localization.translate(text).get(); // must not run on main thread
        };
        // Converts 8 dp to pixels once, for the height of the spacer views between entries.
        final int dividerSize = GuiUtils.dpToPx(fragment.requireContext(), 8);
        // Holds the currently selected entry view, or null when none has been clicked.
        final AtomicReference<View> selectedView = new AtomicReference<>(null);

        BaseDialogInline.advance(fragment, 1, new BaseDialog.Builder(fragment, R.layout.single_choice_with_language)
                .setTitle(R.string.choose_response)
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(android.R.string.cancel), (owner, data) -> {
            if (data.step() == BaseDialogInline.Step.CREATE_DIALOG) {
                final long myGeneration = generation.incrementAndGet();
                final Dialog dialog = data.dialog();
                final LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
                final LinearLayout linearLayoutContainer = dialog.findViewById(R.id.area_actioned);

                for (String response : chatMsg.responses()) {
                    final View entry = inflater.inflate(R.layout.single_choice_entry, linearLayoutContainer, false);
                    final TextView textTranslated = entry.findViewById(R.id.text_translated);
                    textTranslated.setText(response);
                    final TextView textOrigin = entry.findViewById(R.id.text_origin);
                    // The second line stays hidden unless a translation arrives that differs from
                    // the response.
                    textOrigin.setVisibility(View.GONE);

                    ChainableFuture.produceAsync(() -> translator.supply(
                            response)).thenAcceptUI(translated -> {
                        // Skips results whose views belong to an earlier, discarded dialog
                        // instance.
                        if (myGeneration == generation.get()) {
                            if (!translated.equals(response)) {
                                // this will reveal the original text
                                textTranslated.setText(translated);
                                textOrigin.setText(response);
                                textOrigin.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // Moves the highlight from the previous entry to the clicked one. Clicking the
                    // already selected entry again changes nothing, so it stays selected.
                    entry.setOnClickListener(view -> {
                        View old = selectedView.getAndSet(view);
                        if (old != view) {
                            if (old != null) {
                                old.setSelected(false);
                            }
                            view.setSelected(true);
                        }
                    });
                    // The tag keeps the untranslated response, so the callback receives the
                    // original text even when the translation is displayed.
                    entry.setTag(response);
                    linearLayoutContainer.addView(entry, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // An empty view of the divider height is added after every entry, including
                    // the last one.
                    linearLayoutContainer.addView(new View(dialog.getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerSize));
                }
            }
        }, (owner, data) -> {
            // Clears the selection for any action, so a later showing does not start with a stale
            // entry.
            final View view = selectedView.getAndSet(null);
            // Only OK with a chosen entry reports a response. Cancel, or OK without a choice, does
            // nothing.
            if (data.action() == BaseDialog.ACTION_POSITIVE && view != null) {
                onResponseSelected.consume(owner, (String) view.getTag());
            }
        }).showForResult(fragment, 1);
    }
}
