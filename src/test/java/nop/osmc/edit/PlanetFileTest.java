/*
 * Runs the JDK HttpServer on a free local port (port 0) that answers every path with 404 and no
 * body. It checks that getOnlineSize of a PlanetFile pointing there reports NOT_FOUND; the server
 * is stopped in finally.
 */
package nop.osmc.edit;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class PlanetFileTest {

	@Test
	public void aPlanetFileTheServerDoesNotHaveIsNotFound() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.start();
		try {
			PlanetFile planet = new PlanetFile();
			planet.url = "http://localhost:" + server.getAddress().getPort() + "/missing-latest.osm.pbf";
			assertEquals(PlanetFile.OnlineSize.Status.NOT_FOUND, planet.getOnlineSize().getStatus());
		} finally {
			server.stop(0);
		}
	}
}
