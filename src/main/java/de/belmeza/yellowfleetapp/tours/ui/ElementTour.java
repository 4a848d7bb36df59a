/*
 * Builds the rows of a tour overview list: section headers labelled by a date or an initial
 * letter, plain decoration rows, and tour or order rows whose display data is all computed once in
 * the constructor from a YFBase. Row equality combines the ElementBase check with a hash of the
 * whole origin taken at construction. OverviewSection instead compares only its label and sort
 * mode, while TourContainer adds progress, attachment count, title text and a title/number hash.
 * TourContainer formats titles immediately and keeps the title elements, so
 * launchTranslationOnTitles can later build translated titles from them.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.cross.libtours.interfaces.IStorage;
import de.belmeza.cross.libtours.titleFormat.buildTitle.TitleElement;
import de.belmeza.cross.libtours.yfGuiModel.YFBase;
import de.belmeza.cross.libtours.yfGuiModel.YFOrder;
import de.belmeza.cross.libtours.yfGuiModel.YFTour;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.view.sticky_head.ElementBase;
import de.belmeza.yellowfleetapp.tours.model.FormatCrafting;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class ElementTour extends ElementBase {
	private final String mEntirelyHash;

	/**
	 * Decoration rows have no origin, so their hash is empty and never tells two of them apart.
	 */
	private ElementTour(TourItemType type) {
		super(type);

		mEntirelyHash = "";
	}

	private ElementTour(TourItemType type, YFBase origin) {
		super(type);

		mEntirelyHash = UIConfig.createEntirelyTourHash(origin);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ElementTour && super.equals(other) && mEntirelyHash.equals(((ElementTour) other).mEntirelyHash);
	}

	static class ElementDecoration extends ElementTour { ElementDecoration(TourItemType type) { super(type); }	}

	static class OverviewSection extends ElementTour {
		private final boolean mDateSort;
		private final String  mOutputTyped;

		/**
		 * Label for a date-sorted section; a calendar in year 1970 gets the not-available day
		 * label and skips all date math.
		 */
		OverviewSection(Calendar cal) {
			super(TourItemType.TOUR_OVERVIEW_DATE_SECTION);

			mActive   = true;
			mDateSort = true;

			if (cal.get(Calendar.YEAR) == 1970) {
				mOutputTyped = YellowFleetApp.getAppContext().getString(R.string.calendar_ref_day_na);
				return;
			}

			Context                           context = YellowFleetApp.getAppContext();
			java.text.DateFormat dateFormat = DateFormat.getDateInstance(java.text.DateFormat.LONG, Locale.getDefault());
					dateFormat.setTimeZone(TimeZone.getDefault());

			long 					 timestampToLocalTimezoneStart = cal.getTimeInMillis();
			Calendar currentDay       = UIConfig.getDateOf(System.currentTimeMillis());

			// Integer division truncates toward zero: a section one full day earlier gives
			// -86400000 / 86400000 = -1 (yesterday), but a gap of 23 hours gives 0 and gets no
			// relative label.
			long diffInDays = (timestampToLocalTimezoneStart - currentDay.getTimeInMillis()) / 86400000L; // n * 1000 * 60 * 60 * 24;

			// Today is detected by Calendar.equals against the start of the current day, not by
			// diffInDays being 0. So cal must match that calendar in every compared field, not
			// just the instant.
			if (currentDay.equals(cal))   mOutputTyped = context.getString(R.string.calendar_ref_day_today) + ", "     + dateFormat.format(timestampToLocalTimezoneStart);
			else if (diffInDays == -1L) 	mOutputTyped = context.getString(R.string.calendar_ref_day_yesterday) + ", " + dateFormat.format(timestampToLocalTimezoneStart);
			else if (diffInDays == 1L) 		mOutputTyped = context.getString(R.string.calendar_ref_day_tomorrow) + ", " + dateFormat.format(timestampToLocalTimezoneStart);
			else mOutputTyped = dateFormat.format(timestampToLocalTimezoneStart);
		}

		OverviewSection(char initial) {
			super(TourItemType.TOUR_OVERVIEW_DATE_SECTION);

			mActive   = true;
			mDateSort = false;

			// The values 0 and Character.MAX_VALUE fall back to the unknown label.
			if (initial > 0 && initial < Character.MAX_VALUE) mOutputTyped = String.valueOf(initial);
			else mOutputTyped = YellowFleetApp.getAppContext().getString(R.string.unknown);
		}

		boolean isDateSort() { return mDateSort; }
		String getDate() { return mOutputTyped; }

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof OverviewSection)) return false;
			OverviewSection o = (OverviewSection) other;
			// Skips the inherited check, so two sections with the same text and sort mode are
			// equal regardless of anything else.
			return mOutputTyped.equals(o.mOutputTyped) && mDateSort == o.mDateSort;
		}
	}

	static class TourContainer extends ElementTour {
		private final boolean 								mClocked;
		private final YFBase 									mOrigin;
		private final String 									mNumbering, mStateText;
		private final long 										mBaseId;

		@Nullable
		private final List<TitleElement>    	mFormattedMaster, mFormattedSlave;
		private final Spanned[] 							mFormattedTitles;										// Index 0 = master, 1 = slave
		private final String[]		 							mFormattedRaw;											// Index 0 = master, 1 = slave

		private final List<String> 						mErrors;
		private final int 										mCntDestinations, mCntShipments, mAttachments;
		/**
		 * Hash of both raw titles plus the numbering, used in equals.
		 */
		private final int 										mMultiHash;

		private final UIConfig.SimpleState 		mCurrentState;
		private final float 									mProgress;
		private final List<UIConfig.AnyTimeSpan>			mDeliveryTimes;
		private final List<Pair<Integer,Integer>> mMultiProgress;
		private final boolean									mTranslationActive;


		/**
		 * The origin is handled in one of three branches (YFTour, YFOrder, anything else). Each
		 * branch must assign every final field it owns, so a new field must be set in all three.
		 */
		TourContainer(YFBase origin, TourItemType type, boolean clockedTimes) throws Throwable {
			super(type, origin);

			mFormattedTitles = new Spanned[] {null, null};
			mFormattedRaw = new String[] {null, null};
			mErrors   = new ArrayList<>();

			mOrigin = origin;
			mClocked  = clockedTimes;

			// Errors are copied only when the origin reports an error flag; otherwise the list
			// stays empty and hasError is false.
			if (mOrigin.getError() != null && mOrigin.getError().getHasError()) mErrors.addAll(mOrigin.getError().getErrors());


			mNumbering = mOrigin.getNumber();
			mBaseId    = mOrigin.getBaseId();


			// State and progress
			IStorage.Progress state = mOrigin.getProgressData().getProgress();
			mCurrentState = new UIConfig.SimpleState(state);

			// A NEW staging always shows the open label and canceled shows the canceled label;
			// only other states use the origin's own state text.
			if (mCurrentState.staging() == UIConfig.SimpleState.Staging.NEW) mStateText = YellowFleetApp.getAppContext().getString(R.string.open_capitalized);
			else if (state == IStorage.Progress.canceled) mStateText = YellowFleetApp.getAppContext().getString(R.string.canceled_capitalized);
			else mStateText = mOrigin.getProgressData().getStateText();


			// Titles

			mTranslationActive = UIConfig.sureGetTranslationState();
			// Fills slot 0 with the master and slot 1 with the slave title, resolved with false.
			// That untranslated raw text is what equals and the multi-hash use.
			BiConsumer<List<TitleElement>, List<TitleElement>> instantFormatting = (master_, slave_) -> {
				mFormattedRaw[0] = FormatCrafting.resolve(master_, false);
				mFormattedTitles[0] = GraphicHelper.markUpText(mFormattedRaw[0]);

				mFormattedRaw[1] = FormatCrafting.resolve(slave_, false);
				mFormattedTitles[1] = GraphicHelper.markUpText(mFormattedRaw[1]);
			};

			float progress;

			if (mOrigin instanceof YFTour) {
				YFTour 											tmp = (YFTour) origin;
				List<TitleElement> 	      		master, slave;

				int cntDestinations = tmp.getDestinations().size();

				// Titles
				master = mFormattedMaster = tmp.getTourTitle();
				slave  = mFormattedSlave  = tmp.getTourSubTitle();

				// Activate title text
				instantFormatting.consume(master, slave);

				// Progress
				UIConfig.TourGlobalProgress progressData = UIConfig.instantiateTourProgress(tmp);

				// With zero shipments progress stays 0, which avoids dividing by zero. Otherwise
				// inactive rows get 0, active rows get completed/count (3 of 4 gives 0.75) and
				// every other type gets 1.
				if (progressData.shipmentCount() > 0) {
					switch (type) {
						case TOUR_OVERVIEW_INACTIVE: progress = 0; break;
						case TOUR_OVERVIEW_ACTIVE:   progress = (float) progressData.shipmentCompleted() / (float) progressData.shipmentCount(); break;
						default: progress = 1;
					}

					mProgress = progress;

				} else mProgress = 0;

				mMultiProgress = progressData.segments();

				mDeliveryTimes = UIConfig.calculateStaticTourTimes(tmp, mClocked);


				// Shipments
				mCntShipments = FormatCrafting.extractShipmentCount(tmp.getDestinations().values(), master, slave);
				mCntDestinations = cntDestinations;
			}

			else if (mOrigin instanceof YFOrder) {
				YFOrder tmp = (YFOrder) origin;

				// Titles
				instantFormatting.consume(mFormattedMaster = tmp.getTourTitle(), mFormattedSlave = tmp.getTourSubTitle());

				// Times to display
				mDeliveryTimes = UIConfig.calculateStaticOrderTime(tmp, mClocked);

				// Orders carry no shipment counts, so progress is either 0 or 1 with a single
				// (done, total) segment. An active order shows 1 only once its staging is
				// COMPLETED.
				switch (type) {
					case TOUR_OVERVIEW_ACTIVE:
								if (mCurrentState.staging() != UIConfig.SimpleState.Staging.COMPLETED) {
									progress = 0;
									mMultiProgress = List.of(Pair.create(0, 1));
								} else {
									progress = 1;
									mMultiProgress = List.of(Pair.create(1, 1));
								}
								break;

					case TOUR_OVERVIEW_INACTIVE:
								progress = 0;
								mMultiProgress = List.of(Pair.create(0, 1));
								break;

					default:
								progress = 1;
								mMultiProgress = List.of(Pair.create(1, 1));
				}

				mProgress = progress;

				// -1 marks both counts as not applicable for orders.
				int cntShipments = -1;
				mCntShipments = cntShipments;
				mCntDestinations =  cntShipments;


			} else {
				// An unknown origin gets empty titles and no progress or times. The count is 1
				// without errors and 0 with errors.
				mFormattedMaster = null;
				mFormattedSlave = null;
				mFormattedRaw[0] = mFormattedRaw[1] = "";
				mFormattedTitles[0] = mFormattedTitles[1] = new SpannableString("");

				mProgress = 0;
				mDeliveryTimes = Collections.emptyList();
				mMultiProgress = new ArrayList<>();

				// One entry without errors, none with errors
				mCntShipments = mCntDestinations = (mErrors.isEmpty() ? 1 : 0);
			}

			mAttachments = mOrigin.getAttachments().size();
			// Every branch has set both raw title slots by this point, so the hash never sees an
			// unassigned slot.
			mMultiHash = UIConfig.calculateMultiStringHash(mFormattedRaw[0], mFormattedRaw[1], mNumbering);
		}

		YFBase  										origin() { return mOrigin; }

		boolean 										hasError() { return !mErrors.isEmpty(); }
		List<String> 								getErrors() { return mErrors; }

		String  										numbering() { return mNumbering; }
		long 												baseId() { return mBaseId; }

		Spanned 	     							formattedTitles(boolean master) { return mFormattedTitles[master ? 0 : 1]; }
		String  										stateText() {return mStateText;}

		int 	  										cntDestinations() { return mCntDestinations; }
		int 											cntShipments() { return mCntShipments; }
		float                        progress() { return mProgress; }
		List<Pair<Integer,Integer>>  multiProgress() {return mMultiProgress;}

		int 											attachments() { return mAttachments; }

		List<UIConfig.AnyTimeSpan> 	deliveryTimes() {return mDeliveryTimes;}

		UIConfig.SimpleState				currentState() { return mCurrentState; }
		boolean											isTranslated() {return mTranslationActive;}

		ChainableFuture<Spanned[]>  launchTranslationOnTitles() {
			// Fails at once when the title elements are missing, as for origins that are neither
			// tour nor order.
			if (mFormattedMaster == null || mFormattedSlave == null) return ChainableFuture.failedFuture(new IllegalStateException());

			// Resolves the same title elements with true and returns master at index 0 and slave
			// at index 1, matching formattedTitles. The stored titles stay unchanged.
			return ChainableFuture.produceAsync(() -> new Spanned[]{GraphicHelper.markUpText(FormatCrafting.resolve(mFormattedMaster, true)),
																															GraphicHelper.markUpText(FormatCrafting.resolve(mFormattedSlave, true))});
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof TourContainer)) return false;
			TourContainer other = (TourContainer) o;

			// State, delivery times and counts are not compared directly; they count only through
			// the origin hash checked in super.equals. mClocked is compared because it changes
			// which times were calculated.
			return  super.equals(o) &&
							mProgress == other.mProgress &&
							mAttachments == other.mAttachments &&
							mMultiHash == other.mMultiHash &&
							mClocked == other.mClocked &&
							TextUtils.equals(mFormattedRaw[0], other.mFormattedRaw[0]) &&
							TextUtils.equals(mFormattedRaw[1], other.mFormattedRaw[1]);


		}
	}
}
