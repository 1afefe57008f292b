/*
 * Bound service that runs visible-light reception as two looping tasks, a raw-data reader and a
 * demodulator, built over one shared Config and RawSignalBufferPool. startReceiving puts the
 * service in the foreground, starts both tasks and reports RECEIVING; stopReceiving only cancels
 * them. The end handler shared by both tasks cancels whichever task is still working. Once neither
 * works, it leaves the foreground and sets IDLE, or ERROR if a worker thread threw, and toasts the
 * messages. Demodulated frames and state changes go to a single registered EventListener.
 */
package jp.ac.renrovik.sdm.visiblelightidreader02;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import jp.ac.renrovik.sdm.visiblelightidreaderengine02.Demodulator;
import jp.ac.renrovik.sdm.visiblelightidreaderengine02.DemodulatorEventListener;
import jp.ac.renrovik.sdm.visiblelightidreaderengine02.Frame;
import jp.ac.renrovik.sdm.visiblelightidreaderengine02.RawDataReader;
import jp.ac.renrovik.sdm.visiblelightidreaderengine02.RawSignalBufferPool;
import jp.ac.renrovik.sdm.visiblelightutil.AsyncLoopTask;
import jp.ac.renrovik.sdm.visiblelightutil.Config;

/**
 * 可視光受信を行うService
 *
 */
public class ReceiveService extends Service {
	
	/** Tag for a log */
    private static final String TAG = "VisibleLightIDReceiveService";

    /** 内部クラスMyBinderのInstance */
    private final IBinder _binder = new MyBinder();

    /** TaskイベントのListener */
    private EventListener _listener;

    /** Serivce状態 */
    private State _state = State.IDLE;

    /** Demodulator用のRawSignalBufferPool */
    private RawSignalBufferPool _rawSignalBufferPool;

    /** AsyncLoopTaskでループ実行するDemodulatorのタスク */
    private AsyncLoopTask _demodulateTask;

    /** AsyncLoopTaskでループ実行する，Raw Dataの読み込みタスク */
    private AsyncLoopTask _rawDataTask;
    
    /** 設定 */
    private Config _config;

	/** Serviceのバインドの開始時に呼ばれる */
	@Override
	public IBinder onBind(Intent arg0) {
		
		// Every client gets the same MyBinder instance.
		return _binder;
	}
	
	/** Serviceが生成されるときに呼ばれる */
	@Override
	public void onCreate() {

		try {
			Log.d(TAG, "[onCreate]");
			super.onCreate();

			// Created once for each service instance and handed to both tasks, so the reader and
			// the demodulator share settings and the buffer pool.
			_config = new Config();
			_rawSignalBufferPool = new RawSignalBufferPool(_config);
			
			// One end listener serves both tasks, so asyncLoopTask_onEnd has to check both of
			// them.
			AsyncLoopTask.EventListener asyncLoopTaskEventListener
				= new AsyncLoopTask.EventListener() {
						@Override
						public void onAsyncLoopTaskEnd() {
							ReceiveService.this.asyncLoopTask_onEnd();
						}
				};
			
			Demodulator demodulator
				= new Demodulator(
						_config, _rawSignalBufferPool,
						new DemodulatorEventListener() {

							@Override
							public void onVisibleLightFrameDemodulated(Frame frame) {
								ReceiveService.this.demodulater_onVisibleLightFrameDemodulated(frame);
							}
						});
			_demodulateTask
				= new AsyncLoopTask("demodulator", demodulator, asyncLoopTaskEventListener);
			RawDataReader rawDataReader
				= new RawDataReader(_config, _rawSignalBufferPool);
			_rawDataTask
				= new AsyncLoopTask("rawDataReader", rawDataReader, asyncLoopTaskEventListener);

		} catch (Exception e) {
			
			// A failure is only printed and leaves later fields null; onDestroy null-checks the
			// tasks for this case.
			e.printStackTrace();
		}
	}
	
	/** Serviceが開始されるときに呼ばれる */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
	
