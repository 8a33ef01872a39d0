/*
 * Setup step that asks for a time type: each of the two buttons stores "timeType" as 1 or 2 in the
 * shared preferences and then opens FirstRunTerms on the back stack.
 */
package tk.dorvalix.gebeta;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class FirstRunTimeSelector extends Fragment implements View.OnClickListener {

    Button timeType1, timeType2;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    public FirstRunTimeSelector() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first_run_time_selector, container, false);

        timeType1 = (Button) view.findViewById(R.id.time_type_1);
        timeType1.setOnClickListener(this);

        timeType2 = (Button) view.findViewById(R.id.time_type_2);
        timeType2.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        preferences = getContext().getSharedPreferences(GebetaUtils.SP_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
        switch (view.getId()){
            case R.id.time_type_1:
                editor.putInt("timeType", 1);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the next screen can read the value straight away.
                editor.apply();
                break;
            case R.id.time_type_2:
                editor.putInt("timeType", 2);
                editor.apply();
                break;
        }

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.activity_first_run, new FirstRunTerms()).addToBackStack(null).commit();

    }
}
