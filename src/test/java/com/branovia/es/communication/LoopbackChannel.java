/*
 * Starts a JDK HttpServer on a free loopback port with one handler that feeds each request into
 * the server's mock servlet world. GET requests go to a new LongPollServlet. Every other request
 * is replayed as a POST through MockMvc, and the mock response's status, content type and body are
 * copied back to the client. The caller owns the returned server and must stop it.
 */
package com.branovia.es.communication;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.branovia.es.communication.longpoll.LongPollServlet;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The connector channel on a loopback port, for connectors (stubs/agent) that reach the server over HTTP while the
 * test's server has none: the long poll by its servlet, the rest through the server's MVC.
 */
public final class LoopbackChannel {

    private LoopbackChannel() {
    }

    /** Serves the channel until stopped; its URL is http://127.0.0.1:{port}. */
    public static HttpServer serve(MockMvc mvc) throws IOException {
        // Port 0 lets the system choose a free port, which callers read back from getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a status POST be served while a long poll holds another thread.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            // A missing header becomes the string "null" and is passed on as the token.
            String token = String.valueOf(exchange.getRequestHeaders().getFirst("X-Access-Token"));
            MockHttpServletResponse answer = new MockHttpServletResponse();
            try {
                if (exchange.getRequestMethod().equals("GET")) {
                    MockHttpServletRequest poll = new MockHttpServletRequest("GET", exchange.getRequestURI().getPath());
                    poll.setAsyncSupported(true);
                    poll.addHeader("X-Access-Token", token);
                    new LongPollServlet().service(poll, answer);
                    // Waits until the servlet's asynchronous answer is complete, with no time
                    // limit.
                    while (poll.isAsyncStarted()) {
                        Thread.sleep(50);
                    }
                } else {
                    // Any method other than GET is sent on as a POST.
                    answer = mvc.perform(post(exchange.getRequestURI()).header("X-Access-Token", token)
                            .contentType(exchange.getRequestHeaders().getFirst("Content-Type")).content(exchange.getRequestBody().readAllBytes()))
                            .andReturn().getResponse();
                }
            } catch (Exception e) {
                // Any failure becomes status 500, with whatever body the answer already has.
                answer.setStatus(500);
            }
            byte[] body = answer.getContentAsByteArray();
            exchange.getResponseHeaders().set("Content-Type", String.valueOf(answer.getContentType()));
            // A length of -1 tells HttpServer there is no body; writing the empty array afterwards
            // adds nothing.
            exchange.sendResponseHeaders(answer.getStatus(), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return http;
    }
}
