/*
 * Shows a help screen with two buttons, each opening ViewHtmlActivity on a bundled HTML page.
 * showHelp() and showDisclaimer() differ only in the file name and title they pass. Both build the
 * page URI through AssetHelper and send it, along with the title, as intent extras.
 */
package au.com.welriza.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.welriza.android.R;
import au.com.welriza.android.util.AssetHelper;

public class HelpFragment extends WelriZaFragment {
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.activity_help, container, false);
        
        // Both listeners only delegate, so the public show methods can also be called directly.
        rootView.findViewById(R.id.help_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				showHelp();
			}   	
        });
        
        rootView.findViewById(R.id.disclaimer_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				showDisclaimer();
			}   	
        });

        return rootView;
	}
    
    public void showHelp() {	
		Intent intent = new Intent();
		
		intent.setClass(getActivity(), ViewHtmlActivity.class);
		
		// The URI and title travel under package-prefixed extra keys, and both methods use the
		// same keys.
		intent.putExtra("au.com.welriza.android.htmlURI", AssetHelper.getHtmlFileUri(getActivity(), "WelriZa_Help.html"));
		
		intent.putExtra("au.com.welriza.android.title", getString(R.string.title_help));
		
		startActivity(intent);
	}

	public void showDisclaimer() {
		Intent intent = new Intent();
		
		intent.setClass(getActivity(), ViewHtmlActivity.class);
		
		intent.putExtra("au.com.welriza.android.htmlURI", AssetHelper.getHtmlFileUri(getActivity(), "disclaimer.html"));
		
		intent.putExtra("au.com.welriza.android.title", getString(R.string.title_disclaimer));
		
		startActivity(intent);
	}
	
	@Override
	public int getActionBarTitleResource(){
		return R.string.title_help;
	}
}
