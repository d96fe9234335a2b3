package it.jrc.matcher;

/**
 * Receives what MatchWords finds in one text.
 */
public interface MatchResult {

    /**
     * Called for each occurrence of a known word. The word's entry starts at pos in cList: three
     * header chars, then the chars the word was given in init(). aCount is how many times the
     * word has occurred in the text so far, aScore its position among the text's words.
     */
    void addMatch(char[] cList, int pos, String aWord, int aCount, int aScore);

    /**
     * Called once a text is done, with the number of its words.
     */
    void setWordCount(int aWordCount);
}
