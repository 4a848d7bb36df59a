/*
 * Renders DrivingTimeBase items in a list, choosing row height, colours and text from each item's
 * runtime type. Section rows show column headers plus the car ident. HistoryEntry rows are struck
 * through in the secondary colour. BookingEntry rows show start, end, duration, activity, odometer
 * and remark. Finish rows show only a highlighted label. The adapter resolves four theme colours
 * once and hands them to every ViewHolder; getView reuses holders through the row view's tag.
 * setData resets every field before filling it, so a recycled row keeps no leftover text,
 * strike-through or car label.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime.BookingEntry;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime.DrivingTimeBase;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime.Finish;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime.HistoryEntry;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime.Section;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class BookingListAdapter extends ArrayAdapter<DrivingTimeBase> {

    private final int mLayout;

    public BookingListAdapter(@NonNull Context context, int resource) {
        super(context, resource);
        mLayout = resource;

        // getColor's index is the position in this array: 0 is textColor for sections, 1 is
        // textColorSecondary for history, 2 is yfMaxLightTextColor for bookings and 3 is
        // yfSolidColor for highlights. The fallback colour is used when the theme lacks the
        // attribute.
        final TypedArray styledAttributes = context.obtainStyledAttributes(new int[] {
                android.R.attr.textColor,
                android.R.attr.textColorSecondary,
                R.attr.yfMaxLightTextColor,
                R.attr.yfSolidColor });

        mColorSection = styledAttributes.getColor(0, Color.WHITE);
        mColorHistory = styledAttributes.getColor(1, Color.GRAY);
        mColorBooking = styledAttributes.getColor(2, Color.WHITE);
        mColorHighlight = styledAttributes.getColor(3, Color.YELLOW);

        // The TypedArray must not be read after recycle, so all four colours are copied into
        // fields first.
        styledAttributes.recycle();
    }

    private final int mColorSection;
    private final int mColorHistory;
    private final int mColorBooking;
    private final int mColorHighlight;

    @Override
    public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {

        final ViewHolder viewHolder;

        // A new row gets a holder stored as its tag. A recycled convertView must have come from
        // this adapter, or the cast of its tag fails.
        if (convertView == null) {
            viewHolder = new ViewHolder(parent, mLayout, mColorSection, mColorHistory, mColorBooking, mColorHighlight);
            viewHolder.HolderView.setTag(viewHolder);
        }
        else viewHolder = (ViewHolder) convertView.getTag();

        viewHolder.setData(getItem(position));

        return viewHolder.HolderView;
    }

    public static class ViewHolder {

        public View HolderView;

        public DrivingTimeBase Data;

        public TextView From;
        public TextView To;
        public TextView Duration;
        public TextView Activity;
        public TextView Odometer;
        public TextView Remark;
        public TextView Car;

        private final int mColorSection;
        private final int mColorHistory;
        private final int mColorBooking;
        private final int mColorHighlight;

        public ViewHolder(@NonNull final ViewGroup parent, final int layout, final int ColorSection,
                          final int ColorHistory, final int ColorBooking, final int ColorHighlight) {

            mColorSection = ColorSection;
            mColorHistory = ColorHistory;
            mColorBooking = ColorBooking;
            mColorHighlight = ColorHighlight;

            // Inflating with parent and attachToRoot false gives the row layout params from the
            // parent without adding it, so setData can read and change lp.height.
            HolderView = ((LayoutInflater) YellowFleetApp.getAppContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(layout, parent, false);

            From = HolderView.findViewById(R.id.from);
            To = HolderView.findViewById(R.id.to);
            Duration = HolderView.findViewById(R.id.duration);
            Activity = HolderView.findViewById(R.id.activity);
            Odometer = HolderView.findViewById(R.id.odometer);
            Remark = HolderView.findViewById(R.id.remark);
            Car = HolderView.findViewById(R.id.car);
        }

        public void setData(final DrivingTimeBase data) {

            ViewGroup.LayoutParams lp = HolderView.getLayoutParams();
            final int height;

            boolean isSection = data instanceof Section;

            // Sections and every item in PROTOCOL view mode fill the height. Otherwise
            // BookingEntry and Finish rows are fixed at 70 raw pixels, not dp, and everything else
            // fills.
            if ( isSection )
                height = LinearLayout.LayoutParams.MATCH_PARENT;
            else if ( data.ViewMode == BookingListFragment.VIEW_MODE.PROTOCOL)
                height = LinearLayout.LayoutParams.MATCH_PARENT;
            else if ((data instanceof BookingEntry) || ( data instanceof Finish))
                height = 70;
            else
                height = LinearLayout.LayoutParams.MATCH_PARENT;

            lp.height = height;
            HolderView.setLayoutParams(lp);

            Data = data;

            // Holders are reused across item types, so every field is cleared first. Otherwise a
            // former history row would keep its strike-through and a former section its car label.
            From.setText("");
            To.setText("");
            Duration.setText("");
            Activity.setText("");
            Odometer.setText("");
            Remark.setText("");
            Car.setVisibility(View.GONE);
            // Clearing with & ~STRIKE_THRU_TEXT_FLAG removes only the strike bit and keeps the
            // other paint flags, such as antialiasing.
            From.setPaintFlags(From.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            Activity.setPaintFlags(Activity.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            Odometer.setPaintFlags(Odometer.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            Remark.setPaintFlags(Remark.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));

            if( isSection) {
                From.setTextColor(mColorSection);
                To.setTextColor(mColorSection);
                Duration.setTextColor(mColorSection);
                Activity.setTextColor(mColorSection);
                Odometer.setTextColor(mColorSection);
                Remark.setTextColor(mColorSection);
                // The car label is visible only on section rows, in the highlight colour.
                Car.setTextColor(mColorHighlight);
                Car.setVisibility(View.VISIBLE);
            }
            else if(data instanceof HistoryEntry) {
                From.setTextColor(mColorHistory);
                To.setTextColor(mColorHistory);
                Duration.setTextColor(mColorHistory);
                Activity.setTextColor(mColorHistory);
                Odometer.setTextColor(mColorHistory);
                Remark.setTextColor(mColorHistory);
            }
            else {
                From.setTextColor(mColorBooking);
                To.setTextColor(mColorBooking);
                Duration.setTextColor(mColorBooking);
                Activity.setTextColor(mColorBooking);
                Odometer.setTextColor(mColorBooking);
                Remark.setTextColor(mColorBooking);
            }

            // Section is tested first. An item of any other type stays blank after the reset
            // above.
            if( isSection) setSection((Section) data);
            else if (data instanceof HistoryEntry) setHistory((HistoryEntry)data);
            else if (data instanceof BookingEntry) setBooking((BookingEntry)data);
            else if (data instanceof Finish) setFinish();
        }

        private void setFinish() {
            // Overrides the booking colour that setData gave Activity, so the finish label stands
            // out.
            Activity.setTextColor(mColorHighlight);
            Activity.setText(R.string.finish_drive);
        }

        private void setSection(final Section data) {
            From.setText(R.string.from);
            To.setText(R.string.to);
            Duration.setText(R.string.duration);
            Activity.setText(R.string.activity);
            Odometer.setText(R.string.odometer_driving);
            Remark.setText(R.string.remark);

            // Shows the localized "car" label, a colon and the section's CarIdent.
            Car.setText(String.format("%s: %s",
                    YellowFleetApp.getAppContext().getString(R.string.car), data.CarIdent));

           }

        private void setHistory(final HistoryEntry data) {
            // History rows fill only From, Activity, Odometer and Remark, each struck through; To
            // and Duration stay blank.
            From.setText(DateTimeUtils.toShortTimeString(data.GpsDate));
            From.setPaintFlags(From.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            Activity.setText(getActionAsString(data.Action));
            Activity.setPaintFlags(Activity.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            // An odometer value of -1 means no reading and shows as empty; 12345 shows as "12345
            // km".
            Odometer.setText((data.Odometer != -1) ? data.Odometer + " km" : "");
            Odometer.setPaintFlags(Odometer.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            Remark.setText(data.Remarks);
            Remark.setPaintFlags(Remark.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        private void setBooking(final BookingEntry data) {
            From.setText(DateTimeUtils.toShortTimeString(data.TSStart));

            // Action 7 marks the end of a drive.
            To.setText((data.TSEnd != 0 && data.Action != 7) ?
                    DateTimeUtils.toShortTimeString(data.TSEnd) : "");

            // The duration in milliseconds is formatted as a UTC time of day, so it reads as
            // elapsed hours and minutes. For example, 5,400,000 ms shows as "01:30", and 25 hours
            // (90,000,000 ms) wraps to "01:00".
            SimpleDateFormat f = new SimpleDateFormat("HH:mm");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            String sDuration =f.format(new Date(data.Duration));
            Duration.setText((data.Action != 7 && data.TSEnd!=0) ? sDuration : "");

            Activity.setText(getActionAsString(data.Action));

            // The odometer shows only when the entry's ShowOdometer flag is set, with trailing
            // spaces after "km".
            Odometer.setText((data.ShowOdometer) ? data.Odometer + " km   " : "");
            Remark.setText(data.Remark);
        }

        /**
         * Returns a string resource id, not text, for use with setText(int). Codes 1 to 5 and 7
         * have labels; 6 and every other value map to R.string.unknown.
         */
        private int getActionAsString(final int actionRaw) {
            switch (actionRaw) {
                case 1:
                    return R.string.driving;

                case 2:
                    return R.string.driving_break;

                case 3:
                    return R.string.silent_break;

                case 4:
                    return R.string.diverse;

                case 5:
                    return R.string.standby;

                case 7:
                    return R.string.drive_finish;

                default:
                    break;
            }
            return R.string.unknown;
        }
    }
}
