/*
 * Stand-in for the support library's NotificationCompat, which no registry reached here serves
 * with Builder.build(). It holds only the Builder members that ReceiveService and
 * RecordingService call, and hands them on to android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

	public static class Builder {

		private final Notification.Builder _builder;

		public Builder(Context context) {
			_builder = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) {
			_builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			_builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			_builder.setContentText(text);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			_builder.setContentIntent(intent);
			return this;
		}

		public Notification build() {
			return _builder.build();
		}
	}
}
