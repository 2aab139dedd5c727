/*
 * Data holder for one English sentence: Long identifiers, its text value, a conformity number,
 * media ids and an optional list of SentenceSplit parts. No method checks or derives a value.
 * Every field is read and written through plain getters and setters.
 */
package by.soldalio.translating.dao.model;

import java.util.List;

public class SentenceEng {

    private Long id;
    private Long serverId;
    private String serverId2;
    private Long rusId;
    private String value;
    private Long conformity;
    private Long mp3Id;
    private Long imageId;

    /**
     * No constructor fills this list, so getSplits returns null until setSplits is called.
     */
    private List<SentenceSplit> mSplits;

    public SentenceEng() {

    }

    public SentenceEng(Long id) {
        this.id = id;
    }

    /**
     * The full constructor sets only the scalar columns. The splits have to be attached afterwards
     * with setSplits.
     */
    public SentenceEng(Long id, Long serverId, String serverId2, Long rusId, String value, Long conformity, Long mp3Id, Long imageId) {
        this.id = id;
        this.serverId = serverId;
        this.serverId2 = serverId2;
        this.rusId = rusId;
        this.value = value;
        this.conformity = conformity;
        this.mp3Id = mp3Id;
        this.imageId = imageId;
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

    public String getServerId2() {
        return serverId2;
    }

    public void setServerId2(String serverId2) {
        this.serverId2 = serverId2;
    }

    public Long getRusId() {
        return rusId;
    }

    public void setRusId(Long rusId) {
        this.rusId = rusId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getConformity() {
        return conformity;
    }

    public void setConformity(Long conformity) {
        this.conformity = conformity;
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

    public List<SentenceSplit> getSplits() {
        return mSplits;
    }


    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show through
     * getSplits.
     */
    public void setSplits(List<SentenceSplit> mSplits) {
        this.mSplits = mSplits;
    }
}
