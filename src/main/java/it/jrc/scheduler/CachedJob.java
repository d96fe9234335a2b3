package it.jrc.scheduler;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * One job, cached as a file in the job folder until it is done.
 */
public class CachedJob {
    private String id;
    private File file;

    CachedJob(String jobQ, String id) {
        this.id = id;
        this.file = new File(jobQ, id);
    }

    /**
     * Writes the xml to jobQ/id, making missing folders.
     */
    public static CachedJob makeJob(String jobQ, String id, String xml) throws IOException {
        CachedJob job = new CachedJob(jobQ, id);
        job.file.getParentFile().mkdirs();
        Files.write(job.file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return job;
    }

    public String getId() {
        return id;
    }

    public Reader getReader() throws IOException {
        return Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
    }

    public void delete() {
        file.delete();
    }
}
