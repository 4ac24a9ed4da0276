package app.platform;

import android.content.Context;

import com.daltelor.customer_app.MainActivity;

import channel.ChannelCodec;
import channel.Messenger;

import decoder.BaseDecoder;

public final class PlatformChannels {

   public final ChannelCodec codec;
   public final Context context;
   public final Messenger binaryMessenger;

   public PlatformChannels(MainActivity activity, BaseDecoder messenger) {
      ChannelCodec codec = ChannelCodec.INSTANCE;
      this.codec = codec;
      this.context = activity;
      this.binaryMessenger = messenger;
   }
}
