/*
 * Hosts a signature pad and returns the drawn signature as an image to the caller. The activity
 * only installs SignatureFragment under F_TAG. The fragment builds a FrameLayout holding one
 * SignatureView, sizes it from the frame's layout changes and reaches it through signature(),
 * whose null result the safeSign helpers absorb. Reset keeps the cleared strokes in mPreviousDraw
 * for undo through a Snackbar or the recover menu item, and that copy survives recreation through
 * a Cupboard token in the saved state. Done renders the image behind a progress dialog and
 * finishes with RESULT_OK and a Cupboard token under "signature"; back with input asks for
 * confirmation before finishing with RESULT_CANCELED.
 */
package de.belmeza.yellowfleetapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import de.belmeza.app.libyfapl.Cupboard;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.views.SignatureView;

import java.util.Objects;

public class SignatureActivity extends BaseActivity {
    public final static String TAG = "YFForm-SignUI";

    /**
     * Lets done() find the live fragment again after the asynchronous image work, when the
     * activity or fragment may have been recreated.
     */
    private static final String F_TAG = SignatureFragment.class.getName() + "#tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        // On recreation the fragment manager restores the fragment itself, so adding one here
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, new SignatureFragment(), F_TAG).commit();
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        GraphicHelper.keyboardHide(this, null);
    }

    public static class SignatureFragment extends Fragment {

        private SignatureView.PathManager mPreviousDraw = null;

        private static final String PARAM_UNDO_DATA = "undo.drawing";

        /**
         * Static and driven by the fragment passed in, so the result callback acts on the fragment
         * handed back as f rather than an instance captured earlier. Both the discard prompt and
         * the error messages use it. Only the positive button cancels and closes the activity; the
         * negative one leaves the user on the pad.
         */
        private static void showErrorMsg(SignatureFragment sf, @StringRes int msg) {
            BaseDialogInline.advance(sf, 1,
                    new BaseDialog.Builder(sf).setTitle(sf.requireActivity().getTitle().toString())
                                              .setMessage(msg)
                                              .setCancelable(false)
                                              .setCancelableByNav(false)
                                              .setNegativeButton(android.R.string.cancel)
                                              .setPositiveButton(android.R.string.ok), (f, r) -> {
                        if (r.action() == BaseDialog.ACTION_POSITIVE) {
                            FragmentActivity a = f.requireActivity();
                            a.setResult(RESULT_CANCELED);
                            a.finish();
                        }
                    }).showForResult(sf, 1);
        }

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);

            // Menu handling goes through YfMenu bound to the fragment lifecycle, with
            // yfPrepareOptionsMenu deciding whether recover is shown.
            getLifecycle().addObserver(new YfMenu(YfMenu.CreateStrategy.CLEAR,
                    R.menu.menu_signature,
                    this::yfOptionsItemSelected,
                    this::yfPrepareOptionsMenu));
        }

        /**
         * Relies on the layout built in onCreateView: a root FrameLayout with the SignatureView as
         * its first child. Returns null before the view exists, after it is destroyed, or if the
         * layout differs.
         */
        private SignatureView signature() {
            View child = getView();
            if (child instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout) child;
                if (frame.getChildCount() > 0) {
                    child = frame.getChildAt(0);
                    return (child instanceof SignatureView) ? (SignatureView) child : null;
                }
            }
            return null;
        }

        /**
         * Any Throwable is swallowed, including the NullPointerException from requireNonNull when
         * no SignatureView is present, so the action is silently skipped in that case.
         */
        private void safeSign(Consumer<SignatureView> consumer) {
            try {
                consumer.consume(Objects.requireNonNull(signature()));
            } catch (Throwable t) {
                // Ignore
            }
        }

        /**
         * Returns false whenever the view is missing or the supplier throws, so callers such as
         * hasInput treat a missing view as having no input.
         */
        private boolean getSafeSign(Supplier<SignatureView, Boolean> consumer) {
            try {
                return consumer.supply(Objects.requireNonNull(signature()));
            } catch (Throwable t) {
                // Ignore
            }
            return false;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Cupboard.Token cToken = Cupboard.fromSafe(PARAM_UNDO_DATA, savedInstanceState);
            // Null when no undo data was saved, which keeps the recover item hidden.
            mPreviousDraw = (cToken == null) ? null : (SignatureView.PathManager) cToken.getSafe();

            // Back presses are routed to backPressed, so a drawn signature is not discarded
            // without confirmation.
            requireActivity().getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    backPressed();
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout mRoot = new FrameLayout(requireContext());
            mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The saved state is passed in so the view can restore the strokes written by
            // onSaveInstanceState below.
            SignatureView mSignature = new SignatureView(getActivity(), savedInstanceState);
            // Starts at zero size; onUiLayoutChanged sets the real size once the frame has been
            // laid out.
            mSignature.setLayoutParams(new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
            mRoot.addView(mSignature);
            return mRoot;
        }

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            view.addOnLayoutChangeListener(mLayoutListener);
        }

        @Override
        public void onDestroyView() {
            View content = getView();
            if (content != null) {
                // The listener is a field of the fragment, so it is detached from the old view
                // here and attached again to each new view in onViewCreated.
                content.removeOnLayoutChangeListener(mLayoutListener);
            }
            super.onDestroyView();
        }

        private void onUiLayoutChanged(int width, int height) {
            safeSign(signatureView -> signatureView.adjustMySize(requireActivity(), width, height));
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            // Writes the view's state into the same bundle that the next SignatureView constructor
            // reads in onCreateView.
            safeSign(signatureView -> signatureView.onSaveInstanceState(outState));
            if (mPreviousDraw != null) {
                // Only a token goes into the bundle; the PathManager itself is held by Cupboard
                // and read back in onCreate.
                Cupboard.to(PARAM_UNDO_DATA, outState, Cupboard.instance().put(mPreviousDraw));
            }
        }

        private boolean yfOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                backPressed();
                return true;
            } else if (item.getItemId() == R.id.action_done) {
                done();
                return true;
            } else if (item.getItemId() == R.id.action_reset) {
                reset();
                return true;
            } else if (item.getItemId() == R.id.action_recover) {
                doUndo();
                return true;
            }
            return false;
        }

        private void yfPrepareOptionsMenu(Menu menu) {
            MenuItem mi = menu.findItem(R.id.action_recover);
            // The recover item is visible exactly while an undo copy exists. Code that changes
            // mPreviousDraw invalidates the menu so this runs again.
            mi.setVisible(mPreviousDraw != null);
        }

        public void backPressed() {
            Logger.get().d(SignatureActivity.TAG, "onBackPressed()");
            if (hasInput()) {
                showErrorMsg(this, R.string.cancel_recording);
            } else {
                requireActivity().setResult(RESULT_CANCELED);
                requireActivity().finish();
            }
        }

        private void doUndo() {
            SignatureView sv = signature();
            if (mPreviousDraw != null && sv != null) {
                sv.setPoints(mPreviousDraw);
                requireActivity().invalidateMenu();
            }
            // Cleared even when no view was available, so an undo copy is applied at most once.
            mPreviousDraw = null;
        }

        private void reset() {
            Logger.get().d(SignatureActivity.TAG, "reset()");

            safeSign(signatureView -> {
                // The strokes are kept before the view is emptied. When there were none, the copy
                // is dropped so recover stays hidden and no Snackbar appears.
                mPreviousDraw = signatureView.getPoints();
                signatureView.setPoints(null);
                if (mPreviousDraw.hasPoints()) {
                    Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.signature_deleted, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.undo, v -> doUndo());
                    ((TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(ImageManipulation.getColor(getContext(), R.color.dialog_title));
                    snackbar.show();
                } else {
                    mPreviousDraw = null;
                }
                // Refreshes the menu so the recover item reflects the new mPreviousDraw.
                requireActivity().invalidateMenu();
            });
        }

        private boolean hasInput() {
            return getSafeSign(SignatureView::hasInput);
        }

        private void done() {
            Logger.get().d(SignatureActivity.TAG, "done()");

            // An empty pad shows the error dialog instead of saving; its positive button cancels
            // the activity.
            if (!getSafeSign(SignatureView::hasInput)) {
                showErrorMsg(this, R.string.empty_signature);
                return;
            }

            safeSign(signatureView -> {
                BaseDialogInline.CurrentDialog dialog = new BaseDialogInline.CurrentDialog();
                // The progress dialog future and createImage() run together. When both finish, the
                // image is stored in Cupboard and only its token goes into the result intent.
                BaseDialogInline.openProgressDialog(this, dialog, R.string.signature_saving).thenCombineAsync(signatureView.createImage(),
                                (v, image) -> new Intent().putExtra("signature", Cupboard.instance().put(image)))
                        .whenCompleteUI((i, t) -> {
                                    // dismiss() returns the activity that is current at
                                    // completion, which may not be the one that started the save
                                    // if recreation happened meanwhile. That is why the fragment
                                    // is looked up again by F_TAG instead of using this.
                                    AppCompatActivity a = dialog.dismiss();
                                    Fragment f = a.getSupportFragmentManager().findFragmentByTag(F_TAG);
                                    if (f instanceof SignatureFragment) {
                                        SignatureFragment sf = (SignatureFragment) f;
                                        if (t == null) {
                                            a.setResult(RESULT_OK, i);
                                            a.finish();
                                        } else {
                                            Logger.get().e(SignatureActivity.TAG, "done()", t);
                                            // On failure the error dialog opens on the found
                                            // fragment; its positive button cancels, and the
                                            // negative one keeps the pad so the user can try
                                            // again.
                                            showErrorMsg(sf, R.string.signature_not_exists);
                                        }
                                    } else {
                                        // The current activity holds no SignatureFragment under
                                        // the tag, so the caller is told the signing was canceled.
                                        Logger.get().e(SignatureActivity.TAG, "done() Activity does not own the SignatureFragment");
                                        a.setResult(RESULT_CANCELED);
                                        a.finish();
                                    }
                                }
                        );
            });
        }

        private final View.OnLayoutChangeListener mLayoutListener = new View.OnLayoutChangeListener() {
            private int mLastWidth = 0;
            private int mLastHeight = 0;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int mWidth = right - left;
                int mHeight = bottom - top;
                // Zero sizes and repeated identical sizes are skipped. For example, a layout from
                // 0,0 to 1080,1500 passes 1080 by 1500 once, and a later layout with the same
                // bounds does nothing. A change to 1500 by 1080 triggers a new adjustment.
                if ((mWidth > 0 && mHeight > 0) && (mWidth != mLastWidth || mHeight != mLastHeight)) {
                    mLastWidth = mWidth;
                    mLastHeight = mHeight;
                    onUiLayoutChanged(mWidth, mHeight);
                }
            }
        };
    }
}
