package kr.co.lanleto.companity.board;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Subclasses report paging state through isLastPage and isLoading. onScrolled checks them on every
 * scroll event.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    // 목록 끝에 가까워지면 다음 항목을 불러옴

    LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager){
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int firstVisibleItemIndex = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int itemCount = layoutManager.findFirstVisibleItemPosition();
        // isLoading must turn true as soon as loadMoreItems starts. Otherwise each further scroll
        // event near the end calls loadMoreItems again.
        if(!isLastPage() && !isLoading() && (firstVisibleItemIndex + itemCount >= totalItemCount) && itemCount >= 0)
        {
            loadMoreItems();
        }
    }

    protected abstract void loadMoreItems();
    public abstract boolean isLastPage();
    public abstract boolean isLoading();
}
