package it.jrc.matcher;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the known words of a text. One shared instance per name.
 */
public class MatchWords {
    private static final HashMap<String, MatchWords> instances = new HashMap<String, MatchWords>();
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

    /**
     * cList and the index from word to its entry's position, replaced together by init().
     */
    private static class Table {
        char[] cList;
        HashMap<String, Integer> index;
    }

    private volatile Table table;

    public static synchronized MatchWords getInstance(String name) {
        MatchWords instance = instances.get(name);
        if (instance == null) {
            instance = new MatchWords();
            instances.put(name, instance);
        }
        return instance;
    }

    /**
     * Lays the map of word to char list into one cList. Each entry is the offset of the next
     * entry (two chars, high then low), the word's length, and then the word's chars as given.
     */
    public void init(Hashtable map) {
        StringBuilder cList = new StringBuilder();
        Table newTable = new Table();
        newTable.index = new HashMap<String, Integer>();
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String word = (String) entry.getKey();
            CharSequence chars = (CharSequence) entry.getValue();
            int pos = cList.length();
            int next = pos + 3 + chars.length();
            newTable.index.put(word, pos);
            cList.append((char) (next >>> 16)).append((char) next).append((char) word.length());
            cList.append(chars);
        }
        newTable.cList = cList.toString().toCharArray();
        table = newTable;
    }

    /**
     * Calls result.addMatch for every occurrence of a known word, words being runs of letters
     * and digits, lowercased; then result.setWordCount with the number of words in the text.
     */
    public void match(String text, MatchResult result) {
        Table t = table;
        HashMap<String, Integer> counts = new HashMap<String, Integer>();
        int words = 0;
        Matcher m = WORD.matcher(text);
        while (m.find()) {
            String word = m.group().toLowerCase();
            words += 1;
            Integer pos = t.index.get(word);
            if (pos != null) {
                int count = counts.containsKey(word) ? counts.get(word) + 1 : 1;
                counts.put(word, count);
                result.addMatch(t.cList, pos, word, count, words);
            }
        }
        result.setWordCount(words);
    }
}
