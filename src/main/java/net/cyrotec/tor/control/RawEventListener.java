package net.cyrotec.tor.control;

/**
 *
 * <p>
 * Receives each event from Tor's control port as its type and its raw
 * message.  {@link EventListener} adapts it to one method per event type.
 * </p>
 *
 * @see EventListener
 */
public interface RawEventListener {
  /**
   * Called on each event sent by Tor.
   * @param type the event type, such as "CIRC".
   * @param msg the message sent by Tor.
   */
  void onEvent(String type, String msg);
}
