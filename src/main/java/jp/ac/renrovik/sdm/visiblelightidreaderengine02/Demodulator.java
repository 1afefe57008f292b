/*
 * Turns each captured audio buffer into decoded frames. The buffer is binarized into packed
 * 32-sample words, and a 64-bit window slides one sample at a time to find preamble runs. The
 * stretch from one preamble start to the next is decoded as a frame body of 76 four-PPM symbols of
 * 2 bits each, which gives 19 bytes. Those bytes are CRC-16 checked before being passed to the
 * listener. The working buffers are reused on every call, so loop must run on one thread only, and
 * frames are never joined across two audio buffers.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

import android.util.Log;

import jp.ac.renrovik.sdm.visiblelightutil.AsyncLoopTask;
import jp.ac.renrovik.sdm.visiblelightutil.Config;

/*
 * 復調器
 */
public class Demodulator implements AsyncLoopTask.TaskCallback {

	private static final String TAG = "Demodulator";

	/**
	 * Matches the 60-character preamble pattern below (15 high samples plus 45 low ones), so this
	 * many samples are skipped before the first symbol.
	 */
	private static final int PREAMBLE_SIGNAL_SIZE = 60;
	/**
	 * 76 symbols at 2 bits each give 152 bits, which fills the 19 bytes of FRAME_BODY_BYTE_SIZE
	 * exactly.
	 */
	private static final int FRAME_BODY_4PPM_SIZE = 76;
	private static final int FRAME_TYPE_BYTE_SIZE = 1;
	private static final int FRAME_PAYLOAD_BYTE_SIZE = 16;
	/**
	 * One type byte, 16 payload bytes and 2 CRC bytes. The CRC is stored low byte first at index
	 * 17, with the high byte at index 18.
	 */
	private static final int FRAME_BODY_BYTE_SIZE = FRAME_TYPE_BYTE_SIZE
			+ FRAME_PAYLOAD_BYTE_SIZE + 2;

	private static final int CRC_INITIAL_VALUE = 0xffff;

	// ////////////////////////////////////////////////////////////////
	// ワークバッファ
	//
	private final SignalRange _signalRange;
	/**
	 * Holds one bit per raw sample, packed most significant bit first with 32 samples per int,
	 * followed by padding words.
	 */
	private final int[] _binarySignalBuffer;
	private final BitBuffer _bitBuffer;

	// リソースプール
	private final RawSignalBufferPool _rawSignalBufferPool;

	// パターンマッチング
	private final PreamblePattern _preamblePattern;
	/**
	 * Each pattern splits 20 samples into four 5-sample slots and places the high pulse in slot 0,
	 * 1, 2 or 3. The detection ID equals that slot number and is the 2-bit value that gets
	 * emitted.
	 */
	private final SignalPattern[] _signalPatterns;

	// CRCチェック
	private final Crc16Checker _crc16Checker;

	// コンフィグ
	private final Config _config;

	// コンフィグより取得するパラメータ
	private final int _preambleDistanceThreshold;
	private final int _fourPpmSampleSize;

	// イベント用リスナ
	private final DemodulatorEventListener _listener;

	// //////////////////////////////////////////////
	// 初期化
	//
	public Demodulator(Config config, RawSignalBufferPool rawSignalBufferPool,
			DemodulatorEventListener listener) {
		_config = config;
		_rawSignalBufferPool = rawSignalBufferPool;
		_listener = listener;

		_signalRange = new SignalRange();

		// _rawSignalに対して0-1 2値化を行うバッファサイズ
		// _rawSignalに対して32本/1wordとする
		// 最後の1word分余裕を持たせておく(ループ内でのエラーチェック回避のため)
		// 最後にプリアンブルを見つけるために0xaaの波形を2つ加える(最後のwordのさらに後の予備wordを使う)
		final int binarySignalWordSize = (_config.rawDataBufferSize + 31) / 32;
		final int spare = 1;
		final int extra = 2;
		final int binarySignalBufferSize = binarySignalWordSize + spare + extra;
		_binarySignalBuffer = new int[binarySignalBufferSize];

		// プリアンブルパターン
		_preamblePattern = new PreamblePattern(config, "PA",
				// パターン
				// 15サンプル分の1(Hi)
				"111111111111111"
						// 45サンプル分の0
						+ "000000000000000000000000000000000000000000000",
				// 重みづけ
				"LMHHHHHHHHHHHMLLMHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHML");

		_signalPatterns = new SignalPattern[] {
				// ////////////////////////
				// 00
				new SignalPattern(config, "00",
				// パターン
						"11111"
								+ "000000000000000",
				// 重みづけ
				"LMHMLLMHHHHHHHHHHHML",
				//
				// 検出ID
				0),

				// ////////////////////////
				// 01
				new SignalPattern(config, "01",
				// パターン
						"00000"
								+ "111110000000000",
				// 重みづけ
				"LMHMLLMHMLLMHHHHHHML",
				//
				// 検出ID
				1),

				// ////////////////////////
				// 10
				new SignalPattern(config, "10",
				// パターン
						"00000"
								+ "000001111100000",
				// 重みづけ
				"LMHHHHHHMLLMHMLLMHML",
				//
				// 検出ID
				2),

				// ////////////////////////
				// 11
				new SignalPattern(config, "11",
				// パターン
						"00000"
								+ "000000000011111",
				// 重みづけ
				"LMHHHHHHHHHHHMLLMHML",
				//
				// 検出ID
				3) };

		_bitBuffer = new BitBuffer(FRAME_BODY_BYTE_SIZE);

		_fourPpmSampleSize = _config.fourPpmSampleSize;

		_preambleDistanceThreshold = _config.preambleDistanceThreshold;

		_crc16Checker = new Crc16Checker();

	}

