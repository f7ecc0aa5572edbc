package com.example.ZxswDroidAlpha.data;

/**
 * 表格的行
 */
public class GridRow {
    public RowType rowType;
    public GridCell[] cells;

    public static GridRow parseFromJson(com.a.a.o rowObj) {
        // A null row object yields a null row, which Grid.parseFromJson still adds to its list.
        if (rowObj == null || rowObj.k()) {
            return null;
        }
        GridRow row = new GridRow();
        // rowType 1, 2 and 3 select SumRow, SubHeaderRow and SubSumRow. Any other value gives
        // DataRow.
        switch (rowObj.b("rowType").f()) {
            case 1:
                row.rowType = RowType.SumRow;
                break;
            case 2:
                row.rowType = RowType.SubHeaderRow;
                break;
            case 3:
                row.rowType = RowType.SubSumRow;
                break;
            default:
                row.rowType = RowType.DataRow;
                break;
        }
        com.a.a.i cellsArray = rowObj.c("cells");
        // cells has one entry per element, and a null element becomes a null cell.
        row.cells = new GridCell[cellsArray.a()];
        for (int i = 0; i < cellsArray.a(); i++) {
            row.cells[i] = GridCell.parseFromJsonElement(cellsArray.a(i));
        }
        return row;
    }
}
