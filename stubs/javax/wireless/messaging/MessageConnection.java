// Stand-in for the phone's Wireless Messaging API (JSR-120), which no package registry serves.
// It holds only what the game calls and sends nothing: MicroEmulator has no sms:// connection,
// so Connector.open fails before any of this is reached.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    TextMessage newMessage(String type);

    void send(TextMessage msg) throws IOException;
}
