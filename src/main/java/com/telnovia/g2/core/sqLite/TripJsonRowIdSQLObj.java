package com.telnovia.g2.core.sqLite;

/**
 * The last stored trip: its row id and its TripJson.
 */
public class TripJsonRowIdSQLObj {

	private int rowId;
	private String tripJson;

	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public String getTripJson() {
		return tripJson;
	}

	public void setTripJson(String tripJson) {
		this.tripJson = tripJson;
	}
}
