/*
 * Shows a bottom sheet whose content is a local HTML page inside a WebView. The page is chosen
 * from the "lang" value saved in the app's "gebeta_pref" preferences.
 */
package tk.dorvalix.gebeta;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class WhatsNewFragment extends BottomSheetDialogFragment{
    
    /**
     * Returns a new fragment each time and sets no arguments, so all of its content is decided in
     * onCreateView.
     */
    public static WhatsNewFragment getInstance(){
        return new WhatsNewFragment();
    }
    
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        
        View whatsNewView = inflater.inflate(R.layout.fragment_whats_new, container, false);
        
        WebView webView = (WebView) whatsNewView.findViewById(R.id.about_web_view);
        
        SharedPreferences sp = getContext().getSharedPreferences("gebeta_pref", Context.MODE_PRIVATE);
        // If no language has been saved, "en" is used, so the English page is the default.
        String lang = sp.getString("lang", "en"); //get lang pref
        
        // The comparison is exact and case-sensitive, so any other value, including "EN" or an
        // empty string, loads the _amh page.
        if (lang.equals("en")){
            webView.loadUrl("file:///android_asset/whatsnew.html"); //load the page
        } else {
            webView.loadUrl("file:///android_asset/whatsnew_amh.html"); //load the page
        }
        
        return whatsNewView;
    }
}
