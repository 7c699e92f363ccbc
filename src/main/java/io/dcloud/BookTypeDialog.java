/*
 * Bottom popup that fetches book categories for a type and book id with a form POST, shows the
 * entries not marked deleted in a CommonRecyclerAdapter list, and lets one be chosen. The request
 * runs on a plain background thread, and results and errors are both posted back to the main
 * looper before the list is touched or a toast is shown. A row tap records the chosen position,
 * cid and icon in fields and shows the name in the header text. Confirm reads those fields,
 * refuses while no icon is set, and passes cid, icon and name to the listener.
 */
package io.dcloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrolor.xst.Config;
import com.dalrolor.xst.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lxj.xpopup.core.BottomPopupView;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BookTypeDialog extends BottomPopupView {
    private OnBookTypeSelectedListener mListener;
    private Context context;

    private int type;

    private int book_id;

    private String token;

    /**
     * Stays -1 until a row is tapped; confirm reads the name back from this index.
     */
    private int selectedPosition =  -1; // 用于跟踪选中位置
    /**
     * Non-null only after a tap on a row whose icon is not null; confirm treats it as the sign
     * that a choice was made.
     */
    private String icon;
    private int bookCid;

    public BookTypeDialog(@NonNull Context context, int type,int book_id,String token) {
        super(context);
        this.context=context;
        this.book_id = book_id;
        this.type = type;
        this.token = token;
    }


    @Override
    protected int getImplLayoutId() {
        return R.layout.popupview_booktype;
    }


    public interface OnBookTypeSelectedListener {
         void onSelected(int bookCid,String icon,String name);
    }

    // 设置监听器
    public void setOnBookTypeSelectedListener(OnBookTypeSelectedListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void initPopupContent() {
        super.initPopupContent();
        RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        // 准备数据

        List<BookType> mDataList = new ArrayList<>();
        // mDataList is shared with the adapter by reference; the main-thread callback adds to it
        // and then notifies.
        CommonRecyclerAdapter mAdapter=new CommonRecyclerAdapter(context, R.layout.item_book_type, mDataList);
        mRecyclerView.setAdapter(mAdapter);
        TextView tv_selsetype=findViewById(R.id.tv_selsetype);
        findViewById(R.id.tv_confirm).setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                // A tapped row whose icon is null also ends up in this branch.
                if (icon==null){
                    Toast.makeText(context, "请选择相关类型", Toast.LENGTH_SHORT).show();
                    return;
                }
                String name=null;
                // name stays null if the stored index is no longer in the list.
                if (selectedPosition!=-1&&selectedPosition<mAdapter.getItemCount()){
                    BookType bookDetailBean=(BookType)mAdapter.getItem(selectedPosition);
                    if (bookDetailBean!=null) {
                        name=bookDetailBean.getName();
                    }
                }
                if(mListener!=null){
                    mListener.onSelected(bookCid,icon,name);
                }
                dismiss();
            }
        });

        findViewById(R.id.iv_close).setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                dismiss();
            }
        });

        // execute() blocks, and a network call on the main thread throws
        // NetworkOnMainThreadException, so the request runs on its own thread.
        new Thread(()->{
            OkHttpClient client = new OkHttpClient.Builder()
                    // 连接超时：60秒
                    .connectTimeout(60, TimeUnit.SECONDS)
                    // 读取超时：60秒
                    .readTimeout(60, TimeUnit.SECONDS)
                    // 写入超时：60秒
                    .writeTimeout(60, TimeUnit.SECONDS)
                    // 重试机制：连接失败时自动重试
                    .retryOnConnectionFailure(true)
                    .build();
            // 构造表单参数
            FormBody formBody = new FormBody.Builder()
                    .add("type", String.valueOf(type))
                    .add("book_id", String.valueOf(book_id))
                    .add("token", token)
                    .build();
            // 构造请求，并将表单作为 POST 请求体传递
            Request request = new Request.Builder()
                    .url(Config.API_URL + "category/lists")
                    .post(formBody)
                    .build();
            // 同步执行请求
            try {
                // A non-2xx status or a missing body skips parsing and lists nothing; the response
                // is closed after this block in that path too.
                Response response = client.newCall(request).execute();
                // 判断请求是否成功
                if (response.isSuccessful() && response.body() != null) {
                    // 获取响应体字符串
                    String responseData = response.body().string();
                    // 解析 JSON 响应
                    Gson gson = new Gson();
                    // 定义一个TypeToken来描述OkhttpResponse<BookType> 类型
                    Type bookResponseType = new TypeToken<OkhttpResponse<BookType>>(){}.getType();
                    // The TypeToken keeps the generic argument, so Gson fills getData() with
                    // BookType objects rather than maps.
                    OkhttpResponse<BookType> execute = gson.fromJson(responseData, bookResponseType);
                    // 将数据刷新到主线程给UI
                    Handler handler=new Handler(Looper.getMainLooper());
                    handler.post(()->{
                        // An empty body, or an answer without data such as a refused token,
                        // lists nothing; the answer's msg is shown.
                        if (execute == null || execute.getData() == null) {
                            if (execute != null) {
                                Toast.makeText(context, execute.msg, Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                        for (BookType bean :execute.getData()) {
                            // Only entries whose is_deleted is 0 are listed; the rest are dropped.
                            if (bean.getIs_deleted()==0){
                                mDataList.add(bean);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    });

                }
                response.close();
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                // A network failure or a malformed JSON body ends here, and the exception's
                // message is shown as a toast.
                String errorMsg = e.getMessage();
                // 在主线程显示错误提示
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show());
            }

        }).start();
        // 设置Item点击监听
        mAdapter.setOnItemClickListener(new CommonRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Object data) {
                // The listener is registered after the thread starts, but rows are only added by a
                // main-thread post that runs after this method returns, so no row can be tapped
                // before it exists.
                BookType bookDetailBean= (BookType) data;
                int previousPosition = selectedPosition;
                // 取消之前选中的项
                if (selectedPosition != -1 && selectedPosition < mAdapter.getItemCount()) {
                    BookType previousItem =( BookType) mAdapter.getItem(selectedPosition);
                    if (previousItem != null) {
                        previousItem.setIs_selected(false);
                    }
                }
                // 更新当前选中项
                bookDetailBean.setIs_selected(true);
                selectedPosition = position;
                // Example: tapping row 3 after row 1 clears row 1's flag, marks row 3, shows its
                // name, stores its cid and icon, and refreshes positions 1 and 3.
                tv_selsetype.setText(bookDetailBean.getName());
                bookCid=bookDetailBean.getBook_cid();
                icon=bookDetailBean.getIcon();
                // 刷新UI
                if (previousPosition != -1) {
                    mAdapter.notifyItemChanged(previousPosition); // 刷新之前选中的项
                }
                mAdapter.notifyItemChanged(selectedPosition); // 刷新当前选中的项
            }
        });
    }
}
