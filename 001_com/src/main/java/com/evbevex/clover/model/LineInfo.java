package com.evbevex.clover.model;

/**
 * One coverage entry of a source line: a method entry, a statement or a conditional.
 * The line number is 0-based.
 */
public class LineInfo {
    private int num;
    private int col;
    private String type;
    private int count;
    private int trueCount;
    private int falseCount;

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    /** "method", "stmt" or "cond". */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getTrueCount() {
        return trueCount;
    }

    public void setTrueCount(int trueCount) {
        this.trueCount = trueCount;
    }

    public int getFalseCount() {
        return falseCount;
    }

    public void setFalseCount(int falseCount) {
        this.falseCount = falseCount;
    }
}
