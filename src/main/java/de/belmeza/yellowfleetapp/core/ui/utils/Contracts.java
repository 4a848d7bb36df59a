package de.belmeza.yellowfleetapp.core.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import de.belmeza.app.libyfapl.Cupboard;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.qrbarcode.CodeScannerActivity;
import de.belmeza.yellowfleetapp.core.utils.CameraUtils;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.forms.model.DialogResult;
import de.belmeza.yellowfleetapp.forms.ui.FormActivity;
import de.belmeza.yellowfleetapp.forms.ui.SubFormActivity;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.nfc.NfcReaderActivity;
import de.belmeza.yellowfleetapp.tours.model.FormContractData;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;
import de.belmeza.yellowfleetapp.ui.SignatureActivity;
import de.belmeza.yellowfleetapp.workflows.process.ProcessData;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;

public class Contracts
{
	private static final boolean STRONG_ERROR_HANDLING = false;

	/**
	 * Input, um einen Formular-Dialog zu öffnen
	 */
	//----------
	public static class FormInputCustom
	{
		private final boolean                  mAuto;
		private final CustomDialogTable        mDialog;
		private final long                     mPnfId;
		private final String                   mCustomTitle;
		private final FormUtils.SaveBehavior   mSaveOption;
		final private boolean          mIsTour;

		/**
		 * Konstruktor
		 *
		 * @param dialog
		 * 		Tabelle mit dem anzuzeigenden Formular
		 * @param auto
		 * 		Formular wird automatisch beim Start gezeigt
		 * @param pnfId
		 * 		PNF-ID des Formulares
		 * @param customTitle
		 * 		Individueller Anzeige-Title des Formulares
		 */
		public FormInputCustom(CustomDialogTable dialog, boolean auto, long pnfId, String customTitle, boolean isTour)
		{
			mDialog = dialog;
			mAuto = auto;
			mPnfId = pnfId;
			mCustomTitle = customTitle;
			mIsTour = isTour;
			// The full constructor always saves with AUTO. The auto-show constructor below uses
			// HIDE, no custom title and is never a tour.
			mSaveOption = FormUtils.SaveBehavior.AUTO;
		}

		/**
		 * Konstruktor zum automatischen Anzeigen eines Formulars
		 *
		 * @param dialog
		 * 		Tabelle mit dem anzuzeigenden Formular
		 * @param pnfId
		 * 		PNF-ID des Formulares
		 */
		public FormInputCustom(CustomDialogTable dialog, long pnfId)
		{
			mDialog = dialog;
			mAuto = true;
			mPnfId = pnfId;
			mCustomTitle = null;
			mSaveOption = FormUtils.SaveBehavior.HIDE;
			mIsTour = false;
		}
	}

	//----------
	public static class FormInputOnTour extends FormInputCustom
	{
		private final Cupboard.Token<?> mToken;

		private final FormSrcType mSourceType;
		private final long mPortalId;

		/**
		 * Konstrukor
		 *
		 * @param d
		 * 		Daten der Quelle (Auftrag)
		 */
		public FormInputOnTour(FormContractData d)
		{
			super(d.getTable(), false, d.getPnfId(), d.getChangedTitle(), true);
			mPortalId = d.getPortalId();
			// Only the Cupboard token goes into the intent, not the process data. FormOutputOnTour
			// reads the data back through "param_data_token".
			mToken = Cupboard.instance().put(d.getData());
			mSourceType = d.getSrcType();
		}

		/**
		 * Konstruktor für die Ablaufliste (workflows)
		 *
		 * @param dialog  Tabelle mit dem anzuzeigenden Formular
		 * @param process Ablauf, zu dem das Formular gehört; kommt über das Token zurück
		 * @param pnfId   PNF-ID des gespeicherten Formulares, 0 ohne
		 * @param title   Individueller Anzeige-Title des Formulares
		 */
		public FormInputOnTour(CustomDialogTable dialog, ProcessData process, long pnfId, String title)
		{
			super(dialog, false, pnfId, title, true);
			mPortalId = process.ProcessLevelData.ID;
			mToken = Cupboard.instance().put(process);
			// The PNA codes of tour, destination and shipment (1..3) are their source type codes.
			mSourceType = Objects.requireNonNullElse(FormSrcType.get(process.ProcessLevelData.Where.toPNA()), FormSrcType.CUSTOM_DIALOG);
		}
	}

