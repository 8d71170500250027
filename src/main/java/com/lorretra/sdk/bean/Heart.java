/*
 * Holds one heart-rate record whose five values are all set together by the constructor. Each
 * value can later be read or replaced through its own getter and setter, with no checking or
 * conversion.
 */
package com.lorretra.sdk.bean;

/**
 * 心率实体
 */
public class Heart {
    private int hrLength;
    private int hrNum;
    /**
     * Kept exactly as the string passed in; no date format is parsed or enforced.
     */
    private String hrDate;
    private int hrType;
    private int hrRate;

    public Heart(int hrLength, int hrNum, String hrDate, int hrType, int hrRate) {
        this.hrLength = hrLength;
        this.hrNum = hrNum;
        this.hrDate = hrDate;
        this.hrType = hrType;
        this.hrRate = hrRate;
    }

    public String getHrDate() {
        return hrDate;
    }

    public int getHrLength() {
        return hrLength;
    }

    public int getHrRate() {
        return hrRate;
    }

    public int getHrType() {
        return hrType;
    }

    public int getHrNum() {
        return hrNum;
    }

    public void setHrDate(String hrDate) {
        this.hrDate = hrDate;
    }

    public void setHrLength(int hrLength) {
        this.hrLength = hrLength;
    }

    public void setHrRate(int hrRate) {
        this.hrRate = hrRate;
    }

    public void setHrType(int hrType) {
        this.hrType = hrType;
    }

    public void setHrNum(int hrNum) {
        this.hrNum = hrNum;
    }


}
