// Stand-in for the host platform: unique ids for new rows, counted up from the start time.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(NEXT.incrementAndGet());
        }
        return ids;
    }
}
