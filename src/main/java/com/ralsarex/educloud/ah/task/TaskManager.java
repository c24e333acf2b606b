/*
 * Starts the discussion and article network tasks and passes their results on to registered
 * listeners. Each request method builds parameters with RequestUtils and subclasses a task so that
 * onSucceed and onFailed call updateResult with a fixed integer code. It then hands the task to
 * executeTask, and every shown caller uses the asynchronous path tracked by RequestManager.
 * updateResult delivers the code, the data and a success flag to every registered
 * DataUpdateListener. On failure the data is a RemoteErrorData wrapping the exception. getInstance
 * returns the most recently constructed TaskManager, or null before any is constructed.
 */
package com.ralsarex.educloud.ah.task;

import com.ralsarex.educloud.ah.ConstsNew;
import com.ralsarex.educloud.ah.data.Article;
import com.ralsarex.educloud.ah.data.BaseData;
import com.ralsarex.educloud.ah.data.Discuss;
import com.ralsarex.educloud.ah.data.ListArticleMeta;
import com.ralsarex.educloud.ah.data.ListCommentResult;
import com.ralsarex.educloud.ah.data.ListDiscussResult;
import com.ralsarex.educloud.ah.data.ListForwardResult;
import com.ralsarex.educloud.ah.data.RemoteErrorData;
import com.ralsarex.educloud.ah.data.Result;
import com.ralsarex.educloud.ah.task.network.AddDiscussCommentFileTask;
import com.ralsarex.educloud.ah.task.network.AddDiscussCommentTask;
import com.ralsarex.educloud.ah.task.network.AddPraiseTask;
import com.ralsarex.educloud.ah.task.network.DeleteDiscussTask;
import com.ralsarex.educloud.ah.task.network.GetArticleListTask;
import com.ralsarex.educloud.ah.task.network.GetArticleTask;
import com.ralsarex.educloud.ah.task.network.GetDiscussCommentsTask;
import com.ralsarex.educloud.ah.task.network.GetDiscussDetailTask;
import com.ralsarex.educloud.ah.task.network.GetDiscussForwardsTask;
import com.ralsarex.educloud.ah.task.network.GetDiscussListTask;
import com.ralsarex.educloud.ah.task.network.UploadDiscussImageTask;
import com.ralsarex.educloud.ah.task.network.WriteDiscussFileTask;
import com.ralsarex.educloud.ah.task.network.WriteDiscussTask;

import java.util.HashSet;
import java.util.Set;

/**
 * Listeners tell results apart only by the integer code each request method passes to
 * updateResult.
 */
public class TaskManager implements ConstsNew.DATA_TYPE {
    
    /**
     * 实例
     */
    private static TaskManager sInstance = null;

    /**
     * Exposes the RequestManager that every asynchronous task is registered with.
     */
    public RequestManager getManager() {
        return mManager;
    }

    private RequestManager mManager;

    /**
     * 注册的对象
     */
    private Set<DataUpdateListener> mListeners;

    /**
     * Each construction replaces the static instance, so getInstance follows the newest
     * TaskManager.
     */
    public TaskManager() {
        mListeners = new HashSet<DataUpdateListener>();
        mManager = new RequestManager();
        sInstance = this;
    }
    
    /**
     * Returns null until a TaskManager has been constructed.
     */
    public static TaskManager getInstance() {
        return sInstance;
    }
    
    /**
     * Stopping is delegated to RequestManager and selected by task class rather than by a
     * particular task object.
     */
    public <T extends IManageableTask> void stopTask(Class<T> clss) {
        mManager.stopTask(clss);
    }

    /**
     * Iterates while holding the set's lock, so concurrent register and unregister calls wait
     * until delivery finishes. Every listener receives every code and must filter for the ones it
     * handles.
     */
    public void updateResult(int what, BaseData data, boolean successed) {
        synchronized (mListeners) {
            for (DataUpdateListener listener : mListeners) {
                listener.onUpdate(what, data, successed);
            }
        }
    }

