/*
 * Value object for a board position given as a row and column, with equality, hashing and copying
 * based only on those two fields.
 */
package com.fennovo.bubble.breaker.model;

public class Bubble {
    public int rowNo;
    public int colNo;

    public Bubble(int rowNo, int colNo) {
        this.rowNo = rowNo;
        this.colNo = colNo;
    }

    /**
     * Mixes column first, then row: row 2, column 3 gives 31 * (31 + 3) + 2 = 1056.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + colNo;
        result = prime * result + rowNo;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so a subclass instance never equals a plain Bubble.
        if (getClass() != obj.getClass())
            return false;
        Bubble other = (Bubble) obj;
        if (colNo != other.colNo)
            return false;
        if (rowNo != other.rowNo)
            return false;
        return true;
    }

    @Override
    public Bubble clone() {
        return new Bubble(rowNo, colNo);
    }

    @Override
    public String toString() {
        return "Bubble [colNo=" + colNo + ", rowNo=" + rowNo + "]";
    }
}
