/*
 * Shows a confirmation dialog for one GebetaPackage and, on purchase, dials that package's USSD
 * code through a tel: call intent, either for the user's own line or as a gift to a typed or
 * picked phone number. The caller passes the package in with setPackage before the dialog is
 * built, and onCreateDialog fills the labels from it. A gift checkbox switches the phone field,
 * contact picker and buy label on and off. Picking a contact goes out as an activity request and
 * comes back through onActivityResult to contactPicked, which tidies the number into the phone
 * field. A missing call permission is met with a runtime permission request.
 */
package tk.dorvalix.gebeta;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One object acts as the click and check listener for every control, so onClick tells the buttons
 * apart by view id.
 */
public class BuyDialog extends DialogFragment implements View.OnClickListener, CheckBox.OnCheckedChangeListener{

    View parentView;
    View dialogView;

    TextView title, duration, price;
    CheckBox isGift;
    EditText phoneNo;
    Button buy;
    Button cancel;
    Button donate;
    LinearLayout contactSelector;
    ImageButton selectContact;


    /**
     * This must be set before the dialog is created, because onCreateDialog reads it right away
     * and the buy action reads it again later.
     */
    private GebetaPackage gebetaPackage;

    public void setParentView(View parentView){
        this.parentView = parentView;
    }

