/*
 * Feeds WReader.parse raw SYSTEM frames and checks that a LOGIN frame's history and a NAMES
 * frame's userInfos keep only the entries that carry user data. The casts rely on systemType
 * choosing the message class.
 */
package com.zenvatix.vkkast.ok;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zenvatix.vkkast.ok.chat.websocket.WMessageLogin;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageNamesRes;
import com.zenvatix.vkkast.ok.chat.websocket.WReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Chat answers that name no user: the overlay gets only the entries that have one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OkChatMessagesTest {

    @Test
    public void historyAndNamesSkipEntriesWithoutAUser() {
        // The first history entry has a userId but no userInfo, so only the second one, by Olga,
        // may remain.
        WMessageLogin login = (WMessageLogin) WReader.parse("{\"type\":\"SYSTEM\",\"systemType\":\"LOGIN\",\"history\":["
                + "{\"type\":\"TEXT\",\"text\":\"gone\",\"userId\":\"7\"},"
                + "{\"type\":\"TEXT\",\"text\":\"Hi\",\"userId\":\"8\",\"userInfo\":{\"firstName\":\"Olga\"}}]}");
        assertEquals(1, login.history.size());
        assertEquals("Olga: Hi", login.history.get(0).user.firstName + ": " + login.history.get(0).text);

        // userInfos opens with a JSON null. A single user whose userId is 8 shows that the null
        // was skipped and that id was read into userId.
        WMessageNamesRes names = (WMessageNamesRes) WReader.parse("{\"type\":\"SYSTEM\",\"systemType\":\"NAMES\","
                + "\"anonCount\":1,\"uniqueCount\":1,\"userInfos\":[null,{\"id\":\"8\",\"firstName\":\"Olga\"}]}");
        assertEquals(1, names.users.size());
        assertEquals("8", names.users.get(0).userId);
    }
}
