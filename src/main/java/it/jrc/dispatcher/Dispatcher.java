package it.jrc.dispatcher;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Hands every feed to the client queues, each a folder that the client reads files from.
 */
public class Dispatcher {
    private static Logger logger = Logger.getLogger("it.jrc.dispatcher.Dispatcher");
    private ArrayList<File> queues = new ArrayList<File>();
    private AtomicLong sent = new AtomicLong();
    private volatile boolean destroyed = false;

    /**
     * Reads the queue definition, &lt;queues&gt;&lt;queue name="..."/&gt;&lt;/queues&gt;, and
     * makes the folder qDir/name for each queue.
     */
    public void initQs(String qDef, String qDir) throws Exception {
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(qDef))
                .getElementsByTagName("queue");
        for (int i = 0; i < list.getLength(); i += 1) {
            File queue = new File(qDir, ((Element) list.item(i)).getAttribute("name"));
            queue.mkdirs();
            logger.info("client queue " + queue);
            queues.add(queue);
        }
    }

    /**
     * Writes the text as a new file into every queue, named from the guid, the time and a running
     * number, so that no earlier file is overwritten.
     */
    public void send(String guid, String text) throws IOException {
        if (destroyed) {
            throw new IOException("dispatcher is stopped");
        }
        String name = URLEncoder.encode(guid, "UTF-8") + "_" + System.currentTimeMillis() + "_" + sent.incrementAndGet() + ".xml";
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (File queue : queues) {
            Files.write(new File(queue, name).toPath(), bytes, StandardOpenOption.CREATE_NEW);
        }
    }

    public void destroy() {
        destroyed = true;
    }
}
