/*
 * Shows a 180-second countdown while a service request waits, and cancels the service on its own
 * when time runs out. The start time lives in DataModel, so a rebuilt view continues from the
 * seconds already elapsed. A background thread updates the bar each second. At 180 seconds it
 * clears that time and posts a CancelServiceAsynctask on the UI thread. progressThread and
 * shouldCancel let a thread stop once its view or fragment is gone. The cancel button instead
 * passes a CancelServiceRequest to the manual cancel screen, and ImageDownloader loads a banner
 * image.
 */
package com.dorriren.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dorriren.mobile.asynctasks.CancelServiceAsynctask;
import com.dorriren.mobile.asynctasks.CancelServiceAsynctaskParent;
import com.dorriren.mobile.model.CancelServiceRequest;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public class LoadingServiceFragment extends Fragment implements View.OnClickListener,CancelServiceAsynctaskParent {

	/** data loaded and used by this fragment. */
	private ProgressBar progress;		// displays countdown of request timeout.
	
	// stops the progress thread.
	private volatile boolean shouldCancel = false;
	// the thread of the current view; one left from an earlier view stops.
	private volatile Thread progressThread;

	@Override
	public void onDestroy() {	
		super.onDestroy();
		// Makes the running thread leave its loop and skip the automatic cancel.
		shouldCancel = true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The loop keeps running only while progressThread is itself, so clearing it stops the
		// thread of the destroyed view. The next onCreateView starts and registers a new thread.
		progressThread = null;
	}
	
	/**
	 * Lifecycle method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fragment can't create UI component here before onCreateView method.
	}
	
	/**
	 * Lifecycle method.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Starts loading data of this fragment.
		View container_fragment = null;
		
		// Creates UI layout for the container of this fragment.
		container_fragment = inflater.inflate(R.layout.loading_service_fragment,container,false);
	            
		// Define events for UI components in this fragment.
		eventsDefinition(container_fragment);
		
		progress = (ProgressBar)container_fragment.findViewById(R.id.LoadingServiceFragmentProgressBar);
		progress.setIndeterminate(false);
		// The bar counts elapsed seconds up to the 180-second timeout.
		progress.setMax(180);
		
		// An existing start date is kept, so coming back resumes the countdown. It becomes null
		// after a timeout or a successful cancel.
		if(DataModel.getInstance().getServiceRequestInitialDate() ==  null) {
			DataModel.getInstance().setServiceRequestInitialDate(new Date());
		}
		
		startShowingProgress();
		
		// downloads image of banner.
		ImageView image = (ImageView)container_fragment.findViewById(R.id.LoadingServiceFragmentBannerImage);
		new ImageDownloader(image).execute("http://ws.banner-host.example:7551/backoffice/banner/banner.jpg");
		return container_fragment;
	}
	
	private void startShowingProgress() {
		Thread t = new Thread() {
			@Override
			public void run() {
				// Each new thread clears a flag left by an earlier onDestroy.
				shouldCancel = false;
				// Whole elapsed seconds. A start 65,400 ms ago gives -65400/1000 = -65 with
				// integer division, and abs makes it 65.
				long secondsDifference = Math.abs((DataModel.getInstance().getServiceRequestInitialDate().getTime() - new Date().getTime())/1000);
				progress.setProgress((int)Math.floor(secondsDifference));
				
				while(!shouldCancel && progressThread == this) {
					try {
						sleep(1000);
						secondsDifference = Math.abs((DataModel.getInstance().getServiceRequestInitialDate().getTime() - new Date().getTime())/1000);
						progress.setProgress((int)Math.floor(secondsDifference));
						// At 180 seconds the date is cleared and the loop ends, so that the
						// automatic cancel below can run.
						if(secondsDifference >= 180) {
							DataModel.getInstance().setServiceRequestInitialDate(null);
							break;
						}	
					} catch (InterruptedException e) {
						// An interrupted sleep is only logged, and the loop goes on.
						e.printStackTrace();
					}
				}
				// Re-checks the same guards, so only the current thread of a live fragment sends
				// the automatic cancel.
				if(!shouldCancel && progressThread == this && getActivity() != null) {
					
					getActivity().runOnUiThread(new Runnable() { 
					    @Override
					    public void run() {
					    	CancelServiceRequest cancelRequest;
							cancelRequest = new CancelServiceRequest();
							cancelRequest.setService(DataModel.getInstance().getServiceShowingLoading());
							// This request is not stored in DataModel. Its answer arrives in
							// cancelServiceDone.
							cancelRequest.setMessage("Cancelled for timeout");
							
							new CancelServiceAsynctask(LoadingServiceFragment.this).execute(cancelRequest);
					    }
					});
				}
			}
		};
		progressThread = t;
		t.start();
	}
	
	/**
	 * Handles clicks of UI components. 
	 */
    @Override
    public void onClick(View v) {
    	switch (v.getId()) { 
			case R.id.LoadingServiceFragmentCancel:
				// Stored as the current cancel request, which CancelServiceFragment and
				// CustomReasonFragment read. Then this screen is left and the cancel screen
				// opened.
				CancelServiceRequest cancelRequest = new CancelServiceRequest();
				cancelRequest.setService(DataModel.getInstance().getServiceShowingLoading());
				DataModel.getInstance().setCurrentCancelServiceRequest(cancelRequest);
				((MainActivity)getActivity()).goBack();
				((MainActivity)getActivity()).openRemoveService();
				break;
			default:
			break;
    	}
	}
    
	/** Define events for UI components of this fragment. */
	private void eventsDefinition(View view) {
		// -- Setup onClick events for UI components in this layout.
		Button btn_cancel = (Button)view.findViewById(R.id.LoadingServiceFragmentCancel);
		btn_cancel.setOnClickListener(this);
	}
	
	@Override
	public void cancelServiceDone(Result result) {
		// The loading service is cleared whatever the result, before the activity check.
		DataModel.getInstance().setServiceShowingLoading(null);
		// The screen may have been left while the cancel was on its way.
		if (getActivity() == null) return;
		((MainActivity)getActivity()).goBack();
		((MainActivity)getActivity()).showCancelledByTimeoutDialog();
	}
	
	// implements Asyntask to download image
    class ImageDownloader extends AsyncTask<String, Void, Bitmap> {
        
        ImageView image;
        
        public ImageDownloader(ImageView image) {
    		this.image = image;
    	}

    	/**
    	 * Returns null on any failure, and onPostExecute then sets a null bitmap.
    	 */
    	protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Bitmap mIcon = null;
            try {
                InputStream in = new URL(url).openStream();
                mIcon = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
            }
            return mIcon;
        }

    	protected void onPostExecute(Bitmap result) {
            image.setImageBitmap(result);
        }
    }
     
}