	// //////////////////////////////////////////////
	// AsyncTaskのコールバック
	//

	@Override
	public void setup() {
		// なにもしない
	}

	@Override
	public int loop() throws InterruptedException {

		// 音声データのバッファを取得
		final short[] rawSignal = _rawSignalBufferPool.getReadableBuffer();

		// バイナリデータ化
		final int endWordPos = binarizeSignal(rawSignal);

		// 初期wordからバッファ読み込み
		int fetchWordPos = 0;
		// Primes the window with words 0 and 1, placing word 0 in the upper half. The top 60 bits
		// then hold samples checkPos to checkPos+59, which line up with the preamble pattern's
		// bits.
		long binarySignal = _binarySignalBuffer[fetchWordPos++];
		binarySignal <<= 32;
		binarySignal |= (_binarySignalBuffer[fetchWordPos++] & 0xffffffffL);

		// フレーム境界位置(binaryBufferのbitインデックス)
		int checkPos = 0;
		// -1 means no preamble run is currently open.
		int preambleBeginPos = -1;
		// Reset after each preamble run ends; within a run the lowest distance wins and ties
		// move to the later position.
		int preambleDist = Integer.MAX_VALUE;
		// Stays -1 until the first run closes, so samples before the first preamble are never
		// decoded.
		int frameBeginPos = -1;

		// バイナリデータに対してループ
		for (int wordPos = 0; wordPos < endWordPos; ++wordPos) {

			// 次のwordをバッファに取り込み
			final long tmp = _binarySignalBuffer[fetchWordPos++];

			// 1ビットずつチェック
			for (int p = 31; p >= 0; --p) {

				// プリアンブルとの距離を計算
				final int dist = _preamblePattern.getDistance(binarySignal);

				// プリアンブルとの一致が条件を満たしているかチェック
				if (dist < _preambleDistanceThreshold) {
					// 最も距離が小さかった点をプリアンブル開始位置とする
					if (preambleDist >= dist) {
						preambleDist = dist;
						preambleBeginPos = checkPos;
					}
				} else {
					// A run closes at the first position whose distance is not below the
					// threshold. The previous run's start and this run's best start then bound one
					// frame.
					if (preambleBeginPos != -1) {
						// プリアンブルとの一致が条件を満たしていなくて、なんらかのプリアンブルが見つかっていればフレーム境界を決定する
						// -frameBeginPosが-1の場合は最初に見つかったプリアンブルなので前のフレームがないため処理をスキップ

						if (frameBeginPos >= 0) {
							// バイナリデータからフレーム本体を復調する
							demodulateFrameBody(frameBeginPos, preambleBeginPos);
						}

						// 検出されたプリアンブル位置をframeBeginPosに設定
						frameBeginPos = preambleBeginPos;
						// A new run starts with no position and no best distance.
						preambleBeginPos = -1;
						preambleDist = Integer.MAX_VALUE;
					}
				}

				// バイナリデータに対するチェック対象位置を更新
				++checkPos;

				// チェック対象のバイナリデータを更新
				binarySignal <<= 1;
				// Feeds the next sample into the bottom of the window, most significant bit first,
				// in the same order binarizeSignal used. The loop reads ahead up to word
				// endWordPos+1, which is the second padding word.
				binarySignal |= ((tmp >> p) & 0x01);
			}
		}

		// With no open run, the frame ends at the end of the last data word. For example, 1000
		// samples give endWordPos 32, so the end is 1024.
		if (preambleBeginPos == -1) {
			// 最後のサンプルまでプリアンブルなし
			preambleBeginPos = endWordPos * 32;
		}

		// フレーム境界から最後までの部分からフレームデータをパースする
		if (frameBeginPos >= 0) {
			// Decodes the last frame, which runs up to a preamble still open at the end or up to
			// the end of the data. The buffer is returned to the pool only after this call, since
			// decoding reads from it.
			demodulateFrameBody(frameBeginPos, preambleBeginPos);
		}

		// RAW音声データのバッファを開放
		_rawSignalBufferPool.freeBuffer(rawSignal);

		// Always reports success to the loop task.
		return 0;
	}

