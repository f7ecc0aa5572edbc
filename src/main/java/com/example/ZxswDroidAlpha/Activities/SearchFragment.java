/*
 * Report search screen hosted by RptActivity. Subclasses supply buildRequest and parseItems, and
 * this class runs the request in a SearchTask. The task merges parsed items into the shared items
 * list, which the adapter, toggleItem and buildSelection all read. Mode 0 allows one choice, mode
 * 1 several, and mode 2 shows a tree whose expand buttons fetch child rows into the list. Views
 * exist only after onCreateView, so subclasses call setMode after super.onCreateView. Confirm
 * passes the checked items to RptActivity.updateQuery; back and home call switchToQuery.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.ProgressTask;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.Controls.ReportFindListItemView;
import com.example.ZxswDroidAlpha.Controls.ReportFindTreeItemView;
import com.example.ZxswDroidAlpha.Controls.SheetFindListItemView;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that searches items and lets the user select them for a report query.
 */
public class SearchFragment extends Fragment implements RptActivity.RptBackHandler {
    private static final String TAG = SearchFragment.class.getName();
    /**
     * Bound in initViews and null before onCreateView, which is why subclasses set the title only
     * after calling super.onCreateView.
     */
    TextView titleLabel;
    EditText keywordInput;
    Button queryButton;
    Button okButton;
    ListView listView;

    // 0: single select, 1: multi select, 2: tree select
    private int mode;
    /**
     * Stays null until the first successful reply. Before that the list shows nothing; afterwards
     * an empty list shows a placeholder row.
     */
    private List<ResultItem> items;


