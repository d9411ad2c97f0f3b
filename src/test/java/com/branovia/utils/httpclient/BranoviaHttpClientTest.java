/*
 * Starts a JDK HttpServer on the loopback interface whose single handler answers with XML or JSON
 * depending on the request's Accept header. It then calls the client's typed get and getXml
 * against it. Each format carries a different id and name, so the assertions show which body was
 * parsed into the DTO.
 */
package com.branovia.utils.httpclient;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.management.tenable.entities.TenableScSimpleDto;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

/** A typed GET reads the body into the class asked for: JSON, or XML through getXml. */
@SpringBootTest
@AutoConfigureMockMvc
class BranoviaHttpClientTest {

    @Test
    void typedGetAndGetXmlReadTheBodyIntoTheReturnType() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress() to
        // build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/family", exchange -> {
            String accept = exchange.getRequestHeaders().getFirst("Accept");
            // The reply depends only on whether the Accept header contains "xml", so the result
            // shows which header each client method sends.
            boolean xml = accept != null && accept.contains("xml");
            // JSON carries id 42 "Linux" and XML id 41 "Windows", so the results cannot be mixed
            // up.
            byte[] body = (xml ? "<family><id>41</id><name>Windows</name></family>" : "{\"id\":\"42\",\"name\":\"Linux\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", xml ? "application/xml" : "application/json");
            // The exact body length is announced before the body is written; closing the stream
            // then ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The client is closed by try-with-resources, and the finally block stops the server at
        // once (delay 0).
        try (BranoviaHttpClient client = new BranoviaHttpClient()) {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/family";

            BranoviaHttpResponse<TenableScSimpleDto> json = client.get(TenableScSimpleDto.class, url);
            assertThat(json.getStatusCode()).isEqualTo(200);
            // The id arrives as the JSON string "42", which the DTO getter returns.
            assertThat(json.getBody().getId()).isEqualTo("42");
            assertThat(json.getBody().getName()).isEqualTo("Linux");

            BranoviaHttpResponse<TenableScSimpleDto> xml = client.getXml(TenableScSimpleDto.class, url);
            assertThat(xml.getStatusCode()).isEqualTo(200);
            assertThat(xml.getBody().getId()).isEqualTo("41");
            assertThat(xml.getBody().getName()).isEqualTo("Windows");
        } finally {
            server.stop(0);
        }
    }
}
