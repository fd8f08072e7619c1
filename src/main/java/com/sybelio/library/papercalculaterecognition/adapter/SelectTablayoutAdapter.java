/*
 * Shows a row of tabs from QuestionDetail.SDetailsBean items, labelled with judgeName followed by
 * stuNum. The selected tab gets the blue background. setTabs makes sure some tab is selected.
 * Tapping an unselected tab reports its position with the action "tab" to the ItemActionListener,
 * which is expected to change the selection and redraw.
 */
package com.sybelio.library.papercalculaterecognition.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.QuestionDetail;
import com.sybelio.library.papercalculaterecognition.view.ItemActionListener;

import java.util.List;

public class SelectTablayoutAdapter extends RecyclerView.Adapter<BaseRecyclerViewHolder> {

  private Context context;
  private ItemActionListener listener;
  private List<QuestionDetail.SDetailsBean> tabs;

  public SelectTablayoutAdapter(ItemActionListener listener) {
    this.listener = listener;
  }

  @NonNull
  public BaseRecyclerViewHolder createViewHolder(@NonNull ViewGroup parent) {
    // The context comes from the parent at creation time, so it is set before any inflation.
    context = parent.getContext();
    final View itemView = LayoutInflater.from(context).inflate(R.layout.analyze_tab_text, parent, false);
    return new BaseRecyclerViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(@NonNull BaseRecyclerViewHolder holder, final int position) {
    final QuestionDetail.SDetailsBean tab = tabs.get(position);
    TextView tvTab = (TextView) (holder.findView(R.id.tv_tab));
    // Concatenates judgeName and stuNum with no separator between them.
    tvTab.setText(tab.judgeName + tab.stuNum +"");

    if (tab.isSelect) {
      tvTab.setBackgroundResource(R.drawable.around_corner_analyze_tab_blue);
    } else {
      tvTab.setBackgroundResource(R.drawable.around_corner_analyze_tab);
    }
    holder.getItemView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps on the tab that is already selected are ignored, so re-selecting it fires no
        // action.
        if (listener != null && !tab.isSelect) {
          listener.onAction(position, "tab");
        }
      }
    });
  }


  /**
   * Keeps the caller's list, and writes the selection flags into its beans.
   */
  public void setTabs(List<QuestionDetail.SDetailsBean> tabs) {
    this.tabs = tabs;
    if(this.tabs!=null && this.tabs.size()>0){

      //判断是否有选中的
      boolean isSelecte = false;
      // Scans every tab without stopping early. Several tabs already marked as selected are left
      // as they are.
      for (QuestionDetail.SDetailsBean tab : this.tabs) {
        if (tab.isSelect){
          isSelecte = true;
        }
      }

      // When no tab is selected, the first one is marked. An empty or null list is left untouched.
      // This call does not notify the adapter.
      if (!isSelecte)
        this.tabs.get(0).isSelect = true;
    }
  }

  public int getItemCount() {
    return tabs == null ? 0 : tabs.size();
  }

  @NonNull
  @Override
  public BaseRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    return createViewHolder(viewGroup);
  }

}
