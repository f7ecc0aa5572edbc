/*
 * Base dialog for server-backed lookups. Subclasses supply the title, the HTTP request for a
 * keyword and the JSON parsing; this class runs the request, merges the results into one shared
 * item list and shows them through its adapter. A search can start from the search button, the
 * keyboard Done action, an automatic search on open, or a tree row's expand button. It then runs
 * search, buildRequest, SearchTask, parseItems, mergeItems and the adapter refresh, in that order.
 * The mode bit flags decide whether the keyword box is shown, whether results replace the list or
 * go under a parent row, and who builds the row views.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.example.ZxswDroidAlpha.Controls.SheetFindListItemView;
import com.example.ZxswDroidAlpha.Controls.SheetFindTreeItemView;
import com.example.ZxswDroidAlpha.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class FindFragment extends DialogFragment {
    private static final String TAG = FindFragment.class.getName();
    EditText keywordEdit;
    Button searchButton;
    ListView resultList;
    ItemSelectListener listener;
    /**
     * Shared result list: the adapter and the click handler read it, and SearchTask.mergeItems
     * rewrites it. It is null until a search finishes, and then the list shows no rows at all.
     */
    private List<FindItem> items;
    /**
     * Initial text for the keyword box, copied in when the views are bound.
     */
    private String keyword;

    /**
     * One result row; hasChildren, level and expanded are only used by tree rows and tree merging.
     */
    public static class FindItem {
        public String code;
        public String name;
        public boolean hasChildren;
        public int level;
        public boolean expanded;
    }

    public interface ItemSelectListener {
        void onItemSelected(FindItem item);
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done on the keyboard runs the same search as the button; returning false leaves the
            // default editor handling in place.
            if(actionId == EditorInfo.IME_ACTION_DONE){
                searchClickListener.onClick(null);
            }
            return false;
        }
    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.hideKeyboard(getActivity(), keywordEdit);
            // Surrounding whitespace is trimmed, so an all-blank entry searches with an empty
            // keyword.
            String keywordText = keywordEdit.getText().toString().trim();
            search(keywordText);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Guards the placeholder row, which exists when the list is empty, so tapping it
            // selects nothing.
            if(items == null || position >= items.size())
                return;
            selectItem(items.get(position));
        }
    };

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            if(items == null)
                return 0;
            // One row for the "no results" placeholder
            if(items.size() <= 0)
                return 1;
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return (items != null && position >=0 && position < items.size()) ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if(items != null && items.size() > 0) {
                // Flag 4 wins over the tree and list layouts: the subclass builds the row and may
                // return its own view type.
                if (Utils.hasFlag(mode, 4)) {
                    FindItem item = (FindItem) getItem(position);
                    view = createItemView(position, item, convertView, parent);
                }
                else {
                    // Only a mode of exactly 2 uses tree rows; any other mode without flag 4,
                    // including 3, falls back to plain list rows.
                    switch (mode) {
                        case 2:
                            view = createTreeItemView(position, convertView, parent);
                            break;
                        default:
                            view = createListItemView(position, convertView, parent);
                            break;
                    }
                }
            }
            else {
                view = createEmptyView(position, convertView, parent);
            }
            return view;
        }

        private View createListItemView(int position, View convertView, ViewGroup parent) {
            SheetFindListItemView view;
            // Reuses a recycled row when it has the right type, otherwise creates a new one.
            if(convertView instanceof SheetFindListItemView)
                view = (SheetFindListItemView) convertView;
            else
                view = new SheetFindListItemView(getActivity());

            FindItem item = (FindItem)getItem(position);
            if(item != null) {
                view.idText.setText(item.code);
                view.nameText.setText(item.name);
            }

            return view;
        }

        private View createTreeItemView(int position, View convertView, ViewGroup parent) {
            Context context = getActivity();
            SheetFindTreeItemView view;
            if(convertView instanceof SheetFindTreeItemView)
                view = (SheetFindTreeItemView) convertView;
            else
                view = new SheetFindTreeItemView(context);

            final FindItem item = (FindItem)getItem(position);
            if(item != null) {
                ViewGroup.LayoutParams params = view.indentView.getLayoutParams();
                int level = item.level;
                // Indentation grows by 30 dp per level, so a level 0 root has none and a level 2
                // child is indented 60 dp.
                params.width = Utils.dpToPx(context, 30.0F) * level;

                view.nameText.setText(item.name);
                // INVISIBLE rather than GONE keeps the button's space, so names stay aligned
                // whether or not a row can expand.
                view.expandButton.setVisibility(item.hasChildren && !item.expanded ? View.VISIBLE : View.INVISIBLE);
                view.expandButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Expanding sends the row's code as the keyword, which mergeItems later
                        // uses to find this row and insert the children beneath it.
                        search(item.code);
                    }
                });
            }
            return view;
        }

        private View createEmptyView(int position, View convertView, ViewGroup parent) {
            SheetFindListItemView view;
            if(convertView instanceof SheetFindListItemView)
                view = (SheetFindListItemView) convertView;
            else
                view = new SheetFindListItemView(getActivity());
            // Placeholder row shown when a finished search returned nothing; getCount reports one
            // row for it.
            view.idText.setText("(没有查询到结果)");
            view.nameText.setText("");
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            Log.d(TAG, "notifyDataSetChanged");
            super.notifyDataSetChanged();
        }
    };

    private class SearchTask extends ProgressTask {
        /**
         * Parent code for tree searches, left null by plain keyword searches; inside this class it
         * shadows the fragment's keyword field.
         */
        public String keyword;
        /**
         * Rows parsed from the latest reply, held until showResult merges them into the shared
         * list.
         */
        private List<FindItem> pendingItems;

        public SearchTask() {
            super(getActivity());
            responseType = 1;
        }

        @Override
        protected boolean onJsonObject(JSONObject json) {
            try {
                // A non-empty msg is treated as a server error message; a missing or null msg
                // means the reply carries data.
                String msg = json.isNull("msg") ? "" : json.getString("msg");
                if(TextUtils.isEmpty(msg)) {
                    return parseList(json);
                } else {
                    errorMessage = msg;
                }
            } catch (JSONException e) {
                // Malformed JSON is reported with a generic message instead of the exception text.
                errorMessage = "返回数据异常....";
                e.printStackTrace();
            }
            return false;
        }

        protected boolean parseList(JSONObject json) throws JSONException {
            // A subclass that returns null here still counts as success; mergeItems then leaves
            // the list unchanged.
            pendingItems = parseItems(json);
            return true;
        }

        @Override
        protected void showResult(Boolean success) {
            super.showResult(success);
            if(success) {
                mergeItems();
                // In keyword mode with auto-select on, a single match is chosen at once and the
                // dialog closes, so the list is not refreshed.
                if (Utils.hasFlag(mode, 1) && items != null && items.size() == 1&& autoSelect) {
                    selectItem(items.get(0));
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        private void mergeItems() {
            if(items == null) {
                // The list is created on the first merge, so after any successful search the
                // adapter shows either rows or the placeholder.
                items = new ArrayList<FindItem>();
            }
            if(pendingItems != null) {
                // Only the low two bits matter here: 2 merges as a tree, while 1, 3 and mode 5
                // (flags 1 and 4) replace the whole list.
                switch (mode & 3) {
                    case 2:
                        // Insert the children right after their parent row, or at the end if it is not found
                        int index = items.size() - 1;
                        int groupIndex = -1;
                        if(keyword != null && items.size() > 0) {
                            for (int i = 0, size = items.size(); i < size; i++) {
                                if (keyword.equals(items.get(i).code)) {
                                    groupIndex = i;
                                    break;
                                }
                            }
                        }
                        // For example, with rows [A, B, C] and parent B found at index 1, the
                        // children go in from index 2 and B is marked expanded. If no parent is
                        // found, the children are appended at the end. An empty list gets them at
                        // index 0.
                        // A parent already expanded by an earlier reply gets no second copy.
                        if(groupIndex > -1 && items.get(groupIndex).expanded)
                            break;
                        index = groupIndex > -1 ? groupIndex : index;
                        items.addAll(index + 1, pendingItems);
                        if(index > -1) {
                            items.get(index).expanded = true;
                        }
                        break;
                    default:
                        // Clearing first means each keyword search shows only its own results.
                        items.clear();
                        items.addAll(pendingItems);
                        break;
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Subclasses give the dialog title through getTitle; the base returns null.
        dialog.setTitle(getTitle());
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "createView");
        View view = inflater.inflate(R.layout.fragment_sheet_find, container, false);
        bindViews(view);
        // Applies a mode that was set before the views existed.
        updateVisibility();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both actions are posted rather than run now. With autoSearch, the current box text,
        // possibly empty, is searched on open; otherwise the keyboard opens after 200 ms.
        if(autoSearch) {
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    searchClickListener.onClick(null);
                }
            }, 0);
        }
        else {
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    Utils.showKeyboard(keywordEdit.getContext(), keywordEdit);
                }
            }, 200);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void bindViews(View view) {
        keywordEdit = (EditText)view.findViewById(R.id.txt_keyword);
        searchButton = (Button)view.findViewById(R.id.btn_search);
        resultList = (ListView)view.findViewById(R.id.lv_result);

        // Forcing the Done action makes the editor listener's check match.
        keywordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        keywordEdit.setOnEditorActionListener(editorActionListener);
        searchButton.setOnClickListener(searchClickListener);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(itemClickListener);

        // A keyword given with setKeyword before the view exists appears here; a null keyword
        // leaves the box empty.
        keywordEdit.setText(keyword);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    // Bit flags: 1 = keyword search, 2 = tree expansion, 4 = item views supplied by the subclass
    private int mode = 1;
    /**
     * May be called from a subclass constructor or onCreate before the views exist, so visibility
     * and the adapter refresh touch only what is already bound.
     */
    public void setMode(int mode) {
        this.mode = mode;
        updateVisibility();
        if(resultList != null && resultList.getAdapter() != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private boolean autoSearch = false;
    public void setAutoSearch(boolean autoSearch) {
        this.autoSearch = autoSearch;
    }

    private boolean autoSelect = true;
    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    protected void updateVisibility() {
        // Without flag 1 the keyword box and button are removed from the layout, as in tree mode
        // where searches come from expand buttons.
        if(keywordEdit != null)
            keywordEdit.setVisibility(Utils.hasFlag(mode, 1) ? View.VISIBLE : View.GONE);
        if(searchButton != null)
            searchButton.setVisibility(Utils.hasFlag(mode, 1) ? View.VISIBLE : View.GONE);
    }

    protected String getTitle() {
        return null;
    }

    /**
     * Returning null, as this base does, makes a search a no-op.
     */
    protected HttpUriRequest buildRequest(String key) {
        return null;
    }

    /**
     * The listener is optional; the dialog is dismissed either way.
     */
    private void selectItem(FindItem item) {
        if(listener != null) {
            listener.onItemSelected(item);
        }
        dismiss();
    }

    private void search(String keyword) {
        // Flag 1 takes priority; a mode with neither flag 1 nor flag 2 ignores search requests.
        if (Utils.hasFlag(mode, 1)) {
            executeSearch(keyword);
        } else if (Utils.hasFlag(mode, 2)) {
            executeSearchWithKeyword(keyword);
        }
    }

    /**
     * Plain search: the task's keyword stays null, so a tree merge of its reply would find no
     * parent and append at the end.
     */
    private void executeSearch(String keyword) {
        HttpUriRequest request = buildRequest(keyword);
        if(request != null) {
            new SearchTask().execute(request);
        }
    }

    /**
     * Tree search: the keyword travels with the task so mergeItems can find the parent row.
     */
    private void executeSearchWithKeyword(String keyword) {
        HttpUriRequest request = buildRequest(keyword);
        if(request != null) {
            SearchTask task = new SearchTask();
            task.keyword = keyword;
            task.execute(request);
        }
    }

    /**
     * Only called when flag 4 is set.
     */
    protected View createItemView(int position, FindItem item, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Called from SearchTask with the whole reply; a null result leaves the current list as it is.
     */
    protected List<FindItem> parseItems(JSONObject json) throws JSONException {
        return null;
    }

}
