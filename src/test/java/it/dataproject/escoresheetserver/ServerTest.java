/*
 * Starts the server once in the working directory after writing fixture files, an oversized log
 * and a settings file with a free port, then checks each feature over HTTP and websockets through
 * shared Jetty clients. All tests share one running server and its ESBenchCore state, so a test
 * that changes jetty.esdata or client types affects what the others see.
 */
package it.dataproject.escoresheetserver;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

//AVVIA IL SERVER UNA VOLTA IN target/test-run (workingDirectory di Surefire) E PROVA OGNI FUNZIONE
public class ServerTest {

	/**
	 * An empty path resolves to the working directory, so every fixture and the settings file live
	 * under wherever the test runs.
	 */
	static final Path dir = Paths.get("").toAbsolutePath();
	static final Path settings = dir.resolve("resources/JServer_option.properties");
	static int port;
	static HttpClient http = new HttpClient();
	static WebSocketClient ws = new WebSocketClient();

	/**
	 * Queues every text frame so a test can wait for server pushes in arrival order.
	 */
	public static class Client extends WebSocketAdapter {
		BlockingQueue<String> messages = new LinkedBlockingQueue<>();

		@Override
		public void onWebSocketText(String message) {
			messages.add(message);
		}

		/**
		 * Returns null after five seconds with no message, so an assertEquals against it fails
		 * instead of hanging.
		 */
		String next() throws Exception {
			return messages.poll(5, TimeUnit.SECONDS);
		}

		void send(String message) throws Exception {
			getRemote().sendString(message);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// Parents are created first because Files.write does not create missing directories.
		Files.createDirectories(dir.resolve("resources"));
		// A directory named like a war; webAppIsDeployed expects it at /DPUtilities, the name
		// without the extension.
		Files.createDirectories(dir.resolve("webroot/DPUtilities.war"));
		Files.createDirectories(dir.resolve("dvshare"));
		write("webroot/page.txt", "webroot page");
		write("webroot/DPUtilities.war/index.html", "web app");
		write("dvshare/dv.txt", "dvshare file");
		write("data.txt", "MATCH\t1");
		// Removing any old backup makes largeLogIsMovedToBak check only the one made by this
		// start.
		Files.deleteIfExists(dir.resolve("Application.bak"));
		// 1024 * 1024 + 1 = 1,048,577 zero bytes, one over 1 MiB, so startup must move it; the
		// test then expects the .bak to have exactly this size.
		Files.write(dir.resolve("Application.log"), new byte[1024 * 1024 + 1]);
		// Port 0 lets the OS choose a free port; the socket closes before the server starts so the
		// server can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Properties p = new Properties();
		p.setProperty("jetty.port", String.valueOf(port));
		p.setProperty("jetty.webroot", dir.resolve("webroot").toString());
		p.setProperty("jetty.dvshare", dir.resolve("dvshare").toString());
		p.setProperty("jetty.esdata", dir.resolve("data.txt").toString());
		p.setProperty("jetty.homeUrl", "http://localhost:" + port);
		// Overwrites the whole settings file, so only these keys exist when the server reads it.
		store(p);
		// Runs the server in this JVM, which is why tests can read ESBenchCore.getInstance()
		// directly.
		main.main(new String[0]);
		http.start();
		ws.start();
	}

	static void write(String file, String text) throws Exception {
		Files.write(dir.resolve(file), text.getBytes(StandardCharsets.UTF_8));
	}

	static Properties load() throws Exception {
		Properties p = new Properties();
		try (InputStream is = new FileInputStream(settings.toFile())) {
			p.load(is);
		}
		return p;
	}

	static void store(Properties p) throws Exception {
		try (OutputStream os = new FileOutputStream(settings.toFile())) {
			p.store(os, null);
		}
	}

	static ContentResponse get(String path) throws Exception {
		return http.GET("http://localhost:" + port + path);
	}

	static Client connect(String path) throws Exception {
		Client client = new Client();
		// Blocks up to five seconds for the handshake; a timeout throws and fails the test.
		ws.connect(client, new URI("ws://localhost:" + port + path)).get(5, TimeUnit.SECONDS);
		return client;
	}

	@Test
	void startWritesStatusAndLogs() throws Exception {
		Properties p = load();
		assertEquals("SERVER_ACTIVE", p.getProperty("jetty.serverStatus"));
		assertEquals("NO_ERROR", p.getProperty("jetty.serverError"));
		// Expects a line such as "09:41 webroot -> /abs/path/webroot": a two-digit time, the key,
		// then the resolved path.
		assertTrue(Files.readAllLines(dir.resolve("Application.log")).stream()
				.anyMatch(l -> l.matches("\\d\\d:\\d\\d webroot -> .*webroot")));
	}

	@Test
	void largeLogIsMovedToBak() throws Exception {
		assertEquals(1024 * 1024 + 1, Files.size(dir.resolve("Application.bak")));
		assertTrue(Files.size(dir.resolve("Application.log")) < 1024 * 1024);
	}

	@Test
	void webrootIsServedWithoutCache() throws Exception {
		ContentResponse r = get("/page.txt");
		assertEquals("webroot page", r.getContentAsString());
		assertEquals("no-store,no-cache,must-revalidate", r.getHeaders().get("Cache-Control"));
	}

