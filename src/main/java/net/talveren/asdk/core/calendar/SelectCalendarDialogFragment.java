/*
 * Shows a list dialog of calendars, each row showing its display name and account name, and
 * reports the user's choice or a cancel to the host activity. The list is passed in through
 * newInstance and kept in a field, and the host is captured as SelectCalendarListener in onAttach.
 * A tap indexes the same list the adapter displays, so the row position maps directly to a
 * calendar.
 */
package net.talveren.asdk.core.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import jp.talveren.android.app.R;

public class SelectCalendarDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {
    private static final String MY_NAME = SelectCalendarDialogFragment.class.getSimpleName();

    /**
     * Implemented by the host activity; exactly one of these is called per tap or cancel.
     */
    public interface SelectCalendarListener {
        public void onCalendarSelected(Calendar calendar);

        public void onCalendarSelectCanceled();
    }

    private List<Calendar> calendars;

    private SelectCalendarListener listener;

    /**
     * The list is stored in a field, not in arguments, so setRetainInstance is what keeps it
     * across a configuration change; a fragment recreated from scratch would have a null list.
     */
    public static SelectCalendarDialogFragment newInstance(List<Calendar> calendars) {
        SelectCalendarDialogFragment instance = new SelectCalendarDialogFragment();
        instance.setRetainInstance(true);
        instance.calendars = calendars;
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast at attach time rather than on the first click if the host cannot receive
        // callbacks.
        if (!(activity instanceof SelectCalendarListener)) {
            throw new IllegalStateException(MY_NAME + " can only be attached to activities that implement " +
                    SelectCalendarListener.class.getName());
        }

        this.listener = SelectCalendarListener.class.cast(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.gree_select_calendar_dialog_title));
        CalendarListAdapter adapter = new CalendarListAdapter();
        builder.setAdapter(adapter, this);
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        listener.onCalendarSelectCanceled();
    }

    @Override
    public void onClick(DialogInterface dialog, int position) {
        // The position comes from the adapter, whose rows are in list order, so it indexes
        // calendars directly.
        Calendar calendar = calendars.get(position);
        listener.onCalendarSelected(calendar);
    }

    private class CalendarListAdapter extends BaseAdapter {
        public int getCount() {
            return calendars.size();
        }

        public Object getItem(int position) {
            return calendars.get(position);
        }

        /**
         * Row positions double as ids because the adapter does not use stable ids.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Calendar calendar = (Calendar) getItem(position);
            ViewGroup view;
            // Reuses a recycled row when given one; new rows are inflated with no parent, and the
            // two TextViews are filled each time.
            if (convertView != null) {
                view = ViewGroup.class.cast(convertView);
            } else {
                view = ViewGroup.class.cast(
                            getActivity().getLayoutInflater().inflate(
                                    R.layout.gree_calendar_select_row, null));
            }
            TextView namelabel = TextView.class.cast(view.findViewById(R.id.tv_calendar_name));
            namelabel.setText(calendar.getDisplayName());
            TextView accountLabel = TextView.class.cast(view.findViewById(R.id.tv_account_name));
            accountLabel.setText(calendar.getAccountName());
            return view;
        }
    }
}