    /**
     * The set is a HashSet, so registering the same listener twice still gives one entry and one
     * notification per update.
     */
    public void registerDataListener(DataUpdateListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never registered has no effect.
     */
    public void unregisterDataListener(DataUpdateListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public void stopAll() {
        mManager.stopAll();
    }

    /**
     * With async false, the task runs on the calling thread and the return value is its own
     * success flag. With async true, the task is registered with RequestManager before it starts,
     * and true is returned at once whatever the outcome, so results arrive only through the
     * callbacks.
     */
    private <T> boolean executeTask(boolean async,
            AbstractAsyncRequestTask<T> task) {
        boolean succeed = true;
        if (!async) {
            task.syncExecute();
            succeed = task.isSucceed();
        } else {
            mManager.manageTask(task);
            task.execute();
            
        }
        return succeed;
    }
    
    /**
     * data is the parsed result on success and a RemoteErrorData on failure; result mirrors which
     * of the two it is.
     */
    public static interface DataUpdateListener {
        void onUpdate(int what, BaseData data, boolean result);
    }
    
    /************ 讨论相关接口 **************/

    /**
     * 获取讨论列表
     * @param classId 班级id
     */
    public void getDiscusses(long classId) {
        // First page: msgid 0 and 25 items. Both outcomes are reported under code 1.
        executeTask(true, new GetDiscussListTask(RequestUtils
                .createGetDiscussListParams(classId, 0, 25)) {
            @Override
            protected void onFailed(Exception e) {
                updateResult(1, new RemoteErrorData(e),
                        false);
            }

            @Override
            protected void onSucceed(ListDiscussResult data) {
                updateResult(1, data, true);
            }
        });
    }
    
    /**
     * 获取更多讨论列表
     * @param classId 班级id
     * @param minId 最小的消息id
     */
    public void getDiscussesMore(long classId, long minId) {
        // Same task as getDiscusses, but reported under code 2, so listeners can tell a later page
        // from the first.
        executeTask(true, new GetDiscussListTask(RequestUtils
                .createGetDiscussListParams(classId, minId, 25)) {
            
            @Override
            protected void onFailed(Exception e) {
                updateResult(2, 
                        new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(ListDiscussResult data) {
                updateResult(2, data, true);
            }});
    }

    /**
     * 获取某一条的详细数据
     * @param id 讨论id
     */
    public void getDiscussDetail(long id) {
        // Detail of one discussion, reported under code 4.
        executeTask(true, new GetDiscussDetailTask(RequestUtils
                .createGetDiscussDetailParams(id)) {
            @Override
            protected void onFailed(Exception e) {
                updateResult(4, new RemoteErrorData(
                        e), false);

            }

            @Override
            protected void onSucceed(Discuss data) {
                updateResult(4, data, true);
            }
        });
    }
    
    /**
     * First page of comments, msgid 0 and 25 items, reported under code 5. Later pages use
     * getDiscussCommentsMore and code 6.
     */
    public void getDiscussComments(long id) {
        executeTask(true, new GetDiscussCommentsTask(RequestUtils
                .createGetDiscussComments(id, 0, 25)) {
            @Override
            protected void onFailed(Exception e) {
                updateResult(5, new RemoteErrorData(
                        e), false);
            }

            @Override
            protected void onSucceed(ListCommentResult data) {
                updateResult(5, data, true);
            }
        });
    }
    
    /**
     * First 25 forwards, reported under code 3. There is no paged variant here.
     */
    public void getDiscussForwards(long id) {
        executeTask(true, new GetDiscussForwardsTask(RequestUtils
                .createGetDiscussForwards(id, 0, 25)) {
            @Override
            protected void onFailed(Exception e) {
                updateResult(3, new RemoteErrorData(
                        e), false);
            }

            @Override
            protected void onSucceed(ListForwardResult data) {
                updateResult(3, data, true);
            }
        });
    }
    
    /**
     * Same request as getDiscussComments from minId onward, reported under code 6.
     */
    public void getDiscussCommentsMore(long id, long minId) {
        executeTask(true, new GetDiscussCommentsTask(RequestUtils
                .createGetDiscussComments(id, minId, 25)) {
            @Override
            protected void onFailed(Exception e) {
                updateResult(6, new RemoteErrorData(
                        e), false);
            }

            @Override
            protected void onSucceed(ListCommentResult data) {
                updateResult(6, data, true);
            }
        });
    }

    /**
     * Text comment, reported under code 7.
     */
    public void addDiscussComment(long discussId, String content,
            String username, long classId, int forwardFlag) {
        executeTask(true, new AddDiscussCommentTask(RequestUtils
                .createAddDiscussComment(discussId, content, username, classId,
                        forwardFlag)) {

            @Override
            protected void onFailed(Exception e) {
                updateResult(7, new RemoteErrorData(
                        e), false);
            }

            @Override
            protected void onSucceed(Result data) {
                updateResult(7, data, true);
            }

        });
    }
    
    /**
     * File comments share code 7 with text comments, so a listener cannot tell the two apart by
     * code alone.
     */
    public void addDiscussCommentFile(long discussId, String file,
            String username, long classId, int forwardFlag, int type,
            String filename) {
        executeTask(true, new AddDiscussCommentFileTask(RequestUtils
                .createAddDiscussCommentFile(discussId, file, username, classId,
                        forwardFlag, type, filename)) {

            @Override
            protected void onFailed(Exception e) {
                updateResult(7, new RemoteErrorData(
                        e), false);
            }

            @Override
            protected void onSucceed(Result result) {
                updateResult(7, result, true);
            }

        });
    }

    /**
     * 添加一条消息
     * @param content 消息内容
     * @param username 用户名
     * @param classId 班级id
     * @param picPath 图片url
     * @param forwardId 转发id
     */
    public void writeDiscuss(String content, long classId, String picPath,
            long forwardId, String username) {
        // New discussion, reported under code 8. A null picPath is sent as an empty string.
        executeTask(true, new WriteDiscussTask(RequestUtils
                .createWriteDiscussParams(content, classId, picPath, forwardId, username)) {
            @Override
            protected void onFailed(Exception e) {
                updateResult(8, new RemoteErrorData(e),
                        false);
            }

            @Override
            protected void onSucceed(Result data) {
                updateResult(8, data, true);
            }
        });
    }
    
    
    /**
     * File discussion, reported under code 14 rather than the 8 used by writeDiscuss.
     */
    public void writeDiscussFile(String fileUpload, long classId,
            String filename, long forwardId, int type, String username) {
        executeTask(true, new WriteDiscussFileTask(RequestUtils
                .createWriteDiscussFileParams(fileUpload, classId, filename,
                        forwardId, type, username)) {
            @Override
            protected void onFailed(Exception e) {
                updateResult(14, new RemoteErrorData(
                        e), false);
            }

            @Override
            protected void onSucceed(Result result) {
                updateResult(14, result, true);
            }
        });
    }

    /**
     * 上传一个图片
     * @param imagePath 图片路径
     * @param classId 班级id
     */
    public void uploadDiscussImage(String imagePath, long classId) {
        // Image upload, reported under code 9.
        executeTask(true, new UploadDiscussImageTask(RequestUtils
                .createUploadDiscussImageParams(imagePath, classId)) {
            @Override
            protected void onFailed(Exception e) {
                updateResult(9, new RemoteErrorData(e),
                        false);
            }

            @Override
            protected void onSucceed(Result data) {
                updateResult(9, data, true);
            }
        });
    }

    /**
     * 删除一条消息
     * @param id 消息id
     */
    public void deleteDiscuss(long id) {
        // Deletion, reported under code 15.
        executeTask(true, new DeleteDiscussTask(RequestUtils
                .deleteDiscussParams(id)) {

            @Override
            protected void onFailed(Exception e) {
                updateResult(15, new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(Result data) {
                updateResult(15, data, true);
            }

        });
    }
    
    /**
     * Praise, reported under code 18. The type is passed through as its decimal string.
     */
    public void praiseDiscuss(String id, int type) {
        executeTask(true, new AddPraiseTask(RequestUtils
                .createPraiseParams(id, type)) {
            @Override
            protected void onFailed(Exception e) {
                updateResult(18, new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(Result data) {
                updateResult(18, data, true);
            }

        });
    }
    
    /************ 文章相关接口 **************/
    public void getArticleList(int topNo, int cityNo, int pages, int pageSize) {
        // Article list, reported under code 11. The paging values come from the caller rather than
        // the fixed 25 used by the discussion calls.
        executeTask(true, new GetArticleListTask(RequestUtils
                .createArticleListParams(topNo, cityNo, pages, pageSize)) {

            @Override
            protected void onFailed(Exception e) {
                updateResult(11, new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(ListArticleMeta result) {
                updateResult(11, result, true);
            }

        });
    }
    
    public void getArticle(String id) {
        // Single article, reported under code 12. The id string is passed through unchanged.
        executeTask(true, new GetArticleTask(RequestUtils
                .createArticleParams(id)) {
            @Override
            protected void onFailed(Exception e) {
                updateResult(12,
                        new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(Article result) {
                updateResult(12, result, true);
            }
        });
    }
    
}