	@Test
	void dvshareIsServed() throws Exception {
		assertEquals("dvshare file", get("/dv.txt").getContentAsString());
	}

	@Test
	void webAppIsDeployed() throws Exception {
		assertEquals("web app", get("/DPUtilities/index.html").getContentAsString());
	}

	@Test
	void managementCalls() throws Exception {
		assertEquals("SERVER_ACTIVE", get("/management/check").getContentAsString().trim());
		assertTrue(get("/login").getContentAsString().contains("j_security_check"));
		ContentResponse logout = get("/management/logout");
		assertEquals(401, logout.getStatus());
		assertNotNull(logout.getHeaders().get("WWW-Authenticate"));
		// The body redirects to jetty.homeUrl, set to localhost in start, so no network address
		// may appear in its place.
		assertTrue(logout.getContentAsString().contains("url=http://localhost:" + port + "\""));
		assertFalse(logout.getContentAsString().contains("192.168"));

		//updateProperties RILEGGE LE IMPOSTAZIONI: IL NUOVO jetty.esdata VALE AL PROSSIMO AGGIORNAMENTO
		write("other.txt", "OTHER");
		// Reloading keeps the status keys the server wrote back, so storing does not drop them.
		Properties p = load();
		p.setProperty("jetty.esdata", dir.resolve("other.txt").toString());
		store(p);
		assertEquals("UPDATED_PROPERTIES", get("/management/updateProperties").getContentAsString().trim());
		get("/management/updateESReferee");
		// The new file is read only once updateESReferee runs after updateProperties.
		assertEquals("OTHER", ESBenchCore.getInstance().getEsData());
	}

	//close DA UN INDIRIZZO CHE NON E' DI LOOPBACK (QUELLO DI RETE DI QUESTA MACCHINA) E' RIFIUTATO
	@Test
	void closeIsRefusedFromTheNetwork() throws Exception {
		// Takes the first non-loopback IPv4 address of any interface, so the request reaches the
		// server as non-local.
		InetAddress lan = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
				.flatMap(i -> Collections.list(i.getInetAddresses()).stream())
				.filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
		// Skips rather than fails on a machine with no such address.
		assumeTrue(lan != null);
		assertEquals(403, http.GET("http://" + lan.getHostAddress() + ":" + port + "/management/close").getStatus());
		assertEquals("SERVER_ACTIVE", get("/management/check").getContentAsString().trim());
	}

	@Test
	void refereeGetsDataAndUpdates() throws Exception {
		ESBenchCore core = ESBenchCore.getInstance();
		// Reads the path from the live properties because another test may have pointed
		// jetty.esdata at a different file.
		Path data = Paths.get(core.properties.getProperty("jetty.esdata"));
		Client referee = connect("/websocketES/websocketES");
		// On connect the referee receives the whole data file as one message.
		assertEquals(new String(Files.readAllBytes(data), StandardCharsets.UTF_8), referee.next());
		// The accented character checks that non-ASCII text reaches the client as UTF-8.
		Files.write(data, "MATCH\t2 è".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, get("/management/updateESReferee").getStatus());
		assertEquals("MATCH\t2 è", referee.next());

		//SENZA FILE DEI DATI NON SI INVIA NULLA E IL SERVER CONTINUA
		core.properties.setProperty("jetty.esdata", dir.resolve("missing.txt").toString());
		get("/management/updateESReferee");
		// Null after 500 ms shows nothing was pushed when the file is missing.
		assertNull(referee.messages.poll(500, TimeUnit.MILLISECONDS));
		assertEquals("SERVER_ACTIVE", get("/management/check").getContentAsString().trim());
		// Restores the path so later tests still find a data file.
		core.properties.setProperty("jetty.esdata", data.toString());
	}

	@Test
	void benchMessagesAreRelayedByType() throws Exception {
		Client bench = connect("/websocketESBench/websocketESBench");
		Client scoresheet = connect("/websocketESBench/websocketESBench");
		// Each connection's first message is read off here so later next() calls see only replies.
		assertEquals("CLIENT_CONNECTED\testest", bench.next());
		assertEquals("CLIENT_CONNECTED\testest", scoresheet.next());

		//UN TIPO SCONOSCIUTO E' IGNORATO: IL MESSAGGIO PER "XX" NON ARRIVA
		bench.send("SRV\tSET_CLIENT_TYPE\tXX");
		bench.send("SRV\tPING\tp1\tXX");
		// A PONG echoes the type and token, followed by an empty last field.
		assertEquals("XX\tPONG\tp1\t", bench.next());
		// Addressed to the unknown type XX; the bench's next message being the p2 PONG shows this
		// reached nobody.
		scoresheet.send("XX\tnobody");
		scoresheet.send("SRV\tPING\tp3\tES");
		assertEquals("ES\tPONG\tp3\t", scoresheet.next());
		bench.send("SRV\tSET_CLIENT_TYPE\tTH");
		bench.send("SRV\tPING\tp2\tTH");
		assertEquals("TH\tPONG\tp2\t", bench.next());
		// Once the bench is typed TH, a message starting with TH is forwarded to it unchanged.
		scoresheet.send("TH\tREQ_SUB\t7\t12");
		assertEquals("TH\tREQ_SUB\t7\t12", bench.next());
	}
}
