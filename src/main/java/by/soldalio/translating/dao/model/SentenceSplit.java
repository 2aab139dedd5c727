/*
 * Describes one piece of a sentence: its word text, its position number, media ids, a comment and
 * a type. The type is stored as the name of a SplitType constant in typeStr, and getSplitType and
 * setSplitType convert between that text and the enum. Nothing in the class checks values, so a
 * bad type string only shows up when it is read back.
 */
package by.soldalio.translating.dao.model;

import by.soldalio.translating.model.SplitType;

public class SentenceSplit {

    private Long id;
    private Long engServerId;
    private String word;
    private Integer numberPosition;
    private Long mp3Id;
    private Long imageId;
    private String comment;
    /**
     * Must equal a SplitType constant name for getSplitType to work, and may be null after the
     * short constructors.
     */
    private String typeStr;

    public SentenceSplit() {

    }

    public SentenceSplit(Long id) {
        this.id = id;
    }

    /**
     * Stores typeStr without checking it, so an invalid name is accepted here and only fails
     * later, in getSplitType.
     */
    public SentenceSplit(Long id, Long engServerId, String word, Integer numberPosition, Long mp3Id, Long imageId, String comment, String typeStr) {
        this.id = id;
        this.engServerId = engServerId;
        this.word = word;
        this.numberPosition = numberPosition;
        this.mp3Id = mp3Id;
        this.imageId = imageId;
        this.comment = comment;
        this.typeStr = typeStr;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEngServerId() {
        return engServerId;
    }

    public void setEngServerId(Long engServerId) {
        this.engServerId = engServerId;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public Integer getNumberPosition() {
        return numberPosition;
    }

    public void setNumberPosition(Integer numberPosition) {
        this.numberPosition = numberPosition;
    }

    public Long getMp3Id() {
        return mp3Id;
    }

    public void setMp3Id(Long mp3Id) {
        this.mp3Id = mp3Id;
    }

    public Long getImageId() {
        return imageId;
    }

    public void setImageId(Long imageId) {
        this.imageId = imageId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTypeStr() {
        return typeStr;
    }

    public void setTypeStr(String typeStr) {
        this.typeStr = typeStr;
    }


    /*************************************************************************************************************
     *    Other Method
     ************************************************************************************************************/
    public SplitType getSplitType() {
        // Throws IllegalArgumentException for an unknown name and NullPointerException when
        // typeStr is null.
        return SplitType.valueOf(typeStr);
    }

    public void setSplitType(SplitType type) {
        // A null type throws NullPointerException at name(), and typeStr is left unchanged.
        this.typeStr = type.name();
    }
}
