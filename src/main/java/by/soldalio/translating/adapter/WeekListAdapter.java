/*
 * Lists weeks, each with its name, a download or buy button beside an info button, and a status
 * line. The status line shows load progress, or the share of exercises done and the time spent.
 * Rows follow the BaseArrayAdapter pattern: createView inflates item_week and createViewHolder
 * wraps it in a Holder. The Holder's mapView finds the widgets once, and its updateView rebinds
 * them to each week. Button presses go back to the OnWeekDownloadClickListener given to the
 * constructor with the week's server id, and the shared Settings decide whether the row offers a
 * download or a purchase.
 */
package by.soldalio.translating.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.Week;
import by.soldalio.translating.util.CorrectExUtil;
import by.soldalio.translating.util.Settings;

import java.util.List;

public class WeekListAdapter extends BaseArrayAdapter<Week> {

    /**
     * Lengths in milliseconds; getData treats a week's stored time as milliseconds and divides it
     * by MINUTE.
     */
    public static final int MINUTE = 1000 * 60;
    public static final int HOUR = 1000 * 60 * 60;
    public static final int DAY = 1000 * 60 * 60 * 24;

    public static final String HOUR_FIRST = " час ";
    public static final String HOUR_SECOND = " часа ";
    public static final String HOUR_THIRTH = " часов ";

    public static final String DAY_FIRST = " день ";
    public static final String DAY_SECOND = " дня ";
    public static final String DAY_THIRTH = " дней ";
    /**
     * Marker that getData returns when there is no time to report; updateView compares against its
     * text to choose the 0% line.
     */
    private static final StringBuilder ZERO = new StringBuilder("0");

    protected OnWeekDownloadClickListener onDownloadClickListener;

    public WeekListAdapter(Context context, List<Week> objects, OnWeekDownloadClickListener onDownloadClickListener) {
        super(context, objects);
        // Settings is consulted on every bind, so a change there shows the next time a row is
        // bound.
        settings = Settings.getInstance(context);
        this.onDownloadClickListener = onDownloadClickListener;
    }

    Settings settings;

    @Override
    protected View createView(int position, ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(R.layout.item_week, parent, false);
    }

    @Override
    protected ViewHolder createViewHolder(View convertView) {
        return new Holder(convertView);
    }

    /**
     * onDownloadClick receives the week's number, while onInfoClick receives the week's index in
     * this adapter.
     */
    public interface OnWeekDownloadClickListener {
        void onDownloadClick(int weekServerId, int weekNumber);
        void onInfoClick(int weekServerId, int position);
    }

    class Holder extends ViewHolder implements View.OnClickListener {

        protected TextView nameTextView;
        protected TextView statusTextView;
        protected Button downloadButtonView;
        protected Button btnInfo;
        protected LinearLayout llBtn;

        /**
         * Set by updateView before any click can use it; a recycled Holder always points at the
         * latest week bound to it.
         */
        protected Week model;

        public Holder(View rootView) {
            super(rootView);
        }

        @Override
        public void mapView(View view) {
            nameTextView = (TextView) view.findViewById(R.id.nameTextView);
            statusTextView = (TextView) view.findViewById(R.id.statusTextView);
            downloadButtonView = (Button) view.findViewById(R.id.downloadButton);
            btnInfo = (Button) view.findViewById(R.id.btnInfo);
            llBtn = (LinearLayout) view.findViewById(R.id.llBtn);
            // The Holder itself handles both buttons and tells them apart by view id in onClick.
            downloadButtonView.setOnClickListener(this);
            btnInfo.setOnClickListener(this);

        }

