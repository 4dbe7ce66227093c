/*
 * Runs the network calls against the test server: a created company's code resolves to a host, and
 * a login is accepted for its owner with the right password and refused otherwise.
 */
package au.com.welriza.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import au.com.welriza.android.TestCompany;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilitiesSpringTest {

    @Test
    public void createdCompanyAcceptsItsOwnerOnlyWithTheRightPassword() {
        Context context = RuntimeEnvironment.getApplication();
        TestCompany company = TestCompany.create(context);
        NetworkUtilitiesSpring net = NetworkUtilitiesSpring.instance();
        NetworkUtilitiesSpring.Host host = (NetworkUtilitiesSpring.Host) net.getHostData(context, company.code).getResult();
        // The host's server and port are stored before validating, so the credential check below
        // goes to that company's host.
        au.com.welriza.android.util.PreferenceHelper.instance().setServer(context, host.server);
        au.com.welriza.android.util.PreferenceHelper.instance().setPort(context, host.port);

        NetworkResult right = net.validateCredentials(context, TestCompany.USER, TestCompany.PASSWORD, company.code);
        // The result's message text is the failure message, so a refused login shows its reason.
        assertFalse(right.getMessageText(), right.hasErrorMessage());

        NetworkResult wrong = net.validateCredentials(context, TestCompany.USER, "wrong", company.code);
        assertTrue(wrong.hasErrorMessage());
        assertEquals(7, wrong.getMessageCode());
    }

    @Test
    public void unknownCompanyHasNoHost() {
        Context context = RuntimeEnvironment.getApplication();
        // Here the server is started but no company is created, so the unknown code gets an error
        // rather than a host.
        au.com.welriza.android.TestServer.start();
        NetworkResult result = NetworkUtilitiesSpring.instance().getHostData(context, "nosuchcompany");
        assertTrue(result.hasErrorMessage());
    }
}
