/*
 * Shows a bottom-anchored dialog whose list is filled asynchronously from NetWork.getAssetList for
 * the given type, with a placeholder row of id 0 put first. Row taps reach the
 * AccountRecyclerAdapter click listener here, which clears the previous item's is_selected flag,
 * sets the new one and records its id and name in fields. The add button hands those fields to
 * OnEditSelectedListener and closes. The dialog and the adapter share one list object, so rows
 * appear by adding to that list and notifying the adapter.
 */
package io.dcloud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrolor.xst.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom dialog that lists the accounts for one type. A tapped row is held in assetId and name, and
 * tv_add passes those to the listener before closing.
 */
public class AccountDialog extends Dialog {
    /**
     * Index of the row marked selected, or -1 before any tap; used to clear the earlier row's flag
     * and to refresh that row.
     */
    private int selectedPosition =  -1; // 用于跟踪选中位置

    public void setOnEditSelectedListener(OnEditSelectedListener onEditSelectedListener) {
        this.onEditSelectedListener = onEditSelectedListener;
    }

    private OnEditSelectedListener onEditSelectedListener;
public AccountDialog(Context context,String type){
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    LayoutInflater inflater = LayoutInflater.from(context);
    View rootView = inflater.inflate(R.layout.dialog_account, null, false);
    setContentView(rootView);
    setCanceledOnTouchOutside(true);
    setCancelable(true);
    Window window = getWindow();
    if (window != null) {
        window.setGravity(Gravity.BOTTOM);
        // Color 0 is fully transparent, so only the layout's own background shows instead of the
        // default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
        );
    }
    tv_add=rootView.findViewById(R.id.tv_add);
    tvCancel=rootView.findViewById(R.id.tv_cancel);
    // Looked up on the dialog itself, which works only because setContentView ran above.
    RecyclerView recyclerView = findViewById(R.id.recycler_view);
    // Starts empty and is handed to the adapter by reference; the success callback appends into
    // this same list.
    List<AccuntBean.Item> accuntBeanList=new ArrayList<>();
    AccountRecyclerAdapter mAdapter = new AccountRecyclerAdapter(context, R.layout.item_account, accuntBeanList);
    recyclerView.setAdapter(mAdapter);

    // With no row tapped, assetId is still 0 and name is null. That id matches the placeholder row.
    tv_add.setOnClickListener(v -> {
        if (onEditSelectedListener!=null){
            onEditSelectedListener.onSelAssetid(assetId,name);
        }
        dismiss();
    });
    tvCancel.setOnClickListener(v -> dismiss());
    NetWork.getAssetList(context, type, new OnRequestResultListener() {
        @Override
        public void onSuccessList(ResponseListData data) {

        }

        @Override
        public void onSuccess(ResponseData data) {
            // A null response leaves the list empty, without even the placeholder row.
            if (data==null)return;
            // The payload is turned back into JSON and parsed again to map it onto AccuntBean.
            String json=new Gson().toJson(data.getData());
            AccuntBean bean=new Gson().fromJson(json,AccuntBean.class);
            // The placeholder goes in at index 0 ahead of the server items; the adapter draws id 0
            // specially and clears the flag of whatever sits at index 0 on every tap.
            accuntBeanList.add(0,new AccuntBean.Item(true,"0","不计入账户",0,new AccuntBean.Category()));
            List<AccuntBean.Item> accuntBeans=bean.getList();
            accuntBeanList.addAll(accuntBeans);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String msg) {

        }
    });

    mAdapter.setOnItemClickListener(new AccountRecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position, Object data) {
            AccuntBean.Item item=(AccuntBean.Item) data;
            // 取消之前选中的项
            AccuntBean.Item previousItem;
            int previousPosition = selectedPosition;
            // The bound check keeps a stale index away from getItem if the list has shrunk.
            if (selectedPosition != -1 && selectedPosition < mAdapter.getItemCount()) {
                previousItem =( AccuntBean.Item)mAdapter.getItem(selectedPosition);
                if (previousItem != null) {
                    previousItem.setIs_selected(false);
                }
            }
            // 更新当前选中项
            item.setIs_selected(true);
            // Example: tapping row 2 after row 0 clears row 0, marks row 2, stores its id and
            // name, and refreshes positions 0 and 2.
            assetId=item.getId();
            name=item.getName();
            selectedPosition = position;

            // 刷新UI
            if (previousPosition != -1) {
                mAdapter.notifyItemChanged(previousPosition); // 刷新之前选中的项
            }
            mAdapter.notifyItemChanged(selectedPosition); // 刷新当前选中的项
        }
    });
}

    private final TextView tv_add;
    private final TextView tvCancel;
    private String name;
    private int assetId=0;
    /**
     * Converts sp to pixels with the display's scaledDensity, rounding to nearest: 14sp at scale
     * 2.0 gives (int) 28.5 = 28.
     */
    private int sp2px(Context context, float spValue) {
        // 获取字体缩放密度
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

}
