/*
 * Binds a list into rows inflated from one layout, drawing BookType items with a name, a
 * URL-loaded icon and a selected background. It keeps the caller's list by reference, so changes
 * made to that list outside the helpers here must be followed by a notify call. A row tap hands
 * the bound position and item to one OnItemClickListener, which keeps track of the selection;
 * unlike AccountRecyclerAdapter, this adapter clears no other row on a tap.
 */
package io.dcloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrolor.xst.R;

import java.util.ArrayList;
import java.util.List;

public class CommonRecyclerAdapter<T> extends RecyclerView.Adapter<CommonRecyclerAdapter.ViewHolder> {
    private List<T> mDataList;
    private int mLayoutId;
    private Context mContext;
    /**
     * Raw listener type, so items arrive as Object and the caller casts them.
     */
    private OnItemClickListener mOnItemClickListener; // 点击监听器

    public CommonRecyclerAdapter(Context context, int layoutId, List<T> dataList) {
        this.mContext = context;
        this.mLayoutId = layoutId;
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
        // Items of any other type get no text or image, only the click handler.
        if (item instanceof BookType){
            BookType account= (BookType) item;
            holder.tv_name.setText(account.getName());
            GlideUtil.loadUrl(mContext,account.getIcon(),holder.iv);
            // Set on every bind because rows are recycled; a reused row would otherwise keep the
            // previous item's selected look.
            holder.lly_bg.setSelected(account.isIs_selected());

        }
        // 设置点击监听
        holder.getRootView().setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                // Position and item are the ones captured at this bind.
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
            // Example: removing index 1 of 5 leaves 4 items and rebinds indices 1 to 3, refreshing
            // their captured positions.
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
        // Swaps the reference; the old list object is no longer shown or updated.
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
     * Returns null for any out-of-range index; BookTypeDialog checks the bound itself as well.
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
     * Cast as a LinearLayout, so the row layout must declare this id on a LinearLayout.
     */
    private final LinearLayout lly_bg;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.rootView = itemView;
            tv_name=rootView.findViewById(R.id.tv_name);
            iv=this.rootView.findViewById(R.id.iv);
            lly_bg=this.rootView.findViewById(R.id.lly_bg);
        }

        public View getRootView() {
            return rootView;
        }
    }
}
