/*
 * Shows a grant button that requests the four permissions in PERM_READ_CALL through the fragment.
 * On the matching result it calls the inherited finishSetup without checking which permissions
 * were granted.
 */
package tk.dorvalix.gebeta;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Last wizard step from API 23 on: asks for the run-time permissions, then ends setup the way
 * FirstRunTerms does on older versions, whatever the answer.
 */
public class FirstRunPermission extends FirstRunTerms {

    /**
     * Package-visible so that other code, including the tests, can request or grant exactly the
     * same set.
     */
    static String[] PERM_READ_CALL = {Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS};

    private static final int REQUEST_PERMISSIONS = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first_run_permission, container, false);
        view.findViewById(R.id.btnFirstRunGrant).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        requestPermissions(PERM_READ_CALL, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for other request codes are ignored. A denial still ends setup, because
        // grantResults is never read.
        if (requestCode == REQUEST_PERMISSIONS) {
            finishSetup();
        }
    }
}
