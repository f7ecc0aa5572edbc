/*
 * Builds the shared stock-by-goods report screen: the user picks one of three query ways and
 * optional store, goods, category and extended-category filters, then asks for a summary or detail
 * report. Each filter button opens a search page through RptActivity under request codes 1 to 4.
 * onFindResult stores the returned value and label for the same code. loadReport sends the choice
 * index, the detail flag and the four filter values to StoreGdsShareRpt.ashx. Unlike the plain
 * stock report, there is no sort-order choice, and the store lookup passes a sheet title.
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

public class StoreGoodsShareReportFragment extends BaseRptFragment {

    private static final String TAG = StoreGoodsShareReportFragment.class.getName();
    Button queryWayButton;
    /**
     * Its index, 0 to 2, is sent as the "type" parameter; the screen has no sort choice, so no
     * "order" parameter is sent.
     */
    ServerChoice queryWayOptions;

    Button storeButton, storeClearButton, goodsButton, goodsClearButton;
    Button gdsClassButton, gdsClassClearButton, gdsClassExtButton, gdsClassExtClearButton;
    /**
     * Hold the "selectedValue" from each lookup; a field is null until a pick is made or after it
     * is cleared, and it feeds the matching parameter in loadReport.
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
        View rootView = inflater.inflate(R.layout.fragment_rpt_store_goods_share, container, false);
        // Only three query ways are offered here, so type never goes above 2. The object must
        // exist before bindViews hands it to bindChoice.
        queryWayOptions = new ServerChoice(0, new String[] {"按商品方式", "按仓库方式", "按商品类别方式"}, "查询方式");

        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView){
        queryWayButton = (Button)rootView.findViewById(R.id.btn_query_way);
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


        // The listeners are assigned by field initializers at construction, so they are non-null
        // by the time onCreateView reaches this point.
        bindChoice(queryWayButton, queryWayOptions);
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
     * The store lookup passes "sheetTitle" set to "STOREGOODS_SHARE" through showFindFragment,
     * under request code 1, which must match case 1 in onFindResult; with no hosting RptActivity
     * the click is ignored.
     */
    private View.OnClickListener storeListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            RptActivity activity = getRptActivity();
            if (activity!=null){
                Bundle bundle = new Bundle();
                bundle.putString("sheetTitle", "STOREGOODS_SHARE");
                activity.showFindFragment(StoreGoodsShareReportFragment.this, 1, StoreSearchFragment.class.getName(), bundle);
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
     * The goods lookup passes "propCode" 1 under request code 2, the same arguments as the plain
     * stock report.
     */
    private View.OnClickListener goodsListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            RptActivity activity = getRptActivity();
            if (activity!=null){
                Bundle bundle = new Bundle();
                bundle.putInt("propCode", 1);
                activity.showFindFragment(StoreGoodsShareReportFragment.this, 2, GoodsSearchFragment.class.getName(), bundle);
            }
        }
    };
    /**
     * Clearing nulls the stored value and passes null texts to setSelectedText, so the label and
     * the next request both drop this filter.
     */
    private View.OnClickListener goodsClearListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            goodsValue = null;
            setSelectedText(goodsButton, null);
        }
    };

    /**
     * Category and extended-category lookups use request codes 3 and 4 and open without extra
     * arguments.
     */
    private View.OnClickListener gdsClassListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            RptActivity activity = getRptActivity();
            if (activity!=null) activity.showFind(StoreGoodsShareReportFragment.this, 3, GoodsCategorySearchFragment.class.getName());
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
            if (activity!=null) activity.showFind(StoreGoodsShareReportFragment.this, 4, CategoryExtSearchFragment.class.getName());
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
     * Reads the current choice index and the four filter fields at click time. Example: "按商品类别方式"
     * (index 2) with the detail button gives type=2 and queryState=1. The filter keys here are
     * storeID, goodsID, gdsClass and gdsClassExt, not the *Lst names used by the plain report, so
     * each fragment must keep to its own endpoint's names.
     */
    private void loadReport(boolean detail){
        Map<String, String> params = new HashMap<String, String>();

        params.put("type", Integer.toString(queryWayOptions.getIndex()));//0:按商品，1：按仓库，2：按商品类别
        params.put("queryState", Integer.toString(detail?1:0));
        //以下各项由用户的选择情况生成
        params.put("storeID", ParamUtil.toParam(storeValue));
        params.put("goodsID", ParamUtil.toParam(goodsValue));
        params.put("gdsClass", ParamUtil.toParam(gdsClassValue));
        params.put("gdsClassExt", ParamUtil.toParam(gdsClassExtValue));
        // runRequest, inherited from BaseRptFragment, carries out the request built from the
        // endpoint name and the parameters.
        runRequest(HttpHelper.getRequest("StoreGdsShareRpt.ashx", params));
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