	@Override
	public void cleanup() {
		// なにもしない
	}

	// //////////////////////////////////////////////
	// 内部メソッド
	//

	/*
	 * RAW音声データをバイナリ化する
	 */
	private int binarizeSignal(short[] rawSignal) {
		// Uses the midpoint of the buffer's minimum and maximum as the threshold. For example, min
		// -2000 and max 6000 give 2000. Without inversion, samples above 2000 become 1; with
		// inversion, samples at or below it become 1.
		final int rawSignalSampleSize = rawSignal.length;

		// 最大最小を算出
		SignalUtil.getRange(_signalRange, rawSignal, 0, rawSignalSampleSize);

		// 最大最小が取れれば2値化の閾値を決定する
		final int threshold = (_signalRange.minValue + _signalRange.maxValue) / 2;

		int signalPos = 0;
		int bufPos = 0;
		int word32 = 0;

		if (_config.invertSignal == false) {
			while (signalPos < rawSignalSampleSize) {
				if (rawSignal[signalPos] > threshold) {
					// Sample n sets bit 31-(n mod 32) of its word, so the earliest sample sits in
					// the top bit.
					final int mask = 0x80000000 >>> (signalPos & 0x1f);
					word32 |= mask;
				}
				// A word is stored after every 32nd sample, and word32 is reset for the next one.
				if ((signalPos & 0x1f) == 0x1f) {
					_binarySignalBuffer[bufPos++] = word32;
					word32 = 0;
				}
				++signalPos;
			}
		} else {
			while (signalPos < rawSignalSampleSize) {
				if (rawSignal[signalPos] <= threshold) {
					final int mask = 0x80000000 >>> (signalPos & 0x1f);
					word32 |= mask;
				}
				if ((signalPos & 0x1f) == 0x1f) {
					_binarySignalBuffer[bufPos++] = word32;
					word32 = 0;
				}
				++signalPos;
			}
		}
		// Stores the trailing partial word even when it holds no samples. In that case it is zero.
		_binarySignalBuffer[bufPos++] = word32;
		// The two alternating-bit words give loop's look-ahead real data to read past the last
		// samples. Their pattern also differs from the preamble's long runs.
		_binarySignalBuffer[bufPos] = 0xaaaaaaaa;

		_binarySignalBuffer[bufPos + 1] = 0xaaaaaaaa;

		// Returns the index of the first padding word, which is the number of data words including
		// the partial one.
		return bufPos;
	}

	/*
	 * フレーム本体の復調
	 */
	private static final int[] OFFSETS = new int[] { 0, -1, 1, };

	/**
	 * Decodes only spans whose length is in [frameSampleMinSize, frameSampleMaxSize). Other spans
	 * are dropped without notice.
	 */
	private void demodulateFrameBody(int frameBeginPos, int frameEndPos) {
		final int signalSize = frameEndPos - frameBeginPos;
		if (signalSize < _config.frameSampleMinSize
				|| signalSize >= _config.frameSampleMaxSize) {
			// これは正常な値の範囲でない
			return;
		}

		int readSignalPos = frameBeginPos;

		// フレーム本体をデコードする
		_bitBuffer.clear();

		// プリアンブルを読み飛ばす
		readSignalPos += PREAMBLE_SIGNAL_SIZE;

		for (int fourppmCount = 0; fourppmCount < FRAME_BODY_4PPM_SIZE; fourppmCount++) {

			// Each symbol locks onto whichever of pos-1, pos or pos+1 matched best, and the next
			// symbol is read one symbol width after that. This tracks clock drift of up to one
			// sample per symbol.
			readSignalPos = demodulateFourPpm(readSignalPos, frameBeginPos,
					frameEndPos);
			readSignalPos += _fourPpmSampleSize;

		}

		// バッファからデータを取得する
		final byte[] frameBody = _bitBuffer.getBuffer();

		// CRCチェック
		final int calced_crc_org = _crc16Checker.calc(CRC_INITIAL_VALUE, frameBody, 0, FRAME_BODY_BYTE_SIZE - 2);
		final int calced_crc = BitUtil.reverseBits16(calced_crc_org);
		final int recvd_crc = ((frameBody[FRAME_BODY_BYTE_SIZE - 1] & 0xff) << 8) | (frameBody[FRAME_BODY_BYTE_SIZE - 2] & 0xff);

		if (calced_crc == recvd_crc) {
			// Frame copies what it needs out of the shared bit buffer, so the next decode can
			// reuse that buffer.
			Frame frame = new Frame(frameBody);
			_listener.onVisibleLightFrameDemodulated(frame);
		}

	}

