/*
 * Platform view factory that builds a NeshanMapView for each requested view id. It passes along
 * the messenger stored at construction and the creation arguments as a map.
 */
package app.platform;

import android.content.Context;

import com.daltelor.customer_app.MainActivity;

import java.util.Map;

import channel.ChannelCodec;
import channel.Messenger;

import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformView;

public final class PlatformChannels implements PlatformViewFactory {

   public final ChannelCodec codec;
   public final Context context;
   public final Messenger binaryMessenger;

   public PlatformChannels(MainActivity activity, Messenger messenger) {
      this.codec = ChannelCodec.INSTANCE;
      this.context = activity;
      this.binaryMessenger = messenger;
   }

   @Override
   public PlatformView create(Context context, int id, Object args) {
      // Uses the context passed in by the engine rather than the stored activity. args must be a
      // Map or null, otherwise the cast throws.
      return new NeshanMapView(context, id, binaryMessenger, (Map<?, ?>) args);
   }
}
