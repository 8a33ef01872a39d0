/*
 * Lists the whole usage log. Each time the view is created, it reads every row of the log table
 * through DBHelper and copies each row into a LogAdapter entry. It then closes the database and
 * gives the adapter to the list, which shows its empty view when there are no rows. The list is a
 * snapshot and changes only when the view is built again.
 */
package tk.dorvalix.gebeta;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * The expense log: every gebeta_log row, newest first.
 */
public class ExpenseLogFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_expense_log, container, false);
        getActivity().setTitle(R.string.expense_log);

        LogAdapter logAdapter = new LogAdapter(getContext());
        DBHelper dbHelper = new DBHelper(getContext());
        // Rows are shown newest first. Rows with the same date and time fall back to the higher
        // _id, so the later insert comes first.
        Cursor c = dbHelper.getReadableDatabase().query(DBHelper.GEBETA_LOG_TABLE, null, null, null, null, null,
                DBHelper.GEBETA_LOG_DATE + " DESC, " + DBHelper.GEBETA_LOG_TIME + " DESC, " + DBHelper.GEBETA_LOG_ID + " DESC");
        while (c.moveToNext()) {
            logAdapter.addLog(new LogAdapter.GebetaLog(
                    c.getInt(c.getColumnIndex(DBHelper.GEBETA_LOG_TYPE)),
                    c.getDouble(c.getColumnIndex(DBHelper.GEBETA_LOG_AMOUNT)),
                    c.getDouble(c.getColumnIndex(DBHelper.GEBETA_LOG_PRICE)),
                    c.getString(c.getColumnIndex(DBHelper.GEBETA_LOG_TO)),
                    c.getInt(c.getColumnIndex(DBHelper.GEBETA_LOG_PEAK)),
                    c.getLong(c.getColumnIndex(DBHelper.GEBETA_LOG_DATE)),
                    c.getString(c.getColumnIndex(DBHelper.GEBETA_LOG_TIME))));
        }
        // Closing here does not affect the list, because the adapter holds GebetaLog objects built
        // from the cursor's values, not the cursor itself.
        c.close();
        dbHelper.close();

        ListView listView = (ListView) view.findViewById(R.id.log_list);
        listView.setEmptyView(view.findViewById(R.id.log_empty));
        listView.setAdapter(logAdapter);
        return view;
    }
}
