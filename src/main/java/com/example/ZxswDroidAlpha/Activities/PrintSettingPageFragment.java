/*
 * Hosts a five-tab ViewPager for editing one print template, chosen by the launching intent's
 * "sheetTitle" and "isDetail" extras. One of three adapters loads the current settings object from
 * its store, or a default when the store has none, and gives each tab fragment a source or
 * listener that reads and edits that same object. The back key, the home button and the save menu
 * item all go through confirmSaveAndExit, which may call the adapter's saveSettings to write the
 * object back to its store and then hands control to PrintSettingActivity through finishSheet. The
 * values exist only in the adapter until a save.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.example.ZxswDroidAlpha.Activities.printing.ExDetailStore;
import com.example.ZxswDroidAlpha.Activities.printing.ExTicketStore;
import com.example.ZxswDroidAlpha.Activities.printing.RecStore;
import com.example.ZxswDroidAlpha.Controls.DialogHelper;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.print.ColumnLayout;
import com.example.ZxswDroidAlpha.print.PrintSettings;
import com.example.ZxswDroidAlpha.print.PrintSheet;
import com.example.ZxswDroidAlpha.print.PrintTemplate;
import com.example.ZxswDroidAlpha.print.ReceiptTemplate;
import com.example.ZxswDroidAlpha.print.TextItem;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrintSettingPageFragment extends Fragment implements SheetActivity.SheetBackHandler {

    private static final String logTag = PrintSettingPageFragment.class.getName();

    public PrintSettingPageFragment() {

    }

    /**
     * Both the pager and the indicator are found in initViews, and the indicator takes its tabs
     * from the pager's adapter.
     */
    ViewPager pager;
    TabPageIndicator indicator;

    /**
     * Stays null when the sheet type matches neither branch in initViews; the save paths check for
     * that and then only finish.
     */
    SheetPagerAdapter adapter;

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        // Runs in onCreate so the up arrow is set before the menu is built, since home selection
        // is what onOptionsItemSelected turns into confirmSaveAndExit(true).
        setupActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle){
        Log.d(logTag, "createView");
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_print_setting_page, parent, false);
        initViews(v);
        return v;
    }

    private void initViews(View root){
        pager = (ViewPager) root.findViewById(R.id.pager);
        indicator = (TabPageIndicator) root.findViewById(R.id.indicator);

        Bundle extras= getActivity().getIntent().getExtras();
        String typeName = extras.getString("sheetTitle");
        // isDetail defaults to false, so an EX sheet launched without it gets the non-detail
        // adapter.
        boolean isDetailView = extras.getBoolean("isDetail", false);
        // Comparing from the literal means a missing "sheetTitle" fails both tests instead of
        // throwing, leaving adapter null.
        if ("EX".equalsIgnoreCase(typeName)){
            if (isDetailView == false) {
                adapter = new ExPageAdapter(getFragmentManager());
            }
            else{
                adapter = new ExDetailPageAdapter(getFragmentManager());
            }
        }
        else if ("REC".equalsIgnoreCase(typeName)){
            adapter = new RecPageAdapter(getFragmentManager());
        }
        // The indicator must be wired after the adapter is set, since it builds its tabs from the
        // pager's current adapter.
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
    }

    public void setupActionBar(){
        // Setup is skipped when getActivity() returns null.
        if (getActivity() != null){
            ActionBar ab = getActivity().getActionBar();
            ab.setDisplayShowHomeEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.fragment_print_setting, menu);
    }

    /**
     * Home asks before leaving, while the save item saves and leaves without asking. Any other id
     * goes to super.onOptionsItemSelected(item).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Stays false only for ids neither case handles, and only those reach the superclass.
        boolean processed = false;
        switch (item.getItemId()){
            case android.R.id.home:
                confirmSaveAndExit(true);
                processed = true;
                break;
           case R.id.menu_save_setting:
                confirmSaveAndExit(false);
                processed = true;
                break;
           default:
                // never reached: home is handled by the first case
                if (item.getItemId() == android.R.id.home){
                    finishSheet();
                    processed = true;
                }
                break;
        }
        if (!processed){
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    /**
     * Always returns true once the dialog is shown, whatever the user later chooses, so the key
     * press counts as handled here.
     */
    @Override
    public boolean handleBackPressed() {
        confirmSaveAndExit(true);
        return true;
    }

    /**
     * With askConfirm true a three-button dialog offers save then finish, finish without saving,
     * or cancel, whose null listener leaves the screen open; with false it saves and finishes at
     * once. For example, the back key passes true and the save menu item passes false.
     */
    private void confirmSaveAndExit(boolean askConfirm){
        if (askConfirm) {
            DialogHelper.showTripleButtonAlert(getActivity(), "是否保存已修改的设置？", "提示",
                    "保存", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The null test covers an unrecognised sheet type, where there is
                            // nothing to save but finishing still happens.
                            if (adapter != null) {
                                adapter.saveSettings();
                            }
                            finishSheet();
                        }
                    }, "不保存", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishSheet();
                        }
                    }, "取消", null);
        }
        else{
            if (adapter != null) {
                adapter.saveSettings();
            }
            finishSheet();
        }
    }

    /**
     * Throws ClassCastException if getActivity() is not a PrintSettingActivity.
     */
    private void finishSheet(){
        PrintSettingActivity activity = (PrintSettingActivity) getActivity();
        activity.handleBackDefault();
    }

    /**
     * Static, so it takes its Context through the constructor; the subclasses are inner classes so
     * they can pass the outer getActivity(). The create methods here return null, and each subclass supplies
     * sources for its own settings type.
     */
    private static class SheetPagerAdapter extends FragmentPagerAdapter{

        /**
         * The order of these titles fixes the tab indexes that getItem switches on, so reordering
         * them changes which fragment each tab shows.
         */
        String[] tabTitles = {"页面", "表头", "表格", "表尾", "自定义"};

        Context context;
        public SheetPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int pos) {
            Log.d(logTag, "getTabItem" + pos);
            // getCount returns five, so positions run 0 to 4 and the modulo leaves them unchanged;
            // position 4 gives index 4, the editable label list.
            int index = (pos % tabTitles.length);

            // Stays null only for an index outside 0 to 4, which the modulo prevents.
            Fragment f = null;

            // tabs 1, 3 and 4 are label lists; only tab 4 can add and remove items
            switch (index){
                case 0:
                    BasicPrintSettingsFragment basicFragment = BasicPrintSettingsFragment.getInstance(context);
                    f = basicFragment;
                    // The base class returns null from every create method, so only the three
                    // subclasses give these fragments real data.
                    basicFragment.setSettingsSource(createHeaderSource());
                    break;
                case 2:
                    LabelPrintSettingsFragment tableFragment = LabelPrintSettingsFragment.getInstance(context);
                    f = tableFragment;
                    tableFragment.setItemSource(createTableSource());
                    break;
                case 1:
                case 3:
                case 4:
                        PrintLabelFragment labelFragment = PrintLabelFragment.newInstance(context);
                        f = labelFragment;
                        labelFragment.setItemSource(createTabItemSource(index));
                        // Only the last tab receives an ItemListener, so only it gets the add row
                        // and long-press deletion.
                        if (index == 4){
                            labelFragment.setItemListener(createCustomItemEditor());
                        }
                        break;
                default:
                        break;
            }

            return f;
        }

        /**
         * Maps tab 1 to the title items, tab 3 to the employee items and tab 4 to the custom
         * items; any other index returns null.
         */
        private PrintLabelFragment.ItemSource createTabItemSource(int index){
            PrintLabelFragment.ItemSource ps = null;
            switch (index){
                case 1:
                    ps = createTitleItems();
                    break;

                case 3:
                   ps  = createEmployeeItems();
                   break;
                case 4:
                   ps = createCustomItems();
                   break;
                default:
                        ps = null;
                        break;
           }
            return ps;
        }

        /**
         * A null ItemSource leaves a PrintLabelFragment empty, and a null ItemListener hides its
         * add row.
         */
        public BasicPrintSettingsFragment.SettingsSource createHeaderSource() { return null;}
        public PrintLabelFragment.ItemSource createTitleItems() {return null;}
        public LabelPrintSettingsFragment.ItemSource createTableSource() { return null;}
        public PrintLabelFragment.ItemSource createEmployeeItems() { return null;}
        public PrintLabelFragment.ItemSource createCustomItems(){return null;}
        public PrintLabelFragment.ItemListener createCustomItemEditor() {return null;}

        @Override
        public CharSequence getPageTitle(int position) {
           // Uses the same wrap as getItem, so each title lines up with its fragment.
           return tabTitles[(position % tabTitles.length)];
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        /**
         * Delegates unchanged to FragmentPagerAdapter, which calls getItem only when no fragment
         * for that position exists yet in the manager.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        /**
         * Does nothing in the base class; each subclass writes its own settings object back to its
         * own store.
         */
        public void saveSettings(){
        }

    }

    /**
     * Adapter for EX sheets when isDetail is false. Every tab source reads and writes this one
     * settings object, so edits from all tabs build up until saveSettings passes it to
     * presenter.setCurrentSettings.
     */
    private class ExPageAdapter extends SheetPagerAdapter {

        /**
         * Field initialisers run after the superclass constructor returns and before the
         * constructor body, so settings already holds the store's value when the null test below
         * runs.
         */
        ExTicketStore presenter = new ExTicketStore();
        PrintTemplate settings =  presenter.currentSettings();

        public ExPageAdapter(FragmentManager fm) {
            super(PrintSettingPageFragment.this.getActivity(), fm);
            if (settings == null){
                // Falling back to the default means every source below can read settings fields
                // without a null check on settings itself.
                settings = PrintTemplate.getDefault();
            }
        }

        @Override
        public BasicPrintSettingsFragment.SettingsSource createHeaderSource() {
            return new BasicPrintSettingsFragment.SettingsSource(){
                @Override
                public PrintSettings getSettings() {
                    // Returns the adapter's field when called, not when the source is created, so
                    // it sees the object chosen in the constructor.
                    return PrintSettingPageFragment.ExPageAdapter.this.settings;
                }
            };
        }


        @Override
        public PrintLabelFragment.ItemSource createTitleItems() {
            // The array holds the same TextItem objects the settings fields refer to, not copies,
            // and is built once per call. If a field is later given a new object, this array still
            // holds the old one.
            TextItem[] items = {settings.title,
                    settings.titleInv,
                    settings.sheetID,
                    settings.passDate,
                    settings.storeName,
                    settings.custName,
                    settings.transName,
                    settings.custAcc
            };
            return new PrintLabelFragment.ItemSource() {
                @Override
                public int getCount() {
                    return items.length;
                }

                @Override
                public TextItem getItem(int i) {
                    // Returns null for any index outside 0 to 7, including the index just past the
                    // last item that PrintLabelFragment asks for.
                    if (i > -1 && i < items.length) {
                        return items[i];
                    }
                    return null;
                }
            };
        }

        @Override
        public LabelPrintSettingsFragment.ItemSource createTableSource() {
            return new LabelPrintSettingsFragment.ItemSource() {
                @Override
                public int getItemCount() {
                    // A null column array counts as zero columns, so the table tab shows nothing
                    // rather than failing.
                    return settings.tableColLayouts == null ? 0 : settings.tableColLayouts.length;
                }

                @Override
                public ColumnLayout getItem(int index) {
                    if (settings.tableColLayouts != null && index >=0 && index < settings.tableColLayouts.length) {
                        return settings.tableColLayouts[index];
                    }
                    return null;
                }
            };
        }

        @Override
        public PrintLabelFragment.ItemSource createEmployeeItems() {
            // These four employee and footer fields make up tab 3, in this order.
            TextItem[] items = {settings.empName,
                    settings.printDate,
                    settings.printUserName,
                    settings.sheetRemark
                    };
            return new PrintLabelFragment.ItemSource() {
                @Override
                public int getCount() {
                    return items.length;
                }

                @Override
                public TextItem getItem(int i) {
                    if (i > -1 && i < items.length) {
                        return items[i];
                    }
                    return null;
                }
            };
        }

        @Override
        public PrintLabelFragment.ItemSource createCustomItems() {
            // Unlike the fixed lists, this reads settings.customItems on every call, so the new
            // array built by an add or remove is what the rebuilt list shows.
            return new PrintLabelFragment.ItemSource() {
                @Override
                public int getCount() {
                    return settings.customItems == null ? 0 : settings.customItems.length;
                }

                @Override
                public TextItem getItem(int i) {
                    if (settings.customItems != null && i >= 0 && i < settings.customItems.length){
                        return settings.customItems[i];
                    }
                    return null;
                }
            };
        }

        @Override
        public PrintLabelFragment.ItemListener createCustomItemEditor() {
            return new PrintLabelFragment.ItemListener() {
                @Override
                public void onRemoveItem(TextItem item) {
                    // List.remove uses equals and drops only the first match, then the array is
                    // rebuilt one shorter; with [a, b, c], removing b gives [a, c], and an item
                    // that is not found leaves the array untouched.
                    List<TextItem> items = new ArrayList<>(Arrays.asList(settings.customItems));
                    if (items.remove(item)){
                        TextItem[] its = new TextItem[items.size()];
                        items.toArray(its);
                        settings.customItems = its;
                    }
                }

                @Override
                public void onAddItem(TextItem item) {
                    // A null array starts an empty list, so the first add produces a one-element
                    // array, and an array of two becomes three with the new item last.
                    List<TextItem> items = settings.customItems == null ? new ArrayList<TextItem>()
                            : new ArrayList<>(Arrays.asList(settings.customItems));
                    items.add(item);
                    TextItem[] its = new TextItem[items.size()];
                    items.toArray(its);
                    settings.customItems = its;
                }
            };
        }

        @Override
        public void saveSettings() {
            // This is the only place edits reach the store; leaving through "不保存" skips it, and
            // the edits stay only in this adapter's object.
            if (presenter != null && settings != null){
                presenter.setCurrentSettings(settings);
            }
        }
    }

    /**
     * Adapter for EX sheets opened with isDetail true. It reads and stores a PrintSheet through
     * ExDetailStore, and PrintSheet has to be assignable to PrintSettings for createHeaderSource
     * to compile. Its tabs offer the same fields in the same order as the non-detail EX adapter.
     */
    private class ExDetailPageAdapter extends SheetPagerAdapter {
        ExDetailStore presenter = new ExDetailStore();
        /**
         * As in ExPageAdapter, this initialiser runs after the superclass constructor, so the
         * fallback below sees the store's result.
         */
        PrintSheet settings =  presenter.currentSettings();

        public ExDetailPageAdapter(FragmentManager fm) {
            super(PrintSettingPageFragment.this.getActivity(), fm);
            if (settings == null){
                settings = PrintSheet.getDefault();
            }
        }

        @Override
        public BasicPrintSettingsFragment.SettingsSource createHeaderSource() {
            return new BasicPrintSettingsFragment.SettingsSource(){
                @Override
                public PrintSettings getSettings() {
                    return PrintSettingPageFragment.ExDetailPageAdapter.this.settings;
                }
            };
        }


        @Override
        public PrintLabelFragment.ItemSource createTitleItems() {
            // The same eight title fields as ExPageAdapter, taken from this adapter's PrintSheet.
            TextItem[] items = {settings.title,
                    settings.titleInv,
                    settings.sheetID,
                    settings.passDate,
                    settings.storeName,
                    settings.custName,
                    settings.transName,
                    settings.custAcc
            };
            return new PrintLabelFragment.ItemSource() {
                @Override
                public int getCount() {
                    return items.length;
                }

                @Override
                public TextItem getItem(int i) {
                    if (i > -1 && i < items.length) {
                        return items[i];
                    }
                    return null;
                }
            };
        }

        @Override
        public LabelPrintSettingsFragment.ItemSource createTableSource() {
            return new LabelPrintSettingsFragment.ItemSource() {
                @Override
                public int getItemCount() {
                    // A null column array gives a count of zero, and getItem below returns null
                    // for any index outside the array.
                    return settings.tableColLayouts == null ? 0 : settings.tableColLayouts.length;
                }

                @Override
                public ColumnLayout getItem(int index) {
                    if (settings.tableColLayouts != null && index >=0 && index < settings.tableColLayouts.length) {
                        return settings.tableColLayouts[index];
                    }
                    return null;
                }
            };
        }

        @Override
        public PrintLabelFragment.ItemSource createEmployeeItems() {
            TextItem[] items = {settings.empName,
                    settings.printDate,
                    settings.printUserName,
                    settings.sheetRemark
            };
            return new PrintLabelFragment.ItemSource() {
                @Override
                public int getCount() {
                    return items.length;
                }

                @Override
                public TextItem getItem(int i) {
                    if (i > -1 && i < items.length) {
                        return items[i];
                    }
                    return null;
                }
            };
        }

        @Override
        public PrintLabelFragment.ItemSource createCustomItems() {
            // Reads customItems live on every call so that the list rebuilt after an edit shows
            // the new array.
            return new PrintLabelFragment.ItemSource() {
                @Override
                public int getCount() {
                    return settings.customItems == null ? 0 : settings.customItems.length;
                }

                @Override
                public TextItem getItem(int i) {
                    if (settings.customItems != null && i >= 0 && i < settings.customItems.length){
                        return settings.customItems[i];
                    }
                    return null;
                }
            };
        }

        @Override
        public PrintLabelFragment.ItemListener createCustomItemEditor() {
            return new PrintLabelFragment.ItemListener() {
                @Override
                public void onRemoveItem(TextItem item) {
                    // Removes the first equal item and rebuilds the array one shorter; if no item
                    // matches, customItems stays as it was.
                    List<TextItem> items = new ArrayList<>(Arrays.asList(settings.customItems));
                    if (items.remove(item)){
                        TextItem[] its = new TextItem[items.size()];
                        items.toArray(its);
                        settings.customItems = its;
                    }
                }

                @Override
                public void onAddItem(TextItem item) {
                    // Builds a new array one longer with the added item last, starting from empty
                    // when customItems is null.
                    List<TextItem> items = settings.customItems == null ? new ArrayList<TextItem>()
                            : new ArrayList<>(Arrays.asList(settings.customItems));
                    items.add(item);
                    TextItem[] its = new TextItem[items.size()];
                    items.toArray(its);
                    settings.customItems = its;
                }
            };
        }

        @Override
        public void saveSettings() {
            // Writes the whole PrintSheet back to ExDetailStore, including edits made on every
            // tab.
            if (presenter != null && settings != null){
                presenter.setCurrentSettings(settings);
            }
        }
    }

    /**
     * Adapter for REC sheets, backed by a ReceiptTemplate from RecStore. Its title and employee
     * tabs differ from the EX adapters, and its table and custom tabs match them.
     */
    private class RecPageAdapter extends SheetPagerAdapter {

        RecStore presenter = new RecStore();
        /**
         * Runs before the constructor body, after super(...), so the null fallback below replaces
         * only a missing stored template.
         */
        ReceiptTemplate settings =  presenter.currentSettings();

        public RecPageAdapter(FragmentManager fm) {
            super(PrintSettingPageFragment.this.getActivity(), fm);
            if (settings == null){
                settings = ReceiptTemplate.getDefault();
            }
        }

        @Override
        public BasicPrintSettingsFragment.SettingsSource createHeaderSource() {
            return new BasicPrintSettingsFragment.SettingsSource(){
                @Override
                public PrintSettings getSettings() {
                    return PrintSettingPageFragment.RecPageAdapter.this.settings;
                }
            };
        }


        @Override
        public PrintLabelFragment.ItemSource createTitleItems() {
            // Eight title fields, including titleRed and isPrepay; sheetRemark sits here rather
            // than in the employee tab as in the EX adapters.
            TextItem[] items = {settings.title,
                    settings.titleInv,
                    settings.titleRed,
                    settings.sheetID,
                    settings.passDate,
                    settings.custName,
                    settings.sheetRemark,
                    settings.isPrepay
                   };
            return new PrintLabelFragment.ItemSource() {
                @Override
                public int getCount() {
                    return items.length;
                }

                @Override
                public TextItem getItem(int i) {
                    // Valid indexes are 0 to 7; anything else, such as the add-row position, gets
                    // null.
                    if (i > -1 && i < items.length) {
                        return items[i];
                    }
                    return null;
                }
            };
        }

        @Override
        public LabelPrintSettingsFragment.ItemSource createTableSource() {
            return new LabelPrintSettingsFragment.ItemSource() {
                @Override
                public int getItemCount() {
                    return settings.tableColLayouts == null ? 0 : settings.tableColLayouts.length;
                }

                @Override
                public ColumnLayout getItem(int index) {
                    if (settings.tableColLayouts != null && index >=0 && index < settings.tableColLayouts.length) {
                        return settings.tableColLayouts[index];
                    }
                    return null;
                }
            };
        }

        @Override
        public PrintLabelFragment.ItemSource createEmployeeItems() {
            // Only three fields here, so this tab shows three rows, one fewer than the EX
            // adapters.
            TextItem[] items = {settings.empName,
                    settings.printDate,
                    settings.printUserName
            };
            return new PrintLabelFragment.ItemSource() {
                @Override
                public int getCount() {
                    return items.length;
                }

                @Override
                public TextItem getItem(int i) {
                    if (i > -1 && i < items.length) {
                        return items[i];
                    }
                    return null;
                }
            };
        }

        @Override
        public PrintLabelFragment.ItemSource createCustomItems() {
            return new PrintLabelFragment.ItemSource() {
                @Override
                public int getCount() {
                    // A null customItems array shows as an empty tab 4 that still has its add row,
                    // because the editor is set anyway.
                    return settings.customItems == null ? 0 : settings.customItems.length;
                }

                @Override
                public TextItem getItem(int i) {
                    if (settings.customItems != null && i >= 0 && i < settings.customItems.length){
                        return settings.customItems[i];
                    }
                    return null;
                }
            };
        }

        @Override
        public PrintLabelFragment.ItemListener createCustomItemEditor() {
            return new PrintLabelFragment.ItemListener() {
                @Override
                public void onRemoveItem(TextItem item) {
                    // Removes the first equal item; with [a, b], removing a leaves [b], and a
                    // missing item changes nothing.
                    List<TextItem> items = new ArrayList<>(Arrays.asList(settings.customItems));
                    if (items.remove(item)){
                        TextItem[] its = new TextItem[items.size()];
                        items.toArray(its);
                        settings.customItems = its;
                    }
                }

                @Override
                public void onAddItem(TextItem item) {
                    // Starts from an empty list when customItems is null, so the first add leaves
                    // exactly one item.
                    List<TextItem> items = settings.customItems == null ? new ArrayList<TextItem>()
                            : new ArrayList<>(Arrays.asList(settings.customItems));
                    items.add(item);
                    TextItem[] its = new TextItem[items.size()];
                    items.toArray(its);
                    settings.customItems = its;
                }
            };
        }

        @Override
        public void saveSettings() {
            // Writes the edited receipt template back to RecStore; until this runs, edits exist
            // only in this adapter's object.
            if (presenter != null && settings != null) {
                presenter.setCurrentSettings(settings);
            }
        }
    }
}
