/*
 * Hosts ParticipantVerifyCreateFragment in a popup and hands a corrected participant id back to
 * its caller. On first creation the fragment gets the intent extras as arguments. When the home
 * (up) button is pressed, the activity asks the fragment whether verification returned an id
 * different from the one it was given. If it did, the activity finishes with RESULT_OK and that id
 * under the PEPPOL_ID extra.
 */
package au.com.welriza.android.activity.einvoice;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.activity.PopupActivity;

public class ParticipantVerifyCreateActivity extends PopupActivity {

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        FragmentManager fm = getSupportFragmentManager();
        Fragment content = fm.findFragmentById(android.R.id.content);

        if (content == null) {
            ParticipantVerifyCreateFragment fragment = new ParticipantVerifyCreateFragment();
            fragment.setArguments(getIntent().getExtras());

            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                Fragment content = fm.findFragmentById(android.R.id.content);
                if (content != null && content instanceof ParticipantVerifyCreateFragment) {
                    ParticipantVerifyCreateFragment note = (ParticipantVerifyCreateFragment)content;
                    // When the id didn't change, control falls through to the default handling and
                    // this method sets no result.
                    if (note.isReturnPeppol()) {
                        String peppolId = note.getPeppolId();
                        Intent intent = new Intent();
                        intent.putExtra(ParticipantVerifyCreateFragment.PEPPOL_ID, peppolId);
                        setResult(RESULT_OK, intent);
                        finish();
                        return true;
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
