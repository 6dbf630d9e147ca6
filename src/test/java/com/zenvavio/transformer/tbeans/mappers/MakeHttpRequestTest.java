/*
 * Starts a loopback HttpServer on a free port and sets private fields of MakeHttpRequest by
 * reflection. It calls doWork with the server's URL, checking that a body which stalls after the
 * headers raises TimeoutException and that a 200000-byte binary body comes back whole as the first
 * result element.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenvavio.transformer.dad.MappingDefinition;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MakeHttpRequestTest
{
    @Test
    void readTimeoutOnAnOkResponseBodyThrows() throws Exception
    {
        // The server sends the headers and part of the body, then stalls past the read timeout.
        HttpServer server = serve(exchange -> {
            // The header announces 10 bytes but only 3 are written, so the client keeps waiting
            // for the rest of the body.
            exchange.sendResponseHeaders(200, 10);
            OutputStream os = exchange.getResponseBody();
            os.write("abc".getBytes());
            os.flush();
            try {
                // The 1000 ms stall outlasts the read timeout of 200 set below.
                Thread.sleep(1000);
            } catch (InterruptedException ignore) {
            }
            exchange.close();
        });
        try {
            MakeHttpRequest request = new MakeHttpRequest();
            set(request, "_requestMethod", "GET");
            set(request, "_readTimeout", 200);

            assertThrows(MakeHttpRequest.TimeoutException.class, () -> get(request, server));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    void binaryResponseIsReadWhole() throws Throwable
    {
        // 200000 zero bytes. Only the length is compared, which shows that no part of the body was
        // dropped.
        byte[] body = new byte[200000];
        HttpServer server = serve(exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        try {
            MakeHttpRequest request = new MakeHttpRequest();
            set(request, "_requestMethod", "GET");
            set(request, "_outputBinary", true);

            // With _outputBinary set, the first element of the result array is expected to be the
            // raw byte array.
            assertEquals(body.length, ((byte[]) get(request, server)[0]).length);
        } finally {
            server.stop(0);
        }
    }

    private static HttpServer serve(HttpHandler handler) throws Exception
    {
        // Port 0 lets the system choose a free port. A backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    private static Object[] get(MakeHttpRequest request, HttpServer server) throws Throwable
    {
        // The port is read back from the server because it was chosen at bind time.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The argument array holds the URL and a null second value. The runtime comes from an
        // empty MappingDefinition.
        return (Object[]) request.doWork(new Object[] { url, null }, null, new MappingDefinition().makeRuntime(null, null));
    }

    private static void set(MakeHttpRequest request, String name, Object value) throws Exception
    {
        // getDeclaredField finds fields declared on MakeHttpRequest itself, including private
        // ones, but not inherited ones.
        Field field = MakeHttpRequest.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(request, value);
    }
}
