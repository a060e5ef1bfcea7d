/*
 * The callback RequestServiceAsynctask calls on the UI thread with its outcome.
 */
package com.dorriren.mobile.asynctasks;

import com.dorriren.mobile.model.Result;

public interface RequestServiceAsynctaskParent {
    public void requestServiceDone(Result result);
}