	//----------
	public static class FormOutputOnTour
	{
		public final long                      PnfId;
		public final int                       DialogID;
		final private FormContractData.ProcessData mProcessData;

		// Read by the workflow list (workflows), which saves the results together with the tour state.
		public final String                    Title;
		public final FormSrcType               SourceType;
		public final Cupboard.Token<List<DialogResult>> ResultKey;
		public final ProcessData               ProcessData;

		/**
		 * Konstruktor
		 * 
		 * @param b Bundle
		 */
		private FormOutputOnTour(Bundle b)
		{
			// These keys must match the extras FormActivity puts into its result intent.
			PnfId = b.getLong("param_pnf_id");
			DialogID = b.getInt("param_dialog_id");
			Title = b.getString("param_dialog_title");
			SourceType = FormSrcType.get(b.getInt("param_source_type"));
			// If the token yields no data, this throws NullPointerException out of parseResult. A
			// result never produces an output without process data: a tour's or a workflow's.
			final Object data = Objects.requireNonNull(Cupboard.from("param_data_token", b).get());
			ProcessData = data instanceof ProcessData ? (ProcessData) data : null;
			mProcessData = ProcessData == null ? (FormContractData.ProcessData) data : null;
			ResultKey = Cupboard.fromSafe("param_result_key", b);
			// Only the workflow list reads the results; for a tour they are taken out of the cupboard here.
			if (ProcessData == null && ResultKey != null)
				ResultKey.get();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString()
		{
			if (mProcessData == null)
				return "[DlgID: " + DialogID + ", PNF: " + PnfId + ", Workflow part: " + ProcessData.ProcessLevelData.ID + "]";
			return "[DlgID: " + DialogID + ", PNF: " + PnfId + ", Tour part: " + mProcessData.yfBase().getPortalId() + ", Status: " + mProcessData.tourState().getTitle() + "]";
		}

		/**
		 * Liefert die Prozess-Daten
		 * 
		 * @return Daten
		 */
		public FormContractData.ProcessData processData()
		{
			return mProcessData;
		}
	}

	/**
	 * Input um einen Unterformular-Dialog zu öffnen
	 */
	//----------
	public static class SubFormInput
	{
		private final CustomDialogTable       mDialog;
		private final long                    mPnfId;
		private final long                    mParentPnfId;
		private final long                    mSourceId;
		private final FormSrcType             mSourceType;
		private final FormUtils.SaveBehavior  mSaveOption;
		private final String                  mCustomTitle;
		private final boolean                 mPlausibilityCheck;

		/**
		 * Konstruktor
		 *
		 * @param dialog
		 * 		Tabelle mit dem anzuzeigenden Formular
		 * @param pnfId
		 * 		PNF-ID des Formulares
		 * @param parentPnfId
		 * 		PNF-ID des übergeordneten Formulares
		 * @param customTitle
		 *        Individueller Anzeige-Title des Formulares
		 * @param sourceId
		 * 		PortalID der (UAT) Quelle
		 * @param sourceType
		 *        Quelltyp
		 * @param saveOption
		 *        zeitpunkt der Speicherung
		 */
		public SubFormInput(CustomDialogTable dialog, long pnfId, long parentPnfId, String customTitle, long sourceId, FormSrcType sourceType, FormUtils.SaveBehavior saveOption, boolean plausibilityCheck)
		{
			mDialog = dialog;
			mPnfId = pnfId;
			mParentPnfId = parentPnfId;
			mSourceId = sourceId;
			mSourceType = sourceType;
			mSaveOption = saveOption;
			mCustomTitle = customTitle;
			mPlausibilityCheck = plausibilityCheck;
		}
	}

	/**
	 * Output eines Unterformular-Dialogs
	 */
	//----------
	public static class SubFormOutput
	{
		final public long PnfId;
		final public int DialogId;

		/**
		 * Konstruktor
		 * 
		 * @param b Bundle
		 */
		public SubFormOutput(Bundle b)
		{
			PnfId = b.getLong("param_pnf_id");
			DialogId = b.getInt("param_dialog_id");
		}
	}

	/**
	 * Input, um einen Formular-Dialog aus einem gespeicherten Stand zu öffnen
	 */
	//----------
	public static class OpenFormCustom extends FormInputCustom
	{
		private final String  mInvoiceId;
		private final boolean mMandatory;

