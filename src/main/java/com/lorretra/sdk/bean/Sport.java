/*
 * Holds step-count data: the step, mileage and calorie totals, a date in two forms, two history
 * counters and three sport fields. Objects are filled either through the three-value constructor
 * or through the empty constructor followed by setters. No value is validated, and no field is
 * derived from another.
 */
package com.lorretra.sdk.bean;

import java.util.Date;

/**
 * 计步实体
 */
public class Sport {


    private int step;
    private int mileage;
    private int calorie;
    /**
     * The Date and the String day are stored separately, so setting one never updates the other.
     */
    private Date stepDate;
    private String stepDay;
    private int hisLength;
    private int hisNum;

    private int sportType;
    private int sportTime;
    private int sportMode;

    /**
     * Leaves every int at zero and both date fields null until the setters fill them.
     */
    public Sport() {
    }

    /**
     * Sets only the three totals; the history counters, sport fields and dates keep their defaults
     * of zero or null.
     */
    public Sport(int step, int mileage, int calorie) {
        this.step = step;
        this.mileage = mileage;
        this.calorie = calorie;
    }

    public int getCalorie() {
        return calorie;
    }

    public int getHisLength() {
        return hisLength;
    }

    public int getHisNum() {
        return hisNum;
    }

    public int getMileage() {
        return mileage;
    }

    public int getSportMode() {
        return sportMode;
    }

    public int getSportTime() {
        return sportTime;
    }

    public int getSportType() {
        return sportType;
    }

    public int getStep() {
        return step;
    }

    public Date getStepDate() {
        return stepDate;
    }

    public String getStepDay() {
        return stepDay;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public void setHisLength(int hisLength) {
        this.hisLength = hisLength;
    }

    public void setHisNum(int hisNum) {
        this.hisNum = hisNum;
    }

    public void setMileage(int mileage) {
        this.mileage = mileage;
    }

    public void setSportMode(int sportMode) {
        this.sportMode = sportMode;
    }

    public void setSportTime(int sportTime) {
        this.sportTime = sportTime;
    }

    public void setSportType(int sportType) {
        this.sportType = sportType;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setStepDate(Date stepDate) {
        this.stepDate = stepDate;
    }

    public void setStepDay(String stepDay) {
        this.stepDay = stepDay;
    }

    /**
     * Prints the totals, both date forms and the history counters, but leaves out sportType,
     * sportTime and sportMode.
     */
    @Override
    public String toString() {
        return "Sport{" +
                "step=" + step +
                ", mileage=" + mileage +
                ", calorie=" + calorie +
                ", stepDate=" + stepDate +
                ", stepDay='" + stepDay + '\'' +
                ", hisLength=" + hisLength +
                ", hisNum=" + hisNum +
                '}';
    }
}
