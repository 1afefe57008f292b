/*
 * Runs a callback's setup, then loop repeatedly, then cleanup on a named worker thread, and
 * reports the end to a listener through a Handler. startAsync resets the state of the previous run
 * and starts the thread. The loop stops on a nonzero result, an interrupt or an exception. cancel
 * interrupts the thread and waits for it. The end is posted so that the listener runs on the
 * handler's thread.
 */
package jp.ac.renrovik.sdm.visiblelightutil;

import android.os.Handler;
import android.util.Log;

public class AsyncLoopTask
{
	private final String _name;
	private final TaskCallback _callback;
	private final EventListener _listener;
	private final Handler _handler;
	
	private Thread _workerThread;
	private boolean _isCanceled = false;
	private boolean _isEndCalled = false;
	private int _resultCode;
	private Exception _workerThreadException;
	
	public AsyncLoopTask(String name, TaskCallback callback, EventListener listener)
	{
		_name = name;
		_callback = callback;
		_listener = listener;
		// new Handler() binds to the calling thread's Looper, so construct this on a thread that
		// has one; end notifications run there.
		_handler = new Handler();
	}
	
	public void startAsync()
	{
		_isEndCalled = false;
		_isCanceled = false;
		_workerThreadException = null;
		_resultCode = 0;
		_workerThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				workerThread_main();
			}
		});
		_workerThread.setName(_name);
		_workerThread.start();
	}
	
	public void cancel()
	{
		try
		{
			_isCanceled = true;
			if(_workerThread != null)
			{
				_workerThread.interrupt();
				_workerThread.join();
			}
		}
		catch(InterruptedException e)
		{
		}
		// Clearing the field makes isWorking false at once; the end posted later still passes the
		// check in workerThread_onEnd and notifies the listener.
		_workerThread = null;
	}
	
	public boolean isWorking()
	{
		return _workerThread != null;
	}
	
	public boolean isCanceled()
	{
		return _isCanceled;
	}
	
	public int getResultCode()
	{
		return _resultCode;
	}
	
	public Exception getWorkerThreadException()
	{
		return _workerThreadException;
	}
	
	private void workerThread_main()
	{
		Log.d(_name, "[workerThread_main]start");
		
		try
		{
			_callback.setup();
			
			while(true)
			{
				// Checked before each call, so cancel stops the loop between iterations; a blocked
				// loop ends by throwing InterruptedException instead.
				if(_workerThread.isInterrupted())
				{
					break;
				}
				
				_resultCode = _callback.loop();
				if(_resultCode != 0)
				{
					break;
				}
			}
		}
		catch(Exception e)
		{
			Log.d(_name, "[workerThread_main]exception:"+e.getMessage());
			// An interrupt is how cancel ends a blocked loop, so it is not stored as a failure.
			if(!(e instanceof InterruptedException))
			{
				_workerThreadException = e;
			}
		}
		
		try
		{
			// Runs after a normal end, a cancel or a failure; its exceptions are discarded.
			_callback.cleanup();
		}
		catch(Exception e)
		{
		}
		
		// Captured so the posted end can tell whether a later startAsync has replaced this run.
		final Thread workerThread = Thread.currentThread();
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				workerThread_onEnd(workerThread);
			}
		});
		
		Log.d(_name, "[workerThread_main]end");
	}
	
	private void workerThread_onEnd(Thread workerThread)
	{
		// An end posted by a run that a later startAsync has replaced is not this run's end.
		if(_workerThread != null && _workerThread != workerThread)
		{
			return;
		}
		_workerThread = null;
		// Limits the listener to one call per run; startAsync resets the flag.
		if(!_isEndCalled)
		{
			_isEndCalled = true;
			_listener.onAsyncLoopTaskEnd();
		}
	}

	public static interface EventListener
	{
		public void onAsyncLoopTaskEnd();
	}
	
	public static interface TaskCallback
	{
		public void setup();
		
		/*
		 * @return result code
		 *         0: continue
		 *         otherwise: end
		 */
		public int loop() throws InterruptedException;
		
		public void cleanup();
	}
}
