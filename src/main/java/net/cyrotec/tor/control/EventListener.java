package net.cyrotec.tor.control;

/**
 *
 * <p>
 * This adapter converts a {@code RawEventListener} to a simple set of string
 * messages.  Override the methods to handle all events you are interested in.
 * </p>
 *
 * @see RawEventListener
 */
public abstract class EventListener implements RawEventListener {
  /**
   * Invokes the method matching the event type; unknown types go to
   * {@link #unrecognized}.
   */
  @Override
  public void onEvent(String type, String msg) {
      // Matching is exact and case-sensitive, so "circ" reaches unrecognized. A null type throws
      // NullPointerException, because a switch on a String calls hashCode.
      switch (type) {
        // Each case ends in break. Without one, control would fall through and call the next
        // handler too.
        case "CIRC":
          circuitStatus(msg);
          break;
        // STREAM and STREAM_BW never collide, because the switch compares whole strings, not
        // prefixes.
        case "STREAM":
          streamStatus(msg);
          break;
        case "ORCONN":
          orConnStatus(msg);
          break;
        case "STREAM_BW":
          streamBandwidthUsed(msg);
          break;
        case "BW":
          bandwidthUsed(msg);
          break;
        case "NEWDESC":
          newDesc(msg);
          break;
        case "ADDRMAP":
          addrMap(msg);
          break;
        // Each of Tor's log-level events, DEBUG through ERR, gets its own method rather than one
        // shared handler.
        case "DEBUG":
          debugMsg(msg);
          break;
        case "INFO":
          infoMsg(msg);
          break;
        case "NOTICE":
          noticeMsg(msg);
          break;
        case "WARN":
          warnMsg(msg);
          break;
        case "ERR":
          errMsg(msg);
          break;
        case "GUARD":
          guard(msg);
          break;
        // CIRC_MINOR goes to its own method, not to circuitStatus.
        case "CIRC_MINOR":
          circuitStatusMinor(msg);
          break;
        case "CONF_CHANGED":
          confChanged(msg);
          break;
        case "STATUS_GENERAL":
          statusGeneral(msg);
          break;
        case "STATUS_CLIENT":
          statusClient(msg);
          break;
        case "STATUS_SERVER":
          statusServer(msg);
          break;
        case "NS":
          ns(msg);
          break;
        // CIRC_BW, STREAM_BW, BW and CONN_BW are separate events with separate handlers.
        case "CIRC_BW":
          circBandwidthUsed(msg);
          break;
        case "TRANSPORT_LAUNCHED":
          transportLaunched(msg);
          break;
        case "HS_DESC":
          hsDesc(msg);
          break;
        case "DESCCHANGED":
          descChanged(msg);
          break;
        case "CELL_STATS":
          cellStats(msg);
          break;
        case "BUILDTIMEOUT_SET":
          buildTimeoutSet(msg);
          break;
        case "CLIENTS_SEEN":
          clientsSeen(msg);
          break;
        case "CONN_BW":
          connBw(msg);
          break;
        // SIGNAL maps to gotSignal, whose name does not follow the event name.
        case "SIGNAL":
          gotSignal(msg);
          break;
        case "NETWORK_LIVENESS":
          networkLiveness(msg);
          break;
        // Only msg is passed on, so unrecognized cannot tell which unknown type arrived. A new
        // type needs a new case and a new abstract method, which every subclass must then
        // implement.
        default:
          unrecognized(msg);
      }
  }

  /**
   * Called on a CIRC event.
   * @param status the message sent by Tor.
   */
  public abstract void circuitStatus(String status);

  /**
   * Called on a STREAM event.
   * @param status the message sent by Tor.
   */
  public abstract void streamStatus(String status);

  /**
   * Called on a STREAM_BW event.
   * @param status the message sent by Tor.
   */
  public abstract void streamBandwidthUsed(String status);

  /**
   * Called on an ORCONN event.
   * @param status the message sent by Tor.
   */
  public abstract void orConnStatus(String status);


  /**
   * Called on a BW event.
   * @param status the message sent by Tor.
   */
  public abstract void bandwidthUsed(String status);

  /**
   * Called on a NEWDESC event.
   * @param status the message sent by Tor.
   */
  public abstract void newDesc(String status);

  /**
   * Called on an ADDRMAP event.
   * @param status the message sent by Tor.
   */
  public abstract void addrMap(String status);

  /** Called when a debug message is sent by Tor. */
  public abstract void debugMsg(String status);

  /** Called when an info message is sent by Tor. */
  public abstract void infoMsg(String status);

  /** Called when a notice-level message is sent by Tor. */
  public abstract void noticeMsg(String status);

  /** Called when a warning message is sent by Tor. */
  public abstract void warnMsg(String status);

  /** Called when an error message is sent by Tor. */
  public abstract void errMsg(String status);

  /**
   * Called on a GUARD event.
   * @param message the message sent by Tor.
   */
  public abstract void guard(String message);

  /**
   * Called on a CIRC_MINOR event.
   * @param message the message sent by Tor.
   */
  public abstract void circuitStatusMinor(String message);

  /**
   * Called on a CONF_CHANGED event.
   * @param message the message sent by Tor.
   */
  public abstract void confChanged(String message);

  /**
   * Called on a STATUS_GENERAL event.
   * @param message the message sent by Tor.
   */
  public abstract void statusGeneral(String message);

  /**
   * Called on a STATUS_CLIENT event.
   * @param message the message sent by Tor.
   */
  public abstract void statusClient(String message);

  /**
   * Called on a STATUS_SERVER event.
   * @param message the message sent by Tor.
   */
  public abstract void statusServer(String message);

  /**
   * Called on an NS event.
   * @param message the message sent by Tor.
   */
  public abstract void ns(String message);

  /** Called on a CIRC_BW event. */
  public abstract void circBandwidthUsed(String circBw);

  /** Called on a TRANSPORT_LAUNCHED event. */
  public abstract void transportLaunched(String transport);

  /** Called on an HS_DESC event. */
  public abstract void hsDesc(String hsDesc);

  /** Called on a DESCCHANGED event. */
  public abstract void descChanged(String descChanged);

  /** Called on a CELL_STATS event. */
  public abstract void cellStats(String cellStats);

  /** Called on a BUILDTIMEOUT_SET event. */
  public abstract void buildTimeoutSet(String buildTimeoutSet);

  /** Called on a CLIENTS_SEEN event. */
  public abstract void clientsSeen(String clientsSeen);

  /** Called on a CONN_BW event. */
  public abstract void connBw(String connBw);

  /** Called on a SIGNAL event. */
  public abstract void gotSignal(String signal);

  /** Called on a NETWORK_LIVENESS event. */
  public abstract void networkLiveness(String networkLiveness);

  /** Called when an unrecognized event is sent by Tor. */
  public abstract void unrecognized(String status);
}
