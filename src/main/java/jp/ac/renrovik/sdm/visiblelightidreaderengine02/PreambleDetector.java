/*
 * Detects a preamble in a stream of on/off samples fed one at a time to put: a two-state counter
 * measures each on run and the off run after it, and checks both lengths when light returns. The
 * position of the last detection is kept until the next detection or a reset.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

import jp.ac.renrovik.sdm.visiblelightutil.Config;

public class PreambleDetector {
	public enum State {
		COUNT_ON,
		COUNT_OFF,
	}
	
	private State _state;
	
	private int _onCount;
	private int _offCount;
	private int _position;
	
	public PreambleDetector(Config config){
		reset();
	}

	public void reset(){
		_state = State.COUNT_ON;
		_onCount = 0;
		_offCount = 0;
		_position = 0;
	}
	
	//点灯数と消灯数のカウントから、プリアンブルを検出したか判定する
	public boolean put(int isOn, int position){
		boolean detected = false;

		switch (_state){
		//点灯数をカウントする
		case COUNT_ON:
			//光が点灯してるカウント
			if (isOn == 1){
				++_onCount;
			} 
			//光が消灯したので、消灯数のカウントを開始する
			else {
				_state = State.COUNT_OFF;
				_offCount = 1;
			}
			break;
		case COUNT_OFF:
			//光が点灯したので、内部状態を点灯状態へ変更
			if (isOn == 1){
				//14～16以外、44～61以外は状態だけ変更したので、falseのまま
				_state = State.COUNT_ON;
				// Example: 15 on samples, then 50 off samples, then an on sample at position 200
				// give detected true and position 200 minus (50 minus 45), which is 195.
				if ((14 <= _onCount) && (_onCount <= 16) &&
					(44 <= _offCount) && (_offCount < 62)){
					//プリアンブルを検出したので、trueに変更し、光りの位置情報を変更
					//自分の位置情報から、消灯時間過ぎた分だけ、ひいた位置になる
					_position = calcPosition(position);
					detected = true;
				}
				//消灯から点灯になったので、点灯初回としてカウントしなおす
				_onCount = 1;
			} 
			//1回目以外の消灯状態
			else {
				++_offCount;
			}
			break;
		}
		return detected;
	}
	
	//最後に検出したプリアンブルの位置
	public int getPosition(){
		return _position;
	}
	
	//消灯期間の超過分だけ位置を戻す
	private int calcPosition(int position){
		//消灯数-45が0未満なら0とする
		int offset = _offCount - 45;
		// Of the accepted off runs, only a run of 44 is below 45, so it shifts nothing.
		if (offset < 0){
			offset = 0;
		}
		int result = position - offset;
		return result;
	}
}
