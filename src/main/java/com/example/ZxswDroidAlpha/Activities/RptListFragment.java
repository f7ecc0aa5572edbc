/*
 * Shows a report grid as a list whose rows scroll sideways in step with a fixed header row.
 * setData stores the grid and, once attached, measures one width per column and refreshes the
 * adapter, which rebuilds the header and binds each list row using those same widths. Touches on
 * the list and on the header are passed to the header's row container; header scrolls are mirrored
 * to each row the adapter creates, and every row is snapped to the header's offset when bound.
 * Back and up call switchToQuery on the RptActivity instead of finishing.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.Controls.Base.LviScrollRptRow;
import com.example.ZxswDroidAlpha.Controls.RowContainer;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.data.Grid;
import com.example.ZxswDroidAlpha.data.GridCell;
import com.example.ZxswDroidAlpha.data.GridColumn;
import com.example.ZxswDroidAlpha.data.GridRow;
import com.example.ZxswDroidAlpha.data.RowType;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.util.List;

public class RptListFragment extends BaseRptFragment  implements RptActivity.RptBackHandler {
    private static final String TAG = RptListFragment.class.getName();

    /**
     * The grid being shown; while it is null the adapter reports no rows.
     */
    Grid data;
    /**
     * Pixel width of each column's widest text, filled by measureColumns; renderCells indexes it
     * by cell position, so it needs an entry for every cell of every row.
     */
    float[] columnWidths;
    ListView listView;
    LviScrollRptRow headerRow;

    // forwards touches to the header row so it scrolls together with the list
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning false leaves the event to the touched view as well, so the list still
            // scrolls vertically while the header follows sideways.
            headerRow.rowContainer.onTouchEvent(motionEvent);
            return false;
        }
    };

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() { return data == null ? 0 : data.rows.size(); }

        @Override
        public Object getItem(int i) {
            return data == null ? null : data.rows.get(i);
        }

        @Override
        public long getItemId(int i) { return i; }

        @Override
        public void notifyDataSetChanged() {
            // The header is rebound before the rows redraw and its scroll is reset, so new data
            // starts at the left edge; rows then copy that offset in getView.
            bindHeader(headerRow, data.columns);
            headerRow.rowContainer.scrollTo(0, 0);
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LviScrollRptRow row;
            if(view instanceof LviScrollRptRow) {
                row = (LviScrollRptRow)view;
            } else {
                // Only a freshly built row registers a listener on the header; a recycled row
                // keeps the one added when it was created, so each row view is registered once.
                final LviScrollRptRow newRow = new LviScrollRptRow(getActivity());
                row = newRow;

                headerRow.rowContainer.addScrollListener(new RowContainer.OnScrollListener() {
                    @Override
                    public void onScroll(int x, int y, int oldX, int oldY) {
                        newRow.rowContainer.smoothScrollTo(x, y);
                    }
                });
            }
            bindRow(row, data, data.rows.get(i));
            // Snaps the bound row to the header's current offset without animation, because its
            // listener only reacts to later header scrolls.
            row.rowContainer.scrollTo(headerRow.rowContainer.getScrollX(), headerRow.rowContainer.getScrollY());
            return row;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "createView");
        View view = inflater.inflate(R.layout.fragment_rpt, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        headerRow = (LviScrollRptRow) view.findViewById(R.id.headerView);
        // Both the header and the list send touches to touchListener, so a swipe on either one
        // scrolls the header, and the header's listeners then scroll the rows.
        headerRow.setOnTouchListener(touchListener);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnTouchListener(touchListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A grid set before the view existed is applied now, because setData skips measuring and
        // refreshing while getActivity() is null.
        if(data != null)
            setData(data);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back through handleBack rather than finishing the activity as the base class
        // does.
        if(item.getItemId() == android.R.id.home) {
            handleBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //region RptBackHandler
    @Override
    public boolean handleBack() {
        // Returns false when the host is not an RptActivity, leaving the back press to the caller.
        RptActivity activity = getRptActivity();
        if(activity != null) {
            activity.switchToQuery(this);
            return true;
        }
        return false;
    }
    //endregion

    public void setData(Grid data) {
        this.data = data;
        if(getActivity() != null) {
            measureColumns();
            refresh();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    //region bind to headerRow
    private void bindHeader(LviScrollRptRow row, List<GridColumn> columns) {
        // One header cell per column carrying only text, so every header cell takes the rowStyle 3
        // defaults.
        GridCell[] cells = new GridCell[columns.size()];
        for (int i = 0;i<cells.length; i++) {
            cells[i] = new GridCell();
            cells[i].text = columns.get(i).headerText;
        }

        renderCells(row, cells, 3);
    }
    //endregion

    //region bind to lvi_scroll_rpt_row
    private void bindRow(LviScrollRptRow row, Grid grid, GridRow data) {
        // New GridCells are built so the column defaults applied below never change the grid's own
        // cells.
        GridCell cells[] = new GridCell[data.cells.length];
        for(int i = 0; i < cells.length; i++) {
            cells[i] = new GridCell();
            cells[i].text = data.cells[i].text;
            // Column item styles apply only to cells that have a matching column and never to
            // sub-header rows, which keep exactly their own align and colour.
            if(grid != null && grid.columns.size() > i
                    && data.rowType != RowType.SubHeaderRow)
            // fall back to the column's item style where the cell sets none
            {
                cells[i].style.align = FormatUtil.coalesce(data.cells[i].style.align, grid.columns.get(i).itemStyle.align);
                cells[i].style.foreColor = FormatUtil.coalesce(data.cells[i].style.foreColor, grid.columns.get(i).itemStyle.foreColor);
            } else {
                cells[i].style.align = data.cells[i].style.align;
                cells[i].style.foreColor = data.cells[i].style.foreColor;
            }
        }
        renderCells(row, cells, toRowStyle(data.rowType));
    }
    //endregion

    // rowStyle: 0 = normal row, 1 = sub-header row, 2 = sum row, 3 = column header
    private void renderCells(LviScrollRptRow row, GridCell[] cells, int rowStyle) {
        int count = cells.length;

        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cellParams.setMargins(1, 0, 0, 0);
        // Reconciles the child count with the cell count while reusing existing TextViews: 5
        // children for 3 cells removes index 3 twice, and 2 children for 4 cells adds two.
        while (row.colContainer.getChildCount() != count) {
            if(row.colContainer.getChildCount() < count) {
                // add
                TextView cell = new TextView(getActivity());
                cell.setLayoutParams(cellParams);
                cell.setPadding(5, 1, 5, 1);
                row.colContainer.addView(cell);
            } else {
                // remove
                row.colContainer.removeViewAt(count);
            }
        }
        // binding
        for(int i = 0; i < count; i++) {
            GridCell cellData = cells[i];
            TextView cell = (TextView) row.colContainer.getChildAt(i);

            {
                // Width is the measured text width rounded up plus 20 px, e.g. 47.3 becomes 48 +
                // 20 = 68, which leaves room for the 5 px padding on each side.
                cell.setWidth((int) Math.ceil(columnWidths[i]) + 20);
                cell.setText(FormatUtil.emptyIfNull(cellData.text));
            }
            // Each style sets a fixed background and supplies the text colour and alignment used
            // when the cell's own style gives none.
            switch (rowStyle) {
                case 1:
                    cell.setBackgroundColor(0xFFEEEEEE);
                    cell.setTextColor(FormatUtil.coalesce(cellData.style.foreColor, 0xFF003060));
                    cell.setGravity(toGravity(FormatUtil.coalesce(cellData.style.align, Paint.Align.CENTER)));
                    break;
                case 2:
                    cell.setBackgroundColor(0xFFC0C0FF);
                    cell.setTextColor(FormatUtil.coalesce(cellData.style.foreColor, 0xFF000000));
                    cell.setGravity(toGravity(FormatUtil.coalesce(cellData.style.align, Paint.Align.LEFT)));
                    break;
                case 3:
                    cell.setBackgroundColor(0xFFEEEEEE);
                    cell.setTextColor(FormatUtil.coalesce(cellData.style.foreColor, 0xFF000080));
                    cell.setGravity(toGravity(FormatUtil.coalesce(cellData.style.align, Paint.Align.CENTER)));
                    break;
                default:
                    cell.setBackgroundColor(0xFFFFFFFF);
                    cell.setTextColor(FormatUtil.coalesce(cellData.style.foreColor, 0xFF000000));
                    cell.setGravity(toGravity(FormatUtil.coalesce(cellData.style.align, Paint.Align.LEFT)));
                    break;
            }
        }
    }

    public void refresh() {
        // This calls the adapter's own notifyDataSetChanged override, so the header is rebound as
        // well; setSelection(0) then returns the list to its top.
        adapter.notifyDataSetChanged();
        listView.setSelection(0);
    }

    private void measureColumns() {
        // Each column's width is the largest of its header text and every row's cell text in that
        // column, measured with the paint of a plain TextView like the cells renderCells creates.
        // Every row needs a cell at each column index.
        int columnCount = data.columns.size();
        columnWidths = new float[columnCount];
        Context context = getActivity();

        TextView calctv = new TextView(context);
        TextPaint paint = calctv.getPaint();
        for(int i = 0; i < columnCount; i++) {
            columnWidths[i] = paint.measureText(FormatUtil.emptyIfNull(data.columns.get(i).headerText));
            int rowCount = data.rows.size();
            for(int j = 0; j < rowCount; j++) {
                float cellWidth = paint.measureText(FormatUtil.emptyIfNull(data.rows.get(j).cells[i].text));
                columnWidths[i] = Math.max(columnWidths[i], cellWidth);
            }
        }
    }

    private static int toGravity(Paint.Align align) {
        switch (align) {
            // LEFT, like any value not listed, maps to START; RIGHT maps to END so alignment
            // follows the layout direction.
            case CENTER:
                return Gravity.CENTER;
            case RIGHT:
                return Gravity.END;
        }
        return Gravity.START;
    }

    private static int toRowStyle(RowType type) {
        // Only SubHeaderRow and SumRow get their own styles; every other type renders as a normal
        // row. Style 3 is never returned here and comes only from bindHeader.
        switch (type) {
            case SubHeaderRow:
                return 1;
            case SumRow:
                return 2;
            default:
                return 0;
        }
    }
}