	/*
	 * 4PPMの復調
	 */
	private int demodulateFourPpm(int readSignalPos, int frameBeginPos, int frameEndPos) {

		// 組み合わせ数
		final int patternCount = _signalPatterns.length;

		// If every offset is skipped, the position is returned unchanged and no bits are written.
		int bestMatch_readSignalPos = readSignalPos;
		int bestMatch_dist = Integer.MAX_VALUE;
		SignalPattern bestMatch_pattern = null;

		// Offset 0 is tried first, and only a strictly smaller distance replaces the best. On a
		// tie, the unshifted position wins, then -1.
		for (int offset : OFFSETS) {
			// 基準位置からいくつチェック対象をずらすか
			final int pos = readSignalPos + offset;

			// 見に行くデータが範囲外かチェック
			if (frameBeginPos > pos || pos + _fourPpmSampleSize > frameEndPos) {
				// 範囲外ならこの位置はスキップ
				continue;
			}

			// 位置に対するパターンを取得
			final int signal = getSignalBits(pos);

			for (int j = 0; j < patternCount; j++) {

				// パターンを取得
				SignalPattern pattern = _signalPatterns[j];

				// 窓スライドしつつベストな距離は残す
				final int dist = pattern.getDistance(signal);
				if (bestMatch_dist > dist) {
					bestMatch_dist = dist;
					bestMatch_readSignalPos = pos;
					bestMatch_pattern = pattern;
				}

			}
		}

		if (bestMatch_pattern != null) {
			final int data = bestMatch_pattern.getData();
			// Writes the high bit first. For example, data 2 puts 1 and then 0.
			_bitBuffer.putBit((data >>> 1) & 0x01);
			_bitBuffer.putBit(data & 0x01);
		}

		// 最も近いパターンの位置を返す
		return bestMatch_readSignalPos;
	}

	/*
	 * バイナリデータの指定位置からビットパターンを取得
	 */
	private int getSignalBits(int pos) {
		// Returns 32 samples starting at pos, with the first one in the top bit. For example, pos
		// 70 gives word 2, bit 6: word2<<6 | word3>>>26.
		final int pos_word = pos >>> 5;
		final int pos_bit = pos & 0x1f;

		int signal_bits = _binarySignalBuffer[pos_word] << pos_bit;
		// Needed because Java masks an int shift count to 5 bits, so >>> 32 would shift by 0 and
		// OR in the whole next word.
		if (pos_bit > 0) {
			signal_bits |= _binarySignalBuffer[pos_word + 1] >>> (32 - pos_bit);
		}
		return signal_bits;
	}

	// //////////////////////////////////////////////
	// デバッグメソッド

	/*
	 * 生データをlogcatに出力
	 */
	private void dumpRawSignal(short[] rawSignal, int begin, int signalSize) {
		StringBuilder buffer = new StringBuilder();

		for (int offset = 0; offset < signalSize; ++offset) {
			// Starts a new line every 8 values and logs it once the 8th is appended. A final group
			// of fewer than 8 values is not logged.
			if (offset % 8 == 0) {
				buffer.setLength(0);
				buffer.append(String.format("raw %4d:", offset));
			}
			final short value = rawSignal[begin + offset];
			buffer.append(String.format(" %4d,", value));
			if (offset % 8 == 7) {
				Log.d(TAG, buffer.toString());
			}
		}
	}

	/*
	 * バイナリ化したデータをlogcatに出力
	 */
	private void dumpBinarySignal(String name, int begin, int signalSize) {
		StringBuilder buffer = new StringBuilder();

		buffer.append(name).append(":");
		for (int offset = 0; offset < signalSize; ++offset) {
			final int pos = begin + offset;
			final int pos_word = pos >>> 5;
			final int pos_bit = pos & 0x1f;
			final int word = _binarySignalBuffer[pos_word];
			// Reads the bit for position pos from the top down, matching the packing in
			// binarizeSignal.
			final int value = (word >>> (31 - pos_bit)) & 0x01;
			buffer.append(String.format("%x", value));
		}
		Log.d(TAG, buffer.toString());
	}

	/*
	 * フレーム本体データをlogcatに出力
	 */
	private void dumpFrameBody(byte[] frameBody) {
		StringBuilder buffer = new StringBuilder();

		buffer.append("frameBody:");
		for (byte b : frameBody) {
			String append = String.format(" %02x", b & 0xff);
			buffer.append(append);
		}
		Log.d(TAG, buffer.toString());
	}

}
