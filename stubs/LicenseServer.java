// Stand-in for the game's licence server, which can't be had here: a plain HTTP server on localhost
// that prints each request it gets and answers every one "1" (License Expired), so it always refuses.
// Start: java stubs/LicenseServer.java [port]   (the port of Glu-Mrc-Server-Url in game.jad, 18080)
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class LicenseServer
{
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] answer = "1".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Licence server stand-in on http://localhost:" + port + "/");
    }
}