    private View.OnClickListener queryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            search();
        }
    };

    private View.OnClickListener okClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            confirm();
        }
    };

    /**
     * Returning false leaves the action unconsumed, so the editor's own handling still runs after
     * the search starts.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                search();
            }
            return false;
        }
    };

    public SearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // updateActionBar only acts when the host is an RptActivity; any other host leaves the
        // action bar as it was.
        setHasOptionsMenu(true);
        updateActionBar();
    }

    /**
     * Adapter over items. getView picks a radio or checkbox row for modes 0 and 1, an indented
     * tree row for mode 2, and a placeholder row when the list is empty.
     */
    BaseAdapter adapter = new BaseAdapter() {

        // True only while notifyDataSetChanged runs; rowClickListener ignores any click delivered
        // during that window.
        boolean ignoreChanges = false;
        @Override
        public int getCount() {
            // Null items give 0 rows, an empty list gives 1 placeholder row, and three items give
            // 3.
            return items == null ? 0 : (items.size() <= 0 ? 1 : items.size());
        }

        @Override
        public Object getItem(int position) {
            // Returns null for any position outside the list, including the placeholder row at
            // position 0, so the click listeners and row builders skip it.
            return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View ret = null;
            if (items != null && items.size() > 0) {
                // Any mode other than 2 falls to the check-row layout, and createCheckItem then
                // shows a radio for everything except mode 1.
                switch (mode) {
                    default:
                        ret = createCheckItem(position, convertView, parent);
                        break;
                    case 2:
                        ret = createTreeItem(position, convertView, parent);
                        break;
                }


            } else{
                ret = createEmptyView(position, convertView, parent);
            }

            return ret;
        }

        // convertView is reused only when it has the right class, since the same ListView also
        // recycles placeholder rows. Only the visible control gets the item as its tag, which is
        // what rowClickListener reads back.
        private View createCheckItem(final int position, View convertView, ViewGroup parent) {
            ReportFindListItemView view = convertView instanceof ReportFindListItemView ?
                    (ReportFindListItemView)convertView :
                    new ReportFindListItemView(getActivity());

            final ResultItem item = (ResultItem)getItem(position);
            if (item != null) {
                view.idText.setText(item.value);
                view.nameText.setText(item.text);
                switch (mode){
                    default:
                        view.selectedRadio.setVisibility(View.VISIBLE);
                        view.selectedRadio.setChecked(item.checked);
                        view.selectedRadio.setOnClickListener(rowClickListener);
                        view.selectedRadio.setTag(item);
                        view.selectedCheck.setVisibility(View.GONE);
                        break;
                    case 1:
                        view.selectedRadio.setVisibility(View.GONE);
                        view.selectedCheck.setVisibility(View.VISIBLE);
                        view.selectedCheck.setChecked(item.checked);
                        view.selectedCheck.setOnClickListener(rowClickListener);
                        view.selectedCheck.setTag(item);
                        break;
                }

                // Subclasses may add to the row here; the default does nothing.
                bindItemView(view, item);
            }

            return view;
        }

        // Each level indents 30 dp, so a level-2 node gets 60 dp converted to pixels. The expand
        // button shows only on expandable nodes not yet expanded. Tapping it searches with the
        // node's value, and applyResult inserts the children right after the node.
        private View createTreeItem(final int position, View convertView, ViewGroup parent) {

             FragmentActivity ctx = getActivity();

                ReportFindTreeItemView view = convertView instanceof ReportFindTreeItemView ?
                        (ReportFindTreeItemView) convertView :
                        new ReportFindTreeItemView(ctx);

                final ResultItem item = (ResultItem) getItem(position);
                if (item != null) {
                    ViewGroup.LayoutParams lp = view.indentView.getLayoutParams();
                    lp.width = FormatUtil.dpToPx(ctx, 30.0F) * item.level;
                    view.indentView.setLayoutParams(lp);

                    view.nameText.setText(item.text);

                    view.expandButton.setVisibility(item.expandable && !item.expanded? View.VISIBLE : View.INVISIBLE);
                    view.expandButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            runSearch(item.value);
                        }
                    });

                    view.selectedCheck.setChecked(item.checked);
                    view.selectedCheck.setOnClickListener(rowClickListener);
                    view.selectedCheck.setTag(item);
                }
                Log.d(TAG, "get view tree " + position + " " + item.level);
                return view;


        }

        // Shown as the single row when a search returned no items.
        private View createEmptyView(final int position, View convertView, ViewGroup parent) {
            SheetFindListItemView view = convertView instanceof SheetFindListItemView?
                    (SheetFindListItemView)convertView :
                    new SheetFindListItemView(getActivity());
            view.idText.setText("(没有查询到结果)");
            view.nameText.setText("");
            return view;
        }

        // Raises ignoreChanges for the duration of the rebind so rowClickListener drops clicks
        // arriving meanwhile.
        @Override
        public void notifyDataSetChanged() {
            ignoreChanges = true;
            super.notifyDataSetChanged();
            ignoreChanges = false;
        }

        // Shared by every row's radio or checkbox; the item comes from the tag set when the row
        // was bound.
        private View.OnClickListener rowClickListener =
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!ignoreChanges){
                            ResultItem item = (ResultItem)v.getTag();
                            if (item != null){
                                toggleItem(item);
                            }
                        }
                    }
                };
    };

    /**
     * Tapping the row body toggles the item just like its control; the placeholder row yields null
     * and is ignored.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "lvItem on click " + position);
            Object item = adapter.getItem(position);
            if (item != null && item instanceof ResultItem){
                toggleItem((ResultItem)item);
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View ret = inflater.inflate(R.layout.fragment_rpt_find, container, false);
        initViews(ret);
        return ret;
    }

    /**
     * Wires listeners and the adapter, then applies the current mode so the keyword field is
     * hidden if tree mode was already set.
     */
    protected void initViews(View root) {
        titleLabel = (TextView) root.findViewById(R.id.lbl_title);
        keywordInput = (EditText)root.findViewById(R.id.txt_keyword);
        queryButton = (Button)root.findViewById(R.id.btn_query);
        okButton = (Button)root.findViewById(R.id.btn_ok);
        listView = (ListView)root.findViewById(R.id.lv_items);

        keywordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        keywordInput.setOnEditorActionListener(editorActionListener);
        queryButton.setOnClickListener(queryClickListener);
        okButton.setOnClickListener(okClickListener);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        applyMode();
    }

    /**
     * The framework passes true when the fragment becomes hidden, so this branch runs when it is
     * shown again and restores the up arrow.
     */
    @Override
    public void onHiddenChanged(boolean visible) {
        if (!visible){
            updateActionBar();
        }

        super.onHiddenChanged(visible);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.fragment_rpt_find, menu);
    }

    /**
     * Select-all and invert appear only in multi-select. applyMode invalidates the menu so this
     * runs again after a mode change.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.select_all).setVisible(mode == 1);
        menu.findItem(R.id.select_inv).setVisible(mode == 1);
    }

    /**
     * Home goes to handleBack. The two selection actions act only in mode 1 once results exist,
     * then fall through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                handleBack();
                return true;
            case R.id.select_all:

                if (mode == 1 && items != null){
                    for (ResultItem i : items){
                        i.checked = true;
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.select_inv:
                if (mode == 1 && items != null){
                    for (ResultItem i : items){
                        i.checked = !i.checked;
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * In tree mode the keyword field is hidden, so an empty trimmed text here reloads the top
     * level and clears the current tree.
     */
    protected void search(){
        FormatUtil.hideKeyboard(getActivity(), keywordInput);
        runSearch(keywordInput.getText().toString().trim());
    }

    /**
     * Does nothing outside an RptActivity; otherwise the host receives this fragment, its request
     * code and the selection bundle.
     */
    protected void confirm(){
        RptActivity rptActivity = getRptActivity();
        if (rptActivity != null) {
            rptActivity.updateQuery(this, getRequestCode(), buildSelection());
        }
    }

    /**
     * -1 means no request code was stored in the arguments.
     */
    public int getRequestCode() {
        int ret = -1;
        Bundle args = getArguments();
        if (args != null && args.containsKey("requestCode")){
            ret = args.getInt("requestCode");
        }
        return ret;
    }

    /**
     * Creates and attaches an argument bundle when none exists, so the code is kept with the
     * fragment's arguments.
     */
    public void setRequestCode(int requestCode) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }

        args.putInt("requestCode", requestCode);
    }

    /**
     * Enabling home-as-up makes the home item reach onOptionsItemSelected, which routes it to
     * handleBack.
     */
    protected void updateActionBar() {
        Log.d("find", "show");
        RptActivity rptActivity = getRptActivity();
        if (rptActivity != null) {
            final ActionBar actionBar = rptActivity.getActionBar();

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Returns true only when an RptActivity host switched back to the query view, so a false
     * result leaves back handling to the caller.
     */
    @Override
    public boolean handleBack() {
        boolean ret = false;
        RptActivity rptActivity = getRptActivity();
        if (rptActivity != null) {
            rptActivity.switchToQuery(this);
            ret = true;
        }

        return ret;
    }

    public RptActivity getRptActivity() {
        RptActivity ret = null;
        FragmentActivity ctx = getActivity();
        if (ctx instanceof RptActivity){
            ret = (RptActivity)ctx;
        }

        return ret;
    }

    /**
     * The adapter is refreshed only once initViews has attached it; before that, initViews applies
     * the stored mode itself.
     */
    public void setMode(int mode) {
        this.mode = mode;
        applyMode();

        if (listView != null && listView.getAdapter() != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the keyword field in tree mode and asks the activity to rebuild the options menu so
     * onPrepareOptionsMenu re-evaluates the selection items.
     */
    private void applyMode() {
        if (keywordInput != null){
            keywordInput.setVisibility(mode == 2 ? View.GONE : View.VISIBLE);
        }

        if (getActivity() != null)
            getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Both branches issue the same request. Only the tree branch records the keyword on the task,
     * and applyResult uses that keyword in mode 2 to find where to insert.
     */
    private void runSearch(String keyword) {
        switch (mode){
            case 2:
                searchWithKeyword(keyword);
                break;

            default:
                searchOnline(keyword);
                break;
        }
    }

    /**
     * The task's keyword stays null, which applyResult reads only in mode 2. This override
     * refreshes the list even after a failed request, while the base showResult refreshes only on
     * success.
     */
    private void searchOnline(String keyword) {
        HttpUriRequest req = buildRequest(keyword);
        if (req != null) {
            new SearchTask() {
                @Override
                protected void showResult(Boolean result) {
                    super.showResult(result);
                    adapter.notifyDataSetChanged();
                }
            }.execute(req);
        }
    }

    /**
     * The keyword stored on the task is the parent node's value; a blank keyword tells applyResult
     * to rebuild from the top.
     */
    private void searchWithKeyword(String keyword) {
        HttpUriRequest req = buildRequest(keyword);
        if (req != null) {
            SearchTask task = new SearchTask(){
                @Override
                protected void showResult(Boolean result) {
                    super.showResult(result);
                    adapter.notifyDataSetChanged();
                }
            };

            task.keyword = keyword;
            task.execute(req);
        }
    }

    /**
     * Extension point called for check rows only; tree rows never reach it.
     */
    protected void bindItemView(ReportFindListItemView view, ResultItem item) {

    }

    /**
     * Mode 0 unchecks every other item by identity, so exactly the clicked item stays checked.
     * Modes 1 and 2 flip just the clicked item. Any other mode changes nothing.
     */
    private void toggleItem(ResultItem item) {
        if (item != null && items != null){
            switch (mode) {
                case 0:
                    for (ResultItem i : items){
                        if (i == item) {
                            i.checked = true;
                        }else{
                            i.checked = false;
                        }
                    }

                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                case 1:
                    item.checked = !item.checked;
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Checked items are gathered in list order. For example, items (3, "A") and (7, "B") give
     * selectedText "A,B", selectedValue "3,7" and matching two-element arrays. With nothing
     * checked, the strings are empty and the arrays have length zero.
     */
    public Bundle buildSelection() {
        Bundle b = new Bundle();

        ArrayList<String> texts = new ArrayList<String>(),
                values = new ArrayList<String>();

        if (items != null){
            for (ResultItem i : items){
                if (i.checked){
                    texts.add(i.text);
                    values.add(i.value);
                }
            }
        }

        b.putString("selectedText", TextUtils.join(",", texts));
        b.putString("selectedValue", TextUtils.join(",", values));
        b.putStringArray("selectedTexts", texts.toArray(new String[texts.size()]));
        b.putStringArray("selectedValues", values.toArray(new String[values.size()]));

        return b;
    }

    /**
     * value is what goes back in the selection and, for tree nodes, the rootID of the child
     * request. level and expanded are maintained only by tree mode.
     */
    public static class ResultItem{
        public String value;
        public String text;
        public boolean expandable;
        public boolean expanded;
        public boolean checked;
        public int level;
    }

    /**
     * keyword is set only by tree searches. The constructor binds the task to the current
     * activity, so it must be created while the fragment is attached.
     */
    private class SearchTask extends ProgressTask {
        public String keyword;

        public SearchTask(){
            super(SearchFragment.this.getActivity());
            responseType = 1;
        }

        /**
         * A non-empty msg field counts as a server error and is shown instead of applying data. A
         * JSONException from reading msg or parsing items sets a generic message, and the method
         * reports failure.
         */
        @Override
        protected boolean onJsonObject(JSONObject data) {
            boolean success = false;
            try {
                String msg = data.isNull("msg")? "": data.getString("msg");
                if (TextUtils.isEmpty(msg)){
                    success = applyResult(data);
                }else{
                    errorMessage = msg;
                }

            } catch (JSONException e) {
                errorMessage = "返回数据异常....";
                e.printStackTrace();
            }
            return success;
        }

        /**
         * Flat modes replace the list. In tree mode a blank keyword clears the list and adds the
         * reply at index 0. Otherwise the reply goes right after the row whose value equals the
         * keyword, that row is marked expanded, and the new rows get its level plus 1. For
         * example, [A, B] with A's children [A1, A2] becomes [A, A1, A2, B] at level 1. If no row
         * matches, the rows go after the last item, which is then treated as their parent.
         */
        protected boolean applyResult(JSONObject data) throws JSONException {
            List<ResultItem> list = parseItems(data);

            // Created on the first reply, which switches getCount from 0 rows to the placeholder
            // row when the reply is empty.
            if (items == null){
                items = new ArrayList<ResultItem>();
            }

            // A null list, as the base parseItems returns, leaves items untouched and still
            // reports success.
            if (list != null) {
                switch (mode) {
                    case 2:
                        int insertPos = items.size() - 1;
                        if (TextUtils.isEmpty(keyword)) {
                            // 父节点
                            items.clear();
                            insertPos = -1;
                        } else {
                            // relative items
                            if (items.size() > 0) {
                                for (int i = 0, size = items.size(); i < size; i++) {
                                    if (keyword.equals(items.get(i).value)) {
                                        // A parent already expanded by an earlier reply gets no second copy.
                                        if (items.get(i).expanded) return true;
                                        insertPos = i;
                                        break;
                                    }
                                }
                            }
                        }

                        items.addAll(insertPos + 1, list);

                        if (insertPos > -1) {
                            items.get(insertPos).expanded = true;
                            int baseLevel = items.get(insertPos).level;

                            for (ResultItem i : list) {
                                i.level = baseLevel + 1;
                            }
                        }

                        break;

                    // Replacing the list drops all earlier check marks.
                    default:
                        items.clear();
                        items.addAll(list);
                        break;
                }
            }

            return true;
        }

        /**
         * Refreshes the list only on success; the search methods' overrides refresh again
         * regardless.
         */
        @Override
        protected void showResult(Boolean result) {
            super.showResult(result);

            if (result) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returning null makes both search paths do nothing, so a subclass without an override never
     * queries.
     */
    protected HttpUriRequest buildRequest(String keyword) {
        // need override
        return null;
    }

    /**
     * The null default leaves the list unchanged after each reply.
     */
    protected List<ResultItem> parseItems(JSONObject data) throws JSONException {
        // need override
        return null;
    }
}
