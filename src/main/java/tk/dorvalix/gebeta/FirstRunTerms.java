/*
 * Last setup step: the user must tick the agreement box before Finish is enabled. On API 23 and
 * later, Finish opens FirstRunPermission. Below that, finishSetup runs at once: it records the
 * newest outgoing call log id as "lastCallLogId", sets "firstRun" to false and replaces this
 * activity with MainActivity.
 */
package tk.dorvalix.gebeta;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class FirstRunTerms extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    CheckBox cbFirstRunAgree;
    Button nextButton;

    public FirstRunTerms() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first_run_terms, container, false);
        cbFirstRunAgree = (CheckBox) view.findViewById(R.id.cbFirstRunAgree);
        cbFirstRunAgree.setOnCheckedChangeListener(this);

        nextButton = (Button)view.findViewById(R.id.btnFirstRunFinish);
        nextButton.setOnClickListener(this);
        nextButton.setEnabled(false);

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        switch (compoundButton.getId()){
            case R.id.cbFirstRunAgree:
                // Ticking enables Finish and unticking disables it again, so the button tracks the
                // box.
                if(checked){
                    nextButton.setEnabled(true);
                }else {
                    nextButton.setEnabled(false);
                }
        }
    }

    /**
     * Looks for outgoing calls whose _ID is above the stored "lastCallLogId" (1 when unset) and
     * keeps only the highest one, by sorting on _ID descending with LIMIT 1 in the sort clause.
     * When a row is found, its id replaces the stored value. With no newer call, a denied
     * permission or a null cursor, the stored id is left as it was.
     */
    public void getLastLogId(){
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(GebetaUtils.SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int callLogId;
        int previousCallLogId = sharedPreferences.getInt("lastCallLogId", 1);

        String[] mProjection = {CallLog.Calls.DURATION, CallLog.Calls._ID, CallLog.Calls.TYPE, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE};

        String mSelectionClause = CallLog.Calls._ID + " > ? AND " + CallLog.Calls.TYPE + " = ?";

        String[] mSelectionArgs = {
                Integer.toString(previousCallLogId), Integer.toString(CallLog.Calls.OUTGOING_TYPE)
        };
        Cursor logCursor;
        // The query is skipped only when READ_CALL_LOG is denied on API 16 or later; below API 16
        // it runs without the check.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Log.e("GebetaFirstRun", "Didn't get permission to read call log");
        } else {
            logCursor = getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, mProjection, mSelectionClause, mSelectionArgs, CallLog.Calls._ID + " DESC LIMIT 1");

            if (logCursor == null) {
                Log.e("GebetaFirstRun:", "No Call Log Found");
            } else {
                if (logCursor.getCount() > 0) {
                    logCursor.moveToFirst();
                    // Column 1 is _ID because of its place in mProjection.
                    callLogId = logCursor.getInt(1);
                    Log.e("Log ID", String.valueOf(callLogId));
                    Log.e("Log IDS Found", String.valueOf(logCursor.getCount()));

                    editor.putInt("lastCallLogId", callLogId);
                    editor.apply();
                }

                logCursor.close();
            }
        }


    }


    @Override
    public void onClick(View view) {
        // From API 23, permissions are granted at runtime, so those devices get the permission
        // screen before setup ends.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.activity_first_run, new FirstRunPermission()).addToBackStack(null).commit();
        }else {
            finishSetup();
        }
    }

    /**
     * Ends setup: records the last outgoing call, clears firstRun and opens MainActivity.
     */
    void finishSetup() {
            // Each call reads the id stored by the one before, since apply() updates the in-memory
            // preferences at once; fourteen calls are made in all.
            for (int i = 0; i < 10; i++) {
                this.getLastLogId();
            }
            this.getLastLogId();
            this.getLastLogId();
            this.getLastLogId();
            this.getLastLogId();

//        Set first run to false
            SharedPreferences sharedPreferences = getContext().getSharedPreferences(GebetaUtils.SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("firstRun", false);
            editor.apply();

            Intent intent = new Intent(getContext(), MainActivity.class);
            // MainActivity starts after firstRun is written, and finishing this activity removes
            // setup from the back stack.
            startActivity(intent);
            getActivity().finish();
    }
}
