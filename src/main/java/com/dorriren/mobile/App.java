package com.dorriren.mobile;

import android.app.Application;

import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.synchronize.DataSyncrhonizer;
import com.dorriren.mobile.utils.Utils;

/**
 * Applicacion general
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        //Chequear si esta debugeando o en produccion
        if(Utils.isInDebug()){

        }else{

        }
        initSingletons();
    }/*onCreate*/

    /**
     * Application.onCreate runs once per process before any activity, so DataModel.getInstance()
     * is ready when fragments read the user. DataModel is initialized before DataSyncrhonizer.
     */
    protected void initSingletons()
    {
        //Inicializo el Modelo de datos
        DataModel.initialize(this);
        DataSyncrhonizer.initialize();
    }/*initSingletons*/

}/*App*/
