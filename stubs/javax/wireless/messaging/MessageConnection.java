// Stand-in for the phone's SMS API (JSR 120, javax.wireless.messaging), which no registry serves.
// It sends nothing and never reports a payment.
package javax.wireless.messaging;

import java.io.IOException;

/**
 * JSR 120's version also creates and receives messages.
 */
public interface MessageConnection {
    void send(Message message) throws IOException;
}
