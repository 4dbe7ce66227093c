/*
 * Hosts a ParticipantVerifyFragment in a popup and gives it the launching intent's extras as its
 * arguments; it is added only when the content container has no fragment yet, so a recreated
 * activity keeps its restored instance.
 */
package au.com.welriza.android.activity.einvoice;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.activity.PopupActivity;

public class ParticipantVerifyActivity extends PopupActivity {

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        FragmentManager fm = getSupportFragmentManager();
        Fragment content = fm.findFragmentById(android.R.id.content);

        if (content == null) {
            ParticipantVerifyFragment fragment = new ParticipantVerifyFragment();
            fragment.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
