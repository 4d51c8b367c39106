package cld.navi;

/**
 * Sends messages to the engine thread; MainActivity implements it for VoiceOrderHandlerReceiver.
 */
public interface NaviMsgWrapperInterface {
	public int packAndSendMessage(int mesType, int fromId, int toId, byte[] extra);

	public int getMainThreadId();
}
