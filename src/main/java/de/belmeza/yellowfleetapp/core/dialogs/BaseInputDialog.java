package de.belmeza.yellowfleetapp.core.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Cupboard;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.Automatism;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.qrbarcode.CodeScannerActivity;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.InputFilterUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.nfc.NfcReaderActivity;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.views.ScannableEditTextView;

import java.util.ArrayList;
import java.util.List;

public class BaseInputDialog extends BaseDialog
                             implements ScannableEditTextView.OnScanButtonClickListener
                                      , TextWatcher
                                      , BaseActivity.NfcBaseListener {

  private static final String TAG = "BaseInputDialog";

  /**
   * Konfiguration für den Eingabedialog
   */
  protected static class InputConfig implements Parcelable {
    private static final String TAG_INPUT_CONFIG = "inputConfig";

    /**
     * Text der Meldung
     */
    public String Message;

    /**
     * Icon links neben der Meldung
     */
    public Drawable MsgLeft;

    /**
     * Abstand des Images zum Text
     */
    public int MsgDrawablePadding;

    /**
     * Größe des Textes
     */
    public float MsgSize;

    /**
     * Text der Untermeldung
     */
    public String SubMessage;

    /**
     * Flag für das Anzeigen der Softtastatur
     */
    public boolean SoftKeyboard;

    /**
     * Text für eingabe Hint
     */
    public String InputHint;

    /**
     * Optionale Farbe für den Input Hint
     */
    public int InputColorHint;

    /**
     * Flag, ob die Farbe für den Input Hint gesetzt wurde
     */
    public boolean InputColorHintSet;

    /**
     * Maximale Länge der Eingabe
     */
    public int InputMax;

    /**
     * Optional Initialer String der im Eingabe Feld vorgegeben wird
     */
    public String InputValue;

    /**
     * Optionaler Enter Typ
     */
    public int InputImeOption;

    /**
     * Optionaler Eingaben Typ
     */
    public int InputInputType;

    /**
     * Flag, ob die Eingabe leer sein darf?
     * Wenn nicht wird der Button <b>OK</b> erst aktiviert, wenn die Eingabe
     * nicht mehr leer ist
     */
    public boolean InputCanBeEmpty;

    /**
     * Setzt einen Filter auf das Eingabe Feld, um nur eine Personalnummer zuzulassen
     */
    public boolean InputFilterPersId;

    /**
     * Setzt einen Filter auf das Eingabe Feld, um nur numerische Eingaben (z.B. Zahl) aktzeptiert
     */
    public boolean InputFilterNumeric;

    /**
     * Zeigt an, ob Dezimalstellen von nummerischer Eingabe aktzeptiert werden
     */
    public boolean InputFilterNumericDecimals;

    /**
     * Zeigt an, ob negative Zahlen akzeptiert werden
     */
    public boolean InputFilterNumericSigned;

    /**
     * Nutze den Bezeichner des Fahrers, als spezial Hint (Placholder)
     */
    public boolean mUseDriverNameHint;

    /**
     * Soll das Automatisierte Fahrer Setzen aktiv sein
     */
    public Automatism.UseCase mAutomatism;

    /**
     * Liefert bei Nfc die Tag ID statt der gelesenen Daten zurück
     */
    public boolean NfcReturnId;

    /**
     * Nutze Strict NDEF
     */
    public boolean NfcStrictNDef;

    /**
     * Liste von Mime Einträgen für das Lesen von Nfc
     */
    public List<String> NfcMimes;

    /**
     * Optionaler Titel für den NFC Reader
     */
    public int NfcTitle;

    /**
     * Optionale Message für den NFC Reader
     */
    public int NfcMessage;

    /**
     * Optionaler Titel für den Barcode Scanner
     */
    public int CodeScannerTitle;

    /**
     * Optionale Message für den Barcode Scanner
     */
    public int CodeScannerMessage;

    /**
     * Bestimmt, welcher Scan Button angezeigt wird
     */
    public int ScanButtons;

    /**
     * Konstruktor für die Klasse InputConfig
     */
    public InputConfig() {
      Message      = null;
      MsgLeft      = null;
      // -1 means no padding. onCreateDialog applies the padding only when the value is above 0,
      // converting dp to px.
      MsgDrawablePadding = -1;
      MsgSize      = 0;
      SubMessage   = null;
      SoftKeyboard = true;
      InputHint    = null;
      InputColorHintSet = false;
      // 500 acts as "no limit requested". onCreateDialog adds a length filter only when the value
      // differs from 500, so setting exactly 500 adds no filter.
      InputMax     = 500;
      InputValue   = null;
      InputImeOption = 0;
      InputInputType = 0;
      InputCanBeEmpty = true;
      InputFilterPersId = false;
      InputFilterNumeric = false;
      InputFilterNumericDecimals = false;
      InputFilterNumericSigned = false;
      NfcStrictNDef   = true;
      NfcReturnId     = true;
      NfcMimes        = new ArrayList<>();
      NfcTitle        = 0;
      NfcMessage      = 0;
      CodeScannerTitle    = 0;
      CodeScannerMessage  = 0;
      mUseDriverNameHint = false;
      mAutomatism      = null;
      // -1 is passed unchanged to the input's setScanButtons.
      ScanButtons      = -1;
    }

    /**
     * Lesekonstruktor für einen Parcel
     *
     * @param in Parcel
     */
    protected InputConfig(Parcel in) {
      // Reads the fields in exactly the order writeToParcel writes them. Any field added, removed
      // or reordered must be changed in both places, or every later field is read from the wrong
      // offset.
      Message      = in.readString();
      // A Drawable is not Parcelable, so it goes through Cupboard on both sides instead of being
      // written into the parcel directly.
      MsgLeft      = (Drawable) Cupboard.fromParcel(in).getSafe();
      MsgDrawablePadding = in.readInt();
      MsgSize      = in.readFloat();
      SubMessage   = in.readString();
      SoftKeyboard = in.readByte() != 0;
      InputHint    = in.readString();
      InputColorHint = in.readInt();
      // Written as an int rather than a byte like the other flags. The read must stay readInt to
      // match.
      InputColorHintSet = in.readInt() != 0;
      InputMax     = in.readInt();
      InputValue   = in.readString();
      InputImeOption = in.readInt();
      InputInputType = in.readInt();
      InputCanBeEmpty = in.readByte() != 0;
      InputFilterPersId = in.readByte() != 0;
      InputFilterNumeric = in.readByte() != 0;
      InputFilterNumericDecimals = in.readByte() != 0;
      InputFilterNumericSigned = in.readByte() != 0;
      mUseDriverNameHint = in.readByte() != 0;
      NfcReturnId     = in.readByte() != 0;
      NfcStrictNDef   = in.readByte() != 0;
      NfcMimes        = in.createStringArrayList();
      NfcTitle        = in.readInt();
      NfcMessage      = in.readInt();
      CodeScannerTitle    = in.readInt();
      CodeScannerMessage  = in.readInt();
      ScanButtons      = in.readInt();
      // Must remain the last read, matching the final write in writeToParcel.
      mAutomatism   = Automatism.UseCase.CREATOR.createFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Write order is the parcel format. Keep it in step with the reading constructor above.
      dest.writeString(Message);
      Cupboard.instance().put(MsgLeft).write(dest);
      dest.writeInt(MsgDrawablePadding);
      dest.writeFloat(MsgSize);
      dest.writeString(SubMessage);
      dest.writeByte((byte) (SoftKeyboard ? 1 : 0));
      dest.writeString(InputHint);
      dest.writeInt(InputColorHint);
      dest.writeInt(InputColorHintSet ? 1 : 0);
      dest.writeInt(InputMax);
      dest.writeString(InputValue);
      dest.writeInt(InputImeOption);
      dest.writeInt(InputInputType);
      dest.writeByte((byte) (InputCanBeEmpty ? 1 : 0));
      dest.writeByte((byte) (InputFilterPersId ? 1 : 0));
      dest.writeByte((byte) (InputFilterNumeric ? 1 : 0));
      dest.writeByte((byte) (InputFilterNumericDecimals ? 1 : 0));
      dest.writeByte((byte) (InputFilterNumericSigned ? 1 : 0));
      dest.writeByte((byte) (mUseDriverNameHint ? 1 : 0));
      dest.writeByte((byte) (NfcReturnId ? 1 : 0));
      dest.writeByte((byte) (NfcStrictNDef ? 1 : 0));
      dest.writeStringList(NfcMimes);
      dest.writeInt(NfcTitle);
      dest.writeInt(NfcMessage);
      dest.writeInt(CodeScannerTitle);
      dest.writeInt(CodeScannerMessage);
      dest.writeInt(ScanButtons);
      Automatism.UseCase.writeToParcel(mAutomatism, dest, flags);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public static final Creator<InputConfig> CREATOR = new Creator<InputConfig>() {
      @Override
      public InputConfig createFromParcel(Parcel in) {
        return new InputConfig(in);
      }

      @Override
      public InputConfig[] newArray(int size) {
        return new InputConfig[size];
      }
    };
  }

  /**
   * Der Builder baut den Eingabe Dialog zusammen
   */
  public static class Builder extends BaseDialog.Builder {
    private static final String TAG = "BaseInputDialog.Builder";

    /**
     * Konfiguration für Text Eingabe
     */
    protected InputConfig mInputConfig;

    /**
     * Konstruktor für das Builder
     * @param fragment aufrufendes Fragment
     */
    public Builder(Fragment fragment) {
      this(fragment, R.layout.dialog_input);
     }

    /**
     * Konstruktor für das Builder
     * @param fragment  aufrufendes Fragment
     * @param layout    auf das Layout des Dialoges
     */
    public Builder(Fragment fragment, int layout) {
      super(fragment, layout);
      mInputConfig = new InputConfig();
    }

    /**
     * Konstruktor für das Builder
     * @param activity aufrufende Activity
     */
    public Builder(AppCompatActivity activity) {
      this(activity, R.layout.dialog_input);
    }

    /**
     * Konstruktor für das Builder
     * @param activity aufrufende Activity
     * @param layout    auf das Layout des Dialoges
     */
    public Builder(AppCompatActivity activity, int layout) {
      super(activity, layout);
      mInputConfig = new InputConfig();
    }

    /**
     * Filter anwenden, der nur PersonalIds zulässt
     */
    public Builder addInputFilterPersId() {
      // The PersId and numeric filters exclude each other; the last builder call wins. The decimal
      // and sign flags are left as they are but are only read when the numeric filter is on.
      mInputConfig.InputFilterPersId = true;
      mInputConfig.InputFilterNumeric = false;
      return this;
    }

    /**
     * Filter auf Numerische Werte setzen
     *
     * @param decimal Dezimalzahl berücksichtigen
     * @param sign    Vorzeichen zulassen
     */
    public Builder addInputFilterNumeric(boolean decimal, boolean sign) {
      mInputConfig.InputFilterNumeric = true;
      mInputConfig.InputFilterNumericDecimals = decimal;
      mInputConfig.InputFilterNumericSigned = sign;
      mInputConfig.InputFilterPersId = false;
      return this;
    }

    /**
     * Flag setzen, dass die Eingabe leer sein darf
     */
    public Builder setInputCanBeEmpty(boolean can) {
      mInputConfig.InputCanBeEmpty = can;
      return this;
    }

    /**
     * Eingabe Hint setzen
     *
     * @param resId resId für den Hint String
     */
    public Builder setInputHint(int resId) {
      return setInputHint(getString(resId));
    }

    /**
     * Eingabe Hint setzen
     *
     * @param hint String für den Hint
     */
    public Builder setInputHint(String hint) {
      mInputConfig.InputHint = hint;
      return this;
    }

    /**
     * Eingabe Hint Farbe setzen
     *
     * @param color Farbe für den Hint
     */
    public Builder setInputColorHint(int color) {
      mInputConfig.InputColorHint = color;
      mInputConfig.InputColorHintSet = true;
      return this;
    }

    /**
     * Setzt die maximale Anzahl von Zeichen
     *
     * @param length      maximale Anzahl von Zeichen
     */
    public Builder setInputMaxLength(int length) {
      mInputConfig.InputMax = length;
      return this;
    }

    /**
     * Initialwert der Eingabe
     *
     * @param data Text, der als Initialwert in der Eingabezeile steht
     */
    public Builder setInputValue(String data) {
      mInputConfig.InputValue = data;
      return this;
    }

    /**
     * Flag setzen für das anzeigen der Softtastatur
     *
     * @param show Softtastatur anzeigen oder nicht
     */
    public Builder setInputShowSoftKeyboard(boolean show) {
      mInputConfig.SoftKeyboard = show;
      return this;
    }

    /**
     * Setzt den Input einen bestimmten IME Aktionsbutton
     *
     * @param id Aktion Id (siehe z.B. {@link android.view.inputmethod.EditorInfo})
     */
    public Builder setInputImeOption(int id) {
      mInputConfig.InputImeOption = id;
      return this;
    }

    /**
     * Setzt den Eingabe Typ der Eingabe Zeile (z.B. {@link android.text.InputType#TYPE_CLASS_TEXT})
     *
     * @param id InputType Id
     */
    public Builder setInputInputType(int id) {
      mInputConfig.InputInputType = id;
      return this;
    }

    /**
     * Setzt welche Scan Buttons zulässig sind
     *
     * @param buttons   zulässige Scan Buttons
     */
    public Builder setScanButtons(int buttons) {
      mInputConfig.ScanButtons = buttons;
      return this;
    }

    /**
     * Setzt den Text der Meldung für den Eingabe Dialog
     *
     * @param resId   Resource für den String
     */
    @Override
    public Builder setMessage(int resId) {
      return setMessage(getString(resId));
    }

    /**
     * Setzt den Text der Meldung für den Eingabe Dialog
     *
     * @param message Meldung für den Eingabe Dialog
     */
    public Builder setMessage(String message) {
      mInputConfig.Message = message;
      return this;
    }

    /**
     * Fügt der Message ein Icon hinzu
     *
     * @param drawable Drawable, das das Icon repräsentiert
     */
    public Builder setMessageLeftIcon(Drawable drawable) {
      mInputConfig.MsgLeft = drawable;
      return this;
    }

    /**
     * Setzt den Abstand des Icons der Message zum Text
     *
     * @param padding Abstand des Images zum Text
     */
    public Builder setMessageLeftPadding(int padding) {
      mInputConfig.MsgDrawablePadding = padding;
      return this;
    }

    /**
     * Setzt die Größe des Nachrichten Textes
     */
    public Builder setMessageSize(float size) {
      mInputConfig.MsgSize = size;
      return this;
    }

    /**
     * Setzt den Text der Untermeldung für den Eingabe Dialog
     *
     * @param resId   Resource für den Untermeldung String
     */
    public Builder setSubMessage(int resId) {
      return setSubMessage(getString(resId));
    }

    /**
     * Setzt den Text der Untermeldung für den Eingabe Dialog
     *
     * @param subMessage Untermeldung für den Eingabe Dialog
     */
    public Builder setSubMessage(String subMessage) {
      mInputConfig.SubMessage = subMessage;
      return this;
    }

    /**
     * Setzt für den NFC Reader den Titel
     *
     * @param titleRes  Resource für den NFC Reader Titel
     * @param momentRes Resource für den NFC Reader moment eines Lesevorgangs
     * @return Builder
     */
    public Builder setNfcTitle(int titleRes, int momentRes) {
      mInputConfig.NfcTitle   = titleRes;
      mInputConfig.NfcMessage = momentRes;
      return this;
    }

    /**
     * Fügt einen Erkennungs Mime String für NFC hinzu
     *
     * @param mime  Mime Eintrag für NFC erkennung
     * @return Builder
     */
    public Builder addNfcMime(String mime) {
      mInputConfig.NfcMimes.add(mime);
      return this;
    }
    /**
     * Legt fest, was von einem Nfc Tag zurückgeliefert wird: die Tag ID (default)
     * oder die Daten, die im Tag stehen
     *
     * @param returnId  true für Tag ID, sonst gelesene Daten
     * @return Builder
     */
    public Builder setNfcReturn(boolean returnId) {
      mInputConfig.NfcReturnId = returnId;
      return this;
    }

    /**
     * Setzt für den Code Scanner den Titel
     *
     * @param titleRes  Resource für den Code Scanner Titel
     * @param momentRes Resource für den Code Scanner moment eines Lesevorgangs
     * @return Builder
     */
    public Builder setBarcodeTitle(int titleRes, int momentRes) {
      mInputConfig.CodeScannerTitle   = titleRes;
      mInputConfig.CodeScannerMessage = momentRes;
      return this;
    }

    /**
     * Nutze besonder Hint Analyze für Fahrer
     *
     * @param use Hint durch Fahrernamen ersetzen
     * @return Builder
     */
    public Builder useDriverSpecialHint(boolean use) {
      mInputConfig.mUseDriverNameHint = use;
      return this;
    }

    /**
     * Bestimmt:
     * <ul>
     *   <li>das automatisierte Fahrer Setzen
     *   <li>welcher UseCase der Eingabe zugrunde liegt
     * </ul>
     *
     * @param auto      das Automatisierte Fahrer Setzen
     * @param useCase   der UseCase als Grundlage
     * @return Builder
     */
    public Builder setAutomatism(boolean auto, Automatism.UseCase useCase) {
      // Turning the automatism off stores null, which disables every automatism branch in
      // showForResultInternal and onCreateDialog.
      mInputConfig.mAutomatism = !auto ? null : useCase;
      return this;
    }

    // Overrides

    @Override
    public BaseDialog show() {
      return showForResult(null, 0, null);
    }

    @Override
    public BaseDialog showForResult(int requestCode) {
      return showForResult(null, requestCode, null);
    }

    @Override
    public BaseDialog showForResult(Fragment targetFragment, int requestCode) {
      return showForResult(targetFragment, requestCode, null);
    }

    @Override
    public BaseDialog showForResult(Fragment targetFragment, int requestCode, String tag) {
      return showForResultInternal(targetFragment, requestCode, tag);
    }

    /**
     * If the automatism is active and there is a non-empty initial value, no dialog is shown. The
     * value is reported through the callback as if OK had been pressed, and null is returned, so
     * callers of show() must accept null. List type 2 in read-only mode is excluded from this
     * shortcut.
     */
    private BaseInputDialog showForResultInternal(Fragment targetFragment, int requestCode, String tag) {
      Logger.get().d(TAG, "showForResultInternal()");

      // Soll das Automatisierte Fahrer Setzen greifen oder nicht?
      if (mInputConfig.mAutomatism != null && mInputConfig.mAutomatism.get() &&

          // Wir brauchen eine verwertbare Eingabe
          mInputConfig.InputValue != null && !mInputConfig.InputValue.isEmpty() &&

          // Nicht bei Listen vom Typ 2 im ReadOnly Mode
          !(mConfig.ListType == 2 &&
            mConfig.ListReadonly)) {

        // Wir versuchen den Callback zu ermitteln
        BaseDialog.Callback callback = null;
        // Callback lookup order: the explicit builder callback, then the target fragment, then the
        // target fragment's activity.
        if (mConfig.Callback != null) {
          callback = mConfig.Callback;
        } else if (targetFragment instanceof Callback) {
          callback = (Callback) targetFragment;
        } else if (targetFragment != null && targetFragment.getActivity() != null &&
                   targetFragment.getActivity() instanceof Callback) {
          callback = (Callback) targetFragment.getActivity();
        }

        // Without a callback nobody could receive the automatic result. In that case the
        // automatism is cleared so the dialog opens normally and does not auto-submit either.
        if (callback != null) {
          new Completer(callback, targetFragment, requestCode, mInputConfig.InputValue);
          return null;
        }

        // Nur wenn der Callback existiert, dann brauchen wir und UseCase...
        // ansonsten normal handeln
        mInputConfig.mAutomatism = null;
      }

      // These fields are set directly on the new instance and are not arguments. After recreation
      // mInputConfig comes back only from the saved state read in onCreateDialog.
      final BaseInputDialog fragment = new BaseInputDialog();
      fragment.mConfig = mConfig;
      fragment.mInputConfig = mInputConfig;
      if (targetFragment != null) {
        fragment.setTargetFragment(targetFragment, requestCode);
      }
      fragment.setRequestCode(requestCode);
      fragment.show(mFragmentManager, tag);
      return fragment;
    }

    /**
     * Delivers the automatic OK result once the owner is resumed. The owner's lifecycle registry
     * holds this observer, which keeps it alive until a later lifecycle event removes it.
     */
    private static class Completer implements DefaultLifecycleObserver {
      private boolean mReady;
      private boolean mCompleted = false;
      private boolean mRemoveObserver;

      private final int mRequestCode;
      private final String mContent;
      private final Callback mCallback;

      private Completer(Callback callback, LifecycleOwner owner, int requestCode, String content) {
        mCallback  = callback;
        mRequestCode = requestCode;
        mContent = content;
        // A null owner (no target fragment) or an owner already resumed counts as ready at once.
        // Otherwise the result waits for onResume.
        mReady = owner == null || owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);

        if (mReady) {
          // Posted to the UI thread instead of called inline, so the callback does not run inside
          // the builder's show call.
          ChainableFuture.runAsyncUI(() -> complete(null));
        }

        // When delivery already ran through the posted call, which passes a null owner, the
        // observer stays registered until the next lifecycle event removes it.
        mRemoveObserver = owner != null;
        if (owner != null) {
          owner.getLifecycle().addObserver(this);
        }
      }

      private void complete(LifecycleOwner owner) {
        if (mRemoveObserver) {
          if (owner != null) {
            mRemoveObserver = false;
            owner.getLifecycle().removeObserver(this);
          }
        }

        // mCompleted makes sure the result is reported at most once. Pause, stop or destroy before
        // any resume only remove the observer and report nothing.
        if (mReady && !mCompleted) {
          mCompleted = true;
          // Ergebnis wie bei OK melden
          mCallback.onDialogResult(mRequestCode, ACTION_POSITIVE, 0, 0, mContent,
                                   mCallback.onDialogResultObject(mRequestCode, null, ACTION_POSITIVE));
        }
      }

      @Override
      public void onResume(@NonNull LifecycleOwner owner) {
        mReady = true;
        complete(owner);
      }

      @Override
      public void onPause(@NonNull LifecycleOwner owner) {
        complete(owner);
      }

      @Override
      public void onStop(@NonNull LifecycleOwner owner) {
        complete(owner);
      }

      @Override
      public void onDestroy(@NonNull LifecycleOwner owner) {
        complete(owner);
      }
    }
  }

  /**
   * Flag, zeigt Init State
   */
  protected boolean mInitialized = false;


  /**
   * Konfiguration für den Eingabe Dialog
   */
  protected InputConfig mInputConfig;

  /**
   * Basis View Objekt von dem einige Objekte mit Inhalt gefüllt werden
   */
  private TextView mMessage;
  private TextView mSubMessage;
  private ScannableEditTextView mInput;

  /**
   * Flag, ob das automatische Übernehmen des Fahrers aktiv sein soll oder nicht
   */
  private boolean mDoAutomatism = false;

  /**
   * Zeigt an, dass die Checkbox "nicht mehr anzeigen" angezeigt wird;
   * wird im SaveInstance gesichert
   */
  private boolean mShowAutomatism = false;

  /**
   * Speicherparameter für das automatische Fahrerwechsel
   */
  private static final String SAVE_PARAM_SHOW_AUTOMATISM = "automatism.show";

  /**
   * Button Objekt vom Dialog, nur gültig, wenn der Dialog schon geöffnet wurde
   */
  private Button mButton;

  /**
   * Used in onActivityResult in place of mInputConfig.NfcReturnId.
   */
  private static final boolean NFC_RETURN_ID    = true;
  private static final boolean SHOW_SOFT_KEYBOARD = true;
  private static final boolean INPUT_CAN_BE_EMPTY = true;

  @Override
  public void onPause() {
    // The NFC listener is released before super.onPause and taken again after super.onResume, so
    // it is held only while the dialog is resumed.
    if (Logger.get().isEnabled()) Logger.get().d(TAG, "onPause()");

    // NFC Messaging
    setNfcListener(false);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // NFC Messaging
    setNfcListener(true);
    if (Logger.get().isEnabled()) Logger.get().d(TAG, "onResume()");
  }

  /**
   * Setzt den Dialog Button der Eingabe
   */
  private void buttonEnable() {
    // Only enforced when empty input is forbidden; otherwise the button is never touched. It does
    // nothing until onShow has fetched mButton.
    if (!mInputConfig.InputCanBeEmpty
        && mInput != null
        && mButton != null) {
      mButton.setEnabled(!mInput.getText().isEmpty());
    }
  }

  /**
   * Startet die Activity für NFC Erkennungen
   */
  private void showNfcActivity() {
    // Request code 8173 must match the NFC branch in onActivityResult.
    final Intent intent = new Intent(getContext(), NfcReaderActivity.class);

    // When a title is set, NfcMessage is read as well, so it must then be a valid string resource
    // too.
    if (mInputConfig.NfcTitle != 0) {
      intent.putExtra("param_title", getString(mInputConfig.NfcTitle));
      intent.putExtra("param_action", getString(mInputConfig.NfcMessage));
    }

    // Request Code für den NFC Reader
    startActivityForResult(intent, NfcReaderActivity.REQUEST_CODE);
  }

  /**
   * Meldet den NFC Listener an oder ab
   *
   * @param enable true zum Anmelden, false zum Abmelden
   */
  private void setNfcListener(boolean enable) {
    if (enable) {
      nfcLock(true);
      return;
    }
    nfcRelease(true);
  }

  /**
   * Starte die Activity für Barcode Scanner
   */
  private void showScanActivity() {
    // Request code 8174 must match the scanner branch in onActivityResult. When CodeScannerTitle
    // is set, CodeScannerMessage must also be a valid resource.
    final Intent intent = new Intent(getContext(), CodeScannerActivity.class);

    if (mInputConfig.CodeScannerTitle != 0) {
      intent.putExtra("param_title", getString(mInputConfig.CodeScannerTitle));
      intent.putExtra("param_action", getString(mInputConfig.CodeScannerMessage));
    }

    // Request Code für den Code Scanner
    startActivityForResult(intent, CodeScannerActivity.REQUEST_CODE);
  }

  /**
   * Prüft, was zu tun ist, wenn die Nfc Aktivity geschlossen wurde
   *
   * @param parser  Objekt, das die Ergebnisse gesammelt hat
   */
  private String nfcParseResult(NfcResultParser parser) {
    String content = null;
    // Returns null when the tag does not match the configured MIME list. In that case mAction,
    // mSource and mContent keep their previous values. The input's current filters are applied to
    // the read value.
    if (parser.isAllowed(getContext(), mInputConfig.NfcMimes)) {
      content = parser.getResult(mInputConfig.NfcReturnId,
                                 mInput != null ? mInput.getFilters() : null);
      mAction = ACTION_POSITIVE;
      mSource = INPUT_SOURCE_NFC;
      mContent = content;
    }

    return content;
  }

  /**
   * Prüft, was zu tun ist, wenn von der Kamera ein Wert zurückgeliefert wurde
   *
   * @param content   Wert der Kamera
   */
  private String codeScannerParseResult(String content) {
    // The scanned value goes through the same filters as typed input, so a scan cannot bypass the
    // length or numeric limits.
    if (content != null) {
      content = InputFilterUtils.test(content,
                                mInput != null ? mInput.getFilters() : null).toString();
      mAction = ACTION_POSITIVE;
      mSource = INPUT_SOURCE_BARCODE;
      mContent = content;
    }
    return content;
  }

  @Override
  public Dialog onCreateDialog(Bundle bundle) {
    final Dialog dialog = super.onCreateDialog(bundle);
    // On recreation the config comes from the saved state, and InputValue then holds the text
    // typed before. mShowAutomatism keeps the checkbox visible across rotation.
    if (bundle != null) {
      mInputConfig = CoreUIUtils.getParcelableFrom(InputConfig.TAG_INPUT_CONFIG, bundle, InputConfig.class);
      mShowAutomatism = bundle.getBoolean(SAVE_PARAM_SHOW_AUTOMATISM, false);
    }
    if (mConfig.View != null) {
      mMessage = mConfig.View.findViewById(R.id.message);
      mSubMessage = mConfig.View.findViewById(R.id.sub_message);
      mInput   = mConfig.View.findViewById(R.id.edit);
    }
    if (mInput != null) {
      mInput.setScanButtons(mInputConfig.ScanButtons);

      mInput.setListener(this);
      // The watcher is registered before the initial setText, so setting InputValue already
      // triggers afterTextChanged, which sets mSource to 3.
      mInput.addTextChangedListener(this);

      if (mInputConfig.InputValue != null) {
        mContent = mInputConfig.InputValue;
        mInput.setText(mInputConfig.InputValue);
        mInput.selectAll();
      }
      if (mInputConfig.InputHint != null) {
        mInput.setHint(mInputConfig.InputHint);
        if (mInputConfig.InputColorHintSet)
          mInput.setHintColor(mInputConfig.InputColorHint);
      }
      if (mInputConfig.InputMax != 500)
        mInput.addFilterLength(mInputConfig.InputMax);

      // Weitere Filter setzen
      if (mInputConfig.InputFilterPersId) {
        // If work time is configured for numeric key input, a PersId field gets a plain unsigned
        // integer filter instead of the PersId filter.
        boolean isNumeric = ConfigurationManager.Worktime.isNumericKeyInput();
        if (isNumeric) {
          mInput.addFilterNumeric(true, false);
        } else {
          mInput.addFilterPersId();
          mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
      } else {
        if (mInputConfig.InputFilterNumeric)
          mInput.addFilterNumeric(mInputConfig.InputFilterNumericDecimals, mInputConfig.InputFilterNumericSigned);
      }

      // A value of 0 keeps the layout's IME option or input type. InputInputType is applied after
      // the PersId branch, so it overrides the text input type set there.
      if (mInputConfig.InputImeOption > 0)
        mInput.setImeOptions(mInputConfig.InputImeOption);
      if (mInputConfig.InputInputType > 0)
        mInput.setInputType(mInputConfig.InputInputType);

      // When the typed key equals the current driver's key, the driver's name is supplied. For any
      // other key null is returned, and the unknown string is passed along as the fallback.
      if (mInputConfig.mUseDriverNameHint) {
        mInput.setConditionHint(key -> {
                                  if (Driver.get().hasDriver() && key.equals(Driver.get().getKey()))
                                    return Driver.get().getName();
                                  return null;
                                  }, getString(R.string.unknown),
                                mInputConfig.InputValue);
      }

      buttonEnable();
    }
    if (mMessage != null && mInputConfig.Message != null) {
      mMessage.setText(mInputConfig.Message);
      mMessage.setVisibility(View.VISIBLE);
      if (mInputConfig.MsgSize > 0f) {
        mMessage.setTextSize(mInputConfig.MsgSize);
      }
      if (mInputConfig.MsgLeft != null) {
        mMessage.setCompoundDrawables(mInputConfig.MsgLeft, null, null, null);
        if (mInputConfig.MsgDrawablePadding > 0) {
          mMessage.setCompoundDrawablePadding(GraphicHelper.dpToPx(requireContext(), mInputConfig.MsgDrawablePadding));
        }
      }
    }
    if (mSubMessage != null && mInputConfig.SubMessage != null) {
      mSubMessage.setText(mInputConfig.SubMessage);
      mSubMessage.setVisibility(View.VISIBLE);
    }

    final CheckBox dontShowAgain = mConfig.View != null
                                     ? mConfig.View.findViewById(R.id.check_dont_show_again)
                                     : null;
    if (dontShowAgain != null) {
      // The automatism is only evaluated when the layout has the checkbox and an input field.
      // Without the checkbox nothing is auto-submitted.
      if (mInputConfig.mAutomatism != null && mInput != null) {
        boolean auto = mInputConfig.mAutomatism.get();
        // Requiring bundle == null means a recreated dialog never submits a second time.
        mDoAutomatism = auto && mInputConfig.InputValue != null && !mInputConfig.InputValue.isEmpty() &&
                                bundle == null;

        // The checkbox is shown when the automatism is currently off, so the user can turn it on.
        // It is also shown when it was visible before recreation, even if the setting has changed
        // since.
        if (!auto || mShowAutomatism) {
          mShowAutomatism = true;
          if (mInputConfig.mAutomatism == Automatism.UseCase.DO_NOT_SHOW_ON_AUTH)
            dontShowAgain.setText(R.string.driver_auth_donot_show_again);
          dontShowAgain.setVisibility(View.VISIBLE);

          dontShowAgain.setOnClickListener(v -> {
            // The setting is stored asynchronously. The hint toast appears only when the box was
            // checked.
            mInputConfig.mAutomatism.set(dontShowAgain.isChecked()).thenAcceptAsync(checked -> {
              if (checked) AppUtils.toast(R.string.donot_show_again_hint, true);
            });
          });
        } else if (mDoAutomatism) {
          // Submits OK right away while the dialog is being created. onShow then dismisses it
          // because mDoAutomatism is set.
          mInitialized = true;
          onClick(dialog, AlertDialog.BUTTON_POSITIVE);
        }
      } else
        dontShowAgain.setVisibility(View.GONE);
    }

    return dialog;
  }

  /**
   * mInitialized makes the button lookup and keyboard handling run only on the first show. The
   * cast assumes the base class builds an AlertDialog.
   */
  @Override
  public void onShow(DialogInterface dialog) {
    if (mDoAutomatism) dismiss();
    else {
      super.onShow(dialog);

      Logger.get().d(TAG, "onShow()");

      if (!mInitialized) {
        mInitialized = true;
        if (getDialog() != null)
          mButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);

        if (mInput != null) {
          // Softtastatur ausblenden, wenn sie nicht gewünscht ist
          if (!mInputConfig.SoftKeyboard) {
            // Hidden after a 100 ms delay instead of right away.
            mInput.postDelayed(() -> GraphicHelper.keyboardHide(requireActivity(), mInput), 100);
          }
        }
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.get().d(TAG, "onActivityResult()");

    String content = null;
    int source = 0;
    // Only successful results with these two request codes are handled here. Everything else goes
    // to the base class.
    if (resultCode == Activity.RESULT_OK &&
        requestCode == NfcReaderActivity.REQUEST_CODE) {
      // Ergebnis vom NFC Reader
      final NfcResultParser parser = new NfcResultParser(data);
      // NFC_RETURN_ID is passed here regardless of mInputConfig.NfcReturnId.
      if (parser.test(this, mInputConfig.NfcStrictNDef,
                            NFC_RETURN_ID,
                            mInputConfig.NfcTitle, mInputConfig.NfcMessage)) {
        source = INPUT_SOURCE_NFC;
        content = nfcParseResult(parser);
      }
    } else if (resultCode == Activity.RESULT_OK &&
               requestCode == CodeScannerActivity.REQUEST_CODE) {
      // Ergebnis vom Code Scanner
      if (data != null && data.hasExtra("content")) {
        source = INPUT_SOURCE_BARCODE;
        content = codeScannerParseResult(
                    data.getStringExtra("content"));
      }
    } else
      super.onActivityResult(requestCode, resultCode, data);

    // Any accepted scan or read closes the dialog right away with the value as the result.
    if (content != null) {
      // Ergebnis übernehmen und Dialog schließen
      mContent = content;
      if (mInput != null) {
        mInput.setText(mContent);
        mInput.selectAll();
      }
      mSource = source;
      dismiss();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Aktuelle Eingabe sichern
    if (mInput != null) {
      // The current text is written back into the config so the restored dialog shows what had
      // been typed. This changes the live config object as well.
      mInputConfig.InputValue = mInput.getText();
    }
    outState.putParcelable(InputConfig.TAG_INPUT_CONFIG, mInputConfig);
    outState.putBoolean(SAVE_PARAM_SHOW_AUTOMATISM, mShowAutomatism);
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Every change, typed or set by code, restarts the auto-close timer and marks the source as 3.
    restartAutoClose();
    mSource = INPUT_SOURCE_EDIT;
    buttonEnable();
  }

  @Override
  public void onNfcBaseDataReceive(int type, String techList, String tagId, ArrayList<String> data) {
    Logger.get().d(TAG, String.format("onNfcBaseDataReceive() - tag id: %s data: %s", tagId, data));
    final NfcResultParser parser = new NfcResultParser(type, tagId, data);

    String content = null;
    if (parser.test(this, mInputConfig.NfcStrictNDef)) {
      content = nfcParseResult(parser);
    }

    // The dismiss is delayed 250 ms, leaving the read value visible briefly. It only happens when
    // an input field exists.
    if (content != null) {
      if (mInput != null) {
        mInput.setText(content);
        mInput.selectAll();
        mSource = INPUT_SOURCE_NFC;
        mInput.postDelayed(() -> {
                             // By then the dialog may already be gone. A failing dismiss is only
                             // logged.
                             try {dismiss();}
                             catch (Exception e) {
                               Logger.get().e(TAG, "onNfcBaseDataReceive()", e);
                             }
                           }, 250);
      }
    }
  }

  @Override
  public void onScanButtonClick(ScannableEditTextView textView, ScannableEditTextView.ScannableButtons which) {
    Logger.get().d(TAG, "onScanButtonClick() " + which);

    // Failures starting the reader or scanner activity are logged instead of being raised from the
    // click.
    try {
      switch (which) {
        case NFC     : showNfcActivity();  break;
        case BARCODE : showScanActivity(); break;
      }
    } catch (Exception e) {
      Logger.get().a(TAG, "onScanButtonClick()", e);
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // Nop
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Nop
  }

  /**
   * While the listener is held, this dialog claims all NFC data.
   */
  @Override
  public boolean catchThisNfcData(NfcResultParser parser, boolean payable) {
    return true;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Logger.get().d(TAG, "onClick()");

    // The base class runs first. For OK the content is then replaced by the current text, which
    // overrides any value stored earlier.
    super.onClick(dialog, which);

    if (which == DialogInterface.BUTTON_POSITIVE) {
      // Okay wurde gepusht
      if (mInput != null) mContent = mInput.getText();
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    Logger.get().d(TAG, "onCancel()");
    super.onCancel(dialog);
    // Set after super.onCancel, so -1 is the final source for a cancelled dialog.
    mSource = INPUT_SOURCE_CANCEL;
  }

  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
    Logger.get().d(TAG, "onKey()");

    try {
      if (super.onKey(dialog, keyCode, keyEvent))
        return true;

      // Enter acts as OK only on key up and only if the button is enabled, so the empty-input rule
      // still applies. Exceptions are logged and the key is reported as not handled.
      if (keyEvent.getAction() == KeyEvent.ACTION_UP &&
          keyCode == KeyEvent.KEYCODE_ENTER &&
          mButton != null &&
          mButton.isEnabled()) {
        mButton.performClick();
        return true;
      }
    } catch (Exception e) {
      Logger.get().d(TAG, "onKey()", e);
    }
    return false;
  }
}
