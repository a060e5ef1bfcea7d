/*
 * Callback that UpdateUserAsynctask calls on the UI thread with its Result once the request has
 * finished.
 */
package com.dorriren.mobile.asynctasks;

import com.dorriren.mobile.model.Result;

public interface UpdateUserAsynctaskParent {
    public void updateUserDone(Result result);
}
