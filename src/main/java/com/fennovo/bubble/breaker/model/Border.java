package com.fennovo.bubble.breaker.model;

import java.io.Serializable;

/**
 * One side of a selected cell, drawn as a line around the selection. Equal when row, column and
 * direction are equal. Changing a border while it is in a hash set makes it unfindable.
 */
public class Border implements Serializable {

    private static final long serialVersionUID = -2370817043571651802L;

    private int rowNo;
    private int colNo;
    private Direction direction;

    public Border(int rowNo, int colNo, Direction direction) {
        this.rowNo = rowNo;
        this.colNo = colNo;
        this.direction = direction;
    }

    public void setRowNo(int rowNo) {
        this.rowNo = rowNo;
    }

    public void setColNo(int colNo) {
        this.colNo = colNo;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + colNo;
        result = prime * result + rowNo;
        result = prime * result + ((direction == null) ? 0 : direction.ordinal() + 1);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Border other = (Border) obj;
        return colNo == other.colNo && rowNo == other.rowNo && direction == other.direction;
    }

    @Override
    public String toString() {
        return "Border [rowNo=" + rowNo + ", colNo=" + colNo + ", direction=" + direction + "]";
    }
}
