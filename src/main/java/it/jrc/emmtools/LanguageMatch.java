/*
 * Accumulates, for one text at a time, how many matched words point at each language and the
 * summed weight of those words, and turns the totals into percentage scores or a single language.
 * After init resets the counters, a matcher calls addMatch once for each matched word; getScores
 * or getLanguage then read the totals. An instance holds the state of one text, so each thread
 * needs its own.
 */
package it.jrc.emmtools;

import it.jrc.matcher.MatchResult;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class LanguageMatch implements MatchResult {
    private static Logger logger = Logger.getLogger("it.jrc.emmtools.LanguageMatch");
    private int wordCount;
    /**
     * Shared list from the detector: index i here is language index i in the word table.
     */
    private ArrayList<String> languages;
    private int[] count;
    private int[] score;
    private int total;
    /**
     * Sum, over matched words, of the highest weight any language gives each word; it is the
     * denominator for percentages.
     */
    private int potentialMaxScore;

    public LanguageMatch(ArrayList<String> languages) {
        this.languages = languages;
    }

    /**
     * Must run before each text, since it allocates the arrays, sized to the language list, that
     * addMatch indexes.
     */
    public void init() {
        int i = languages.size();
        count = new int[i];
        for (int j = 0; j < count.length; ++j) {
            count[j] = 0;
        }
        score = new int[i];
        for (int j = 0; j < score.length; ++j) {
            score[j] = 0;
        }
        total = 0;
        potentialMaxScore = 0;
    }

    public void addMatch(char[] cList, int pos, String aWord, int aCount, int aScore) {
        // Reads a count at pos+3 followed by that many (language, weight) char pairs, the layout
        // the detector builds. With pairs (0,200) and (2,198), languages 0 and 2 each gain one
        // count, their scores grow by 200 and 198, and potentialMaxScore grows by 200.
        int i=pos+3; //startpos + length of word
        int len = cList[i];
        int ms=-1;
        for(int j=0; j<len; ++j) {
            ++i;
            int lang=cList[i];
            ++i;
            int sc=cList[i];
            if(sc>ms) {
                ms=sc;
            }
            count[lang]++;
            score[lang]+=sc;
        }
        potentialMaxScore+=ms;
        ++total;
    }

    public void setWordCount(int aWordCount) {
        wordCount = aWordCount;
    }

    public LanguageScore[] getScores() {
        LanguageScore[] languageScores = new LanguageScore[languages.size()];
        for (int i = 0; i < languages.size(); ++i) {
            languageScores[i] = new LanguageScore();
            languageScores[i].language = languages.get(i);
            // A language that matched every word with that word's top weight gets 100. A language
            // with no match gets 0, which also avoids a division when nothing matched.
            if (count[i] > 0) {
                languageScores[i].score = (score[i] * 100.0) / potentialMaxScore;
            } else {
                languageScores[i].score = 0;
            }
        }
        // Sorted highest first by LanguageScore.compareTo.
        Arrays.sort(languageScores);
        return languageScores;
    }

    public String getLanguage(String language) {
        String hitLang = null;
        if (wordCount == 0) {
            logger.error("no words matched.");
            return null;
        }
        double s = (total * 1.0) / wordCount;
        int maxScore = 0;
        int maxScore1 = 0;
        int maxScore2 = 0;
        int totalScore=0;
        // At least five matched words are needed before any language is chosen.
        if (total >= 5) {
            int maxIndex = -1;
            for (int l = 0; l < languages.size(); l++) {
                totalScore+=score[l];
                if(score[l]>maxScore) {
                    maxScore2=maxScore1;
                    maxScore1=maxScore;
                    maxScore=score[l];
                    maxIndex=l;
                } else if(score[l]>maxScore1) {
                    maxScore2=maxScore1;
                    maxScore1=score[l];
                } else if(score[l]>maxScore2) {
                    maxScore2=score[l];
                }
            }
            // The leader must beat the runner-up by more than a tenth of the top three scores
            // combined, in integer arithmetic. With 1000, 700 and 300: 1000 - 200 = 800 > 700, so
            // the leader wins; with 1000, 800 and 200 it does not, and null is returned.
            if((maxScore-(maxScore+maxScore1+maxScore2)/10)>maxScore1){
                hitLang=languages.get(maxIndex);
            }
        }
        // Details are logged only when the result is null or differs from the expected language.
        if (hitLang == null || !hitLang.equals(language)) {
            logger.info("total hits: " + total + " words: " + wordCount + " s: " + s);
            logger.info("total score: " +totalScore+ " potential Max: " + potentialMaxScore + " maxScore: " + maxScore + " max1: "+maxScore1 + " max2: "+maxScore2);
            for (int l = 0; l < languages.size(); l++) {
                if (count[l] > 0) {
                    logger.info(languages.get(l) + " count: " + count[l] + "(" + (count[l] * 1.0 / total) + ")" + " score: "+score[l] + "("+ (score[l]*100.0/potentialMaxScore) + ")" );
                }
            }
        }
        return hitLang;
    }

}
