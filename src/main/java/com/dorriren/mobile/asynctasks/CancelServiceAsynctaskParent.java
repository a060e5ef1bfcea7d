/*
 * Callback through which CancelServiceAsynctask delivers its Result to the screen that started it.
 */
package com.dorriren.mobile.asynctasks;

import com.dorriren.mobile.model.Result;

public interface CancelServiceAsynctaskParent {
    public void cancelServiceDone(Result result);
}
