/*
 * Shows the modal cad_progress form under the given page id, then runs the task once on a
 * background thread. That form is closed in a finally block, so it closes even when the task
 * throws.
 */
package kd.bd.macc.common.helper;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.threads.ThreadPools;

/**
 * 进度条：显示进度界面，后台执行任务，任务结束后关闭进度界面并回调
 */
public class ProgressHelper {
    public static void execute(IFormView view, String progressId, String caption, Runnable task, CloseCallBack closeCallBack) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_progress");
        fsp.setPageId(progressId);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("caption", caption);
        fsp.setCloseCallBack(closeCallBack);
        view.showForm(fsp);
        // Must follow showForm, because the view is found by the page id set above.
        IFormView progress = view.getViewNoPlugin(progressId);
        ThreadPools.executeOnce(caption, () -> {
            try {
                task.run();
            } finally {
                progress.close();
            }
        });
    }
}
