/*
 * Guards a support screen behind a challenge lock. A number is shown, and the user must type the
 * answer derived from it before SupportFragment replaces the lock view. The number and the locked
 * flag are kept in saved state, so a recreated activity shows the same challenge, or skips the
 * lock once it was passed. A wrong, malformed or unparsable answer replaces the number with a
 * fresh one and clears the input.
 */
package de.belmeza.yellowfleetapp.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.RandomUtils;

public class SupportActivity extends BaseActivity {

    protected static final String TAG = "SupportA";
    public static final String EXTRA_YF_CONNECTED = "extra.yf.connected";
    private TextView mIdentifierNr;
    private EditText mPassword;
    private FrameLayout mFragmentFrame;

    /**
     * The current challenge number. It is also stored as the tag of mIdentifierNr, which is the
     * value onClick actually reads.
     */
    private int rNumber;
    /**
     * Starts locked and becomes false only after a correct answer in onClick.
     */
    private boolean locked = true;

    private final String LOCKED_KEY = "locked_key";
    private final String R_NUMBER_KEY = "r_number_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            this.locked = savedInstanceState.getBoolean(LOCKED_KEY);
            this.rNumber = savedInstanceState.getInt(R_NUMBER_KEY);
        } else {
            // A new challenge is drawn only on first creation; a restored activity keeps the saved
            // one.
            rNumber = RandomUtils.getRandomNumber(4, true);
        }

        setContentView(R.layout.activity_container);

        Logger.get().d(TAG, "onCreate() Bundle " + (savedInstanceState != null));

        if (savedInstanceState == null) {
            showLockScreen();
        } else {
            // When unlocked, the fragment manager restores SupportFragment itself, so nothing is
            // added here.
            if (locked) {
                showLockScreen();
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean(LOCKED_KEY, locked);
        outState.putInt(R_NUMBER_KEY, rNumber);

        super.onSaveInstanceState(outState);
    }

    private void showLockScreen() {
        mFragmentFrame = findViewById(R.id.fragmentXml);
        // Inflated without a parent and then added to the frame. text1 and input are found through
        // the activity because the lock view is now part of its hierarchy.
        @SuppressLint("InflateParams") View lockView = View.inflate(this, R.layout.view_lock, null);
        mFragmentFrame.addView(lockView);

        mIdentifierNr = findViewById(android.R.id.text1);
        mPassword = findViewById(android.R.id.input);

        mIdentifierNr.setText(getString(R.string.identifier_password, rNumber));
        mIdentifierNr.setTag(rNumber);
    }

    /**
     * Click handler for the lock view's button; only button1 is handled, and other ids do nothing.
     */
    @SuppressWarnings("unused")
    public void onClick(@NonNull View view) {
        Logger logger = Logger.get();

        if (logger.isEnabled()) {
            logger.d(TAG, "onClick()");
        }

        try {
            switch (view.getId()) {
                // The answer must equal the first two characters of the challenge tag, parsed as
                // an integer, times 14. Empty or non-numeric input, or a tag shorter than two
                // characters, throws and takes the same failure path as a wrong answer.
                case android.R.id.button1:
                    // Berechnung des Passwortes abhängig von der Random Zahl
                    if (Integer.parseInt(mIdentifierNr.getTag()
                                                      .toString()
                                                      .substring(0, 2)) * 14 == Integer.parseInt(mPassword.getText()
                                                                                                          .toString()
                                                                                                          .trim())) {
                        GraphicHelper.keyboardHide(this, mPassword);

                        if (mFragmentFrame != null) {
                            // The lock view is removed before the fragment is shown, so the two do
                            // not overlap in the same container.
                            mFragmentFrame.removeAllViews();
                        }

                        // Set before the commit so a state save right after unlocking keeps the
                        // activity unlocked.
                        locked = false;

                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragmentXml, new SupportFragment());
                        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                        transaction.commit();
                    } else {
                        // Routes a wrong answer into the catch block so every failure is handled
                        // the same way.
                        throw new Exception();
                    }
                    break;
            }
        } catch (Exception ex) {
            if (logger.isEnabled()) {
                logger.a(TAG, "onClick()", ex);
            }

            AppUtils.toast(R.string.password_invalid, true);

            // Every failure issues a new challenge, so a wrong answer cannot simply be retried
            // against the same number.
            rNumber = RandomUtils.getRandomNumber(4, true);
            mIdentifierNr.setText(getString(R.string.identifier_password, rNumber));
            mIdentifierNr.setTag(rNumber);
            mPassword.setText("");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home finishes the activity; the item is still passed on to super.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
