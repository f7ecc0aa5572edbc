/*
 * Turns a JSON table payload into headers, string cells, column alignments, a message, a sum flag
 * and optional sub-header rows. toPrintData then converts the table into a Response whose Grid is
 * ready for printing. In that grid, sub-header rows are inserted before their data row, the last
 * row can be marked as a sum row, and cells starting with "-" are painted red.
 */
package com.example.ZxswDroidAlpha.data;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SheetTable {
	/**
	 * Data rows only, without the header row. cells[r][c] has exactly as many columns as headers.
	 */
	String[][] cells;
	private String[] headers;
	private int[] alignments;
	private String message;
	private boolean hasSum;
	/**
	 * Keyed by the data-row index that the sub-header row must precede.
	 */
	private Map<Integer, String[]> subHeaders;

	/**
	 * If the text is not valid JSON, the exception is only printed. The table then stays empty,
	 * and both row and column counts report -1.
	 */
	public SheetTable(String json) {
		JSONTokener jsonParser = new JSONTokener(json);
		try {
			JSONObject jObj = (JSONObject) jsonParser.nextValue();
			parse(jObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public SheetTable(JSONObject jObj) {
		parse(jObj);
	}

	/**
	 * Any JSONException stops parsing silently. Fields assigned before the failure keep their
	 * values: cells and headers come first, then subHeaders and alignments, and message and hasSum
	 * are set last.
	 */
	private void parse(JSONObject jObj) {
		try {
			JSONArray jDt = jObj.isNull("dt") ? null : jObj.getJSONArray("dt");
			JSONArray jAln = jObj.isNull("aln") ? null : jObj.getJSONArray("aln");
			String msg = jObj.isNull("msg") ? null : jObj.getString("msg");
			// "withSum" is an integer flag, where any nonzero value means the last data row is a
			// sum.
			boolean withSum = jObj.isNull("withSum") ? false :(jObj.getInt("withSum") != 0);
			JSONArray jEx = jObj.isNull("headerEx") ? null : jObj.getJSONArray("headerEx");

			String[][] values = null;
			String[] headers = null;
			if (jDt != null) {
				// the first row holds the column headers, the rest are data rows
				int rows = jDt.length() - 1;
				if (rows >= 0) {
					values = new String[rows][];
					JSONArray jr;
					jr = jDt.getJSONArray(0);
					headers = new String[jr.length()];
					for (int c = 0; c < headers.length; c += 1)
						headers[c] = jr.getString(c);
					for (int r = 0; r < rows; r += 1) {
						// Each row is sized by the header count. Extra cells in the JSON row are
						// ignored, and a shorter row throws JSONException.
						values[r] = new String[headers.length];
						jr = jDt.getJSONArray(r + 1);
						for (int c = 0; c < headers.length; c += 1) {
							values[r][c] = jr.getString(c);
						}
					}
					this.cells = values;
					this.headers = headers;
				}
			}

			if (jEx != null) {
				// each entry is [row index, [captions]]
				Map<Integer, String[]>  subHeaders = new Hashtable<>(jEx.length());
				JSONArray jHeaders;
				for(int i=0;i<jEx.length();i+=1) {
					jHeaders = jEx.getJSONArray(i);
					// Example: [2, ["X","Y"]] puts a sub-header row with captions X,Y just before
					// data row 2.
					int row = jHeaders.getInt(0);
					JSONArray jCaptions = jHeaders.getJSONArray(1);
					String[] captions = new String[jCaptions.length()];
					for(int j=0; j<captions.length;j+=1) {
						captions[j] = jCaptions.getString(j);
					}
					subHeaders.put(row, captions);
				}
				this.subHeaders = subHeaders;
			}

			if (jAln != null) {
				int[] alignments = new int[jAln.length()];
				for (int a = 0; a < alignments.length; a += 1) {
					alignments[a] = jAln.getInt(a);
				}

				this.alignments = alignments;
			}

			this.message = msg;
			this.hasSum = withSum;

		} catch (JSONException e) {
		}
	}

	public String[] getHeaders() {
		return headers;
	}

	public String[] getRow(int row) {
		return cells[row];
	}

	public int[] getAlignments() {
		return alignments;
	}

	/**
	 * -1 means no "dt" was parsed, while 0 means a header row with no data.
	 */
	public int getRowCount() {
		return cells == null ? -1 : cells.length;
	}

	public int getColumnCount() {
		return headers == null ? -1 : headers.length;
	}

	public String getMessage() {
		return message;
	}

	public boolean hasSum() {
		return hasSum;
	}

	/**
	 * A non-empty message sets code 10001, and an empty or null message sets code 0. With no
	 * columns, the grid is returned without columns or rows.
	 */
	public Response toPrintData() {
		Response response = new Response();
		response.message = message;
		response.code = TextUtils.isEmpty(message) ? 0 : 10001; 
		response.dt = new Grid();
		if (getColumnCount() > 0) {
			GridColumn c;
			for (int i = 0; i < getColumnCount(); i += 1) {
				c = new GridColumn();
				c.fieldName = c.headerText = getHeaders()[i];
				// Without "aln" the column has no alignment set; with it, "aln" needs at least one
				// entry per column.
				c.itemStyle.setAlign(getAlignments() == null ? null : Integer.valueOf(getAlignments()[i]));
				response.dt.columns.add(c);
			}

			GridRow row;
			String cellText;
			// With hasSum set and 3 data rows, r is 3, so the row at index 2 becomes the SumRow.
			int r = getRowCount();
			for (int i = 0; i < getRowCount(); i += 1) {
				if (subHeaders != null && subHeaders.containsKey(i)){
					GridRow subHeaderRow = response.dt.createEmptyRow();
					subHeaderRow.rowType = RowType.SubHeaderRow;
					for (int j = 0; j < getColumnCount(); j += 1) {
						// The captions array must have at least as many entries as there are
						// columns.
						subHeaderRow.cells[j].text = subHeaders.get(i)[j];
					}
					response.dt.rows.add(subHeaderRow);
				}
				
				row = response.dt.createEmptyRow();
				if(hasSum() && i == r-1){
					row.rowType = RowType.SumRow;
				} else {
					row.rowType = RowType.DataRow;
				}
				for (int j = 0; j < getColumnCount(); j += 1) {
					cellText = getRow(i)[j];
					row.cells[j].text = cellText;
					// negative values are shown in red
					if (cellText != null && cellText.startsWith("-")) {
						row.cells[j].style.foreColor = Color.RED;
					}
				}
				response.dt.rows.add(row);
			}
		}
		return response;
	}
}
