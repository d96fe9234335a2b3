/*
 * Runs a worker thread that takes cached RSS jobs from the scheduler, matches each item's text
 * against the word lists, and moves items whose detected language differs from their stated one
 * into per-language feeds. The original feed, minus the moved items, is sent first, then one feed
 * per detected language, all through the dispatcher. The job is deleted only after every send. A
 * null job from the scheduler ends the thread, and end() asks it to stop.
 */
package it.jrc.emmtools;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.matcher.MatchWords;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ProcessRSS extends Thread {
    /**
     * Static and assigned by each constructor, so every worker uses the values passed to the
     * latest one.
     */
    private static Scheduler scheduler;
    private static Dispatcher dispatcher;
    private RSSParser rssParser;
    private Logger logger = null;
    private boolean bRunning;
    private MatchWords matcher;
    private LanguageMatch matchResult;


    public ProcessRSS(String name, Scheduler scheduler,
                      Dispatcher dispatcher, LanguageMatch matchResult) {
        super(name);
        logger = Logger.getLogger(name);
        rssParser = new RSSParser();
        this.scheduler = scheduler;
        this.dispatcher = dispatcher;
        // Taken under the same name that the detector fills with its word table.
        matcher= MatchWords.getInstance("LanguageDetector");
        this.matchResult= matchResult;
        bRunning = true;
    }

    public void run() {
        while (bRunning) {
            CachedJob job = scheduler.next();
            // A null job means the scheduler has nothing more to hand out, and the loop ends.
            bRunning = job != null;
            if (bRunning) {
                try {
                    RSS rss = rssParser.parse(job.getReader());
                    logger.info("processing job " + job.getId() + " language=" + rss.getLanguage());
                    HashMap h = new HashMap();
                    RSSItem item;
                    LanguageScore[] scores;
                    Vector<RSSItem> items = rss.getItems();
                    for (Iterator<RSSItem> it = items.iterator(); it.hasNext();) {
                        item = it.next();

                        // Counters are reset for each item, so each item is judged only on its own
                        // title and text.
                        matchResult.init();
                        matcher.match(item.getTitle() + item.getText(), matchResult);
                        scores = matchResult.getScores();
                        String language = item.getLanguage();
                        // Scores are sorted highest first, so a top score of zero means no listed
                        // word matched.
                        if (scores[0].score==0) {
                            logger.info("could not detect language for " + item.getTitle() + "(" + item.getGuid() + ")");
                        } else if (scores[0].score > 90 && !scores[0].language.equals(language)) {
                            String testlanguage=scores[0].language;
                            // A detected language in the same group as the stated one leaves the
                            // item in the original feed unchanged.
                            if((testlanguage.equals("mo")||testlanguage.equals("ro"))&&(language.equals("mo")||language.equals("ro"))){
                                //ignore
                            }else if(
                                    (testlanguage.equals("hr")||testlanguage.equals("sr")||testlanguage.equals("bs"))&&
                                    (language.equals("hr")||language.equals("sr")||language.equals("bs"))
                            ){
                                //ignore
                            }else if(
                                    (testlanguage.equals("uk")||testlanguage.equals("ru")||testlanguage.equals("be"))&&
                                    (language.equals("uk")||language.equals("ru")||language.equals("be"))
                            ){
                                //ignore
                            } else {
                                //default language did not match
                                // so temporarily store
                                logger.info("language "+testlanguage+" found instead of "+language+" for " + item.getTitle() + "(" + item.getGuid() + ")");
                                // Removing through the iterator keeps the loop valid while the
                                // item leaves the original feed.
                                it.remove();
                                item.setLanguage(testlanguage);
                                Vector<RSSItem> langItems=(Vector<RSSItem>)h.get(testlanguage);
                                if(langItems==null){
                                    langItems=new Vector<RSSItem>();
                                    h.put(testlanguage, langItems);
                                }
                                langItems.add(item);
                            }
                        }
                    }
                    // The original feed is sent before the loop below reuses the same rss object
                    // for other languages and items; in the reverse order it would be sent with
                    // the wrong content.
                    if (rss.getItems().size() > 0) {
                        logger.info("found " + rss.getItems().size() + " for " + rss.getLanguage());
                        dispatcher.send(rss.getGuid(), rss.toString());
                    }
                    for(Iterator<String> it = h.keySet().iterator();it.hasNext();) {
                        String language=it.next();
                        // The same feed object and guid carry each language's items in turn, and
                        // each version is serialised before the next change.
                        rss.setLanguage(language);
                        rss.setItems((Vector<RSSItem>)h.get(language));
                        logger.info("found " + rss.getItems().size() + " for " + rss.getLanguage());
                        dispatcher.send(rss.getGuid(), rss.toString());
                    }
                    // Reached only when every send succeeded; after an exception the job is logged
                    // and not deleted.
                    job.delete();
                } catch (Exception e) {
                    logger.error("error processing RSS for "+job.getId(), e);
                }
            }
        }
        logger.info(getName() + " is terminating");
    }

    public void end() {
        // Clearing the flag stops the loop after the current job, and the interrupt is sent in
        // case the thread is waiting.
        bRunning = false;
        interrupt();
        matcher=null;
    }

}