    /**
     * The inflated view and every widget field are assigned here, so onClick, onCheckedChanged and
     * contactPicked rely on this having run first.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // The package is passed by setter rather than in the arguments Bundle, so keeping the
        // instance keeps the package across configuration changes.
        setRetainInstance(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_buy, null);
        title = (TextView)dialogView.findViewById(R.id.dialog_buy_title);
        duration = (TextView)dialogView.findViewById(R.id.dialog_buy_duration);
        price = (TextView)dialogView.findViewById(R.id.dialog_buy_price);
        isGift = (CheckBox)dialogView.findViewById(R.id.dialog_buy_cb);
        phoneNo = (EditText)dialogView.findViewById(R.id.dialog_buy_phone);
        selectContact = (ImageButton)dialogView.findViewById(R.id.dialog_chooce_contact);
        buy = (Button)dialogView.findViewById(R.id.dialog_buy_buy);
        cancel = (Button)dialogView.findViewById(R.id.dialog_button_cancel);
        donate = (Button)dialogView.findViewById(R.id.donate) ;
        contactSelector = (LinearLayout)dialogView.findViewById(R.id.dialog_buy_select_contact);
        // The array is read by position: index 0 fills the title, index 1 the price and index 2
        // the duration.
        String [] details = PackageAdapter.packageToText(gebetaPackage, getContext());
        title.setText(details[0]);
        duration.setText(details[2]);
        price.setText(details[1]);
        cancel.setOnClickListener(this);
        isGift.setOnCheckedChangeListener(this);
        selectContact.setOnClickListener(this);
        buy.setOnClickListener(this);
        donate.setOnClickListener(this);
        builder.setView(dialogView);
        return builder.create();
    }

    public void setPackage(GebetaPackage gebetaPackage){
        this.gebetaPackage = gebetaPackage;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dialog_button_cancel:
                dismiss();
                break;
            // The template comes from the gift code or the self code, depending on the checkbox,
            // and a null template means the packages have not been loaded yet.
            case R.id.dialog_buy_buy:
                try {
                    String ussdCode;
                    String phoneNumber = phoneNo.getText().toString();
                    if (isGift.isChecked()) {
                        ussdCode = gebetaPackage.getGiftCode();
                        if (ussdCode == null) {
                            Toast.makeText(getContext(), "Packages need to be refreshed first. Tap the refresh icon on the top left corner.", Toast.LENGTH_SHORT).show();
                            // This break leaves the switch, not the try, so no call is placed
                            // after the toast.
                            break;
                        }
                        // The donate button fills the field with this marker, and only the gift
                        // path swaps it for a fixed number before substitution.
                        if (phoneNumber.equals("DEVELOPER")) {
                            phoneNumber = "0900000000";
                        }
                        // Every {num} placeholder is replaced with the raw field text, which may
                        // be empty if the user typed nothing.
                        ussdCode = ussdCode.replace("{num}", phoneNumber);
                        // A bare '#' in a tel: URI would start a fragment and cut off the code, so
                        // each one is percent-encoded first.
                        ussdCode = ussdCode.replaceAll("#", Uri.encode("#"));
                    } else {
                        ussdCode = gebetaPackage.getSelfCode();
                        if (ussdCode == null) {
                            Toast.makeText(getContext(), "Packages need to be refreshed first. Tap the refresh icon on the top left corner.", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        ussdCode = ussdCode.replaceAll("#", Uri.encode("#"));
                    }

                    // ACTION_CALL dials straight away with no confirmation, and it throws
                    // SecurityException if CALL_PHONE has not been granted.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + ussdCode));
                    getContext().startActivity(intent);
                    Log.d("DialogBuy", "USSD Code - " + ussdCode);
                }
                catch (SecurityException e){
                    // The purchase is not retried here, so the user has to tap the button again
                    // once the permission is granted.
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 25);
                }
                break;
            case R.id.dialog_chooce_contact:
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                // Request code 2 is the value that onActivityResult matches to send the result to
                // contactPicked.
                startActivityForResult(contactPickerIntent, 2);
                break;
            case R.id.donate:
                // Checking the box first triggers onCheckedChanged, which enables the phone field
                // before the marker text is placed in it.
                isGift.setChecked(true);
                phoneNo.setText("DEVELOPER");
                break;

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            phoneNo.setEnabled(true);
            selectContact.setEnabled(true);
            contactSelector.setVisibility(View.VISIBLE);
            buy.setText(getResources().getString(R.string.send));
        }
        else {
            // The typed number is cleared when the box is unchecked, so a number entered earlier
            // does not survive toggling gift off and on.
            phoneNo.setEnabled(false);
            phoneNo.setText("");
            selectContact.setEnabled(false);
            contactSelector.setVisibility(View.GONE);
            buy.setText(getResources().getString(R.string.buy));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and any other non-OK results are only logged, and the phone field is
        // left as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2:
                    contactPicked(data);
                break;
            }
        } else {
            Log.e("BuyDialog", "resultCode = " + resultCode);
            Log.e("BuyDialog", "Failed to pick contact");
        }
    }

    /**
     * It reads the first row of the picked phone-data URI and cleans the number before putting it
     * in the phone field, and any failure, such as a null cursor, is caught and only printed.
     */
    private void contactPicked(Intent data) {
        try {
            Uri uri = data.getData();
            Cursor cursor = getActivity().getContentResolver()
                    .query(uri, null, null, null, null);
            cursor.moveToFirst();
            int phoneIndex = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameIndex = cursor
                    .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
            String num = cursor.getString(phoneIndex);
            cursor.getString(nameIndex);
            // Convert the international prefix to the local form and strip formatting
            if (num.contains("+251")) {
                Log.d("Dialog", "got  +251");
                // For example, "+251 911 22-33" becomes "0 911 22-33", then "0 911 2233" once the
                // dash is removed, and "09112233" once the spaces are removed.
                num = num.replace("+251", "0");
                Log.d("Dialo", num);
            }
            if (num.contains("-")){
                num = num.replace("-", "");
            }
            if (num.contains(" ")){
                num = num.replace(" ", "");
            }
            if (num.contains("(")){
                // The parentheses are escaped because replaceAll takes a regular expression,
                // unlike the plain replace used above.
                num = num.replaceAll("\\(", "");
            }
            if (num.contains(")")){
                num = num.replaceAll("\\)", "");
            }
            cursor.close();

            Log.d("BuyDialog", "Picked phone number - " + num);
            phoneNo.setText(num);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