	/** Serviceが破棄されるときに呼ばれる */
	@Override
	public void onDestroy() {
		
		try {
			super.onDestroy();

			if (_rawDataTask != null) {
				_rawDataTask.cancel();
			}
			
			if (_demodulateTask != null) {
				_demodulateTask.cancel();
			}
			
			// Passing true also removes the notification shown by startForeground.
			stopForeground(true);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

    /** EventListenerイベントListener */
    public interface EventListener{
        /** Stateが変化したときにコールされる */
        void onStateChanged();
        /** VisibleLightFrame受信時に呼ばれる */
        void onFrameDetected(Frame frame);
    }

    /** State定数 */
    public enum State{
        IDLE,
        RECEIVING,
        ERROR
    }
    
    /**
     * 現在のService（Task）の状態を返すメソッド
     */
    public State getState(){

        return _state;
    }

    /** 受信を開始させる */
    public void startReceiving(){

        Log.d(TAG, "[startReceiving]");
        Notification notification = createNotification(); 
        // The notification with id 1 keeps the service in the foreground until both tasks end or
        // the service is destroyed.
        startForeground(1, notification);
        _demodulateTask.startAsync();
        _rawDataTask.startAsync();
        // The state is set after both tasks are started, and the listener is notified on the
        // caller's thread.
        _state = State.RECEIVING;
        if(_listener != null) {
            _listener.onStateChanged();
        }
    }
    /** 受信を停止させる */
    public void stopReceiving(){

        Log.d(TAG, "[stopReceiving]");
        //Taskの停止
        _rawDataTask.cancel();
        _demodulateTask.cancel();
    }

    /** AsyncLoopTaskの処理が終了した際に呼び出される */
    private void asyncLoopTask_onEnd() {

        Log.d(TAG, "[asyncLoopTask_onEnd]");
        // Example: if the demodulator ends first, the reader is still working and gets cancelled;
        // when the reader's end arrives, neither task works and cleanup runs.
        boolean isWorkingRawDataReaderTask
                = _rawDataTask.isWorking();
        if (isWorkingRawDataReaderTask) {
            _rawDataTask.cancel();
        }
        else {
            boolean isWorkingDemodulatorTask
                    = _demodulateTask.isWorking();
            if (isWorkingDemodulatorTask) {
                _demodulateTask.cancel();
            }
            else {
				//Taskの終了
                stopForeground(true);

                // The previous state is kept so the listener hears only real changes: RECEIVING to
                // IDLE notifies, but a repeated pass from IDLE to IDLE does not.
                State prevState = _state;
                _state = State.IDLE;

                StringBuilder sb = new StringBuilder();
                Exception rawDataReaderTaskException
                        = _rawDataTask.getWorkerThreadException();
                // The reader's message comes first, then the demodulator's, separated by a
                // newline; either exception turns the state into ERROR.
                if (rawDataReaderTaskException != null) {
                    _state = State.ERROR;
                    sb.append(rawDataReaderTaskException.getMessage());
                }
                Exception demodulatorTaskException
                        = _demodulateTask.getWorkerThreadException();
                if (demodulatorTaskException != null) {
                    _state = State.ERROR;
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(demodulatorTaskException.getMessage());
                }
                // A toast appears only when an exception message exists.
                if (sb.length() > 0) {
                    Toast.makeText(
                            this, sb.toString(), Toast.LENGTH_LONG)
                            .show();
                }
                if (prevState != _state && _listener != null) {
                    _listener.onStateChanged();
                }
            }
        }
    }

    /**
     * Replaces any earlier listener; the immediate onStateChanged lets a new listener match its UI
     * to the current state, and null removes the listener.
     */
    public void setListenr(EventListener listener){

        _listener = listener;
        if (_listener != null){
            _listener.onStateChanged();
        }
    }
    
    /** VisibleLightFrameをdemodulateしたときにコールされる */
    private void demodulater_onVisibleLightFrameDemodulated(Frame frame) {
        // Exceptions thrown by the listener are printed here, so they do not reach the
        // demodulator.
        try {
        	
        	if (_listener != null) {
        		_listener.onFrameDetected(frame);
        	}
        	
        } catch (Exception e) {
        	
        	e.printStackTrace();
        }
    }
    
	/** Notificationの作成 */
	private Notification createNotification() {

		String title = getString(R.string.service_notification_title);
		String text = getString(R.string.service_notification_text);

		// Tapping the notification opens MainActivity.
		Intent resultIntent
				= new Intent(this, MainActivity.class);
		PendingIntent resultPendingIntent
				= PendingIntent.getActivity(this, 0, resultIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_reading_service);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setContentIntent(resultPendingIntent);
		Notification notification = builder.build();

		return notification;
	}
	
	
	/**
	 * 内部クラスMyBinder
	 */
	public class MyBinder extends Binder {

		/** Serviceの実体をReturnする */
		public ReceiveService getService() {

			// Returns the running service itself, so a bound client calls its methods directly.
			return ReceiveService.this;
		}
	}
}
