package com.branovia.es.communication;

import com.branovia.es.communication.longpoll.LongPollServlet;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** A connector's GET of its next command from the long poll, as tests that play the connector send it. */
public final class LongPollCommands {

    private LongPollCommands() {
    }

    /** The next command's body, once the servlet has answered (empty when the poll timed out). */
    public static byte[] next(String guid, String token) throws Exception {
        MockHttpServletRequest poll = new MockHttpServletRequest("GET", "/cs-push/vlink/" + guid + "/command/next");
        poll.setAsyncSupported(true);
        poll.addHeader("X-Access-Token", token);
        MockHttpServletResponse command = new MockHttpServletResponse();
        new LongPollServlet().service(poll, command);
        for (int i = 0; i < 200 && poll.isAsyncStarted(); i++) {
            Thread.sleep(100);
        }
        return command.getContentAsByteArray();
    }
}
