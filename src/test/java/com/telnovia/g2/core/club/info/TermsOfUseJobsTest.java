/*
 * Tests fetching a club's terms-of-use link with GetClubTermsOfUseService, showing it in
 * ClubTermsOfUseFragment, and recording acceptance through TermsOfUseAcceptanceService, all
 * against ClubServer. fetchTerms runs the service for a club id, checks the action of the last
 * broadcast and returns its string extra, so the link and the error texts come back the same way.
 */
package com.telnovia.g2.core.club.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.JobsFixture;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.user.profile.TermsOfUseAcceptanceService;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.stubserver.ClubServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Terms of use fetched, viewed and accepted. */
@RunWith(RobolectricTestRunner.class)
public class TermsOfUseJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private String fetchTerms(String clubId) {
		Intent start = new Intent(app, GetClubTermsOfUseService.class).putExtra(GetClubTermsOfUseService.CLUB_ID_KEY, clubId);
		Robolectric.buildIntentService(GetClubTermsOfUseService.class, start).create().handleIntent();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals(GetClubTermsOfUseService.ACTION_GET_CLUB_TERMS_OF_USE_FROM_SERVER, last.getAction());
		return last.getStringExtra(GetClubTermsOfUseService.EXTRA_CLUB_TERMS_OF_USE_FROM_SERVER);
	}

	@Test
	public void termsAreFetchedShownInTheViewerAndAccepted() throws Exception {
		JobsFixture.signUp("0521500011", "club15");
		String link = fetchTerms("club15");
		// The link is the server's base URL without "api/" plus files/club/<club id>/terms.pdf.
		assertEquals(ClubServer.shared().url().replace("api/", "") + "files/club/club15/terms.pdf", link);

		Utils.TermsOfUseLink = link;
		ClubTermsOfUseFragment viewer = Robolectric.buildActivity(ClubTermsOfUseFragment.class).setup().get();
		WebView web = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		// The viewer loads the link inside the Google Docs viewer URL, encoded with Uri.encode.
		assertEquals("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(link), shadowOf(web).getLastLoadedUrl());

		// The client is reset, and the user's acceptance date is checked before and after the
		// service runs, which shows that the service sets it.
		TelnoviaClient.resetInstance();
		assertNull(Utils.getTelnoviaClient(app).getUser().AcceptedAppTermOfUseDate);
		Robolectric.buildIntentService(TermsOfUseAcceptanceService.class, new Intent()).create().handleIntent();
		assertNotNull(Utils.getTelnoviaClient(app).getUser().AcceptedAppTermOfUseDate);
	}

	/** Without a connection the requester gets the internet error text; an unknown club gives an empty link. */
	@Test
	public void noNetworkOrUnknownClubGiveNoLink() throws Exception {
		JobsFixture.signUp("0521500012", "club15");
		assertEquals("", fetchTerms("no-such-club"));
		// With the static connection flag off, the service broadcasts the internet error string
		// instead of a link.
		Utils.isConnected = false;
		assertEquals(app.getString(R.string.internet_error), fetchTerms("club15"));
	}
}
