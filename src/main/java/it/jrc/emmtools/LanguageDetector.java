/*
 * Runs a servlet that accepts RSS jobs by POST, queues them through the scheduler, and runs a pool
 * of ProcessRSS threads that check each item's language against word lists and forward the feeds
 * through the dispatcher. init sets up the queues, the scheduler and the job directory. It then
 * either loads the .def word lists once, or starts a daily timer whose GetResourceZip task
 * downloads a zip of lists, replaces the files and restarts the workers with the new lists. The
 * lists must be loaded before workers start, because each worker's LanguageMatch is built from the
 * language list current at that moment. destroy cancels the timer and stops the scheduler, the
 * dispatcher and the workers.
 */
package it.jrc.emmtools;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.emmutils.FileExtFilter;
import it.jrc.emmutils.HTTPStream;
import it.jrc.matcher.MatchWords;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageDetector extends HttpServlet {
    private static Logger logger = LoggerFactory.getLogger("it.jrc.emmtools.LanguageDetector");
    /**
     * Named instance whose word table initLanguages fills; ProcessRSS asks for an instance under
     * the same name.
     */
    private MatchWords matchWords = MatchWords.getInstance("LanguageDetector");
    /**
     * Language names in the order the .def files were read; a name's position is the index stored
     * in the word table and used by LanguageMatch.
     */
    private ArrayList<String> languages;
    private Scheduler scheduler = null;
    /**
     * Static, so it is shared by every instance of this servlet, and each init replaces it.
     */
    private static Dispatcher dispatcher;
    private String jobQ = null;
    private int nThreads;
    /**
     * Workers currently running; stopProcesses empties it so that a reload can refill it.
     */
    private ArrayList<ProcessRSS> threadPool;
    private String languageDefDir;
    private String servletName;
    private String resourceURL;
    /**
     * Only created when resourceURL is set, which is why destroy checks it for null.
     */
    private Timer resourceTimer;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        servletName=config.getServletName();

        // get the queue definition file
        String qDef = config.getInitParameter("qDef");
        // An empty or absent parameter falls back to a path under the web application root.
        if (qDef == null || qDef.equals(""))
            qDef = config.getServletContext().getRealPath("/queues.xml");
        logger.info("queue definition file lives at:" + qDef);

        // init the jobMatcher threads
        nThreads = 4;
        String pars = config.getInitParameter("nThreads");
        if (pars != null && !pars.equals(""))
            nThreads = Integer.parseInt(pars);
        logger.info("the number of worker threads: " + nThreads);
        threadPool = new ArrayList<ProcessRSS>();

        // get the directory for cached jobs
        jobQ = config.getInitParameter("jobQ");
        if (jobQ == null || jobQ.equals(""))
            jobQ = config.getServletContext().getRealPath("/jobs");
        logger.info("jobs live in:" + jobQ);

        // init client Q's
        dispatcher = new Dispatcher();
        try {
            // A failure here aborts init, since workers would have no queues to send results to.
            dispatcher.initQs(qDef, config.getServletContext().getRealPath("/Qs/"));
        } catch (Exception e) {
            logger.error("could not init client qs", e);
            throw new ServletException("could not init client qs");
        }

        // init the job scheduler
        scheduler = new Scheduler(jobQ);

        languageDefDir = config.getServletContext().getRealPath("/"+config.getInitParameter("languageDefDir"));
        logger.info("language definitions live in:" + languageDefDir);
        resourceURL=config.getInitParameter("resourceURL");
        if(resourceURL == null || resourceURL.equals("")) {
            //no timer necessary
            resourceURL=null;
            logger.warn("no resources specified, will NOT update automatically");
            try {
                initLanguages(languageDefDir);
            } catch (Exception e) {
                logger.error("could not init languages",e);
                throw new ServletException("could not init languages");
            }
            // Workers start only after the word lists load, so every LanguageMatch gets the full
            // language list.
            initProcesses();
        } else {
            logger.info("resource updates live at:" + resourceURL);
            resourceTimer = new Timer(true);
            TimerTask getResourceZip = new GetResourceZip();
            // Daemon timer that runs once at once and then every 86,400,000 ms (24 hours). Because
            // the first run is what loads the lists and starts the workers, posted jobs wait in
            // the scheduler until it finishes.
            resourceTimer.scheduleAtFixedRate(getResourceZip, 0, 24*60*60*1000);
        }
        // Started in both branches, so posted jobs are queued even before any worker exists.
        scheduler.start();
        logger.info("LanguageDetector Init succesful");
    }

    private void initProcesses() {
        for (int i = 0; i < nThreads; i += 1) {
            // Each worker gets its own LanguageMatch, because its counters are reset and filled
            // for every item.
            ProcessRSS processRSS = new ProcessRSS(servletName+":rss:" + i, scheduler, dispatcher, new LanguageMatch(languages));
            processRSS.start();
            threadPool.add(processRSS);
            logger.info("Started " + processRSS.getName());
        }
    }

    private void initLanguages(String languageDefDir) throws Exception {
        Hashtable map = new Hashtable();
        languages = new ArrayList<String>();
        File dir = new File(languageDefDir);
        // The position of a file in this array becomes its language index, so the order listFiles
        // returns fixes the numbering.
        File[] wordFileNames = dir.listFiles(new FileExtFilter(".def"));

        logger.info("found " + wordFileNames.length + " languages in " + languageDefDir);
        int language;
        for (language = 0; language < wordFileNames.length; language += 1) {
            // The name is the text before the first ".def", so "en.def" gives "en".
            int texti = wordFileNames[language].getName().indexOf(".def");
            String languageName = wordFileNames[language].getName().substring(0, texti);

            logger.info("reading words for " + languageName);
            languages.add(languageName);

            BufferedReader wordReader = new BufferedReader((new InputStreamReader(
                    new FileInputStream(wordFileNames[language]), "utf-8")));

            /* each word gets a weight that counts down from 200 with its line,
             * so earlier words weigh more; at most 200 words are read.
             * Each entry is: count, then (language, weight) pairs.
             */
            String line = wordReader.readLine();
            char freq=(char)200;
            while (line != null && freq>0) {
                // A word that appears twice in one file gets two entries for that language and
                // counts twice when matched.
                StringBuilder langlist = (StringBuilder) map.get(line);
                if (langlist == null) {
                    langlist = new StringBuilder();
                    langlist.append((char) 0);
                }
                langlist.append((char) language);
                langlist.append(freq);
                // Increments the entry count kept in the first char.
                char listlength = (char) (langlist.charAt(0) + 1);
                langlist.setCharAt(0, listlength);
                map.put(line, langlist);
                line = wordReader.readLine();
                freq-=1;
            }
            wordReader.close();
        }
        // The matcher receives the table only after all files have been read.
        matchWords.init(map);

        // Logs every word with its weight for each language, walking the whole table once per
        // language.
        for (language = 0; language < languages.size(); language += 1) {
            logger.info("words used for " + languages.get(language));
            Iterator it = map.keySet().iterator();
            while(it.hasNext()) {
                String word=(String) it.next();
                StringBuilder list= (StringBuilder) map.get(word);
                for(int i=0; i<list.charAt(0);++i) {
                    if(list.charAt(i*2+1)==language) {
                        logger.info(word+" : " +(int) list.charAt(i*2+2));
                    }
                }
            }
        }
    }

    /**
     * Needs a non-empty id that resolves to a path strictly inside jobQ; otherwise the response is
     * 400 and nothing is queued. The xml parameter is passed on as it is, even when absent.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String id = request.getParameter("id");
        String xml = request.getParameter("xml");

        if (id != null && !id.equals("") && isInsideJobQ(id)) {
            logger.info("received job for " + id);
            // The job is built under jobQ and queued, and a worker later takes it from
            // scheduler.next().
            CachedJob job = CachedJob.makeJob(jobQ, id, xml);
            scheduler.schedule(job);
            response.setStatus(200);
        } else
            response.setStatus(400);
    }

    private boolean isInsideJobQ(String id) throws IOException {
        // Canonical paths resolve ".." and links, so an id such as "../x" lands outside base and
        // is refused; an id that resolves to base itself is refused too.
        File base = new File(jobQ).getCanonicalFile();
        File target = new File(base, id).getCanonicalFile();
        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }

    private void stopProcesses() {
        // An error while stopping one worker is logged, and the remaining workers are still
        // stopped.
        for (int i = 0; i < threadPool.size(); i += 1) {
            try {
                ProcessRSS processRSS = threadPool.get(i);
                logger.info("stopping " + processRSS.getName());
                processRSS.end();
            } catch (Exception ex) {
                logger.warn("error stopping " + threadPool.get(i).getName(), ex);
            }
        }
        threadPool.clear();
    }

    public void destroy() {
        logger.info("LanguageDetector destroy");
        // The timer is cancelled first so that no further reload is scheduled while everything
        // shuts down.
        if (resourceTimer != null) {
            resourceTimer.cancel();
        }
        scheduler.destroy();
        dispatcher.destroy();
        stopProcesses();
        logger.info("LanguageDetector stopped");
    }

    /**
     * Downloads resourceURL as a zip that holds, for each language, a directory entry followed by
     * one file entry, and saves each file as <directory name>.def. Reading stops at the first
     * entry that is not a directory where one is expected. Even when the download fails, the lists
     * on disk are reloaded and the workers restarted.
     */
    private class GetResourceZip extends TimerTask {
        public void run() {
            //unzip the files
            //get zip and unzip resource update
            try (ZipInputStream zip = new ZipInputStream(new HTTPStream(resourceURL))) {
                ZipEntry entry=zip.getNextEntry();
                while(entry!=null && entry.isDirectory()) {
                    String dirName=entry.getName();
                    // Directory entry names end in "/", so "en/" becomes "en".
                    String langName=dirName.substring(0,dirName.length()-1); //remove trailing /
                    ZipEntry def=zip.getNextEntry();
                    if(!def.isDirectory()) {
                        File defFile=new File(languageDefDir + "/" + langName + ".def");
                        // refuse entries that would be written outside the definitions directory
                        if(!defFile.getCanonicalFile().getParentFile().equals(new File(languageDefDir).getCanonicalFile())) {
                            throw new IOException("invalid language entry: " + dirName);
                        }
                        // Written beside the list and renamed over it, so a failed copy leaves
                        // the old list.
                        File partFile=new File(defFile.getPath() + ".part");
                        try (FileOutputStream out=new FileOutputStream(partFile)) {
                            int size=16*1024;
                            byte[] buffer=new byte[size];
                            // Copies until read returns -1 at the end of the current entry.
                            int i=zip.read(buffer,0,size);
                            while(i>=0) {
                                out.write(buffer,0,i);
                                i=zip.read(buffer,0,size);
                            }
                            out.flush();
                        }
                        Files.move(partFile.toPath(), defFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        zip.closeEntry();
                        entry=zip.getNextEntry();
                    } else {
                        entry=def;
                    }
                }
            }catch(Exception e){
              logger.error("could not produce language resource definitions",e);
            }

            //re-init the matchWords
            try{
                // Old workers are stopped before the table is rebuilt, and new ones are started
                // with the new language list.
                stopProcesses();
                initLanguages(languageDefDir);
                initProcesses();
            }catch (Exception e){
               logger.error("could not init languages",e);
            }

        }
    }
}
