/*
 * Feeds literal JSON and XML replies to the response classes' fromJson and fromXml and checks the
 * fields they fill. The cases cover the status envelope, paged lists in both formats, the login
 * reply, and the date formats of Backend and JSONUtils. The xml helper turns a string into the
 * root element that fromXml takes. Each test builds fresh response objects, so no state passes
 * between cases.
 */
package com.talbevan.android.meetserver;

import static org.junit.Assert.*;

import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.responses.FlirtsResponse;
import com.talbevan.android.meetserver.models.responses.LoginResponse;
import com.talbevan.android.meetserver.models.responses.WantDateMatchesResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/** The rules by which the client reads the server's replies, through the layer's own parsers. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {

    private static Element xml(String text) throws Exception {
        // The text is encoded as UTF-8 and those bytes are parsed; the root element, such as root
        // below, is returned.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    public void envelopeStatusCodeAndMessageInJsonAndXml() throws Exception {
        Response error = new Response();
        // In JSON only the status key carries an @, while code and message are plain keys. Status
        // Error marks the reply as an error, and code 2 maps to NO_SESSION.
        error.fromJson(new JSONObject("{\"@status\":\"Error\",\"code\":2,\"message\":\"Log in again\"}"));
        assertTrue(error.isError());
        assertEquals(BussinessError.NO_SESSION, BussinessError.fromCode(error.getCode()));
        assertEquals("Log in again", error.getMessage());

        Response noStatus = new Response();
        // With no status key at all, the reply does not count as an error.
        noStatus.fromJson(new JSONObject("{\"code\":0}"));
        assertFalse(noStatus.isError());

        Response xmlError = new Response();
        // In XML the status is an attribute of the root, while code and message are child
        // elements; code 150 maps to UNDER_MAINTENANCE.
        xmlError.fromXml(xml("<root status=\"error\"><code>150</code><message>Later</message></root>"));
        assertTrue(xmlError.isError());
        assertEquals(BussinessError.UNDER_MAINTENANCE, BussinessError.fromCode(xmlError.getCode()));
        assertEquals("Later", xmlError.getMessage());

        Response xmlOk = new Response();
        // An ok root with no code element reads as code 0.
        xmlOk.fromXml(xml("<root status=\"ok\"/>"));
        assertFalse(xmlOk.isError());
        assertEquals(0, xmlOk.getCode());
    }

    @Test
    public void pagedListFromJsonTakesPagingAndItemsAndALoneItem() throws Exception {
        FlirtsResponse page = new FlirtsResponse();
        // The users object gives count and total as @ keys and the user entries as an array. The
        // second entry's id is 8, and with no separators in the reply getSeparators stays null.
        page.fromJson(new JSONObject("{\"@status\":\"ok\",\"users\":{\"@count\":2,\"@totalCount\":5,"
                + "\"user\":[{\"@userId\":7,\"@name\":\"Ann\"},{\"@userId\":8,\"@name\":\"Bea\"}]}}"));
        assertEquals(2, page.getCount());
        assertEquals(5, page.getTotalCount());
        assertEquals(2, page.getItems().size());
        assertEquals(8, page.getItems().get(1).getId());
        assertNull(page.getSeparators());

        FlirtsResponse single = new FlirtsResponse();
        // A lone user object in place of an array still becomes a one-item list.
        single.fromJson(new JSONObject("{\"users\":{\"@count\":1,\"@totalCount\":1,\"user\":{\"@userId\":9}}}"));
        assertEquals(1, single.getItems().size());
        assertEquals(9, single.getItems().get(0).getId());

        FlirtsResponse none = new FlirtsResponse();
        // With no users object, the items list is empty rather than null, and the total is 0.
        none.fromJson(new JSONObject("{\"@status\":\"ok\"}"));
        assertTrue(none.getItems().isEmpty());
        assertEquals(0, none.getTotalCount());
    }

    @Test
    public void pagedListFromXmlTakesPagingAndEveryChild() throws Exception {
        WantDateMatchesResponse page = new WantDateMatchesResponse();
        // Paging comes from the matchList attributes, hasNext included. The newline between the
        // two match elements is a text node, yet only two items result, so only elements become
        // items.
        page.fromXml(xml("<root status=\"ok\"><matchList count=\"2\" totalCount=\"4\" hasNext=\"true\" offset=\"0\">"
                + "<match matchId=\"1\"><user userId=\"11\" name=\"Cid\"/></match>\n"
                + "<match matchId=\"2\"><user userId=\"12\"/></match></matchList></root>"));
        assertFalse(page.isError());
        assertEquals(2, page.getCount());
        assertEquals(4, page.getTotalCount());
        assertTrue(page.hasNext());
        assertEquals(2, page.getItems().size());
    }

    @Test
    public void loginReplyFillsSessionUserBalanceAndPhotos() throws Exception {
        LoginResponse login = new LoginResponse();
        // Balance points arrive as the string 12 and read as the int 12; gender 1 reads as MAN.
        login.fromJson(new JSONObject("{\"@status\":\"ok\",\"session\":{\"@id\":\"s1\",\"@durationMillis\":3600000},"
                + "\"user\":{\"@userId\":42,\"@name\":\"Dan\",\"@gender\":1,\"@birthday\":\"1990-05-17\","
                + "\"photos\":{\"photo\":[{\"@id\":3,\"@smallUrl\":\"http://h/s3\",\"@largeUrl\":\"http://h/l3\"}]}},"
                + "\"balance\":{\"@points\":\"12\"},\"serverTime\":{\"@time\":\"2015-03-01T12:34:56+0000\"}}"));
        assertFalse(login.isError());
        assertEquals("s1", login.getSessionId());
        assertEquals(3600000, login.getSessionDuration());
        assertTrue(login.isBalanceAvailable());
        assertEquals(12, login.getPoints());
        User user = login.getUser();
        assertEquals(42, user.getId());
        assertEquals("Dan", user.getName());
        assertEquals(Gender.MAN, user.getGender());
        // interestedIn comes out as WOMAN although the reply has no such field.
        assertEquals(Gender.WOMAN, user.getInterestedIn());
        assertEquals(1, user.getPhotos().size());
        assertEquals(3, user.getPhotos().get(0).getId());
        assertEquals("http://h/l3", user.getPhotos().get(0).getLargeUrl());
        // The server time in the +0000 offset form parses to a date.
        assertNotNull(login.getServerTime());
    }

    @Test
    public void datesParseOnlyInTheClientsForms() throws Exception {
        JSONObject json = new JSONObject("{\"a\":\"2015-03-01T12:34:56+0000\",\"b\":\"2015-03-01T12:34:56Z\",\"c\":\"\"}");
        // The +0000 form parses, and read in UTC it keeps 12:34.
        Date a = JSONUtils.fromJsonDate(json, "a", Backend.DATE_TIME_FORMATTER);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTime(a);
        assertEquals(12, utc.get(Calendar.HOUR_OF_DAY));
        assertEquals(34, utc.get(Calendar.MINUTE));
        // The Z form, an empty string and a missing key all give null rather than throwing.
        assertNull(JSONUtils.fromJsonDate(json, "b", Backend.DATE_TIME_FORMATTER));
        assertNull(JSONUtils.fromJsonDate(json, "c", Backend.DATE_TIME_FORMATTER));
        assertNull(JSONUtils.fromJsonDate(json, "missing", Backend.DATE_TIME_FORMATTER));

        // The date-only formatter reads and writes the same text, so a birthday round-trips
        // unchanged.
        Date birthday = Backend.DATE_FORMATTER.parse("1990-05-17");
        assertEquals("1990-05-17", Backend.DATE_FORMATTER.format(birthday));
    }
}
