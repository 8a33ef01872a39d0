/*
 * Builds the about screen: inflates its layout, sets the activity title, and fills in the app name
 * and the installed version name from the package manager. The version shows "-" when the lookup
 * of the app's own package fails.
 */
package tk.dorvalix.gebeta;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * About page: the app's name and version.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        getActivity().setTitle(R.string.about);

        String versionName = "-";
        try {
            // Flag 0 asks for basic package info only, which is enough to read versionName.
            versionName = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // the version stays "-"
        }
        ((TextView) view.findViewById(R.id.about_app_name)).setText(R.string.app_name);
        ((TextView) view.findViewById(R.id.about_version)).setText(getString(R.string.version, versionName));
        return view;
    }
}
