/*
 * Main screen that binds to ReceiveService on create, lets the user start and stop receiving, and
 * lists every demodulated frame. Once bound, it registers a listener. Frame callbacks are posted
 * to a Handler before they touch the views, and state callbacks refresh the buttons and the
 * indicator image. A counter shared by frame handling and delayed timeouts drives the indicator:
 * each frame raises it and schedules a decrement one second later. Receiving stops on pause and on
 * the stop button, and onDestroy releases the binding.
 */
package jp.ac.renrovik.sdm.visiblelightidreader02;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import jp.ac.renrovik.sdm.visiblelightidreaderengine02.Frame;

/**
 * メインのActivity
 * ReceiveServiceを利用して可視光の受信を行う
 *
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
	 
	private ServiceConnection _connection;
	private ReceiveService _service;
	
	private Button _buttonVisibleLightMeasurement;
	private Button _buttonStartService;
	private Button _buttonStopService;
	
    private ListView _listViewFrame;
	private FrameArrayAdapter _listViewFrameAdapter;
	
	private ImageView _imageViewIndicator;
	/**
	 * Number of received-indicator timeouts still pending; while receiving, zero means the
	 * indicator shows "not received".
	 */
	private int _indicatorCount = 0;
	/**
	 * Created in onCreate, so runnables posted to it run on the activity's main thread.
	 */
	private Handler _handler;
	
	/** Indicatorを光らせる時間 */
	private static final int RECEIVED_INDICATOR_DURATION_MILLIS = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			Log.d(TAG, "[onCreate]");
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);
		
			_buttonVisibleLightMeasurement = (Button) findViewById(R.id.buttonVisibleLightMeasurement);
			_buttonVisibleLightMeasurement.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					MainActivity.this.buttonVisibleLightMeasurement_onClick();
				}});

			_buttonStartService = (Button) findViewById(R.id.buttonStartService);
			_buttonStartService.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					MainActivity.this.buttonStartReceiving_onClick();

				}
			});
			
			_buttonStopService = (Button) findViewById(R.id.buttonStopService);
			_buttonStopService.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					MainActivity.this.buttonStopReceiving_onClick();
				}
			});

			_listViewFrameAdapter = new FrameArrayAdapter(this);
			_listViewFrame = (ListView) findViewById(R.id.listViewFrame);
			_listViewFrame.setAdapter(_listViewFrameAdapter);
			
			_imageViewIndicator = (ImageView) findViewById(R.id.imageViewIndicator);
			
			_handler = new Handler();
			
			_connection = new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName className,
						IBinder binder) {
					MainActivity.this.service_onServiceConnected(className, (ReceiveService.MyBinder)binder);
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					MainActivity.this.service_onServiceDisconnected(className);
				}
				
			};
	
			// Runs before any binding exists, so _service is null and getServiceState reports
			// ERROR: both buttons start disabled with the stop image until the listener is
			// registered.
			service_onStateChanged();
			       
			Intent intent 
				= new Intent(this, ReceiveService.class);
			// The connection arrives later through the callback; until then every button handler
			// sees a null _service and does nothing.
			bindService(intent, _connection, BIND_AUTO_CREATE);

		} catch (Exception e) {
			showException(e);
		}	
	}

    @Override
    public void onDestroy() {
        try {
            Log.d(TAG, "[onDestroy]");
            super.onDestroy();

            if (_connection != null) {
            	// _service is cleared before unbinding so that callbacks arriving during teardown
            	// see no service. The unbind runs whenever onCreate bound, connected or not.
            	_service = null;
                unbindService(_connection);
            }
        } catch (Exception e) {
            showException(e);
        }
    }    

    @Override
    protected void onPause() {
        try{
            super.onPause();

            // Pausing only cancels both tasks; the service reports IDLE once both tasks have
            // ended.
            if (_service != null) {
            	_service.stopReceiving();
            }
	    }catch (Exception e){
		showException(e);
	    }
    }
 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses on the action bar items
	    switch (item.getItemId()) {
	    // The menu entry opens the same RecordingActivity as the measurement button.
	    case R.id.action_record:
	        {
	            Intent intent = new Intent(this, RecordingActivity.class);
	            startActivity(intent);       	
	        }
	        break;
	    case R.id.action_about:
	        {
	            AboutDialog dialog = new AboutDialog(this);
	            dialog.show();
	        }
	        break;
	    default:
	        // Items not handled here return the superclass result; handled items return true.
	        return super.onOptionsItemSelected(item);
	    }
	    return true;
	}	
	
	/**
	 * 可視光計測ボタンを押したときの処理
	 */
	private void buttonVisibleLightMeasurement_onClick() {
		
		try {
			Log.d(TAG, "[buttonVisibleLightMeasurement_onClick]");
			
			Intent intent = new Intent(this, RecordingActivity.class);
			startActivity(intent);
		}
		catch (Exception e) { this.showException(e);	}
		
	}
	
	/**
	 * 受信開始ボタンを押したときの処理
	 */
	private void buttonStartReceiving_onClick() {
	
		try {
			Log.d(TAG, "[buttonStartReceiving_onClick]");
			// A press before the connection exists or after a disconnect is ignored.
			if (_service != null) {
				_service.startReceiving();
			}
		} catch (Exception e) {
			showException(e);
		}
	}
	
	/**
	 * 受信停止ボタンをおしたときの処理
	 */
	private void buttonStopReceiving_onClick(){
		
		try{
			Log.d(TAG, "[buttonStopReceiving_onClick]");
			if (_service != null) {
				// Pending indicator timeouts are removed and the counter reset, so none of them
				// counts down frames of the next run, and the indicator shows "not received" the
				// next time receiving starts.
				_handler.removeCallbacksAndMessages(_imageViewIndicator);
				_indicatorCount = 0;
				// The state does not change here; the service reports IDLE or ERROR later, when
				// both tasks have ended.
				_service.stopReceiving();
			}
		} catch (Exception e) {
			showException(e);
		}
	}

	private void service_onServiceConnected(ComponentName className, ReceiveService.MyBinder binder) {

		try {
			Log.d(TAG, "[service_onServiceConnected]");
			
			// setListenr calls onStateChanged at once, so the buttons and the indicator move from
			// the initial ERROR look to the service's real state.
			_service = binder.getService();
			_service.setListenr(new ReceiveService.EventListener(){

				@Override
				public void onFrameDetected(Frame frame) {
					MainActivity.this.service_onFrameDetected(frame);
				}

				@Override
				public void onStateChanged() {
					MainActivity.this.service_onStateChanged();	
				}
			});
			
		} catch (Exception e) {
			showException(e);
		}
	}
	
	private void service_onServiceDisconnected(ComponentName className) {
		
		Log.d(TAG, "[service_onServiceDisconnected]");
		
		// With _service null, getServiceState reports ERROR to later callers; the views are not
		// refreshed here.
		_service = null;
	}

	private void service_onStateChanged() {
	
		// Example: a null service maps to ERROR, which disables both buttons; RECEIVING with
		// _indicatorCount 2 shows the received image.
		ReceiveService.State state = getServiceState();
		
		switch (state){

		case IDLE:
			_buttonStartService.setEnabled(true);
			_buttonStopService.setEnabled(false);
			_imageViewIndicator.setImageResource(R.drawable.stop);
			break;
		case RECEIVING:
			_buttonStartService.setEnabled(false);
			_buttonStopService.setEnabled(true);	
			if(_indicatorCount == 0){
				_imageViewIndicator.setImageResource(R.drawable.notreceived);
			} else{
				_imageViewIndicator.setImageResource(R.drawable.received);
			}
			break;
		case ERROR:
			_buttonStartService.setEnabled(false);
			_buttonStopService.setEnabled(false);
			_imageViewIndicator.setImageResource(R.drawable.stop);
			break;
		}
	}
	
	private void service_onFrameDetected(final Frame frame) {

		try {
			// The adapter and view updates are deferred to the Handler's thread because this
			// method is called from the demodulator task's callback.
			_handler.post(new Runnable(){

				@Override
				public void run() {
					MainActivity.this.service_onFrameDetectedDeferred(frame);
				}
			});
		} catch (Exception e) {
			showException(e);
		}
	}

	private void service_onFrameDetectedDeferred(Frame frame) {

		try {
			_listViewFrameAdapter.add(frame);
			_listViewFrameAdapter.notifyDataSetChanged();
			int newItemCount = _listViewFrame.getCount();
			// Scrolls to the newest row; after the third frame the count is 3, so row 2 is
			// selected.
			_listViewFrame.setSelection(newItemCount - 1);
			
			ReceiveService.State state = getServiceState();
			// Frames that arrive when the state is not RECEIVING are still listed, but they do not
			// light the indicator or schedule a timeout.
			if (state == ReceiveService.State.RECEIVING) {
				_imageViewIndicator.setImageResource(R.drawable.received);
				
				// Example: frames at 0 ms and 300 ms give a count of 2; the timeout at 1000 ms
				// leaves 1 and the image stays on received, and the one at 1300 ms reaches 0 and
				// switches to not received.
				_indicatorCount++;
				// The indicator view is the token that lets a stop remove these timeouts alone.
				_handler.postAtTime(
						new Runnable() {
							
							@Override
							public void run() {

								MainActivity.this.indicator_onTimeout();}
						},
						_imageViewIndicator,
						SystemClock.uptimeMillis() + RECEIVED_INDICATOR_DURATION_MILLIS);
			}
		} catch (Exception e) {
			showException(e);
		}					
	}
	
	private void indicator_onTimeout() {

		try {
			// The guard keeps the count from going negative.
			if (_indicatorCount > 0){
				_indicatorCount--;
				// Only the last pending timeout changes the image, and only while receiving; in
				// any other state the image set by service_onStateChanged is left as it is.
				if(_indicatorCount == 0){
					ReceiveService.State state = getServiceState();
					if(state == ReceiveService.State.RECEIVING){
						_imageViewIndicator.setImageResource(R.drawable.notreceived);
					}
				}
			}
		} catch (Exception e) {
			showException(e);
		}
	}
	
	private ReceiveService.State getServiceState() {

		// Mapping a missing service to ERROR means callers never need their own null check.
		return (_service == null
				? ReceiveService.State.ERROR
				: _service.getState());
	}

	private void showException(Exception e) {

		// Shows the message centered for the long duration and also prints the stack trace.
		Toast toast
			= Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		e.printStackTrace();
	}

}