		/**
		 * Konstruktor
		 *
		 * @param dialog    Tabelle mit dem anzuzeigenden Formular
		 * @param auto      Formular wird automatisch beim Start gezeigt
		 * @param storage   PNF-ID des gespeicherten Formulares
		 * @param title     Individueller Anzeige-Title des Formulares
		 * @param invoiceId Beleg-ID
		 * @param mandatory Pflicht-Formular
		 */
		public OpenFormCustom(CustomDialogTable dialog, boolean auto, long storage, String title, String invoiceId, boolean mandatory)
		{
			super(dialog, auto, storage, title, false);
			mInvoiceId = invoiceId;
			mMandatory = mandatory;
		}

		public String invoiceId()
		{
			return mInvoiceId;
		}

		public boolean isMandatory()
		{
			return mMandatory;
		}
	}

	/**
	 * Input, um einen Formular-Dialog zu einem Ablauf (Auftrag) zu öffnen
	 */
	//----------
	public static class OpenFormSpecial extends OpenFormCustom
	{
		private final ProcessData mProcess;

		/**
		 * Konstruktor
		 *
		 * @param dialog    Tabelle mit dem anzuzeigenden Formular
		 * @param process   Ablauf, zu dem das Formular gehört
		 * @param storage   PNF-ID des gespeicherten Formulares
		 * @param title     Individueller Anzeige-Title des Formulares
		 * @param invoiceId Beleg-ID
		 * @param mandatory Pflicht-Formular
		 */
		public OpenFormSpecial(CustomDialogTable dialog, ProcessData process, long storage, String title, String invoiceId, boolean mandatory)
		{
			super(dialog, false, storage, title, invoiceId, mandatory);
			mProcess = process;
		}

		public ProcessData process()
		{
			return mProcess;
		}
	}

	/**
	 * Input, um ein Unterformular zu einer Quelle zu öffnen
	 */
	//----------
	public static class SubForm extends SubFormInput
	{
		/**
		 * Konstruktor
		 *
		 * @param subform    Tabelle mit dem anzuzeigenden Unterformular
		 * @param source     PortalID der Quelle
		 * @param parent     PNF-ID des übergeordneten Formulares
		 * @param sourceType Quelltyp
		 */
		public SubForm(CustomDialogTable subform, long source, long parent, FormSrcType sourceType)
		{
			super(subform, 0, parent, null, source,
			      Objects.requireNonNullElse(FormSrcType.get(sourceType.toDB()), FormSrcType.CUSTOM_DIALOG),
			      FormUtils.SaveBehavior.AUTO, false);
		}
	}

	//----------
	public static class PickNfc extends ActivityResultContract<PickNfc.Input, NfcResultParser>
	{
		/**
		 * Mögliche Steuerparameter
		 */
		public static class Input
		{
			private String mTitle    = null;
			private String mAction   = null;
			private int    mCardType = 0;

			/**
			 * Setzt einen Titel
			 *
			 * @param title
			 * 		Titel
			 *
			 * @return Instanz
			 */
			public Input title(String title)
			{
				mTitle = title;
				return this;
			}

			/**
			 * Setzt einen Aktions-Text
			 *
			 * @param action
			 * 		Text
			 *
			 * @return Instanz
			 */
			public Input action(String action)
			{
				mAction = action;
				return this;
			}

