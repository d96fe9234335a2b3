package it.jrc.scheduler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * First-in first-out queue of jobs between the servlet and its workers.
 */
public class Scheduler {
    private static Logger logger = Logger.getLogger("it.jrc.scheduler.Scheduler");
    private String jobQ;
    private LinkedList<CachedJob> queue = new LinkedList<CachedJob>();
    private boolean destroyed = false;

    public Scheduler(String jobQ) {
        this.jobQ = jobQ;
        new File(jobQ).mkdirs();
    }

    /**
     * Queues every job file already in the job folder, so jobs left from an earlier run are done.
     */
    public void start() {
        Path base = new File(jobQ).toPath();
        try (Stream<Path> files = Files.walk(base)) {
            files.filter(Files::isRegularFile).forEach(f -> {
                String id = base.relativize(f).toString().replace(File.separatorChar, '/');
                logger.info("rescheduling job " + id);
                schedule(new CachedJob(jobQ, id));
            });
        } catch (IOException e) {
            logger.error("could not read jobs in " + jobQ, e);
        }
    }

    public synchronized void schedule(CachedJob job) {
        queue.add(job);
        notifyAll();
    }

    /**
     * Blocks until a job is queued. Returns null once destroy() has run or when the calling
     * thread is interrupted.
     */
    public synchronized CachedJob next() {
        try {
            while (!destroyed && queue.isEmpty()) {
                wait();
            }
        } catch (InterruptedException e) {
            return null;
        }
        return destroyed ? null : queue.removeFirst();
    }

    public synchronized void destroy() {
        destroyed = true;
        notifyAll();
    }
}
