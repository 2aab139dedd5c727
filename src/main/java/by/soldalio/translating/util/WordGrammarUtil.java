/*
 * Keeps one shared pair of values, a long correctVariant and an int contCor, in a lazily created
 * singleton. Every caller of getInstance reads and writes the same state, and iniDefault puts the
 * values back to 1 and 0.
 */
package by.soldalio.translating.util;

public class WordGrammarUtil {
    private static WordGrammarUtil instance;

    private long correctVariant = 1l;
    private int contCor = 0;

    private WordGrammarUtil(int contCor, long correctVariant) {
        this.contCor = contCor;
        this.correctVariant = correctVariant;
    }

    public static synchronized WordGrammarUtil getInstance() {
        if (instance == null) {
            synchronized (WordGrammarUtil.class) {
                if (instance == null)
                    instance = new WordGrammarUtil(0, 1l);
            }
        }
        return instance;
    }

    /**
     * Uses the same values getInstance passes to the constructor, so a reset matches a freshly
     * created instance.
     */
    public void iniDefault() {
        setCorrectVariant(1L);
        setContCor(0);
    }

    public long getCorrectVariant() {
        return correctVariant;
    }

    public void setCorrectVariant(long correctVariant) {
        this.correctVariant = correctVariant;
    }

    public int getContCor() {
        return contCor;
    }

    public void setContCor(int contCor) {
        this.contCor = contCor;
    }
}
