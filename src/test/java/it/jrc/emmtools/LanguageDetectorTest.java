/*
 * Runs the LanguageDetector servlet in an embedded Jetty on a temporary folder holding a queue
 * definition and three small word lists, then posts feeds over HTTP and checks what lands in the
 * queue folder Qs/q and the job folder jobs. Each test calls start() with a worker count and an
 * optional resource URL, submits id and xml form data with post(), and uses awaitFeeds() to poll
 * the queue folder and parse each file back with RSSParser, keyed by channel language. tearDown
 * stops whatever server the test left running, and worker() finds worker threads by name. The last
 * test drives LanguageMatch and the shared MatchWords instance directly rather than over HTTP.
 */
package it.jrc.emmtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import it.jrc.emmutils.FileExtFilter;
import it.jrc.matcher.MatchWords;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the servlet in an embedded Jetty, on a temporary webapp folder with small word lists.
 */
public class LanguageDetectorTest {
    /**
     * Each sample is mostly words of one list: EN has 8 of its 10 words in en.def, FR 7 of 9 in
     * fr.def, RO 6 of 8 in ro.def.
     */
    private static final String EN = "The rain is the end of it and it was";
    private static final String FR = "Il est le chat et la mer est les";
    private static final String RO = "Este cu un câine și este în casă";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private Server server;
    private int port;

