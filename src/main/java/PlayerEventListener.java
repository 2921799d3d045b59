/*
 * Compares the event string by reference with the PlayerListener constants.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * 多媒体播放器事件监听器：音乐开启时，设备不可用则停止播放，设备恢复可用则继续播放
 */
final class PlayerEventListener
  implements PlayerListener
{
	
  public final void playerUpdate(Player player, String event, Object eventdata)
  {
    if (MusicPlayer.volume == 0) return;
    try
    {
      // Does nothing while MusicPlayer.volume is 0, and it drops any exception thrown by stop or
      // start.
      if (event == PlayerListener.DEVICE_UNAVAILABLE)
      {
        player.stop();
     }
      else if (event == PlayerListener.DEVICE_AVAILABLE)
      {
       player.start();
      }
    }
    catch (Exception e)
    {
    }
  }

}
