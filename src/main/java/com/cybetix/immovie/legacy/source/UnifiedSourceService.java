/*
 * Fans one keyword search out to every enabled site and routes detail lookups by site type.
 * searchAll queues one task per site on a shared six-thread pool, and each task picks the DSX, JP
 * or CMS backend. Every result or error then goes through handleResult, which hops to the main
 * thread, records non-empty groups and counts down until all sites have answered. getDetail routes
 * the same way and, for CMS sites only, retries a failed detail fetch by searching the name and
 * fetching the first hit.
 */
package com.cybetix.immovie.legacy.source;

import com.cybetix.immovie.legacy.model.VodItem;
import com.cybetix.immovie.legacy.model.VodSite;
import com.cybetix.immovie.legacy.util.ThreadHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 统一搜索服务 - 并行请求所有启用的数据源，按源分组返回结果
 */
public class UnifiedSourceService {

    /**
     * Lazily created on the first getInstance call; the method is synchronized so concurrent first
     * calls cannot build two instances.
     */
    private static UnifiedSourceService sInstance;

    // 统一线程池，最多6个并发线程
    private static final ExecutorService sThreadPool = Executors.newFixedThreadPool(6);

    public static synchronized UnifiedSourceService getInstance() {
        if (sInstance == null) {
            sInstance = new UnifiedSourceService();
        }
        return sInstance;
    }

    // ===== 统一多源搜索结果回调 =====
    public interface MultiSearchCallback {
        /** 某个源返回非空结果时调用 */
        void onGroupAdded(SearchResultGroup group);
        /** 所有源搜索完成 */
        void onSearchComplete(List<SearchResultGroup> allGroups);
    }

    /** 单源搜索结果 */
    public static class SearchResultGroup {
        public final VodSite site;          // 来源站点
        public final List<VodItem> items;    // 该源的搜索结果（可能为空）
        public SearchResultGroup(VodSite site, List<VodItem> items) {
            this.site = site;
            // A null list becomes an empty one, so readers of items never need a null check.
            this.items = items != null ? items : new ArrayList<>();
        }
    }