			/**
			 * Legt den Kartentyp fest
			 */
			public Input card(int id)
			{
				mCardType = id;
				return this;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		@NonNull
		public Intent createIntent(@NonNull Context context, Input input)
		{
			Intent i = new Intent(context, NfcReaderActivity.class);
			if (input != null)
			{
				// Null and empty strings are treated alike: no extra is put at all.
				if (input.mTitle != null && !input.mTitle.isEmpty())
					i.putExtra("param_title", input.mTitle);

				if (input.mAction != null && !input.mAction.isEmpty())
					i.putExtra("param_action", input.mAction);

				// 0 is the unset default, so no card type extra is sent.
				if (input.mCardType != 0)
					i.putExtra("param_card_type", input.mCardType);
			}
			return i;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public NfcResultParser parseResult(int resultCode, Intent i)
		{
			// Cancel or a missing intent gives null, and callers must handle it.
			if (resultCode == Activity.RESULT_OK && i != null)
				return new NfcResultParser(i);
			return null;
		}
	}

	//----------
	public static class PickBarCode extends ActivityResultContract<Pair<String, String>, String>
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		@NonNull
		public Intent createIntent(@NonNull Context context, Pair<String, String> input)
		{
			Intent i = new Intent(context, CodeScannerActivity.class);

			if (input != null)
			{
				if (input.first != null && !input.first.isEmpty())
					i.putExtra("param_title", input.first);

				if (input.second != null && !input.second.isEmpty())
					i.putExtra("param_action", input.second);
			}
			return i;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String parseResult(int resultCode, Intent i)
		{
			// Also null when the scanner returned OK but no "content" extra.
			if (resultCode == Activity.RESULT_OK && i != null && i.hasExtra("content"))
				return i.getStringExtra("content");
			return null;
		}
	}

	//----------
	public static class PickSignature extends ActivityResultContract<Void, Bitmap>
	{
		public static final String EXTRA_SIGNATURE = "signature";

		/**
		 * {@inheritDoc}
		 */
		@Override
		@NonNull
		public Intent createIntent(@NonNull Context context, Void input)
		{
			return new Intent(context, SignatureActivity.class);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Bitmap parseResult(int resultCode, Intent i)
		{
			if (resultCode == Activity.RESULT_OK && i != null)
			{
				try
				{
					// Any failure reading the bitmap from the Cupboard is swallowed. The caller
					// then sees null, the same as a cancel.
					return Cupboard.<Bitmap>from(EXTRA_SIGNATURE, i.getExtras()).get();
				}
				catch (Throwable ignore)
				{
				}
			}
			return null;
		}
	}

	//----------
	public static class OpenFormOnTour extends ActivityResultContract<FormInputOnTour, FormOutputOnTour>
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		@NonNull
		public Intent createIntent(@NonNull Context context, FormInputOnTour input)
		{
			// createIntent must not return null. If building fails, for example with a
			// JSONException from toJsonObject, a bare FormActivity intent without extras is
			// returned and the error is logged.
			try
			{
				return OpenForm.forInput(context, input);
			}
			catch (Exception ex)
			{
				Logger.get().e("Contracts.OpenFormEx", "Create Intent failed", ex);
				return new Intent(context, FormActivity.class);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public FormOutputOnTour parseResult(int resultCode, Intent i)
		{
			if (resultCode == Activity.RESULT_OK && i != null && i.getExtras() != null)
				return new FormOutputOnTour(i.getExtras());
			return null;
		}
	}

	//----------
	public static class OpenForm extends ActivityResultContract<FormInputCustom, Long>
	{
		/**
		 * Erzeugt den benötigten Eingabe-Intent
		 *
		 * @param context Kontext
		 * @param input Formular-Daten
		 * @return Intent für den Aufruf des Formulars
		 */
		static private Intent forInput(Context context, FormInputCustom input) throws JSONException
		{
			// Only FormInputOnTour carries source type, portal id and token. Plain inputs get
			// CUSTOM_DIALOG, portal id 0 and a null token.
			FormSrcType srcType = (input instanceof FormInputOnTour ? ((FormInputOnTour) input).mSourceType : FormSrcType.CUSTOM_DIALOG);

			// The mAuto flag travels as an int, 1 or 0, under "param_action". The save option
			// travels as a serializable enum.
			return new Intent(context, FormActivity.class) //
				.putExtra("param_dialog", input.mDialog.toJsonObject().toString()) //
				.putExtra("param_dialog_id", input.mDialog.Id) //
				.putExtra("param_dialog_title", input.mDialog.Title) //
				.putExtra("param_action", input.mAuto ? 1 : 0) //
				.putExtra("param_form_required", false) //
				.putExtra("param_form_driver_id_required", input.mDialog.DriverAuthentication) //
				.putExtra("param_dialog_type", PnfTable.ID_TYPE.ALLOCATION.toDB()) //
				.putExtra("param_portal_id", input instanceof FormInputOnTour ? ((FormInputOnTour) input).mPortalId : 0L) //
				.putExtra("param_source_type", srcType.toDB()) //
				.putExtra("param_pnf_id", input.mPnfId) //
				.putExtra("param_changed_title", input.mCustomTitle) //
				.putExtra("param_data_token", input instanceof FormInputOnTour ? ((FormInputOnTour) input).mToken : null)
				.putExtra("param_is_tour", input.mIsTour) //
				.putExtra("param_use_save_option", input.mSaveOption);
		}

		/**
		 * {@inheritDoc}
		 */
		@NonNull
		@Override
		public Intent createIntent(@NonNull Context context, FormInputCustom input)
		{
			try
			{
				return forInput(context, input);
			}
			catch (Exception ex)
			{
				Logger.get().e("Contracts.OpenForm", "Create Intent failed", ex);
				return new Intent(context, FormActivity.class);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Long parseResult(int resultCode, Intent i)
		{
			if (resultCode == Activity.RESULT_OK && i != null)
				return i.getLongExtra("param_pnf_id", 0);
			return null;
		}
	}

	//----------
	public static class OpenSubForm extends ActivityResultContract<SubFormInput, SubFormOutput>
	{
		/**
		 * Erzeugt den benötigten Eingabe-Intent
		 * @param context Kontext
		 * @param input Input-Daten
		 * @return Intent für den Aufruf
		 */
		static private Intent forInput(Context context, SubFormInput input) throws JSONException
		{
			return new Intent(context, SubFormActivity.class) //
				.putExtra("param_dialog", input.mDialog.toJsonObject().toString()) //
				.putExtra("param_dialog_title", input.mDialog.Title) //
				.putExtra("param_changed_title", input.mCustomTitle) //
				.putExtra("param_dialog_type", PnfTable.ID_TYPE.ALLOCATION.toDB()) //
				.putExtra("param_pnf_id", input.mPnfId) //
				.putExtra("param_parent_pnf_id", input.mParentPnfId) //
				.putExtra("param_source_type", input.mSourceType.toDB()) //
				.putExtra("param_portal_id", input.mSourceId) //
				.putExtra("param_use_save_option", input.mSaveOption) //
				.putExtra("param_run_check_at_start", input.mPlausibilityCheck);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		@NonNull
		public Intent createIntent(@NonNull Context context, SubFormInput input)
		{
			try
			{
				return forInput(context, input);
			}
			catch (Exception ex)
			{
				Logger.get().e("Contracts.OpenForm", "Create Intent failed", ex);
				return new Intent(context, FormActivity.class);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public SubFormOutput parseResult(int resultCode, Intent i)
		{
			if (resultCode == Activity.RESULT_OK && i != null && i.getExtras() != null)
				return new SubFormOutput(i.getExtras());
			return null;
		}
	}

	//----------
	public static class OpenFile extends ActivityResultContract<Pair<Consumer<Uri>, String>, Pair<Consumer<Uri>, Uri>>
	{
		/**
		 * The consumer is held on the contract instance between createIntent and parseResult. A
		 * second launch before the result overwrites it.
		 */
		private Consumer<Uri> mConsumer;

		/**
		 * {@inheritDoc}
		 */
		@Override
		@NonNull
		public Intent createIntent(@NonNull Context context, Pair<Consumer<Uri>, String> input)
		{
			// Input must not be null. input.second is the MIME type filter, for example
			// "application/pdf".
			mConsumer = input.first;
			return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(input.second);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Pair<Consumer<Uri>, Uri> parseResult(int resultCode, Intent i)
		{
			if (resultCode == Activity.RESULT_OK && i != null)
				return Pair.create(mConsumer, i.getData());
			// Never returns null. On cancel the consumer comes back with a null Uri, so the caller
			// still knows which handler was meant.
			return Pair.create(mConsumer, null);
		}
	}

	/**
	 * Selektiert einen Unterbaum des Verzeichnisbaumes mit Nutzerunterstützung.<br>
	 * <br>
	 * Input: Über einen zusätzlichen Converter lässt sich ein beliebiger Input umwandeln. Dieses Objekt wird erst zur
	 * Laufzeit umgewandelt, so dass Laufzeit- und Statusinformationen enthalten sind.<br>
	 * Output: Liefert das umgewandelte Resultat sowie den Uri-Pfad
	 */
	public static class SelectDirectorySubtree<V, U> extends ActivityResultContract<Pair<V, Supplier<V, U>>, Pair<U, Uri>>
	{
		@Nullable private Supplier<V, U> mConverter;                // Konvertierer
		@Nullable
		private           V              mSources;         // Zwischenspeicher

		/**
		 * {@inheritDoc}
		 */
		@Override
		@NonNull
		public Intent createIntent(@NonNull Context context, @Nullable Pair<V, Supplier<V, U>> input)
		{
			if (input != null)
			{
				// Source and converter are kept until the result arrives. A null input clears
				// both, so a later result carries no converted value.
				mSources = input.first;
				mConverter = input.second;
			}
			else
			{
				mSources = null;
				mConverter = null;
			}

			return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		@Nullable
		public Pair<U, Uri> parseResult(int resultCode, @Nullable Intent i)
		{
			// Stays null on cancel, a missing intent or a missing Uri. In those cases the stored
			// source and converter are not cleared here; the next createIntent overwrites them.
			Pair<U, Uri> p = null;

			if (resultCode == Activity.RESULT_OK && i != null)
			{
				if (i.getData() != null)
					try
					{
						// Conversion runs only now, at result time, so it sees the state current
						// at that moment. A missing converter or source gives a null first
						// element.
						if (mConverter != null) // Quelle und Konvertierer
							if (mSources != null)
								p = Pair.create(mConverter.supply(mSources), i.getData());
							else
								p = Pair.create(null, i.getData());

						else
							p = Pair.create(null, i.getData());
					}
					catch (Throwable ignore)
					{
						// Konvertierung fehlgeschlagen: nur den Pfad liefern
						p = Pair.create(null, i.getData());
					}
					finally
					{
						// Cleared after every delivered Uri, so one stored source is converted at
						// most once.
						mConverter = null;
						mSources = null;
					}
			}
			return p;
		}
	}

	//----------
	public static class ShootPhotoStd extends ActivityResultContract<Void, Boolean>
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		@NonNull
		public Intent createIntent(@NonNull Context context, @Nullable Void input)
		{
			// The image is not part of the result. The camera writes it to the cache URI for
			// "camera.jpg", the same name on every shot.
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			i.putExtra(MediaStore.EXTRA_OUTPUT, CameraUtils.getCacheFileUri(context, "camera.jpg"));
			return i;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Boolean parseResult(int resultCode, @Nullable Intent intent)
		{
			// The intent is ignored. True only for RESULT_OK.
			return resultCode == Activity.RESULT_OK;
		}
	}

	//----------
	public static class Registration<I, O> implements DefaultLifecycleObserver
	{
		private static final String TAG = "CONTRACT-REGISTER";

		@NonNull final private Producer<ActivityResultContract<I, O>> mContract;
		@NonNull final private ActivityResultCallback<O>              mCallback;

		@Nullable
		private ActivityResultLauncher<I> mLauncher = null;

		/**
		 * Konstruktor
		 */
		public Registration(@NonNull Producer<ActivityResultContract<I, O>> contract, @NonNull ActivityResultCallback<O> callback)
		{
			mContract = contract;
			mCallback = callback;
		}

		/**
		 * Startet einen Lauf
		 *
		 * @param input
		 * 		Input
		 */
		public void launch(I input)
		{
			launch(input, null);
		}

		/**
		 * Startet einen Lauf mit Optionen
		 *
		 * @param input
		 * 		Input
		 * @param options
		 * 		Mögliche Optionen
		 */
		public void launch(I input, ActivityOptionsCompat options)
		{
			// Launching before onCreate, or after a failed registration, does nothing beyond a
			// debug log.
			if (mLauncher != null)
			{
				try
				{
					// Errors such as a missing target activity are logged, not passed to the
					// caller.
					mLauncher.launch(input, options);
				}
				catch (Throwable throwable)
				{
					Logger.get().e(TAG, "Launching failed", throwable);
				}
			}
			else
			{
				Logger.get().d(TAG, "Launcher was not registered properly.");
			}
		}

		/**
		 * Liefert den Launcher. Wenn der Launcher nicht korrekt registriert wurde, dann wird eine Exception erzeugt
		 *
		 * @return Launcher
		 */
		public ActivityResultLauncher<I> getLauncher()
		{
			// Unlike launch, this throws IllegalStateException when there is no launcher.
			if (mLauncher == null)
			{
				Logger.get().d(TAG, "Launcher was not registered properly. Throw exception on getLauncher().");
				throw new IllegalStateException("Launcher was not registered properly.");
			}
			return mLauncher;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onCreate(@NonNull LifecycleOwner owner)
		{
			// Owners that are not an ActivityResultCaller leave the launcher null.
			if (owner instanceof ActivityResultCaller)
			{
				try
				{
					// AndroidX rejects registration once the owner is STARTED. That error is
					// caught and logged, leaving the launcher null.
					mLauncher = ((ActivityResultCaller) owner).registerForActivityResult(mContract.make(), mCallback);
				}
				catch (Throwable throwable)
				{
					Logger.get().e(TAG, "Registration failed", throwable);
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onDestroy(@NonNull LifecycleOwner owner)
		{
			if (mLauncher != null)
			{
				// The reference is kept after unregistering. A later launch fails inside AndroidX
				// and is only logged.
				mLauncher.unregister();
			}
		}
	}
}
