/*
 * Shows each received Frame as one list row with its receive time, its frame type as two hex
 * digits and its payload as hex bytes. Rows reuse the recycled view the list passes in when there
 * is one. A single StringBuilder held by the adapter is cleared and refilled for every row, so the
 * payload text is rebuilt on each getView call.
 */
package jp.ac.renrovik.sdm.visiblelightidreader02;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Date;

import jp.ac.renrovik.sdm.visiblelightidreaderengine02.Frame;

/**
 * 受信したFrameの情報を表示するArrayAdapter
 *
 */
public class FrameArrayAdapter extends ArrayAdapter<Frame>{
	
	/** LayoutInflater */
	private LayoutInflater _inflater;
	
	/** ペイロードを文字列に変換するのに使うStringBuilder（毎回Instanceを作らないように */
	private StringBuilder _stringBuilder;

	/** コンストラクタ */
	public FrameArrayAdapter(Context context ){
		
		// Passing 0 as the layout resource works because getView inflates its own row layout and
		// never uses ArrayAdapter's default row.
		super(context, 0);
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_stringBuilder = new StringBuilder();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Inflates a new row only when no recycled view is given; a recycled row keeps its old
		// texts until the lines below overwrite them.
		if (convertView == null) {
			convertView = _inflater.inflate(
					R.layout.frame_list_item, null);
		}

		Frame frame = this.getItem(position);
		if (frame != null) {
			TextView textViewDate = (TextView) convertView.findViewById(R.id.textViewFrameListItemDate);
			TextView textViewFrameType = (TextView) convertView.findViewById(R.id.textViewFrameListItemFrameType);
			TextView textViewPayload = (TextView) convertView.findViewById(R.id.textViewFrameListItemPayload);

			// 受信時刻の表示
			Date date = frame.getDate();
			textViewDate.setText(DateFormat.format("yyyy/MM/dd kk:mm:ss", date));
			
			// フレームタイプの表示
			int frameType = frame.getFrameType();
			// The frame type is printed as at least two lowercase hex digits, so a type of 10
			// shows as "0a".
			textViewFrameType.setText(String.format("%02x", frameType));
			
			// ペイロードの表示
			_stringBuilder.setLength(0);
			byte[] payload = frame.getPayload();
			
			// バイトオーダの整形（末尾のバイトから空白区切りで表示）
			int i = payload.length - 1;
			// The payload prints from last byte to first, so {0x01, 0xA2, 0x3F} shows as "3f a2
			// 01"; masking with 0xFF formats each byte as a value from 0 to 255.
			_stringBuilder.append(String.format("%02x", payload[i] & 0x000000FF));
			for (i--; i >= 0; i--) {
				_stringBuilder.append(String.format(" %02x", payload[i] & 0x000000FF));
			}
			textViewPayload.setText(_stringBuilder.toString());
		}
		
		return convertView;
	}

}