    /**
     * 统一搜索入口：合并所有数据源，并行请求，按源分组返回
     * 每个源返回各自的结果组
     */
    public void searchAll(String keyword, final MultiSearchCallback callback) {
        List<VodSite> sites = SourceManager.getInstance().getEnabledSites();
        // No sites, or a null or empty keyword, ends at once with an empty list; onGroupAdded is
        // not called, and onSearchComplete runs on the calling thread rather than through the
        // main-thread post.
        if (sites.isEmpty() || keyword == null || keyword.isEmpty()) {
            if (callback != null) callback.onSearchComplete(new ArrayList<SearchResultGroup>());
            return;
        }

        // 并发结果收集
        final List<SearchResultGroup> allGroups = new ArrayList<>();
        // Counts sites still owed an answer; each handleResult call takes one off, so with three
        // sites onSearchComplete fires on the third call.
        final AtomicInteger pending = new AtomicInteger(sites.size());

        for (final VodSite site : sites) {
            sThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Site kind decides the backend: DSX and JP go through their singleton
                    // services, and anything else is treated as a CMS site. Errors become an empty
                    // list so that a failing site still counts toward completion.
                    if (SourceManager.isDsxSite(site)) {
                        DsxSourceService.getInstance().search(keyword,
                                new DsxSourceService.Callback<List<VodItem>>() {
                            @Override
                            public void onSuccess(List<VodItem> data) {
                                handleResult(site, data, allGroups, pending, callback);
                            }

                            @Override
                            public void onError(Exception e) {
                                handleResult(site, new ArrayList<>(), allGroups, pending, callback);
                            }
                        });
                    } else if (SourceManager.isJpSite(site)) {
                        JpSourceService.getInstance().search(keyword,
                                new JpSourceService.Callback<List<VodItem>>() {
                            @Override
                            public void onSuccess(List<VodItem> data) {
                                handleResult(site, data, allGroups, pending, callback);
                            }

                            @Override
                            public void onError(Exception e) {
                                handleResult(site, new ArrayList<>(), allGroups, pending, callback);
                            }
                        });
                    } else {
                        // CMS 源
                        CmsParser.search(site, keyword, 1,
                                new CmsParser.DataCallback<List<VodItem>>() {
                            @Override
                            public void onSuccess(List<VodItem> data) {
                                // 标记来源站点名称
                                if (data != null) {
                                    for (VodItem item : data) {
                                        // Overwrites each item's type name with the site name up
                                        // to its first '|', e.g. "Alpha|beta" becomes "Alpha"; a
                                        // name without '|' is used whole.
                                        item.setTypeName(site.getName().split("\\|")[0]);
                                    }
                                }
                                handleResult(site, data, allGroups, pending, callback);
                            }

                            @Override
                            public void onError(Exception e) {
                                handleResult(site, new ArrayList<>(), allGroups, pending, callback);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * 处理单源搜索结果，在主线程添加到结果集合，并更新进度
     */
    private void handleResult(final VodSite site, final List<VodItem> items,
                               final List<SearchResultGroup> allGroups,
                               final AtomicInteger pending,
                               final MultiSearchCallback callback) {
        // 切换到主线程回调UI
        ThreadHelper.postOnMain(new Runnable() {
            @Override
            public void run() {
                // Null or empty results add no group and fire no onGroupAdded, but still count
                // toward completion below.
                if (items != null && !items.isEmpty()) {
                    SearchResultGroup group = new SearchResultGroup(site, items);
                    allGroups.add(group);
                    if (callback != null) {
                        callback.onGroupAdded(group);
                    }
                }
                // 检查是否全部完成
                if (pending.decrementAndGet() <= 0) {
                    if (callback != null) {
                        callback.onSearchComplete(allGroups);
                    }
                }
            }
        });
    }

    // ===== 统一详情回调 =====
    public interface DetailCallback {
        void onSuccess(VodItem detail);
        void onError(Exception e);
    }

    /**
     * 统一详情获取：根据站点类型自动路由
     */
    public void getDetail(VodSite site, String vodId, String vodName, final DetailCallback callback) {
        // Same routing as searchAll; DSX and JP results and errors are forwarded unchanged to the
        // caller.
        if (SourceManager.isDsxSite(site)) {
            DsxSourceService.getInstance().getDetail(vodId, vodName,
                    new DsxSourceService.Callback<VodItem>() {
                @Override
                public void onSuccess(VodItem data) {
                    if (callback != null) callback.onSuccess(data);
                }
                @Override
                public void onError(Exception e) {
                    if (callback != null) callback.onError(e);
                }
            });
        } else if (SourceManager.isJpSite(site)) {
            JpSourceService.getInstance().getDetail(vodId, vodName,
                    new JpSourceService.Callback<VodItem>() {
                @Override
                public void onSuccess(VodItem data) {
                    if (callback != null) callback.onSuccess(data);
                }
                @Override
                public void onError(Exception e) {
                    if (callback != null) callback.onError(e);
                }
            });
        } else {
            CmsParser.getDetail(site, vodId, new CmsParser.DataCallback<VodItem>() {
                @Override
                public void onSuccess(VodItem data) {
                    if (callback != null) callback.onSuccess(data);
                }
                @Override
                public void onError(Exception e) {
                    // Fallback for CMS sites: when the detail fetch by id fails and a name is
                    // known, search that name on the same site and fetch the detail of the first
                    // match.
                    if (vodName != null && !vodName.isEmpty()) {
                        CmsParser.search(site, vodName, 1,
                                new CmsParser.DataCallback<List<VodItem>>() {
                            @Override
                            public void onSuccess(List<VodItem> items) {
                                if (items != null && !items.isEmpty()) {
                                    CmsParser.getDetail(site, items.get(0).getId(),
                                            callback != null ? new CmsParser.DataCallback<VodItem>() {
                                        @Override
                                        public void onSuccess(VodItem d) {
                                            callback.onSuccess(d);
                                        }
                                        @Override
                                        public void onError(Exception e2) {
                                            callback.onError(e2);
                                        }
                                    } : null);
                                } else if (callback != null) {
                                    // The search answers on an OkHttp thread; callers expect
                                    // the main thread.
                                    ThreadHelper.postOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reports the original detail error e, not the search
                                            // outcome, when the name search finds nothing.
                                            callback.onError(e);
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onError(Exception e2) {
                                if (callback != null) {
                                    ThreadHelper.postOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A failed fallback search also surfaces the first
                                            // error e; e2 is not passed on.
                                            callback.onError(e);
                                        }
                                    });
                                }
                            }
                        });
                    } else if (callback != null) {
                        // Without a name there is nothing to retry, so the original error goes
                        // straight back.
                        callback.onError(e);
                    }
                }
            });
        }
    }
}
