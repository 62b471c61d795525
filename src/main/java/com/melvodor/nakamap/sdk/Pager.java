package com.melvodor.nakamap.sdk;

/** A list's paging state: the next page's cursor (empty at the end), guarded by lock, and the callback of page loads. */
public final class Pager {
    public final Object lock = new Object();
    public String next;
    public final Api.Callback<ApiResponse.PublicCategoryResponse> callback;

    public Pager(Api.Callback<ApiResponse.PublicCategoryResponse> callback) {
        this.callback = callback;
    }
}
