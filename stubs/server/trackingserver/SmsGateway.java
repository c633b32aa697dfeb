// Stand-in for the tracking backend's SMS gateway: prints each code on the server's output and keeps the last one per number.
package trackingserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SmsGateway {
    private static final Map<String, String> LAST = new ConcurrentHashMap<>();

    static void send(String number, String code) {
        LAST.put(number, code);
        System.out.println("SMS to " + number + ": " + code);
    }

    /** The last code sent to the number since the server's data was last reset, or null. */
    public static String lastCode(String number) {
        return LAST.get(number);
    }

    static void clear() {
        LAST.clear();
    }
}