        /**
         * Builds the time label. A null time, or one of at most one minute, gives the zero marker.
         * Otherwise whole minutes are split into hours and leftover minutes, each with its plural
         * word from resources. For example, 5,400,000 ms gives 90 minutes, then 1 hour and 30
         * minutes in the full format; 3,600,000 ms gives 1 hour and 0 minutes in the short format
         * with the hour; 1,800,000 ms gives 0 hours and the short format with 30 minutes.
         */
        private StringBuilder getData() {
            StringBuilder result = new StringBuilder();

            long all;
            if (model.getTime() == null) {
                all = 0;
            } else {
                all = model.getTime();
            }

            if (all > MINUTE) {

                // Long division drops the seconds before the result becomes a float, so minut
                // holds whole minutes.
                float minut = all / MINUTE;
                float hour = (int) (minut / 60);
                float minutes =  (60 * hour);
                minut = minut - minutes;
                String myResultMinutes = getContext().getResources().getQuantityString(R.plurals.value_minutes, (int) minut, (int) minut);
                String myResultHour;
                String data;
                if (hour == 0){
                    myResultHour = "";
                } else {
                    myResultHour = getContext().getResources().getQuantityString(R.plurals.value_hour, (int) hour, (int) hour);
                }
                // Hours and minutes go in as floats and the plural words as strings; the two
                // checks below may swap this for the shorter safe_title_time_hour text.
                data = getContext().getString(R.string.safe_title_time, hour, myResultHour, minut, myResultMinutes);
                if (hour == 0){
                    data = getContext().getString(R.string.safe_title_time_hour, minut, myResultMinutes);
                }
                if (minut == 0 && hour != 0){
                    data = getContext().getString(R.string.safe_title_time_hour, hour, myResultHour);
                }

                result = new StringBuilder(data);

            } else {
                result.append(ZERO);
            }

            return result;

        }

        @Override
        public void updateView(Week item) {
            model = item;

            nameTextView.setText(model.getName());

            // When time-paid mode is on and the test has ended, the row becomes a buy offer and
            // the status line is hidden.
            switch (settings.isTimePay() && settings.isTestEnd() ? 1 : 0) {
                case 1:
                    downloadButtonView.setText(R.string.week_buy);
                    llBtn.setVisibility(View.VISIBLE);
                    statusTextView.setVisibility(View.GONE);
                    break;
                default:
                    downloadButtonView.setText(R.string.week_download);
                    // Only these statuses set visibility; for any other status, a recycled row
                    // keeps the visibility its last week left.
                    switch (model.getStatus()) {
                        case NOT_LOADED:
                            llBtn.setVisibility(View.VISIBLE);
                            statusTextView.setVisibility(View.GONE);
                            break;
                        case PENDING:
                        case LOADING:
                            llBtn.setVisibility(View.GONE);
                            statusTextView.setVisibility(View.VISIBLE);
                            break;
                        case LOADING_PROGRESS:
                            llBtn.setVisibility(View.GONE);
                            statusTextView.setVisibility(View.VISIBLE);
                            statusTextView.setText("Идет загрузка...");
                            break;
                    }

                    StringBuilder inFrase = getData();
                    String avarage = "Выполнено ";
                    // When getData returned the zero marker, the percentage shows as 0 without
                    // asking CorrectExUtil.
                    if (inFrase.toString().equals(ZERO.toString())) {
                        avarage += 0 + "% " + "за " + inFrase;
                    } else {
                        avarage += CorrectExUtil.getPersentEx8(model) + "% " + "за " + inFrase;
                    }

                    // A week loading keeps its loading message.
                    if (model.getStatus() != Week.Status.LOADING_PROGRESS) {
                        statusTextView.setText(avarage);
                    }
            }
        }

        @Override
        public void onClick(View v) {
            // Both branches do nothing when no listener was given.
            if (null != onDownloadClickListener && v.getId() == R.id.downloadButton){
                onDownloadClickListener.onDownloadClick(model.getServerId(), model.getWeekNumber());
            }
            if (null != onDownloadClickListener && v.getId() == R.id.btnInfo){
                // getPosition finds the week's index in the adapter's list, or -1 if the week is
                // no longer there.
                onDownloadClickListener.onInfoClick(model.getServerId(), getPosition(model));
            }
        }

    }

}
