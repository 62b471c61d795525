package com.melvodor.nakamap.sdk;

/** One row of a list: its data and its state (for a contact row, whether it is selected). */
public class RowItem {
    public Object data;
    public Object state;

    public RowItem(Object data, Object state) {
        this.data = data;
        this.state = state;
    }
}
