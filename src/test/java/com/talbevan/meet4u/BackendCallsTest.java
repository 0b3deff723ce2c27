/*
 * Drives Backend commands end to end through the base class's helpers. addUser creates accounts,
 * logIn switches the session, call runs one command with a listener and returns its reply, and
 * waitFor waits until a condition holds. match sets up a mutual yes vote and leaves the woman's
 * session open, which the match and notification tests build on. Each test uses its own addresses,
 * so no two tests share an account.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.Hash;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.Counters;
import com.talbevan.android.meetserver.models.LongPollEvent;
import com.talbevan.android.meetserver.models.MatchUser;
import com.talbevan.android.meetserver.models.Message;
import com.talbevan.android.meetserver.models.SearchLocation;
import com.talbevan.android.meetserver.models.responses.AutoCompleteLocationResponse;
import com.talbevan.android.meetserver.models.responses.LocationResponse;
import com.talbevan.android.meetserver.models.responses.NotificationsResponse;
import com.talbevan.android.meetserver.models.responses.UserLocationResponse;
import com.talbevan.android.meetserver.models.responses.WantDateLikesResponse;
import com.talbevan.android.meetserver.models.responses.WantDateMatchesResponse;
import com.talbevan.android.meetserver.models.responses.WantDateUsersResponse;
import com.talbevan.android.meetserver.models.responses.WantDateVoteResponse;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Backend calls that no screen makes, through the app's Backend against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BackendCallsTest extends MeetServerTestBase {

    private static Backend backend() {
        return MeetApp.getBackend();
    }

    /**
     * Counters are read from the session state; the notification test polls them, since they
     * change apart from the replies.
     */
    private static Counters counters() {
        return MeetApp.getInstance().getSessionState().getCounters();
    }

    /** He and she vote yes on each other; she is logged in at the end. */
    private static void match(String he, String she) {
        // Gender 0 for her and 1 for him, matching the login parsing where 1 reads as MAN.
        long herId = addUser(she, "pw", "Eve", 0, "1992-02-02");
        long hisId = addUser(he, "pw", "Adam", 1, "1990-01-01");
        logIn(he, "pw");
        WantDateUsersResponse voteList = call(l -> backend().sendUsersCommand(l));
        // Her account must be among the users he can vote on before his vote is sent.
        assertTrue(voteList.getUsers().stream().anyMatch(u -> u.getId() == herId));
        call(l -> backend().sendVoteCommand(herId, "yes", l));
        // Now in her session: her list of likes shows him first, and her yes vote completes the
        // match, as the vote message confirms.
        logIn(she, "pw");
        WantDateLikesResponse likes = call(l -> backend().sendWhoLikesMeWantDateCommand(0, 10, l));
        assertEquals(hisId, likes.getItems().get(0).getUser().getId());
        WantDateVoteResponse vote = call(l -> backend().sendVoteCommand(hisId, "yes", l));
        assertEquals("You and Adam want a date with each other.", vote.getVoteMessage());
    }

    @Test
    public void twoYesVotesMakeAMatchThatBothSee() {
        match("adam@mail.test", "eve@mail.test");
        // Still in her session, the one match left open.
        WantDateMatchesResponse hers = call(l -> backend().sendMatchesCommand(0, 10, l));
        assertEquals("Adam", hers.getItems().get(0).getUser().getName());
        logIn("adam@mail.test", "pw");
        WantDateMatchesResponse his = call(l -> backend().sendMatchesCommand(0, 10, l));
        MatchUser match = his.getItems().get(0);
        assertEquals("Eve", match.getUser().getName());
        // For him the match also counts as one new match.
        assertEquals(1, his.getNewMatches());

        // Opening it costs points, and he has none.
        Response open = call(l -> backend().sendOpenMatchCommand(match, l));
        // The open fails with code 451, and the match keeps a null open date, so the failed call
        // leaves the object unchanged.
        assertEquals(451, open.getCode());
        assertNull(match.getOpenDate());
    }

    @Test
    public void notificationsListThenMarkRead() {
        match("abel@mail.test", "ada@mail.test");
        NotificationsResponse list = call(l -> backend().sendNotificationsCommand(0, l));
        List<LongPollEvent> items = list.getItems();
        assertEquals(1, items.size());
        assertTrue(items.get(0).isWantDateMatchNotification());
        assertEquals("Adam", items.get(0).getMatchUser().getUser().getName());
        // The counter is checked with waitFor rather than at once, because it is updated apart
        // from the list reply.
        waitFor(() -> counters().getNumNotificationsNew() == 1);

        call(l -> backend().sendNotificationsReadCommand(l));
        waitFor(() -> counters().getNumNotificationsNew() == 0);
        // Marking as read clears only the new count; the total stays at 1.
        assertEquals(1, counters().getNumNotifications());
    }

    @Test
    public void locationListsLoadOnceThenComeFromTheCache() {
        addUser("loc@mail.test", "pw", "Lou", 1, "1990-01-01");
        logIn("loc@mail.test", "pw");
        // The cities version from the session config goes with every list request. The last string
        // differs per list: one for countries, and one for each country's regions and each
        // region's cities.
        String version = MeetApp.getInstance().getSessionState().getConfig().getCitiesVersion();
        LocationResponse countries = call(l -> backend().sendCountryCommand(version, "countries", l));
        assertEquals("Germany", countries.getCountries().get(0).getName());
        assertEquals(3, countries.getCountries().size());
        LocationResponse regions = call(l -> backend().sendStateCommand(1, version, "regions1", l));
        assertEquals(2, regions.getStates().size());
        LocationResponse cities = call(l -> backend().sendCityCommand(11, version, "cities11", l));
        assertEquals("Nuremberg", cities.getCities().get(1).getName());

        // With no session the server refuses, so only the cache can answer.
        server.dropSessions();
        // Same version and string as before, so the country list still comes back with its three
        // entries after the sessions are gone. The cities of region 12, never loaded, come back as
        // an error.
        LocationResponse cached = call(l -> backend().sendCountryCommand(version, "countries", l));
        assertEquals(3, cached.getCountries().size());
        assertTrue(call(l -> backend().sendCityCommand(12, version, "cities12", l)).isError());
    }

    @Test
    public void aPlaceIsFoundByNameAndSetByCityOrCoordinates() {
        addUser("place@mail.test", "pw", "Pia", 0, "1990-01-01");
        logIn("place@mail.test", "pw");
        // Autocomplete on m returns the matching city names in the server's order.
        AutoCompleteLocationResponse found = call(l -> backend().sendAutocompleteCommand("m", l));
        assertEquals(List.of("Munich", "Marseille", "Milan"),
                found.getCities().stream().map(SearchLocation::getCityName).toList());
        // City id 321 sets the place, while 999 matches no city and fails.
        UserLocationResponse rome = call(l -> backend().sendUpdateLocationCommand(321, l));
        assertEquals("Rome, Italy", rome.shortDescr());
        // Latitude comes before longitude, both after the listener.
        UserLocationResponse paris = call(l -> backend().sendLocation(l, 48.85, 2.35));
        assertEquals("Ile-de-France", paris.getState());
        assertTrue(call(l -> backend().sendUpdateLocationCommand(999, l)).isError());
    }

    @Test
    public void aGiphyAndOneWinkGoToAContactAndARecaptchaTokenCountsOnce() {
        long to = addUser("gif-to@mail.test", "pw", "Gina", 0, "1990-01-01");
        addUser("gif@mail.test", "pw", "Gil", 1, "1990-01-01");
        logIn("gif@mail.test", "pw");
        Message giphy = new Message();
        // The command fills the Message passed in, so its flag and link are read afterwards.
        call(l -> backend().sendChatGiphyMessageCommand(to, "g1", giphy, l));
        assertTrue(giphy.isGiphy());
        assertEquals("g1", giphy.getLink());
        assertFalse(call(l -> backend().sendWinkCommand(to, l)).isError());
        // A second wink to the same contact is answered with code 251.
        assertEquals(251, call(l -> backend().sendWinkCommand(to, l)).getCode());
        assertFalse(call(l -> backend().sendRecaptchaChatTokenCommand("t1", to, 0, "g2", null, null, l)).isError());
        // The same token sent a second time is refused.
        assertTrue(call(l -> backend().sendRecaptchaChatTokenCommand("t1", to, 0, "g2", null, null, l)).isError());
    }

    @Test
    public void removingTheAccountMakesTheNextLoginFail() {
        addUser("gone@mail.test", "pw", "Gus", 1, "1990-01-01");
        logIn("gone@mail.test", "pw");
        // The account is removed in the current session.
        assertFalse(call(l -> backend().sendRemoveCommand(l)).isError());

        // A fresh LogRegActivity hosts the login, with the password hashed to hex. The failure
        // shows as a dialog, and its message is read once waitFor has seen the dialog.
        new LoginManager(Robolectric.buildActivity(LogRegActivity.class).setup().get(), false, true, true)
                .login("gone@mail.test", new Hash("pw").asHex());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("No such login", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString());
    }
}
