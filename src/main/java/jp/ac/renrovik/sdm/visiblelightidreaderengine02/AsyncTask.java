/*
 * Runs a Callback on its own background thread: setup once, then loop repeatedly until loop
 * returns nonzero, the thread is interrupted, or an exception escapes, and then cleanup.
 * startAsync creates and starts the thread, and cancel interrupts it and waits for it. The Handler
 * is created on the constructing thread, so a worker that ends on its own posts back there to
 * clear the thread reference. The stopping code and any exception other than an interrupt stay
 * readable afterwards.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

import android.os.Handler;
import android.util.Log;

//非同期処理クラス
public class AsyncTask {
	
	//field
	private final Handler	 _handler;		//ハンドラ
	private final Callback	 _callback;		//コールバック
	private final String	 _name;			//名前
	
	private Thread			 _workerThread; 			//ワーカースレッド
	private Exception		 _workerThreadException;	//ワーカーの例外
	/**
	 * Set from each loop call, so it is nonzero only when loop itself ended the run.
	 */
	private int				 _resultCode;				//エンジンの結果
	
	//コンストラクタ
	public AsyncTask(String name, Callback callback){
		_name = name;
		_callback = callback;
		_handler = new Handler(); 
	}
	
	//非同期処理を開始する
	//呼び出し元スレッド: Activityのメインスレッド.
	public void startAsync(){
		_workerThreadException = null;
		_resultCode = 0;
		_workerThread = new Thread(
				new Runnable(){
					public void run(){
						workerThread_main();
					}
				}
		);
		_workerThread.setName(_name);
		_workerThread.start();
	}
	
	//重い処理用のワーカースレッドを終了する
	//呼び出し元スレッド: Activityのメインスレッド.
	public void cancel(){
		try {
			if(_workerThread != null){
				_workerThread.interrupt();
				// Waits for the worker to run cleanup and exit; if the calling thread is itself
				// interrupted during the wait, the exception is swallowed and cancel returns
				// without waiting further.
				_workerThread.join();
			}
		} catch (InterruptedException e){
			//スルー
		}
		_workerThread = null;
	}
	
	//エンジンの停止要因
	//非同期処理が停止したとき(非同期処理中に自分自身が終了させたとき)のみ有効
	//呼び出し元スレッド　キャンセルさせる場合はメインスレッド
	public int getResultCode(){
		return _resultCode;
	}
	
	//ワーカースレッドの例外
	public Exception getWorkerThreadException(){
		return _workerThreadException;
	}
	
	//ワーカースレッドのメイン．
	//スレッド: ワーカースレッド
	private void workerThread_main(){
		Log.d(_name, "[workerThread_main]start");	
		boolean interrupted = false; 
		
		try {
			_callback.setup();
			while(true){
				// Checked before each loop call; a loop blocked in an interruptible wait ends
				// instead through the InterruptedException caught below.
				interrupted = _workerThread.isInterrupted();
				if(interrupted){
					break;
				}
				_resultCode = _callback.loop(); 
				if(_resultCode != 0){
					break;
				}
			}
		} catch (Exception e){
			Log.d(_name,"[workerThread_main]exception:" + e.getMessage());
			//Interruptedの場合は割り込み停止で処理が終了できるので例外とみなさない
			if(!(e instanceof InterruptedException)){
				_workerThreadException = e;
			} else {
				interrupted = true;
			}
		}
		try {
			_callback.cleanup();
		} catch (Exception e){ }
		
		//スレッドが中断された場合は，メインのスレッド自身がスレッド中断(cancel)の中で_workerThreadを片付けるので，
		//ワーカースレッドからの呼び出しは行わない
		//スレッドが中断されず自然に終了した場合は，ここで呼び出す
		if(!interrupted){
			final Thread workerThread = Thread.currentThread();
			_handler.post(
					new Runnable(){
						public void run(){
							workerThread_onEnd(workerThread);
						}
					}
			);
		}
		Log.d(_name, "[workerThread_main]end");
	}
	
	//ワーカースレッドの終了
	//スレッド: Activityのメインスレッド.
	private void workerThread_onEnd(Thread workerThread){
		// A later startAsync may already have replaced the thread that ended.
		if(_workerThread == workerThread){
			_workerThread = null;
		}
	}

	//コールバック用のインタフェース(正常系処理とcleanupは必ず呼ばれる)．
	public interface Callback {
		//呼び出し元スレッド: ワーカースレッド.
		void setup();	//最初に呼ばれる．
		
		//呼び出し元スレッド: ワーカースレッド，0以外を返すと処理が終了し，cleanupが呼ばれる．
		int loop() throws InterruptedException; //ループ
		
		//呼び出し元スレッド ワーカースレッド
		void cleanup(); 
	}

}
