package com.fennovo.bubble.breaker.model;

/**
 * A bubble of one colour type at a cell. Equality stays Bubble's, by cell only, so a reused
 * instance moved with setRowNo and setColNo finds a moving bubble in a hash set.
 */
public class BubbleState extends Bubble {

    public int type;

    public BubbleState(int rowNo, int colNo) {
        super(rowNo, colNo);
    }

    public BubbleState(int rowNo, int colNo, int type) {
        super(rowNo, colNo);
        this.type = type;
    }

    public void setRowNo(int rowNo) {
        this.rowNo = rowNo;
    }

    public void setColNo(int colNo) {
        this.colNo = colNo;
    }
}
