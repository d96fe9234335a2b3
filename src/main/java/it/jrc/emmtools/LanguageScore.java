/*
 * Pairs a language name with its score; compareTo puts higher scores first, so sorting gives
 * descending order.
 */
package it.jrc.emmtools;

public class LanguageScore implements Comparable {
    public String language;
    public double score;

    public int compareTo(Object aLanguageScore) {
        double s = ((LanguageScore) aLanguageScore).score;
        if (s > score)
            return 1;
        else if (s < score)
            return -1;
        else
            return 0;
    }
}
