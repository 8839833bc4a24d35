// Stand-in for the handset's connector: this host has no SMS service, so an "sms://" address
// fails as a phone without a SIM would. Other addresses go to the MIDP Connector.
package connector;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;

public final class Connector {
    private Connector() {
    }

    public static Object open(String name) throws IOException {
        if (name.startsWith("sms:")) {
            throw new ConnectionNotFoundException("no SMS service: " + name);
        }
        return javax.microedition.io.Connector.open(name);
    }
}
