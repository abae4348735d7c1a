package com.jaltatia.weather.data.TWC.model;

/**
 * Mutable holder with identity equality. Nothing here checks that dayIndex, rank or count are
 * non-negative or within any range.
 */
public class TimeSlot {
    private int count;
    private int dayIndex;
    private int rank;
    private long startTime;

    public long getStartTime() {
        return this.startTime;
    }

    public void setDayIndex(int dayIndex) {
        this.dayIndex = dayIndex;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getDayIndex() {
        return this.dayIndex;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return this.rank;
    }
}
