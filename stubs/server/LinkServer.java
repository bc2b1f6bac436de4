package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * Stand-in for the app's download server (the hosts the code names: www.booklib.example,
 * www.library-host.example, www.downloads.example). It serves /android/link/?p=<path> from a
 * folder, and 404 for a path it does not hold. It answers proxy-form requests, so a JVM started
 * with http.proxyHost=127.0.0.1 and http.proxyPort=<its port> reaches it for every host.
 */
public class LinkServer {
	HttpServer Server;

	public LinkServer(final File Root, int Port) throws IOException {
		Server = HttpServer.create(new InetSocketAddress("127.0.0.1", Port), 0);
		Server.createContext("/android/link/", new HttpHandler() {
			public void handle(HttpExchange Exchange) throws IOException {
				File TheFile = null;
				String Query = Exchange.getRequestURI().getRawQuery();
				if (Query != null)
					for (String Param : Query.split("&"))
						if (Param.startsWith("p="))
							TheFile = new File(Root, URLDecoder.decode(Param.substring(2), "UTF-8"));
				if (TheFile == null || !TheFile.isFile())
					Exchange.sendResponseHeaders(404, -1);
				else {
					Exchange.sendResponseHeaders(200, TheFile.length());
					OutputStream Out = Exchange.getResponseBody();
					Files.copy(TheFile.toPath(), Out);
					Out.close();
				}
				Exchange.close();
			}
		});
		Server.start();
	}

	public void stop() {
		Server.stop(0);
	}
}
