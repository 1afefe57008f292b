/*
 * Receives each frame whose CRC matched. It is called synchronously on the demodulator's loop
 * thread.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

/*
 * 復調器イベントリスナ
 */
public interface DemodulatorEventListener {

	public void onVisibleLightFrameDemodulated(Frame frame);

}
