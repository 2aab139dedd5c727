/*
 * Holds one exercise entry: a local id, a server id, a completion flag and a source type kept as a
 * string. Typed accessors turn that string into a ValueTypeSource constant and back. Attaching a
 * VocabWord or a SentenceRus also copies that object's server id and sets the type (EXAMPLE or
 * SENTENCE), so the attached item and the stored type stay in step.
 */
package by.soldalio.translating.dao.model;

import by.soldalio.translating.model.ValueTypeSource;

public class NotCompleteExercise {

    private Long id;
    private Long serverId;
    /**
     * Holds the name of a ValueTypeSource constant, so it can be stored as plain text and read
     * back through getValueTypeSource.
     */
    private String valueTypeStr;
    private Long exerciseValueId;
    private Boolean complete;

    private VocabWord mVocabWord;
    private SentenceRus mSentenceRus;

    public NotCompleteExercise() {

    }

    public NotCompleteExercise(Long id) {
        this.id = id;
    }

    public NotCompleteExercise(Long id, Long serverId, String valueTypeStr, Long exerciseValueId, Boolean complete) {
        this.id = id;
        this.serverId = serverId;
        this.valueTypeStr = valueTypeStr;
        this.exerciseValueId = exerciseValueId;
        this.complete = complete;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public String getValueTypeStr() {
        return valueTypeStr;
    }

    public void setValueTypeStr(String valueTypeStr) {
        this.valueTypeStr = valueTypeStr;
    }

    public Long getExerciseValueId() {
        return exerciseValueId;
    }

    public void setExerciseValueId(Long exerciseValueId) {
        this.exerciseValueId = exerciseValueId;
    }

    public Boolean getComplete() {
        return complete;
    }

    public void setComplete(Boolean complete) {
        this.complete = complete;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not an exact constant
     * name, and NullPointerException if it is null, as it is after the no-argument constructor.
     */
    public ValueTypeSource getValueTypeSource() {
        return ValueTypeSource.valueOf(this.valueTypeStr);
    }

    /**
     * Описание источника вопроса
     *
     * @param source
     */
    public void setValueTypeSource(ValueTypeSource source) {
        this.valueTypeStr = source.name();
    }

    public VocabWord getVocabWord() {
        return mVocabWord;
    }

    /**
     * Overwrites serverId and the type, so whichever of setVocabWord and setSentenceRus runs last
     * decides them, while the other reference stays set. A null word is stored first and then
     * fails with NullPointerException at getServerId.
     */
    public void setVocabWord(VocabWord mVocabWord) {
        this.mVocabWord = mVocabWord;
        this.serverId = mVocabWord.getServerId();
        setValueTypeSource(ValueTypeSource.EXAMPLE);
    }

    public SentenceRus getSentenceRus() {
        return mSentenceRus;
    }

    /**
     * Same pattern as setVocabWord, but the type becomes SENTENCE and serverId comes from the
     * sentence.
     */
    public void setSentenceRus(SentenceRus mSentenceRus) {
        this.mSentenceRus = mSentenceRus;
        this.serverId = mSentenceRus.getServerId();
        setValueTypeSource(ValueTypeSource.SENTENCE);
    }
}
