/*
 * Shows one list of packages and lets the user act on them. The list either arrives through
 * getPackageFragment, which also stores it in the arguments, or, when no list was given, is loaded
 * from DBHelper by the "type" argument in onCreateView. A tap opens BuyDialog for the package; a
 * long press asks for confirmation and then saves the package id as a quick-buy entry.
 */
package tk.dorvalix.gebeta;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class PackageFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Null unless set by getPackageFragment or restored from the arguments in onCreate; null makes
     * onCreateView query the database instead.
     */
    ArrayList<GebetaPackage> gebetaPackages;
    PackageAdapter packageAdapter;

    /**
     * Read from the "type" argument, falling back to 0 when there are no arguments or no such key.
     */
    int packageType = 0;
    Bundle bundle = null;

    /**
     * method used to get instance of PackageFragment
     *
     * @param gebetaPackages
     * @return PackageFragment
     */
    public static PackageFragment getPackageFragment(ArrayList<GebetaPackage> gebetaPackages) {
        // The list is set on a field and kept in the arguments too, so a fragment recreated by the
        // system gets it back in onCreate.
        PackageFragment packageFragment = new PackageFragment();
        packageFragment.gebetaPackages = gebetaPackages;
        Bundle arguments = new Bundle();
        arguments.putSerializable("packages", gebetaPackages);
        packageFragment.setArguments(arguments);
        return packageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fills the field while it is still null, so a list already set by getPackageFragment
        // is kept as it is.
        if (gebetaPackages == null && getArguments() != null)
            gebetaPackages = (ArrayList<GebetaPackage>) getArguments().getSerializable("packages");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_package_listitem, container, false);

        getActivity().setTitle(R.string.package_shop);

        // A new adapter is made each time the view is created, so the shown list is rebuilt from
        // the field or the database on every onCreateView.
        packageAdapter = new PackageAdapter(getContext());

        if (gebetaPackages == null) {
            bundle = getArguments();
            packageType = ((bundle != null) ? bundle.getInt("type", 0) : 0);

            // initialize dbhelper
            final DBHelper dbHelper = new DBHelper(getContext());

            // A type matching none of the four cases leaves the adapter with its initial empty
            // list, giving an empty screen.
            switch (packageType) {
                case GebetaPackage.TYPE_ALL:
                    packageAdapter.setPackages(dbHelper.getPackages(GebetaPackage.TYPE_ALL));
                    break;
                case GebetaPackage.TYPE_DATA:
                    packageAdapter.setPackages(dbHelper.getPackages(GebetaPackage.TYPE_DATA));
                    break;
                case GebetaPackage.TYPE_SMS:
                    packageAdapter.setPackages(dbHelper.getPackages(GebetaPackage.TYPE_SMS));
                    break;
                case GebetaPackage.TYPE_VOICE:
                    packageAdapter.setPackages(dbHelper.getPackages(GebetaPackage.TYPE_VOICE));
                    break;
            }

            // The helper is only needed for this one query, so it is closed before the view is
            // returned.
            dbHelper.close();
        } else {
            packageAdapter.setPackages(gebetaPackages);
        }

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(packageAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks the package up in the adapter by row position, so the dialog gets the same object
        // the row displays.
        GebetaPackage p = packageAdapter.getItem(position);

        BuyDialog buy = new BuyDialog();
        buy.setPackage(p);
        buy.show(getFragmentManager(), "123");
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        AlertDialog.Builder addToQuickBuyDialog = new AlertDialog.Builder(getContext());
        addToQuickBuyDialog.setMessage(R.string.add_to_quick_buy);

        // add proceed button to prompt
        addToQuickBuyDialog.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A fresh helper is opened for the insert and closed right after; the static flag
                // on AllActions then records that a quick-buy package was added.
                DBHelper dbHelper = new DBHelper(getContext());
                // The item is looked up when Add is pressed, using the position captured at the
                // long press.
                dbHelper.addQuickBuyPackage(packageAdapter.getItem(position).getId());
                dbHelper.close();
                AllActions.quickPackageAdded = true;
                Toast.makeText(getContext(), "Package Added", Toast.LENGTH_SHORT).show();
            }
        });
        addToQuickBuyDialog.show();
        // Consumed, so releasing the press does not also tap the item and open BuyDialog.
        return true;
    }
}
