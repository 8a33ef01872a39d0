/*
 * Second setup step, which collects the user's name, phone number and SIM type. Checking a SIM
 * type saves "simType" (1 for post-paid, 2 for pre-paid) and enables Next. Next saves the name and
 * phone as typed, while Skip saves neither; both open FirstRunTimeSelector on the back stack.
 */
package tk.dorvalix.gebeta;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

public class FirstRunLetsMeet extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    Button btnFirstRunSkip1;
    Button btnFirstRunNext2;
    RadioGroup rgFirstRunSimType;
    TextInputEditText etFirstRunName;
    TextInputEditText etFirstRunPhoneNumber;

    public FirstRunLetsMeet() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first_run_lets_meet, container, false);
        btnFirstRunNext2 = (Button)view.findViewById(R.id.btnFirstRunNext2);
        btnFirstRunNext2.setOnClickListener(this);
        // Stays disabled until a SIM type radio is checked, so by the time Next is clicked
        // "simType" has been stored.
        btnFirstRunNext2.setEnabled(false);

        btnFirstRunSkip1 = (Button)view.findViewById(R.id.btnFirstRunSkip1);
        btnFirstRunSkip1.setOnClickListener(this);

        rgFirstRunSimType = (RadioGroup) view.findViewById(R.id.rgFirstRunSimType);
        rgFirstRunSimType.setOnCheckedChangeListener(this);

        etFirstRunName = (TextInputEditText) view.findViewById(R.id.etFirstRunName);
        etFirstRunPhoneNumber = (TextInputEditText) view.findViewById(R.id.etFirstRunPhoneNumber);
        return view;
    }

    @Override
    public void onClick(View view) {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(GebetaUtils.SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("firstRunDataCount", true);

        switch (view.getId()) {
            case R.id.btnFirstRunNext2:
//                Get name and phone number
                String name = etFirstRunName.getText().toString();
                String phone = etFirstRunPhoneNumber.getText().toString();

                editor.putString("username", name);
                editor.putString("phoneNo", phone);
                editor.apply();

                // The default 2 matches the pre-paid code; either value leads to the same time
                // selector screen.
                if(sharedPreferences.getInt("simType", 2) == 1){
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.activity_first_run, new FirstRunTimeSelector()).addToBackStack(null).commit();
                }else {
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.activity_first_run, new FirstRunTimeSelector()).addToBackStack(null).commit();
                }
                break;
            // Skip leaves any stored username and phone number untouched.
            case R.id.btnFirstRunSkip1:
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.activity_first_run, new FirstRunTimeSelector()).addToBackStack(null).commit();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(GebetaUtils.SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (id){
            case R.id.rbFirstRunPostPaid:
                btnFirstRunNext2.setEnabled(true);
                editor.putInt("simType", 1);
                editor.apply();
                break;

            case R.id.rbFirstRunPrePaid:
                btnFirstRunNext2.setEnabled(true);
                editor.putInt("simType", 2);
                editor.apply();
                break;
        }
    }
}
