/*
 * Binds a list of items into rows inflated from one layout, drawing AccuntBean.Item rows with a
 * name, an icon and a balance, and reflecting each item's is_selected flag in the background and
 * text colors. The list passed in is kept by reference, so a caller that changes it must call a
 * notify method, as the add, remove, clear and update helpers here do. Row taps go to one
 * OnItemClickListener with the bound position and item; before that call, the item at index 0 is
 * unselected and the whole list is redrawn.
 */
package io.dcloud;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrolor.xst.R;

import java.util.ArrayList;
import java.util.List;

public class AccountRecyclerAdapter<T> extends RecyclerView.Adapter<AccountRecyclerAdapter.ViewHolder> {
    private List<T> mDataList;
    private int mLayoutId;
    private Context mContext;
    /**
     * Raw listener type, so the item arrives as Object and callers cast it.
     */
    private OnItemClickListener mOnItemClickListener; // 点击监听器

    public AccountRecyclerAdapter(Context context, int layoutId, List<T> dataList) {
        this.mContext = context;
        this.mLayoutId = layoutId;
        // A null list is replaced by a new empty list that the caller holds no reference to.
        this.mDataList = dataList != null ? dataList : new ArrayList<T>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        T item = mDataList.get(position);
        if (item instanceof AccuntBean.Item){
            AccuntBean.Item account= (AccuntBean.Item) item;
            holder.tv_name.setText(account.getName());
            // Id 0 marks the placeholder row: it gets a fixed empty icon, and INVISIBLE hides its
            // balance while keeping the space it takes up.
            if (account.getId()==0){
                holder.iv.setImageResource(R.drawable.ic_empty);
                holder.tv_balance.setVisibility(View.INVISIBLE);
            }else {
                // Other rows load the category icon by URL, so getCategory() must not be null for
                // them.
                GlideUtil.loadUrl(mContext,account.getCategory().getIcon(),holder.iv);
                holder.tv_balance.setText(account.getBalance());
                holder.tv_balance.setVisibility(View.VISIBLE);
            }
            // Rows are recycled, so the selected state and both colors are set on every bind;
            // without the else branch a reused row would keep the previous item's colors.
            holder.lly_bg.setSelected(account.isIs_selected());

            if (account.isIs_selected()){
                holder.tv_name.setTextColor(Color.parseColor("#424242"));
                holder.tv_balance.setTextColor(Color.parseColor("#424242"));
            }else {
                holder.tv_name.setTextColor(Color.parseColor("#9E9E9E"));
                holder.tv_balance.setTextColor(Color.parseColor("#9E9E9E"));
            }
        }
        // 设置点击监听
        holder.getRootView().setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                // Index 0 is unselected on every tap, whichever row was tapped, and
                // notifyDataSetChanged redraws all rows so that shows at once.
                T firstItem=mDataList.get(0);
                if (firstItem instanceof AccuntBean.Item) {
                    AccuntBean.Item it= (AccuntBean.Item) firstItem;
                    it.setIs_selected(false);
                    notifyDataSetChanged();
                }
                mOnItemClickListener.onItemClick(position, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    // 添加单个数据项方法
    public void addItem(T item) {
        if (item != null) {
            mDataList.add(item);
            // The new item sits at the last index after the add.
            notifyItemInserted(mDataList.size() - 1);
        }
    }

    // 添加多个数据项方法
    public void addItems(List<T> items) {
        if (items != null && !items.isEmpty()) {
            int startPosition = mDataList.size();
            mDataList.addAll(items);
            notifyItemRangeInserted(startPosition, items.size());
        }
    }

    // 删除单个数据项方法
    public void removeItem(int position) {
        if (position >= 0 && position < mDataList.size()) {
            mDataList.remove(position);
            notifyItemRemoved(position);
            // Rows after the removed one shift down by one and are rebound so their captured
            // positions are refreshed; removing index 1 of 5 rebinds indices 1 to 3.
            notifyItemRangeChanged(position, mDataList.size() - position);
        }
    }

    // 清空数据方法
    public void clearData() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    // 更新数据源方法
    public void updateData(List<T> newDataList) {
        // Swaps the reference, so a list still held by a caller, such as AccountDialog's, is no
        // longer the one shown.
        this.mDataList = newDataList != null ? newDataList : new ArrayList<T>();
        notifyDataSetChanged();
    }
    // 设置点击监听器
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }
    // 点击监听器接口
    public interface OnItemClickListener<T> {
        void onItemClick(int position, T item);
    }
    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    public T getItem(int position) {
        if (position >= 0 && position < mDataList.size()) {
            return mDataList.get(position);
        }
        return null;
    }
    public boolean isEmpty() {
        return mDataList.isEmpty();
    }
    static class ViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private final TextView tv_name;

        private final ImageView iv;
        /**
         * Found by id as an ImageView; its selected state is what marks the chosen row.
         */
        private final ImageView lly_bg;
        private final TextView tv_balance;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.rootView = itemView;
            tv_name=rootView.findViewById(R.id.tv_name);
            iv=this.rootView.findViewById(R.id.iv);
            lly_bg=this.rootView.findViewById(R.id.lly_bg);
            tv_balance=this.rootView.findViewById(R.id.tv_balance);
        }

        public View getRootView() {
            return rootView;
        }
    }
}
