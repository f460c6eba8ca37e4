/*
 * Writes byte arrays to an output stream on one dedicated thread: send enqueues onto an unbounded
 * queue, and the worker, started by the constructor, takes, writes and flushes each array in
 * order. Either stop or a write failure ends the worker, and anything still queued is never
 * written.
 */
package com.norteza.ServerInteractionManager;

import com.norteza.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class SendDataThread {
	private volatile boolean abort;
	private Thread workThread;
	private LinkedBlockingQueue<byte[]> queue;
	
	public SendDataThread(final OutputStream out, String threadName)
	{
		queue = new LinkedBlockingQueue<byte[]>();
		
		workThread = new Thread("Socket write "+threadName)
		{
			@Override
			public void run()
			{
				Logger.d("Start sending thread");
				while( !abort )
				{
					byte[] data = null;

					try
					{
						data = queue.take();
					}
					catch (InterruptedException e) 
					{
						// An interrupt from stop wakes the blocked take; continuing rechecks abort
						// so the loop exits.
						continue;
					}

					if( data == null)
					{
						Logger.e("sending thread - data is null!");
						continue;
					}

					try
					{
						out.write(data);
						out.flush();
					}
					catch (IOException e)
					{
						Logger.e("sending thread - Can't write to stream", e);
						abort = true;
					}
				}
				Logger.d("sending thread - stopped now");
			}
		};
		workThread.start();
	}

	public void send(byte byteData[])
	{
		try
		{
			queue.put(byteData);
		}
		catch (InterruptedException e)
		{
			Logger.d("sending thread - Can't put in queue");
		}
	}

	public void stop()
	{
		abort = true;
		workThread.interrupt();	
	}
}
