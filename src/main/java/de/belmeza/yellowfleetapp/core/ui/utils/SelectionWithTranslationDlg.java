package de.belmeza.yellowfleetapp.core.ui.utils;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The translation enriched selection dialog.
 */
public class SelectionWithTranslationDlg
{
    /**
     * Shows a localized selection dialog with a single choice. The chosen element
     * has the selected property enabled (<code>view.setSelected (true)</code>).
     * @param fragment The fragment to which this dialog is being sent.
     * @param title The title of the dialog.
     * @param entries The entries to chose from.
     * @param selected The index of the preselected entry (-1 for none).
     * @param canReset If <code>true</code> an additional button to reset the setting will be available.
     * @param fallbackLocale Optional fallback locale (if <code>null</code> the current selected locale will be used).
     * @param callback Callback. If the entry is empty, it means that reset has just been clicked (only possible if <b>canReset</b> is enabled).
     * @param <F> Fragment type.
     */
    public static <F extends Fragment> void show(final F fragment, final String title, final String[] entries, final int selected, boolean canReset, final Locale fallbackLocale, final BiConsumer<F, String> callback)
    {
        // Resolved in the background. The provider waits on it for each entry.
        final ChainableFuture<Boolean> active = Localization.instance().setting().thenApplyAsync(LocalizationUtils.Setting::active);
        // Counts dialog creations, so translations started for an earlier creation do not touch
        // the views of a later one.
        final AtomicLong version = new AtomicLong(0);

        // Throwing when translation is inactive makes the translation future fail instead of
        // producing text. The entry then keeps its original text.
        final Supplier<String, String> provider = (phrase) -> {
            // Plain
            if (!active.get()) throw new IllegalStateException("Translation is not available");

            // With fallback
            if (fallbackLocale != null)
                return Localization.instance().translate(phrase, LocalizationUtils.Language.fromLocale(fallbackLocale)).get();

            // Standard
            return Localization.instance().translate(phrase).get();
        };

        final int size8spacing = GraphicHelper.dpToPx(fragment.requireContext(), 8);
        final AtomicReference<View> selectedEntry = new AtomicReference<>(null);
        // The request code 0x01 here must match the one passed to showForResult.
        BaseDialogInline.advance(fragment, 0x01, new BaseDialog.Builder(fragment, R.layout.single_choice_with_language)
                        .setTitle(title)
                        .setPositiveButton(android.R.string.ok)
                        .setNegativeButton((canReset) ? R.string.reset : android.R.string.cancel)
                , (v, d) -> {
                    // Views are built only at CREATE_DIALOG. Every other step is ignored.
                    if (d.step() != BaseDialogInline.Step.CREATE_DIALOG) return;
                    final long current = version.incrementAndGet();

                    Dialog dialog = d.dialog();
                    LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
                    LinearLayout area = dialog.findViewById(R.id.area_actioned);

                    int position = 0;
                    for (final String entry : entries)
                    {
                        View view = inflater.inflate(R.layout.single_choice_entry, area, false);
                        // Preselection is by position. Passing -1 or an index past the end leaves
                        // nothing selected.
                        if (selected == position) selectedEntry.set(view);

                        final TextView translated = view.findViewById(R.id.text_translated);
                        translated.setText(entry);

                        final TextView origin = view.findViewById(R.id.text_origin);
                        origin.setVisibility(View.GONE);

                        // Translation mechanism
                        ChainableFuture.produceAsync(() -> provider.supply(entry))
                                .thenAcceptUI(t -> {
                                    // Applied only if the dialog has not been recreated since and
                                    // the translation differs from the entry. The original is then
                                    // shown alongside it.
                                    if (current == version.get() && !t.equals(entry))
                                    {
                                        translated.setText(t);
                                        origin.setText(entry);
                                        origin.setVisibility(View.VISIBLE);
                                    }
                                });

                        // Click handler
                        view.setOnClickListener(e -> {
                            // Clicking the selected entry again leaves it selected. There is no
                            // way to deselect.
                            View previous = selectedEntry.getAndSet(e);
                            if (previous != e)
                            {
                                if (previous != null) previous.setSelected(false);
                                e.setSelected(true);
                            }
                        });

                        // The tag keeps the untranslated entry, and that is what the callback
                        // receives.
                        view.setTag(entry);
                        area.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // An empty spacer, 8 dp high, follows each entry.
                        area.addView(new View(dialog.getContext()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size8spacing));
                        ++position;
                    }

                    if (selectedEntry.get() != null) selectedEntry.get().setSelected(true);
                }, (v, e) -> {
                    // The selection is cleared on every result, whichever button ended the dialog.
                    final View tag = selectedEntry.getAndSet(null);
                    // Action 6 with a selection reports the original entry. Action 5 reports an
                    // empty string only when canReset is set. In every other case the callback is
                    // not called.
                    if (e.action() == BaseDialog.ACTION_POSITIVE && tag != null)
                        callback.consume(v, (String) tag.getTag());
                    else if (e.action() == BaseDialog.ACTION_NEGATIVE && canReset)
                        callback.consume(v, "");
                }).showForResult(fragment, 0x01);
    }
}
