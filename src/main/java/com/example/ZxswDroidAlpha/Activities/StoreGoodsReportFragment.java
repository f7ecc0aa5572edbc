/*
 * Builds the stock-by-goods report screen, where the user picks a query way, a sort order and
 * optional store, goods, goods-category and extended-category filters, then asks for a summary or
 * detail report. Each filter button opens a search page through the hosting RptActivity under its
 * own request code from 1 to 4. The selection comes back through onFindResult under the same code
 * and is stored in the matching *Value field. loadReport turns the two choice indexes, the detail
 * flag and the four stored values into query parameters and hands the request to runRequest.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.ServerChoice;
import com.example.ZxswDroidAlpha.util.ParamUtil;

import java.util.HashMap;
import java.util.Map;

public class StoreGoodsReportFragment extends BaseRptFragment {

    private static final String TAG = StoreGoodsReportFragment.class.getName();
    /**
     * Each choice button is paired with the ServerChoice after it; bindChoice links the two, and
     * the ServerChoice index is what loadReport later sends to the server.
     */
    Button queryWayButton;
    ServerChoice queryWayOptions;
    Button orderByButton;
    ServerChoice orderOptions;

    Button storeButton, storeClearButton, goodsButton, goodsClearButton;
    Button gdsClassButton, gdsClassClearButton, gdsClassExtButton, gdsClassExtClearButton;
    /**
     * Hold the "selectedValue" string from the last lookup for each filter; a field is null before
     * any pick and after its clear button is pressed, and loadReport passes it through
     * ParamUtil.toParam as it stands.
     */
    String storeValue, goodsValue, gdsClassValue, gdsClassExtValue;

    Button queryButton, queryDetailButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        Log.d(TAG, "createView");
        View rootView = inflater.inflate(R.layout.fragment_rpt_store_goods, container, false);
        // The choices must be built before bindViews, because bindChoice receives these objects
        // and would otherwise get null; the five labels follow the server's type codes 0 to 4
        // given in loadReport.
        queryWayOptions = new ServerChoice(0, new String[] {"按商品方式", "按仓库方式", "按商品类别方式", "按扩展类别方式", "按仓库汇总"}, "查询方式");
        // Five sort labels indexed 0 to 4; the leading 4 lines up with the last entry, the
        // default-order label.
        orderOptions = new ServerChoice(4, new String[] {"数量↑", "数量↓", "金额↑", "金额↓", "默认排序"}, "排序方式");

        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView){
        queryWayButton = (Button)rootView.findViewById(R.id.btn_query_way);
        orderByButton = (Button)rootView.findViewById(R.id.btn_orderby_way);
        storeButton = (Button)rootView.findViewById(R.id.btn_store);
        storeClearButton = (Button)rootView.findViewById(R.id.btn_store_clear);
        goodsButton = (Button)rootView.findViewById(R.id.btn_goods);
        goodsClearButton = (Button)rootView.findViewById(R.id.btn_goods_clear);
        gdsClassButton = (Button)rootView.findViewById(R.id.btn_gdsclass);
        gdsClassClearButton = (Button)rootView.findViewById(R.id.btn_gdsclass_clear);
        gdsClassExtButton = (Button)rootView.findViewById(R.id.btn_gdsclassext);
        gdsClassExtClearButton = (Button)rootView.findViewById(R.id.btn_gdsclassext_clear);
        queryButton = (Button)rootView.findViewById(R.id.btn_query);
        queryDetailButton = (Button)rootView.findViewById(R.id.btn_query_detail);


        // The listener fields below are set by field initializers when the fragment is
        // constructed, so they are already non-null when they are attached here.
        bindChoice(queryWayButton, queryWayOptions);
        bindChoice(orderByButton, orderOptions);
        storeButton.setOnClickListener(storeListener);
        storeClearButton.setOnClickListener(storeClearListener);
        goodsButton.setOnClickListener(goodsListener);
        goodsClearButton.setOnClickListener(goodsClearListener);
        gdsClassButton.setOnClickListener(gdsClassListener);
        gdsClassClearButton.setOnClickListener(gdsClassClearListener);
        gdsClassExtButton.setOnClickListener(gdsClassExtListener);
        gdsClassExtClearButton.setOnClickListener(gdsClassExtClearListener);
        queryButton.setOnClickListener(queryListener);
        queryDetailButton.setOnClickListener(queryDetailListener);
    }

    /**
     * Request code 1 must match case 1 in onFindResult, or the picked store would be written to
     * the wrong field; if getRptActivity returns null the click does nothing.
     */
    private View.OnClickListener storeListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            RptActivity activity = getRptActivity();
            if (activity!=null){
                activity.showFind(StoreGoodsReportFragment.this, 1, StoreSearchFragment.class.getName());
            }
        }
    };

    private View.OnClickListener storeClearListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            storeValue = null;
            setSelectedText(storeButton, null);
        }
    };

    /**
     * Unlike the store lookup, the goods lookup goes through showFindFragment so it can pass extra
     * arguments, here "propCode" set to 1, under request code 2.
     */
    private View.OnClickListener goodsListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            RptActivity activity = getRptActivity();
            if (activity!=null){
                Bundle bundle = new Bundle();
                bundle.putInt("propCode", 1);
                activity.showFindFragment(StoreGoodsReportFragment.this, 2, GoodsSearchFragment.class.getName(), bundle);
            }
        }
    };
    /**
     * Each clear listener nulls both the stored value and the button's shown text, keeping the two
     * in step, so the next query sends the filter as unset.
     */
    private View.OnClickListener goodsClearListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            goodsValue = null;
            setSelectedText(goodsButton, null);
        }
    };

    /**
     * Category lookup uses request code 3, and the extended-category lookup below uses 4; both use
     * plain showFind with no extra arguments.
     */
    private View.OnClickListener gdsClassListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            RptActivity activity = getRptActivity();
            if (activity!=null) activity.showFind(StoreGoodsReportFragment.this, 3, GoodsCategorySearchFragment.class.getName());
        }
    };

    private View.OnClickListener gdsClassClearListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            gdsClassValue = null;
            setSelectedText(gdsClassButton, null);
        }
    };

    private View.OnClickListener gdsClassExtListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            RptActivity activity = getRptActivity();
            if (activity!=null) activity.showFind(StoreGoodsReportFragment.this, 4, CategoryExtSearchFragment.class.getName());
        }
    };

    private View.OnClickListener gdsClassExtClearListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            gdsClassExtValue = null;
            setSelectedText(gdsClassExtButton, null);
        }
    };

    private View.OnClickListener queryListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            loadReport(false);
        }
    };

    private View.OnClickListener queryDetailListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            loadReport(true);
        }
    };

    /**
     * Builds the request from the current screen state alone, so every click re-reads the choices
     * and the four filter fields. Example: query way "按仓库方式" (index 1), default order (index 4)
     * and the detail button give type=1, order=4, queryState=1, plus the four list parameters.
     */
    private void loadReport(boolean detail){
        Map<String, String> params = new HashMap<String, String>();

        params.put("type", Integer.toString(queryWayOptions.getIndex()));//0:按商品，1：按仓库，2：按商品类别，3：按扩展类别，4：按仓库汇总
        params.put("order", Integer.toString(orderOptions.getIndex()));
        // The query button sends 0 and the detail button sends 1; this is the only difference
        // between the two buttons.
        params.put("queryState", Integer.toString(detail? 1:0));
        //以下各项由用户的选择情况生成
        params.put("storeLst", ParamUtil.toParam(storeValue));
        params.put("gdsLst", ParamUtil.toParam(goodsValue));
        params.put("gdsClassLst", ParamUtil.toParam(gdsClassValue));
        params.put("gdsClassExLst", ParamUtil.toParam(gdsClassExtValue));
        // The URL is built from the endpoint name and the parameter map, and runRequest from
        // BaseRptFragment carries out the request.
        runRequest(HttpHelper.getRequest("StoreGdsRpt.ashx", params));
    }

    @Override
    public void onFindResult(int requestCode, Bundle result) {
        Log.d(TAG, "onFindResult:"+requestCode);
        switch(requestCode){
            case 1:
                storeValue = result.getString("selectedValue");
                setSelectedText(storeButton, result.getStringArray("selectedTexts"));
                break;
            case 2:
                goodsValue = result.getString("selectedValue");
                setSelectedText(goodsButton, result.getStringArray("selectedTexts"));
                break;
            case 3:
                gdsClassValue = result.getString("selectedValue");
                setSelectedText(gdsClassButton, result.getStringArray("selectedTexts"));
                break;
            case 4:
                gdsClassExtValue = result.getString("selectedValue");
                setSelectedText(gdsClassExtButton, result.getStringArray("selectedTexts"));
                break;
        }
    }
}
