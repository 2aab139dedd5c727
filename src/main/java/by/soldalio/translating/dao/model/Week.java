/*
 * Holds one week record: status text, number, server id, name, exercise counts, a time value, a
 * purchase flag and its lessons. The status is stored as a Status constant name and converted with
 * getStatus and setStatus. updTime only moves time forward. Lessons are attached separately and no
 * constructor sets them.
 */
package by.soldalio.translating.dao.model;

import java.util.List;

public class Week {

    private Long id;
    /**
     * Holds a Status constant name, one of the five values of the nested enum, when set through
     * setStatus.
     */
    private String statusStr;
    private Integer weekNumber;
    private Integer serverId;
    private String name;
    private String statusDescription;
    private Long allExerciseCount;
    private Long completeExerciseCount;
    private Long time;
    private Boolean buy;

    /**
     * getStatus can parse only these five names, so renaming a constant breaks rows that were
     * saved under the old name.
     */
    public static enum Status {
        NO_BUY,
        NOT_LOADED,
        LOADING,
        LOADING_PROGRESS,
        PENDING
    }

    /**
     * Stays null until setLessons is called, because no constructor sets it.
     */
    private List<Lesson> mLessons;

    public Week() {

    }

    public Week(Long id) {
        this.id = id;

    }

    public Week(Long id, String statusStr, Integer weekNumber, Integer serverId, String name, String statusDescription, Long allExerciseCount, Long completeExerciseCount, Long time, Boolean buy) {
        this.id = id;
        this.statusStr = statusStr;
        this.weekNumber = weekNumber;
        this.serverId = serverId;
        this.name = name;
        this.statusDescription = statusDescription;
        this.allExerciseCount = allExerciseCount;
        this.completeExerciseCount = completeExerciseCount;
        this.time = time;
        this.buy = buy;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStatusStr() {
        return statusStr;
    }

    public void setStatusStr(String statusStr) {
        this.statusStr = statusStr;
    }

    public Integer getWeekNumber() {
        return weekNumber;
    }

    public void setWeekNumber(Integer weekNumber) {
        this.weekNumber = weekNumber;
    }

    public Integer getServerId() {
        return serverId;
    }

    public void setServerId(Integer serverId) {
        this.serverId = serverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public Long getAllExerciseCount() {
        return allExerciseCount;
    }

    public void setAllExerciseCount(Long allExerciseCount) {
        this.allExerciseCount = allExerciseCount;
    }

    public Long getCompleteExerciseCount() {
        return completeExerciseCount;
    }

    public void setCompleteExerciseCount(Long completeExerciseCount) {
        this.completeExerciseCount = completeExerciseCount;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Boolean getBuy() {
        return buy;
    }

    public void setBuy(Boolean buy) {
        this.buy = buy;
    }

    /**
     * Обновление времени, только если новое значение больше текущего
     *
     * @param newTime
     */
    public void updTime(Long newTime) {
        // Both values are unboxed, so a null time or a null newTime throws NullPointerException,
        // and time must be set before the first call. Example: with time 100, newTime 150 stores
        // 150, while 80 or 100 leaves it at 100.
        if (this.time >= newTime)
            return;
        else
            setTime(newTime);
    }

    /*************************************************************************************************************
     *    Other Method
     ************************************************************************************************************/
    public Status getStatus() {
        // Throws IllegalArgumentException for a status string outside the enum and
        // NullPointerException when it is null.
        return Status.valueOf(this.statusStr);
    }

    public void setStatus(Status status) {
        // A null status throws NullPointerException, and statusStr keeps its old value.
        this.statusStr = status.name();
    }

    public List<Lesson> getLessons() {
        return mLessons;
    }

    public void setLessons(List<Lesson> mLessons) {
        this.mLessons = mLessons;
    }
}
