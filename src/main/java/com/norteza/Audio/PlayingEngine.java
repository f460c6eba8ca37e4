/*
 * Plays a raw 16-bit stereo PCM stream at 24000 Hz through an AudioTrack, using two threads. The
 * reader thread copies the stream into a ring of 25 reusable 8010-byte buffers and queues each
 * filled chunk with its length. The play thread takes chunks from that queue and writes them to
 * the track. Both threads drop queued chunks when the backlog grows, trading gaps for less delay.
 * stopEngine interrupts every thread with either thread name, so it also reaches threads of
 * earlier engines.
 */
package com.norteza.Audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.norteza.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class PlayingEngine {
	/**
	 * Slots are reused in turn; the reader clears the queue once it holds more than 20 entries,
	 * which keeps the backlog below this count.
	 */
	private static final int BUFFER_SIZE = 25;
	private byte [][] buffer = new byte[BUFFER_SIZE][];
    private LinkedBlockingQueue<AbstractMap.SimpleEntry<byte[], Integer>> queue;
    private InputStream mInputStream;
    private AudioReader mAudioReader;
    private int currentBuffer;
    private boolean lowLatency;
	public PlayingEngine( InputStream audioStream, boolean lowLatency ) {
		if( audioStream == null ) {
			throw new IllegalArgumentException( "audio stream is null" );
		}     
		
		for(int i = 0 ; i < BUFFER_SIZE; i++ ) {
			// 8010 bytes covers the largest possible chunk: up to 4000 bytes already stored, plus
			// one 4000-byte read, plus at most 3 padding bytes, which is 8003.
			buffer[i] = new byte[8010];
		}
		queue = new LinkedBlockingQueue<AbstractMap.SimpleEntry<byte[], Integer>>();
		
		mInputStream = audioStream;
		this.lowLatency = lowLatency;
	}
	
	public void startPlay() {
		if( mAudioReader != null ) {
			stopEngine();
		}
		mAudioReader = new AudioReader( mInputStream );
		mAudioReader.start();
	}
	private class AudioReader { 
	    private InputStream mInputStream; 
	    public AudioReader(InputStream inputStream) {
	    	if( inputStream == null ) {
	    		throw new IllegalArgumentException( "null input stream in AudioReader" );
	    	}
	        mInputStream = inputStream;
	    }
	    
		public void start() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					currentBuffer = 0;
					byte [] readBuffer = new byte[4000];
					int red;
					try {
						int frameShift = 0;
						ByteBuffer bb = ByteBuffer.wrap(buffer[currentBuffer % BUFFER_SIZE]);
						int off = 0;
						while (	(red = mInputStream.read( readBuffer )) > 0 &&
								!Thread.interrupted()) {
							// A chunk is queued on the first read after it passes 4000 bytes,
							// before that read's data is stored.
							if( off > 4000 ) { //queue buffer
								// pad the queued chunk to a whole 4-byte frame
								if( (frameShift = off % 4) != 0 ) {
									// Example: off 4002 gives 4002 % 4 = 2 and a shift of 2. The
									// first 2 bytes of this read complete the frame, and the chunk
									// is queued as 4004 bytes. The put below then starts the new
									// buffer at readBuffer[2], with red reduced by 2.
									frameShift = (4 - frameShift)%4;
									bb.put( readBuffer, 0, frameShift );
									off += frameShift;
									red -= frameShift;
									Logger.e("frame shift");
								}
								queue.add(new AbstractMap.SimpleEntry<byte[], Integer>(bb.array(), off));
								off = 0;
								bb = ByteBuffer.wrap(buffer[++currentBuffer % BUFFER_SIZE]);
							}
							bb.put(readBuffer, frameShift, red);
							frameShift = 0;
							off += red;

							if( queue.size() > 20 ) {
								Logger.i( "flushing audion track" );
								queue.clear();
							}
						}
						mInputStream.close();
						
					} catch (IOException e) {
						// Closing the socket while read is blocked ends the loop through this
						// path.
						Logger.d("End of audio stream");
						Thread.currentThread().interrupt();
					}
					catch (Exception e) {
						Logger.d("Unknown exception");
						Thread.currentThread().interrupt();
					}
				}
			},"audio_read_thread").start();
			startPlayThread();
		} 
		
		private void startPlayThread() {
			Thread playThread = new Thread(new Runnable() {
				@Override
				public void run() {
					int minBufferSize = AudioTrack.getMinBufferSize(24000, 
			                AudioFormat.CHANNEL_OUT_STEREO,
			                AudioFormat.ENCODING_PCM_16BIT);
					// Low latency uses the minimum track buffer; otherwise the buffer is three
					// times that size.
					int bufferFactor = lowLatency ? 1 : 3;
			        AudioTrack audioTrack = new AudioTrack(
			                AudioManager.STREAM_MUSIC,
			                24000,
			                AudioFormat.CHANNEL_OUT_STEREO,
			                AudioFormat.ENCODING_PCM_16BIT,
			                bufferFactor * minBufferSize, AudioTrack.MODE_STREAM);
					audioTrack.play();
					
					int overflowCnt = 0;
					while (!Thread.interrupted()) {
						try {
							AbstractMap.SimpleEntry<byte[], Integer> pair = queue.take();				
							// The chunk is written from its start for the length the reader
							// recorded.
							playVoice( audioTrack, pair.getKey(), 0, pair.getValue() );
						} catch (InterruptedException e) {
							Logger.e("interrupt exception taking audio data from queue", e );
							Thread.currentThread().interrupt();
						}
						// More than 2 waiting chunks (low latency) or more than 3 counts as an
						// overflow. After more than 10 consecutive overflows with over 10 chunks
						// waiting, one chunk is discarded on each pass. After more than 25
						// overflows, one chunk is discarded and the count restarts. Any pass at or
						// below the limit resets the count.
						if( queue.size() > (lowLatency ? 2 : 3) ) {
							if( overflowCnt > 10 && queue.size() > 10 ) {
								try {
									Logger.i( "cleaning " + queue.size() );
									queue.take();
								} catch (InterruptedException e) {
									Logger.e("interrupt exception taking audio data from queue cleaning", e );
									Thread.currentThread().interrupt();
									continue;
								}
							}
							overflowCnt++;
							if( overflowCnt > 25 ) {
								try {
									Logger.i( "cleaning " + queue.size() );
									queue.take();
									overflowCnt = 0;
								} catch (InterruptedException e) {
									Logger.e("interrupt exception taking audio data from queue cleaning", e );
									Thread.currentThread().interrupt();
								}
							}
						} else {
							overflowCnt = 0;
						}
					}
					// Reached once the thread is interrupted; the track is released by the same
					// thread that created it.
					try {
						audioTrack.flush();
						audioTrack.stop();
						audioTrack.release();
					} catch( Exception e ) {
						Logger.e("exception releasing audio track");
					}
				}
			},"audio_play_thread");
			playThread.setPriority( Thread.NORM_PRIORITY );
			playThread.start();
		} 
		
		/**
		 * write may accept fewer bytes than it is given, so the loop gives up after 101 writes
		 * that take nothing, or at once when write returns an error code.
		 */
		private void playVoice(AudioTrack track, byte[] data, int off, int length ) {
			int writen;
			int errornCnt = 0;
			while( length > 0 ) {
				writen = track.write( data, off, length );
				if( writen < 0 ) {
					break;
				}
				length -= writen;
				off += writen;
				if( writen == 0 ) {
					if( ++errornCnt > 100 ) {
						break;
					}
				}
			}
		}
	} 
	
    public static void stopEngine() {
		// Matches threads by name across the whole process, so it needs no engine instance and
		// stops the threads of any engine.
		Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
		for( Thread thread : threadSet ) {
			if( "audio_play_thread".equals( thread.getName() ) || "audio_read_thread".equals( thread.getName() ) ) {
				thread.interrupt();
			}
		}
    }	


}