    @Before
    public void setUp() throws Exception {
        root = tmp.getRoot();
        // A single queue named q, so dispatched feeds are looked for in Qs/q.
        write("queues.xml", "<queues><queue name=\"q\"/></queues>");
        // One word per line; the name before .def is the language, and ro.def holds non-ASCII
        // letters, which write() stores as UTF-8.
        write("languages/en.def", "the\nand\nis\nof\nit\nwas\n");
        write("languages/fr.def", "le\nla\net\nest\nles\nil\n");
        write("languages/ro.def", "și\neste\ncu\nîn\nun\n");
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test fails before start() runs.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startMakesQueuesAndWorkers() throws Exception {
        start(1, null);
        assertTrue(new File(root, "Qs/q").isDirectory());
        assertTrue(worker(0).isAlive());
        // Stopped here because the next start() overwrites the server field and tearDown would
        // only stop the new one.
        server.stop();

        // Truncated XML, so parsing the queue definition fails and servlet init is expected to
        // fail with this message.
        write("queues.xml", "<queues><queue");
        assertEquals("could not init client qs", assertThrows(ServletException.class, () -> start(1, null)).getMessage());
    }

    @Test
    public void postStoresJobOrRefusesBadId() throws Exception {
        // No workers, so the stored job stays in jobs/ to be read back unchanged.
        start(0, null);
        String xml = feed("en", item("e1", EN));
        assertEquals(200, post("a1", xml));
        assertEquals(xml, read(new File(root, "jobs/a1")));
        // An empty id, a path climbing out of the job folder and "." naming the folder itself are
        // all refused with 400; the check below confirms nothing reached root/x, where ../x would
        // resolve from jobs/.
        assertEquals(400, post("", xml));
        assertEquals(400, post("../x", xml));
        assertEquals(400, post(".", xml));
        assertFalse(new File(root, "x").exists());
    }

    @Test
    public void detectsAndRoutesItems() throws Exception {
        start(1, null);
        // Input that is not well-formed is still accepted with 200; its job file is expected to
        // remain afterwards.
        assertEquals(200, post("bad", "not xml"));
        // m1 carries its own language mo and x1 has no known words; the assertions expect both in
        // the en feed after e1, in that order.
        assertEquals(200, post("j1", feed("en", item("e1", EN) + item("f1", FR)
                + item("m1", RO).replace("</item>", "<language>mo</language></item>") + item("x1", "zzz qqq"))));
        Map<String, RSS> feeds = awaitFeeds(2);
        assertEquals("[e1, m1, x1]", guids(feeds.get("en")));
        assertEquals("[f1]", guids(feeds.get("fr")));
        // The written feed keeps channel elements such as the title, and the moved item carries
        // language fr.
        String fr = feeds.get("fr").toString();
        assertTrue(fr.contains("<title>News</title>") && fr.contains("<language>fr</language></item>"));
        assertFalse(new File(root, "jobs/j1").exists());
        assertTrue(new File(root, "jobs/bad").exists());
    }

    @Test
    public void jobsLeftInFolderRunAtStart() throws Exception {
        // Written before start(), so only the startup scan of the job folder can find this job.
        write("jobs/left", feed("en", item("f1", FR)));
        start(1, null);
        assertEquals("[f1]", guids(awaitFeeds(1).get("fr")));
        await(() -> !new File(root, "jobs/left").exists());
    }

    @Test
    public void resourceZipReplacesWordLists() throws Exception {
        // Removed so that fr can only be detected if the zip brings the list back.
        new File(root, "languages/fr.def").delete();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Each directory gets a folder entry and a words file; "../evil/" points outside the
            // target, and the test expects no evil.def at the root.
            for (String dir : new String[] {"fr/", "../evil/"}) {
                out.putNextEntry(new ZipEntry(dir));
                out.putNextEntry(new ZipEntry(dir + "words"));
                out.write("le\nla\net\nest\nles\nil\n".getBytes(StandardCharsets.UTF_8));
            }
        }
        // Port 0 picks a free port on loopback; the real one is read from getAddress() below.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/res.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        http.start();
        try {
            start(1, "http://127.0.0.1:" + http.getAddress().getPort() + "/res.zip");
            assertEquals(200, post("j1", feed("en", item("f1", FR))));
            assertEquals("[f1]", guids(awaitFeeds(1).get("fr")));
            assertTrue(new File(root, "languages/fr.def").exists());
            assertFalse(new File(root, "evil.def").exists());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void stopEndsWorkers() throws Exception {
        start(2, null);
        // Captured before stop because worker() only finds live threads.
        Thread[] workers = {worker(0), worker(1)};
        server.stop();
        for (Thread t : workers) {
            // The five second limit keeps a stuck worker from hanging the test.
            t.join(5000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    public void getLanguageNeedsFiveWordsAndAClearLead() throws Exception {
        start(0, null);
        ArrayList<String> languages = new ArrayList<String>();
        // Language names come from the .def files left in the folder: en, fr and ro.
        for (File f : new File(root, "languages").listFiles(new FileExtFilter(".def"))) {
            languages.add(f.getName().replace(".def", ""));
        }
        LanguageMatch match = new LanguageMatch(languages);
        // Seven words, six of them in en.def and none in the other lists, give en with a top score
        // of 100.
        assertEquals("en", language(match, "The end of it and it was"));
        assertEquals("en", match.getScores()[0].language);
        assertEquals(100.0, match.getScores()[0].score, 0.001);
        // Four words only, below the five needed.
        assertNull(language(match, "The end of it"));
        // Three en and three fr words tie, so there is no clear lead.
        assertNull(language(match, "the and is le la est"));
        assertNull(language(match, ""));
    }

    private String language(LanguageMatch match, String text) {
        // The same match is reused for every text, so it is reset before each.
        match.init();
        // getInstance returns the one shared instance for this name, holding whatever word table
        // was last given to its init().
        MatchWords.getInstance("LanguageDetector").match(text, match);
        return match.getLanguage("en");
    }

    private void start(int nThreads, String resourceURL) throws Exception {
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase(root.getAbsolutePath());
        ServletHolder holder = new ServletHolder("LanguageDetector", LanguageDetector.class);
        // A positive init order makes Jetty initialise the servlet during server.start(), so init
        // failures surface there, as the first test expects.
        holder.setInitOrder(1);
        holder.setInitParameter("languageDefDir", "languages");
        holder.setInitParameter("nThreads", String.valueOf(nThreads));
        holder.setInitParameter("resourceURL", resourceURL);
        context.addServlet(holder, "/LanguageDetector");
        server.setHandler(context);
        // Server(0) binds a free port; the real one is read from the connector below.
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    private int post(String id, String xml) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/LanguageDetector").openConnection();
        c.setDoOutput(true);
        // Both fields are URL-encoded so ids such as "../x" and the feed's markup reach the
        // servlet intact.
        c.getOutputStream().write(("id=" + URLEncoder.encode(id, "UTF-8") + "&xml=" + URLEncoder.encode(xml, "UTF-8"))
                .getBytes(StandardCharsets.UTF_8));
        return c.getResponseCode();
    }

    private static String feed(String language, String items) {
        return "<rss version=\"2.0\"><channel><title>News</title><guid>g1</guid><language>" + language + "</language>"
                + items + "</channel></rss>";
    }

    private static String item(String guid, String text) {
        return "<item><title>t</title><description>" + text + "</description><guid>" + guid + "</guid></item>";
    }

    /**
     * Waits for n feeds in the queue folder and returns them by channel language.
     */
    private Map<String, RSS> awaitFeeds(int n) throws Exception {
        File q = new File(root, "Qs/q");
        // list() is null until the folder exists and is called twice per check; more than n files
        // also passes.
        await(() -> q.list() != null && q.list().length >= n);
        Map<String, RSS> feeds = new HashMap<String, RSS>();
        for (File f : q.listFiles()) {
            RSS rss = new RSSParser().parse(new StringReader(read(f)));
            feeds.put(rss.getLanguage(), rss);
        }
        // Feeds sharing a language collapse into one map key, so this also checks that the n
        // languages differ.
        assertEquals(n, feeds.size());
        return feeds;
    }

    private static String guids(RSS rss) {
        ArrayList<String> guids = new ArrayList<String>();
        rss.getItems().forEach(item -> guids.add(item.getGuid()));
        return guids.toString();
    }

    private static Thread worker(int i) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Worker i is expected to be named LanguageDetector:rss:i.
            if (t.getName().equals("LanguageDetector:rss:" + i)) {
                return t;
            }
        }
        throw new AssertionError("no worker " + i);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i += 1) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void write(String path, String text) throws Exception {
        File f = new File(root, path);
        // Creates folders such as languages/ or jobs/ that the path needs.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
