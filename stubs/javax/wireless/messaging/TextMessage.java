// Stand-in for the phone's Wireless Messaging API (JSR-120), which no package registry serves.
// It holds only what the game calls and sends nothing.
package javax.wireless.messaging;

public interface TextMessage {
    void setAddress(String addr);

    void setPayloadText(String data);
}
